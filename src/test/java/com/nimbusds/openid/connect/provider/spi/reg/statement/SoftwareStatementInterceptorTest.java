/*
 * Runs the interceptor against a local HTTP server that serves a directory JWK set for statements
 * and a client JWK set for signed requests. It checks JSON and JWT registration requests, the
 * refusals that end in an invalid software statement error, and the URLs the JWK set retriever
 * must reject.
 */
package com.nimbusds.openid.connect.provider.spi.reg.statement;

import com.nimbusds.common.contenttype.ContentType;
import com.nimbusds.jose.JWSAlgorithm;
import com.nimbusds.jose.JWSHeader;
import com.nimbusds.jose.crypto.RSASSASigner;
import com.nimbusds.jose.jwk.JWKSet;
import com.nimbusds.jose.jwk.RSAKey;
import com.nimbusds.jose.jwk.gen.RSAKeyGenerator;
import com.nimbusds.jwt.JWTClaimsSet;
import com.nimbusds.jwt.SignedJWT;
import com.nimbusds.oauth2.sdk.GeneralException;
import com.nimbusds.oauth2.sdk.http.HTTPRequest;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URL;
import java.util.Map;
import java.util.Properties;

import net.minidev.json.JSONObject;
import static org.junit.Assert.*;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class SoftwareStatementInterceptorTest {


	private static HttpServer server;

	private static String base;

	/**
	 * The directory key signs software statements; the client key signs JWT request bodies and is
	 * found through the statement's jwks_uri.
	 */
	private static RSAKey directoryKey, clientKey;

	private static SoftwareStatementInterceptor interceptor;


	@BeforeClass
	public static void setUp() throws Exception {

		directoryKey = new RSAKeyGenerator(2048).generate();
		clientKey = new RSAKeyGenerator(2048).generate();
		// Port 0 lets the system pick a free port, so base is built from the port actually bound.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		base = "http://127.0.0.1:" + server.getAddress().getPort();
		// The big file is one byte over the retriever's size limit.
		Map<String, String> files = Map.of(
			"/directory.json", new JWKSet(directoryKey).toString(),
			"/client.json", new JWKSet(clientKey).toString(),
			"/big.json", " ".repeat(JWKSetResourceRetriever.MAX_JWK_SET_SIZE_BYTES + 1));
		server.createContext("/", exchange -> {
			String path = exchange.getRequestURI().getPath();
			// Unknown paths get an empty body and a 302 with a Location pointing to the valid
			// directory set, so the redirect case fails only if the retriever refuses to follow
			// it.
			byte[] body = files.getOrDefault(path, "").getBytes();
			exchange.getResponseHeaders().add("Location", "/directory.json");
			exchange.sendResponseHeaders(files.containsKey(path) ? 200 : 302, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();

		Properties props = new Properties();
		props.setProperty("jwkSetURL", base + "/directory.json");
		// With this single rule, openid is kept only when the statement has a software_id, and
		// every other requested value is dropped.
		props.setProperty("scopeRules.1.scope", "openid");
		props.setProperty("scopeRules.1.jsonPath", "$.software_id");
		interceptor = new SoftwareStatementInterceptor(props);
	}


	@AfterClass
	public static void tearDown() {

		server.stop(0);
	}


	private static String sign(final RSAKey key, final Map<String, Object> claims) throws Exception {

		SignedJWT jwt = new SignedJWT(new JWSHeader(JWSAlgorithm.RS256), JWTClaimsSet.parse(claims));
		jwt.sign(new RSASSASigner(key));
		return jwt.serialize();
	}


	/**
	 * The statement's client_name is there to show that its claims override the request's.
	 */
	private static String statement(final RSAKey key) throws Exception {

		return sign(key, Map.of("iss", "directory", "software_id", "s1", "client_name", "Statement",
			"jwks_uri", base + "/client.json"));
	}


	private static JSONObject intercept(final ContentType contentType, final String body) throws Exception {

		HTTPRequest httpRequest = new HTTPRequest(HTTPRequest.Method.POST, new URL(base + "/clients"));
		httpRequest.setEntityContentType(contentType);
		httpRequest.setBody(body);
		return interceptor.interceptPostRequest(httpRequest).getBodyAsJSONObject();
	}


	@Test
	public void testJSONRequest() throws Exception {

		JSONObject out = intercept(ContentType.APPLICATION_JSON, new JSONObject(Map.of(
			"client_name", "Client", "scope", "openid email", "software_statement", statement(directoryKey))).toJSONString());
		// The statement's client_name replaces Client, and email is dropped because no rule grants
		// it.
		assertEquals("Statement", out.get("client_name"));
		assertEquals("openid", out.get("scope"));
	}


	@Test
	public void testJWTRequest() throws Exception {

		// The request is signed with the client key, which verifies against the client set at the
		// statement's jwks_uri.
		JSONObject out = intercept(ContentType.APPLICATION_JWT, sign(clientKey, Map.of(
			"scope", "openid", "software_statement", statement(directoryKey))));
		assertEquals("s1", out.get("software_id"));
		assertEquals("openid", out.get("scope"));
	}


	@Test
	public void testRefused() throws Exception {

		for (String body: new String[]{
			sign(clientKey, Map.of("software_statement", statement(clientKey))), // statement key not in the directory's set
			sign(clientKey, Map.of("scope", "openid")), // no statement
			sign(directoryKey, Map.of("software_statement", statement(directoryKey)))}) { // request key not the client's
			try {
				intercept(ContentType.APPLICATION_JWT, body);
				fail();
			} catch (GeneralException e) {
				// A bad statement signature, a missing statement and a wrong request key all end
				// in the same error code.
				assertEquals("invalid_software_statement", e.getErrorObject().getCode());
			}
		}
	}


	@Test
	public void testRetrieverRules() throws Exception {

		JWKSetResourceRetriever retriever = new JWKSetResourceRetriever(0, 0);
		// In turn: a file scheme, user info in the authority, an empty host, a redirect and an
		// oversized body, each expected to raise an IOException.
		for (String url: new String[]{"file:/etc/hosts", base.replace("//", "//user@") + "/directory.json", "http:///x",
			base + "/redirect", base + "/big.json"}) {
			try {
				retriever.retrieveResource(new URL(url));
				fail(url);
			} catch (IOException e) {
				// refused
			}
		}
	}
}
