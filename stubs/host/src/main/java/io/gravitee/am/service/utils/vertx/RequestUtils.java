// Stand-in for the gateway's API, written from the plug-ins' calls.
package io.gravitee.am.service.utils.vertx;

import io.netty.handler.codec.http.QueryStringDecoder;
import io.vertx.core.MultiMap;
import io.vertx.rxjava3.core.http.HttpServerRequest;

public final class RequestUtils {

    private RequestUtils() {
    }

    /**
     * The query parameters without the error that a previous step reported.
     */
    public static MultiMap getCleanedQueryParams(HttpServerRequest request) {
        MultiMap params = MultiMap.caseInsensitiveMultiMap();
        new QueryStringDecoder(request.uri()).parameters().forEach(params::add);
        return params.remove("error").remove("error_description");
    }

    public static String remoteAddress(HttpServerRequest request) {
        return request.remoteAddress() == null ? null : request.remoteAddress().host();
    }

    public static String userAgent(HttpServerRequest request) {
        return request.getHeader("User-Agent");
    }
}
