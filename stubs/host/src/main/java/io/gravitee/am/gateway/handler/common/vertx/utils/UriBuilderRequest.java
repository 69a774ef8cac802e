// Stand-in for the gateway's API, written from the plug-ins' calls.
package io.gravitee.am.gateway.handler.common.vertx.utils;

import io.netty.handler.codec.http.QueryStringEncoder;
import io.vertx.core.MultiMap;
import io.vertx.rxjava3.core.http.HttpServerRequest;

public final class UriBuilderRequest {

    private UriBuilderRequest() {
    }

    /**
     * The absolute URL of the path on this gateway, as the browser reaches it (through a proxy
     * when X-Forwarded-Proto and X-Forwarded-Host say so), with the parameters as its query.
     */
    public static String resolveProxyRequest(HttpServerRequest request, String path, MultiMap parameters) {
        String scheme = request.getHeader("X-Forwarded-Proto") != null ? request.getHeader("X-Forwarded-Proto") : request.scheme();
        String host = request.getHeader("X-Forwarded-Host") != null ? request.getHeader("X-Forwarded-Host") : request.authority().toString();
        QueryStringEncoder url = new QueryStringEncoder(scheme + "://" + host + path);
        if (parameters != null) {
            parameters.forEach(url::addParam);
        }
        return url.toString();
    }
}
