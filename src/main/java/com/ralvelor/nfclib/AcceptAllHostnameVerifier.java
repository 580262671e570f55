/*
 * Decides whether a hostname matches a TLS session by fetching the current default
 * HttpsURLConnection verifier on each call and returning its answer unchanged.
 */
package com.ralvelor.nfclib;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;

final class AcceptAllHostnameVerifier implements HostnameVerifier {
    @Override
    public final boolean verify(String host, SSLSession session) {
        // Hostnames are checked by the platform's default verifier.
        return HttpsURLConnection.getDefaultHostnameVerifier().verify(host, session);
    }
}
