/*
 * Builds a Vert.x router for the magic link flow from handler instances supplied through a
 * builder. Its three routes, GET login, POST login and GET auth, each run the same CSP, session,
 * X-Frame, XSS, client parsing, magic link validation and redirect/return URL handlers in a fixed
 * order before their own endpoint. The GET login route adds the locale handler, and the auth route
 * continues into the POST_LOGIN policy chain, user activity and final redirect handlers. Each
 * route has its own ErrorHandler.
 */
package com.mineza.am.authenticator.magiclink.endpoints;

import com.mineza.am.authenticator.magiclink.endpoints.handlers.MagicLinkValidationHandler;

import io.gravitee.am.common.policy.ExtensionPoint;
import io.gravitee.am.gateway.handler.common.vertx.web.handler.CSPHandler;
import io.gravitee.am.gateway.handler.common.vertx.web.handler.PolicyChainHandler;
import io.gravitee.am.gateway.handler.common.vertx.web.handler.XFrameHandler;
import io.gravitee.am.gateway.handler.common.vertx.web.handler.XSSHandler;
import io.gravitee.am.gateway.handler.common.vertx.web.handler.impl.CookieSessionHandler;
import io.gravitee.am.gateway.handler.root.resources.handler.FinalRedirectLocationHandler;
import io.gravitee.am.gateway.handler.root.resources.handler.LocaleHandler;
import io.gravitee.am.gateway.handler.root.resources.handler.client.ClientRequestParseHandler;
import io.gravitee.am.gateway.handler.root.resources.handler.common.RedirectUriValidationHandler;
import io.gravitee.am.gateway.handler.root.resources.handler.common.ReturnUrlValidationHandler;
import io.gravitee.am.gateway.handler.root.resources.handler.error.ErrorHandler;
import io.gravitee.am.gateway.handler.root.resources.handler.user.activity.UserActivityHandler;
import io.vertx.rxjava3.core.Vertx;
import io.vertx.rxjava3.ext.web.Router;

import lombok.Builder;

/**
 * The generated builder sets these final fields; any field the caller leaves unset on the builder
 * stays null.
 */
@Builder
public class MagicLinkRouterFactory {

    /**
     * The handlers from here down to magicLinkValidationHandler are single instances reused on
     * more than one route rather than created per route.
     */
    private final CSPHandler cspHandler;
    private final XFrameHandler xframeHandler;
    private final XSSHandler xssHandler;
    private final CookieSessionHandler sessionHandler;
    private final PolicyChainHandler policyChainHandler;
    private final ClientRequestParseHandler clientRequestParseHandler;
    private final RedirectUriValidationHandler redirectUriValidationHandler;
    private final ReturnUrlValidationHandler returnUrlValidationHandler;
    private final LocaleHandler localeHandler;
    private final UserActivityHandler userActivityHandler;
    private final FinalRedirectLocationHandler finalRedirectLocationHandler;
    private final MagicLinkValidationHandler magicLinkValidationHandler;

    /**
     * Each of these three endpoints is placed on exactly one route: GET login, POST login and GET
     * auth in that order.
     */
    private final MagicLinkLoginGetEndpoint magicLinkLoginGetEndpoint;
    private final MagicLinkLoginPostEndpoint magicLinkLoginPostEndpoint;
    private final MagicLinkAuthEndpoint magicLinkAuthEndpoint;

    /**
     * Creates a new Router on every call. The order of handler calls is the order a request passes
     * through, so the session handler runs ahead of the POST endpoint, which reads the session id
     * into its link parameters. The POST route's ErrorHandler gets Routes.BASE + Routes.LOGIN,
     * that is "/magic-link" + "/login" = "/magic-link/login", while the other two routes pass
     * "/login".
     */
    public Router createMagicLinkRouter(Vertx vertx) {
        Router magicLinkRouter = Router.router(vertx);

        // display login page
        magicLinkRouter
                .get(Routes.LOGIN)
                .handler(cspHandler)
                .handler(sessionHandler)
                .handler(xframeHandler)
                .handler(xssHandler)
                .handler(clientRequestParseHandler)
                .handler(magicLinkValidationHandler)
                .handler(redirectUriValidationHandler)
                .handler(returnUrlValidationHandler)
                .handler(localeHandler)
                .handler(magicLinkLoginGetEndpoint)
                .failureHandler(new ErrorHandler("/login"));

        // magic link post login
        magicLinkRouter
                .post(Routes.LOGIN)
                .handler(cspHandler)
                .handler(sessionHandler)
                .handler(xframeHandler)
                .handler(xssHandler)
                .handler(clientRequestParseHandler)
                .handler(magicLinkValidationHandler)
                .handler(redirectUriValidationHandler)
                .handler(returnUrlValidationHandler)
                .handler(magicLinkLoginPostEndpoint)
                .failureHandler(new ErrorHandler(Routes.BASE + Routes.LOGIN));

        // magic link auth endpoint
        magicLinkRouter
                .get(Routes.AUTH)
                .handler(cspHandler)
                .handler(sessionHandler)
                .handler(xframeHandler)
                .handler(xssHandler)
                .handler(clientRequestParseHandler)
                .handler(magicLinkValidationHandler)
                .handler(redirectUriValidationHandler)
                .handler(returnUrlValidationHandler)
                .handler(magicLinkAuthEndpoint)
                .handler(policyChainHandler.create(ExtensionPoint.POST_LOGIN)) // allow execution of the post login flow
                .handler(userActivityHandler) // log user activity
                .handler(finalRedirectLocationHandler)
                .failureHandler(new ErrorHandler("/login"));

        // The router is returned without being mounted anywhere in this class.
        return magicLinkRouter;
    }
}
