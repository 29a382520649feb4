package com.lib.social.qq;

import java.security.KeyStore;

import org.apache.http.conn.ssl.SSLSocketFactory;

/**
 * The https socket factory of the social http client (Social.getHttpClient). It trusts the
 * platform's certificate authorities and checks host names the browser-compatible way.
 */
public class QSSLSocketFactory extends SSLSocketFactory {

	public QSSLSocketFactory() throws Exception {
		super((KeyStore) null);
		setHostnameVerifier(BROWSER_COMPATIBLE_HOSTNAME_VERIFIER);
	}
}
