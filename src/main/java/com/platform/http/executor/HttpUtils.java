/*
 * Validates executor settings and builds request URLs from a service endpoint provider. Both URL
 * methods share getUrl and differ only in scheme, and an empty provider raises
 * IllegalStateException.
 */
package com.platform.http.executor;

import com.platform.http.Endpoint;
import com.platform.http.ServiceEndpointProvider;

import okhttp3.HttpUrl;

public final class HttpUtils {

    private HttpUtils() {
    }

    public static void checkNull(Object value, String message) {
        if (value == null) {
            throw new IllegalArgumentException(message);
        }
    }

    /**
     * Fails only when both values are null, so a setting with two alternatives needs just one of
     * them.
     */
    public static void checkNull(Object first, Object second, String message) {
        if (first == null && second == null) {
            throw new IllegalArgumentException(message);
        }
    }

    public static HttpUrl getHttpUrl(ServiceEndpointProvider endpointProvider, String url) {
        return getUrl("http", endpointProvider, url);
    }

    public static HttpUrl getSecureHttpUrl(ServiceEndpointProvider endpointProvider, String url) {
        return getUrl("https", endpointProvider, url);
    }

    /**
     * Joins scheme://host:port of the provider's endpoint with the relative url.
     */
    private static HttpUrl getUrl(String scheme, ServiceEndpointProvider endpointProvider, String url) {
        Endpoint endpoint = endpointProvider.endpoint()
                .orElseThrow(() -> new IllegalStateException("no endpoint available"));
        return HttpUrl.get(scheme + "://" + endpoint.getHost() + ":" + endpoint.getPort() + url);
    }
}
