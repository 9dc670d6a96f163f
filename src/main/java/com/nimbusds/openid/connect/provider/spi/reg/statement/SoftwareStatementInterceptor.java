package com.nimbusds.openid.connect.provider.spi.reg.statement;

import com.nimbusds.common.contenttype.ContentType;
import com.nimbusds.jose.JWSAlgorithm;
import com.nimbusds.jose.jwk.JWKSet;
import com.nimbusds.jose.jwk.source.ImmutableJWKSet;
import com.nimbusds.jose.proc.JWSVerificationKeySelector;
import com.nimbusds.jose.proc.SecurityContext;
import com.nimbusds.jwt.JWTClaimsSet;
import com.nimbusds.jwt.SignedJWT;
import com.nimbusds.jwt.proc.DefaultJWTProcessor;
import com.nimbusds.oauth2.sdk.GeneralException;
import com.nimbusds.oauth2.sdk.Scope;
import com.nimbusds.oauth2.sdk.client.RegistrationError;
import com.nimbusds.oauth2.sdk.http.HTTPRequest;
import com.nimbusds.oauth2.sdk.util.JSONObjectUtils;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Properties;
import java.util.Set;

import net.minidev.json.JSONObject;

/**
 * Intercepts client registration requests, verifies their software
 * statement, merges its claims into the client metadata and filters the
 * requested scope with the configured scope rules.
 */
public class SoftwareStatementInterceptor {


	/**
	 * The accepted JWS algorithms: the RSA and EC families.
	 */
	private static final Set<JWSAlgorithm> JWS_ALGORITHMS = new HashSet<>(JWSAlgorithm.Family.RSA);

	static {
		// HMAC algorithms are not in this set, so a JWT with a shared-secret signature finds no
		// accepted algorithm and is refused.
		JWS_ALGORITHMS.addAll(JWSAlgorithm.Family.EC);
	}


	/**
	 * The URL of the JWK set for verifying software statements.
	 */
	private final URL jwkSetURL;


	/**
	 * The JWK set retriever.
	 */
	private final JWKSetResourceRetriever jwkSetRetriever;


	/**
	 * The scope rules.
	 */
	private final List<ScopeRule> scopeRules = new ArrayList<>();


	/**
	 * Creates a new software statement interceptor.
	 *
	 * @param props The configuration properties: {@code jwkSetURL},
	 *              {@code httpConnectTimeout}, {@code httpReadTimeout}
	 *              and {@code scopeRules.N.scope} with
	 *              {@code scopeRules.N.jsonPath}, N counted from 1.
	 *
	 * @throws MalformedURLException On a missing or invalid JWK set URL.
	 */
	public SoftwareStatementInterceptor(final Properties props)
		throws MalformedURLException {

		// A missing jwkSetURL property also fails here with MalformedURLException, so the
		// interceptor can't be built without one.
		jwkSetURL = new URL(props.getProperty("jwkSetURL"));

		jwkSetRetriever = new JWKSetResourceRetriever(
			Integer.parseInt(props.getProperty("httpConnectTimeout", "0")),
			Integer.parseInt(props.getProperty("httpReadTimeout", "0")));

		// Rules are read from 1 upward, and the first missing scope ends the list. With rules 1, 2
		// and 4 set, rule 4 is never loaded.
		for (int i = 1; props.getProperty("scopeRules." + i + ".scope") != null; i++) {
			scopeRules.add(new ScopeRule(
				Scope.parse(props.getProperty("scopeRules." + i + ".scope")),
				props.getProperty("scopeRules." + i + ".jsonPath")));
		}

		Loggers.MAIN.info("Software statement JWK set URL: {}", jwkSetURL);
		Loggers.MAIN.info("Software statement scope rules: {}", scopeRules);
	}


	/**
	 * Intercepts a client registration POST request.
	 *
	 * @param httpRequest The HTTP request, with a JSON or signed JWT body.
	 *
	 * @return The HTTP request to pass on, with the client metadata as
	 *         JSON body.
	 *
	 * @throws GeneralException With an invalid software statement error.
	 */
	public HTTPRequest interceptPostRequest(final HTTPRequest httpRequest)
		throws GeneralException {

		// Any content type other than application/jwt, including none, is parsed as JSON.
		RequestType requestType = ContentType.APPLICATION_JWT.matches(httpRequest.getEntityContentType()) ?
			RequestType.JWT : RequestType.JSON;

		JSONObject metadata;
		SignedJWT statement;
		JWTClaimsSet statementClaims;

		try {
			SignedJWT requestJWT = null;

			if (requestType == RequestType.JWT) {
				requestJWT = SignedJWT.parse(httpRequest.getBody());
				metadata = new JSONObject(requestJWT.getJWTClaimsSet().toJSONObject());
			} else {
				metadata = httpRequest.getBodyAsJSONObject();
			}

			statement = SignedJWT.parse(JSONObjectUtils.getString(metadata, "software_statement"));
			// The statement must be verified against the configured set first, because its
			// jwks_uri claim decides which keys may sign a JWT request.
			statementClaims = verify(statement, jwkSetURL);

			// Only JWT requests carry the client's own signature. A statement without jwks_uri
			// fails here, and the request is refused.
			if (requestJWT != null) {
				verify(requestJWT, new URL(statementClaims.getStringClaim("jwks_uri")));
			}

		} catch (Exception e) {
			// Every parse, retrieval or signature failure becomes the same
			// invalid_software_statement error, carrying the exception message.
			Loggers.REGISTRATION.info("Invalid software statement in {} request: {}", requestType, e.getMessage());
			throw new GeneralException(e.getMessage(),
				RegistrationError.INVALID_SOFTWARE_STATEMENT.appendDescription(": " + e.getMessage()), e);
		}

		// The statement's claims take precedence (RFC 7591, section 2.3)
		metadata.putAll(statementClaims.toJSONObject());

		// The merged scope is filtered, so a scope claim in the statement replaces the requested
		// one. The rules' JSON paths see only the statement payload. E.g. "openid email" with the
		// rule openid/$.software_id gives "openid".
		Scope scope = ScopeRule.filter(
			Scope.parse((String) metadata.get("scope")),
			scopeRules,
			statement.getPayload().toString());
		metadata.put("scope", scope.toString());

		Loggers.REGISTRATION.info("Accepted {} request with software statement from {}, scope: {}",
			requestType, statementClaims.getIssuer(), scope);

		// A new request is built, so headers of the incoming request are not carried over.
		HTTPRequest out = new HTTPRequest(HTTPRequest.Method.POST, httpRequest.getURL());
		out.setEntityContentType(ContentType.APPLICATION_JSON);
		out.setBody(metadata.toJSONString());
		return out;
	}


	/**
	 * Verifies the signature of a JWT with the keys of a JWK set.
	 *
	 * @param jwt       The signed JWT.
	 * @param jwkSetURL The URL of the JWK set.
	 *
	 * @return The verified JWT claims.
	 *
	 * @throws Exception If the JWK set couldn't be retrieved or parsed,
	 *                   or the JWT is invalid.
	 */
	private JWTClaimsSet verify(final SignedJWT jwt, final URL jwkSetURL)
		throws Exception {

		// The JWK set is fetched on every call, so a JWT request retrieves two sets.
		JWKSet jwkSet = JWKSet.parse(jwkSetRetriever.retrieveResource(jwkSetURL).getContent());
		DefaultJWTProcessor<SecurityContext> processor = new DefaultJWTProcessor<>();
		processor.setJWSKeySelector(new JWSVerificationKeySelector<>(JWS_ALGORITHMS, new ImmutableJWKSet<>(jwkSet)));
		return processor.process(jwt, null);
	}
}
