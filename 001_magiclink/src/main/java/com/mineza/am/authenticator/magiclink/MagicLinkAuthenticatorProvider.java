/*
 * Starts the magic-link authenticator once Spring has injected its collaborators. Start-up builds
 * one shared instance of every request handler and endpoint, hands them all to the router factory,
 * and mounts the resulting router under /magic-link/ on the injected router. These objects are
 * created once per start, not per request, so any per-request state has to live in the routing
 * context. The JWT verifier is built from the management JWT parser and goes only to the auth
 * endpoint. The same authenticator instance both logs users in and produces their audit entries.
 */
package com.mineza.am.authenticator.magiclink;

import com.mineza.am.authenticator.magiclink.endpoints.MagicLinkAuthEndpoint;
import com.mineza.am.authenticator.magiclink.endpoints.MagicLinkLoginGetEndpoint;
import com.mineza.am.authenticator.magiclink.endpoints.MagicLinkLoginPostEndpoint;
import com.mineza.am.authenticator.magiclink.endpoints.MagicLinkRouterFactory;
import com.mineza.am.authenticator.magiclink.endpoints.handlers.MagicLinkValidationHandler;
import com.mineza.am.authenticator.magiclink.impl.MagicLinkAuthenticator;
import com.mineza.am.authenticator.magiclink.jwt.JWTTokenVerifier;

import io.gravitee.am.authenticator.api.AuthenticatorProvider;
import io.gravitee.am.gateway.handler.common.auth.user.UserAuthenticationService;
import io.gravitee.am.gateway.handler.common.client.ClientSyncService;
import io.gravitee.am.gateway.handler.common.email.EmailService;
import io.gravitee.am.gateway.handler.common.service.UserActivityGatewayService;
import io.gravitee.am.gateway.handler.common.user.UserGatewayService;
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
import io.gravitee.am.gateway.handler.root.resources.handler.user.activity.UserActivityHandler;
import io.gravitee.am.jwt.JWTParser;
import io.gravitee.am.model.Domain;
import io.gravitee.am.service.AuditService;
import io.gravitee.am.service.i18n.GraviteeMessageResolver;
import io.gravitee.am.service.validators.email.EmailValidator;
import io.gravitee.common.service.AbstractService;
import io.vertx.rxjava3.core.Vertx;
import io.vertx.rxjava3.ext.web.Router;
import io.vertx.rxjava3.ext.web.common.template.TemplateEngine;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;

@Slf4j
public class MagicLinkAuthenticatorProvider extends AbstractService<AuthenticatorProvider> implements AuthenticatorProvider {

    @Autowired
    private Vertx vertx;

    /**
     * Router onto which the magic-link sub-router is mounted at the end of doStart.
     */
    @Autowired
    private Router router;

    @Autowired
    private Domain domain;

    @Autowired
    private TemplateEngine templateEngine;

    @Autowired
    private AuditService auditService;

    @Autowired
    private ClientSyncService clientSyncService;

    @Autowired
    private UserAuthenticationService userAuthenticationService;

    /**
     * The qualifier picks the gateway message resolver bean, which is handed only to the locale
     * handler.
     */
    @Autowired
    @Qualifier("gwMessageResolver")
    private GraviteeMessageResolver messageResolver;

    @Autowired
    private UserActivityGatewayService userActivityService;

    /**
     * The gateway handlers from here to xssHandler are passed unchanged to the router factory.
     */
    @Autowired
    private PolicyChainHandler policyChainHandler;

    @Autowired
    private CookieSessionHandler sessionHandler;

    @Autowired
    private CSPHandler cspHandler;

    @Autowired
    private XFrameHandler xframeHandler;

    @Autowired
    private XSSHandler xssHandler;
    /**
     * Email service and validator go only to the login POST endpoint; the user service also goes
     * to the auth endpoint.
     */
    @Autowired
    private EmailService emailService;
    @Autowired
    private UserGatewayService userService;
    @Autowired
    private EmailValidator emailValidator;

    /**
     * The qualifier selects the management JWT parser, which is used only by the token verifier
     * built in doStart.
     */
    @Autowired
    @Qualifier("managementJwtParser")
    private JWTParser jwtParser;

    @Override
    public String name() {
        return "magiclink-authenticator";
    }

    @Override
    protected void doStart() throws Exception {
        super.doStart();
        // The verifier is created on each start and shared by all requests to the auth endpoint.
        var jwtTokenVerifier = new JWTTokenVerifier(jwtParser);

        // Client parsing is marked required for every magic-link route that uses this handler.
        var clientRequestParseHandler = new ClientRequestParseHandler(clientSyncService).setRequired(true);
        var redirectUriValidationHandler = new RedirectUriValidationHandler(domain);
        var returnUrlValidationHandler = new ReturnUrlValidationHandler(domain);
        var localeHandler = new LocaleHandler(messageResolver);
        var userActivityHandler = new UserActivityHandler(userActivityService, domain);
        var finalRedirectLocationHandler = new FinalRedirectLocationHandler();
        var magicLinkValidationHandler = new MagicLinkValidationHandler(domain);
        var magicLinkLoginGetEndpoint = new MagicLinkLoginGetEndpoint(domain, templateEngine);
        var magicLinkLoginPostEndpoint = new MagicLinkLoginPostEndpoint(
                domain,
                emailService,
                userService,
                emailValidator,
                templateEngine,
                auditService
        );
        var magicLinkAuthenticator = new MagicLinkAuthenticator(domain, userAuthenticationService);
        // Only this endpoint gets the token verifier, so it alone checks magic-link tokens.
        var magicLinkAuthEndpoint = new MagicLinkAuthEndpoint(domain, templateEngine, jwtTokenVerifier, userService, magicLinkAuthenticator, auditService);

        // The builder collects every handler, and createMagicLinkRouter assembles them on a new
        // router bound to this Vert.x instance.
        Router magicLinkRouter = MagicLinkRouterFactory.builder()
                .cspHandler(cspHandler)
                .xframeHandler(xframeHandler)
                .xssHandler(xssHandler)
                .sessionHandler(sessionHandler)
                .policyChainHandler(policyChainHandler)
                .clientRequestParseHandler(clientRequestParseHandler)
                .redirectUriValidationHandler(redirectUriValidationHandler)
                .returnUrlValidationHandler(returnUrlValidationHandler)
                .localeHandler(localeHandler)
                .userActivityHandler(userActivityHandler)
                .finalRedirectLocationHandler(finalRedirectLocationHandler)
                .magicLinkValidationHandler(magicLinkValidationHandler)
                .magicLinkLoginGetEndpoint(magicLinkLoginGetEndpoint)
                .magicLinkLoginPostEndpoint(magicLinkLoginPostEndpoint)
                .magicLinkAuthEndpoint(magicLinkAuthEndpoint)
                .build().createMagicLinkRouter(vertx);

        // The wildcard mount sends every path under /magic-link/ to the sub-router, which matches
        // on the rest of the path.
        router.route("/magic-link/*").subRouter(magicLinkRouter);
    }
}
