package com.nimbusds.openid.connect.provider.spi.reg.statement;

import com.nimbusds.jose.util.DefaultResourceRetriever;
import com.nimbusds.jose.util.Resource;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Set;

/**
 * JWK set URL resource retriever.
 *
 * <p>Specifies the following HTTP client defaults:
 *
 * <ul>
 *     <li>Allows HTTP and HTTPS scheme URLs for the JWK set URL.
 *     <li>Limit JWK set size to 100K.
 *     <li>Set disallow HTTP redirects.
 * </ul>
 */
class JWKSetResourceRetriever extends DefaultResourceRetriever {


	/**
	 * The maximum expected JWK set file size in bytes.
	 */
	static final int MAX_JWK_SET_SIZE_BYTES = 100_000;


	/**
	 * The allowed JWK retrieval URL protocols (lowercase).
	 */
	private static final Set<String> ALLOWED_PROTOCOLS = Set.of("http", "https");


	/**
	 * Creates a new JWK set URL resource retriever.
	 *
	 * @param connectTimeout The HTTP connect timeout (in milliseconds),
	 *                       {@code 0} for no timeout.
	 * @param readTimeout    The HTTP read timeout (in milliseconds),
	 *                       {@code 0} for no timeout.
	 */
	JWKSetResourceRetriever(final int connectTimeout, final int readTimeout) {

		// The parent enforces the size cap, so a JWK set response over 100,000 bytes is rejected
		// rather than read in full.
		super(connectTimeout, readTimeout, MAX_JWK_SET_SIZE_BYTES);
	}


	@Override
	public Resource retrieveResource(final URL url)
		throws IOException {

		// The URL is checked before the parent fetches it, and again in openConnection, so it is
		// validated whichever of the two entry points is used.
		validateURL(url);

		return super.retrieveResource(url);
	}


	@Override
	protected HttpURLConnection openConnection(final URL url)
		throws IOException {

		validateURL(url);

		// Redirects stay off because a followed redirect would fetch a target URL that validateURL
		// never checked.
		HttpURLConnection httpURLConnection = super.openConnection(url);

		// Disable HTTP redirects
		httpURLConnection.setInstanceFollowRedirects(false);

		return httpURLConnection;
	}


	/**
	 * Validates the JWK set retrieval URL.
	 *
	 * @param url The URL.
	 *
	 * @throws IOException On an invalid URL.
	 */
	void validateURL(final URL url)
		throws IOException {

		// The protocol is lowercased so mixed-case forms such as "HTTPS" match the lowercase set.
		if (! ALLOWED_PROTOCOLS.contains(url.getProtocol().toLowerCase()))
			throw new IOException("The JWK set URL protocol must be HTTP or HTTPS");

		if (url.getUserInfo() != null)
			throw new IOException("The JWK set URL must not contain user information");

		if (url.getHost() == null || url.getHost().isBlank())
			throw new IOException("The JWK set URL must contain a host");
	}
}
