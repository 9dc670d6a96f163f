package com.nimbusds.openid.connect.provider.spi.reg.statement;

import com.nimbusds.common.contenttype.ContentType;
import com.nimbusds.oauth2.sdk.GeneralException;
import com.nimbusds.oauth2.sdk.http.HTTPRequest;

import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;

/**
 * Example host: does the OpenID provider's part for one client
 * registration request and prints what the interceptor passes on.
 */
public class ExampleHost {


	/**
	 * Runs the example.
	 *
	 * @param args The properties file, the request body file and the
	 *             request content type.
	 *
	 * @throws Exception On a configuration or file error.
	 */
	public static void main(final String[] args)
		throws Exception {

		Properties props = new Properties();
		props.load(Files.newBufferedReader(Path.of(args[0])));

		SoftwareStatementInterceptor interceptor = new SoftwareStatementInterceptor(props);

		// The interceptor only copies this URL into its output, and nothing connects to it.
		HTTPRequest httpRequest = new HTTPRequest(HTTPRequest.Method.POST, new URL("http://localhost/clients"));
		// With application/jwt the body is read as a signed JWT; any other type reads it as JSON.
		httpRequest.setEntityContentType(ContentType.parse(args[2]));
		httpRequest.setBody(Files.readString(Path.of(args[1])));

		try {
			System.out.println(interceptor.interceptPostRequest(httpRequest).getBody());
		} catch (GeneralException e) {
			// A refused statement prints the error's status code and JSON. Other exceptions end
			// the run.
			System.out.println(e.getErrorObject().getHTTPStatusCode() + " " + e.getErrorObject().toJSONObject());
		}
	}
}
