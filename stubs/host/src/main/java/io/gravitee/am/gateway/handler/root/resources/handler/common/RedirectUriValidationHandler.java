// Stand-in for the gateway's API, written from the plug-ins' calls.
package io.gravitee.am.gateway.handler.root.resources.handler.common;

import io.gravitee.am.model.Domain;
import io.vertx.core.Handler;
import io.vertx.rxjava3.ext.web.RoutingContext;

/**
 * The stand-in clients register no redirect URIs, so there is none to check against: it passes on.
 */
public class RedirectUriValidationHandler implements Handler<RoutingContext> {

    public RedirectUriValidationHandler(Domain domain) {
    }

    @Override
    public void handle(RoutingContext context) {
        context.next();
    }
}
