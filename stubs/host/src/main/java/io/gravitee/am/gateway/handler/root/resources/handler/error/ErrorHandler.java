// Stand-in for the gateway's API, written from the plug-ins' calls.
package io.gravitee.am.gateway.handler.root.resources.handler.error;

import io.gravitee.am.gateway.handler.common.vertx.utils.UriBuilderRequest;
import io.gravitee.am.service.exception.AbstractManagementException;
import io.gravitee.am.service.utils.vertx.RequestUtils;
import io.vertx.core.Handler;
import io.vertx.core.MultiMap;
import io.vertx.ext.web.handler.HttpException;
import io.vertx.rxjava3.ext.web.RoutingContext;

/**
 * Ends a failed request. A failure that carries an HTTP status (an {@link HttpException}, or a
 * bare status) answers with it; any other error sends the browser back to the page with the
 * error and its description as parameters.
 */
public class ErrorHandler implements Handler<RoutingContext> {

    private final String page;

    public ErrorHandler(String page) {
        this.page = page;
    }

    @Override
    public void handle(RoutingContext context) {
        Throwable failure = context.failure();
        if (failure == null || failure instanceof HttpException) {
            int status = failure == null ? context.statusCode() : ((HttpException) failure).getStatusCode();
            String message = failure == null ? null : ((HttpException) failure).getPayload();
            context.response().setStatusCode(status).end(message == null ? "" : message).subscribe();
            return;
        }
        boolean clientError = failure instanceof AbstractManagementException error && error.getHttpStatusCode() < 500;
        MultiMap params = RequestUtils.getCleanedQueryParams(context.request())
                .set("error", clientError ? "invalid_request" : "server_error")
                .set("error_description", String.valueOf(failure.getMessage()));
        context.redirect(UriBuilderRequest.resolveProxyRequest(context.request(), context.get("contextPath") + page, params)).subscribe();
    }
}
