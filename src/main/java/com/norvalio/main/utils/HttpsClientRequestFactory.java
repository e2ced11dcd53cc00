/*
 * Extends Spring's SimpleClientHttpRequestFactory by changing only how each connection is
 * prepared. An HTTPS connection first gets a fresh TLS context whose trust manager accepts every
 * certificate chain, plus a host-name check that accepts every name. Plain HTTP connections go
 * straight to the base class.
 */
package com.norvalio.main.utils;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import org.springframework.http.client.SimpleClientHttpRequestFactory;

/**
 * Request factory for https URLs of the managed servers, which use self-signed certificates: it
 * accepts any certificate and host name.
 */
public class HttpsClientRequestFactory extends SimpleClientHttpRequestFactory {

    @Override
    protected void prepareConnection(HttpURLConnection connection, String httpMethod) throws IOException {
        if (connection instanceof HttpsURLConnection) {
            HttpsURLConnection https = (HttpsURLConnection) connection;
            try {
                // Both check methods return without throwing, which is how an X509TrustManager
                // accepts a chain; the issuer list is empty.
                TrustManager[] trustAll = {new X509TrustManager() {
                    @Override
                    public void checkClientTrusted(X509Certificate[] chain, String authType) {
                    }

                    @Override
                    public void checkServerTrusted(X509Certificate[] chain, String authType) {
                    }

                    @Override
                    public X509Certificate[] getAcceptedIssuers() {
                        return new X509Certificate[0];
                    }
                }};
                // A new SSLContext is built for each connection. Any failure to get or initialise
                // it is rethrown as IOException, the only checked exception this method may throw.
                SSLContext context = SSLContext.getInstance("TLS");
                context.init(null, trustAll, new SecureRandom());
                https.setSSLSocketFactory(context.getSocketFactory());
            } catch (Exception e) {
                throw new IOException(e);
            }
            https.setHostnameVerifier((hostname, session) -> true);
        }
        // Called last, so the base class still applies its own settings to both kinds of
        // connection.
        super.prepareConnection(connection, httpMethod);
    }
}
