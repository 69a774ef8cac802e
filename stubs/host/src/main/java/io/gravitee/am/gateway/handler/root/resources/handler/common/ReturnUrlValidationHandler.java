// Stand-in for the gateway's API, written from the plug-ins' calls.
package io.gravitee.am.gateway.handler.root.resources.handler.common;

import io.gravitee.am.model.Domain;
import io.vertx.core.Handler;
import io.vertx.rxjava3.ext.web.RoutingContext;

/**
 * The stand-in domain keeps no list of allowed return URLs: it passes on.
 */
public class ReturnUrlValidationHandler implements Handler<RoutingContext> {

    public ReturnUrlValidationHandler(Domain domain) {
    }

    @Override
    public void handle(RoutingContext context) {
        context.next();
    }
}
