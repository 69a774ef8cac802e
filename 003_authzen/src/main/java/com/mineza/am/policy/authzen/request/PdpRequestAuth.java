/*
 * Strategy hook through which AuthZenPolicy decorates the POST to the PDP before sending it. The
 * returned Single lets an implementation fetch credentials asynchronously first.
 */
package com.mineza.am.policy.authzen.request;

import io.gravitee.gateway.api.ExecutionContext;
import io.reactivex.rxjava3.core.Single;
import io.vertx.core.buffer.Buffer;
import io.vertx.rxjava3.ext.web.client.HttpRequest;

/**
 * Authentication strategy applied on the call to the PDP.
 */
public interface PdpRequestAuth {

    Single<HttpRequest<Buffer>> withAuth(ExecutionContext context, HttpRequest<Buffer> request);

    final class NoAuthPdpRequest implements PdpRequestAuth {

        @Override
        public Single<HttpRequest<Buffer>> withAuth(ExecutionContext context, HttpRequest<Buffer> request) {
            // Hands back the same request with nothing added.
            return Single.just(request);
        }
    }
}
