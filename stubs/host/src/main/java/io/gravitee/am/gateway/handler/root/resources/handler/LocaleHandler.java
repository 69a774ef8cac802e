// Stand-in for the gateway's API, written from the plug-ins' calls.
package io.gravitee.am.gateway.handler.root.resources.handler;

import io.gravitee.am.service.i18n.GraviteeMessageResolver;
import io.vertx.core.Handler;
import io.vertx.rxjava3.ext.web.RoutingContext;

/**
 * The stand-in pages carry their own text, so no locale is chosen: it passes on.
 */
public class LocaleHandler implements Handler<RoutingContext> {

    public LocaleHandler(GraviteeMessageResolver messageResolver) {
    }

    @Override
    public void handle(RoutingContext context) {
        context.next();
    }
}
