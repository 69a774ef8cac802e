// Stand-in for the gateway's API, written from the plug-ins' calls.
package io.gravitee.am.gateway.handler.common.vertx.web.handler.impl;

import io.vertx.core.Handler;
import io.vertx.rxjava3.core.Vertx;
import io.vertx.rxjava3.ext.web.RoutingContext;
import io.vertx.rxjava3.ext.web.handler.SessionHandler;
import io.vertx.rxjava3.ext.web.sstore.LocalSessionStore;

/**
 * The browser session: a cookie naming a session held in this gateway's memory.
 */
public class CookieSessionHandler implements Handler<RoutingContext> {

    private final SessionHandler sessionHandler;

    public CookieSessionHandler(Vertx vertx) {
        this.sessionHandler = SessionHandler.create(LocalSessionStore.create(vertx));
    }

    @Override
    public void handle(RoutingContext context) {
        sessionHandler.handle(context);
    }
}
