// Stand-in for the gateway's API, written from the plug-ins' calls.
package io.gravitee.am.gateway.handler.root.resources.handler;

import io.vertx.core.Handler;
import io.vertx.rxjava3.ext.web.RoutingContext;

/**
 * Ends a sign-in by sending the browser to the return_url parameter.
 */
public class FinalRedirectLocationHandler implements Handler<RoutingContext> {

    @Override
    public void handle(RoutingContext context) {
        context.redirect(context.request().getParam("return_url")).subscribe();
    }
}
