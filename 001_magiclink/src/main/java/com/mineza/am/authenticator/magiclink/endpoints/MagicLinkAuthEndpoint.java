/*
 * Completes a magic-link login when the user opens the emailed link. The token parameter is
 * verified against the current session id, and the user it names is loaded. A token issued before
 * that user's last recorded login is rejected. On success the user id is stored, the authenticator
 * logs the user in, the user is attached to the routing context, and the chain continues.
 * Verification and lookup errors are audited and, when their exact class is mapped, shown on the
 * magic-link login page with an error key and description; any other error fails the request.
 */
package com.mineza.am.authenticator.magiclink.endpoints;

import com.mineza.am.authenticator.magiclink.endpoints.handlers.MagicLinkHandler;
import com.mineza.am.authenticator.magiclink.exception.SessionMismatchException;
import com.mineza.am.authenticator.magiclink.exception.TokenAlreadyUsedException;
import com.mineza.am.authenticator.magiclink.impl.MagicLinkAuthenticator;
import com.mineza.am.authenticator.magiclink.jwt.JWTTokenVerifier;
import com.mineza.am.authenticator.magiclink.jwt.TokenPayload;

import io.gravitee.am.common.exception.jwt.ExpiredJWTException;
import io.gravitee.am.gateway.handler.common.user.UserGatewayService;
import io.gravitee.am.model.Domain;
import io.gravitee.am.model.User;
import io.gravitee.am.service.AuditService;
import io.gravitee.am.service.exception.InvalidParameterException;
import io.reactivex.rxjava3.core.Maybe;
import io.vertx.ext.web.impl.UserContextInternal;
import io.vertx.rxjava3.ext.web.RoutingContext;
import io.vertx.rxjava3.ext.web.common.template.TemplateEngine;

import java.util.Map;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class MagicLinkAuthEndpoint extends MagicLinkHandler {

    /**
     * Lookup is by exact exception class, so a subclass of a listed exception has no entry and
     * ends in request failure. Each key becomes the page's error value and each text its
     * description.
     */
    private static final Map<Class<? extends Throwable>, ErrorInfo> ERROR_HANDLERS = Map.of(
            ExpiredJWTException.class, new ErrorInfo("token_expired", "Token is expired. You can request a new magic link."),
            TokenAlreadyUsedException.class, new ErrorInfo("token_already_used", "Magic link has already been used. You can request a new magic link."),
            SessionMismatchException.class, new ErrorInfo("session_mismatch", "Magic link was opened in a different session. You can request a new magic link."),
            InvalidParameterException.class, new ErrorInfo("invalid_token", "The magic link is invalid. Please request a new one.")
    );

    private final JWTTokenVerifier verifier;
    private final UserGatewayService userService;
    private final MagicLinkAuthenticator authenticator;
    private final AuditService auditService;

    public MagicLinkAuthEndpoint(Domain domain, TemplateEngine templateEngine, JWTTokenVerifier verifier, UserGatewayService userService,
                                 MagicLinkAuthenticator authenticator, AuditService auditService) {
        super(domain, templateEngine);
        this.verifier = verifier;
        this.userService = userService;
        this.authenticator = authenticator;
        this.auditService = auditService;
    }

    @Override
    public void handle(MagicLinkContext magicLinkContext) {
        // The session id ties the token to the browser session; session() is dereferenced at once,
        // so a session must already be attached to the context.
        var sessionId = magicLinkContext.getRoutingContext().session().id();

        // A user missing from the store becomes InvalidParameterException, so it renders as
        // invalid_token instead of completing empty with no response.
        verifier.verifyRequestToken(magicLinkContext.getTokenParam(), sessionId)
                .flatMapMaybe(verified -> userService.findById(verified.getUserId())
                        .map(user -> checkIfTokenUsed(verified, user))
                        .switchIfEmpty(Maybe.error(() -> new InvalidParameterException("token is not valid"))))
                .subscribe(
                        user -> {
                            // The user id is stored under userId before authentication starts.
                            magicLinkContext.setUserId(user.getId());
                            authenticateUser(magicLinkContext.getRoutingContext());
                        },
                        th -> handleError(magicLinkContext, th)
                );
    }

    @Override
    public String getTemplateSuffix() {
        return "magic_link_login";
    }

    private void authenticateUser(RoutingContext routingContext) {
        // Success and failure are audited before the subscriber reacts. On success the user is
        // attached and next() passes control to the following route handler.
        authenticator.authenticate(routingContext)
                .doOnSuccess(user -> auditService.report(authenticator.successAuditLog(routingContext, user)))
                .doOnError(err -> auditService.report(authenticator.failedAuditLog(routingContext, err)))
                .subscribe(user -> setupUserSession(routingContext, user).next(),
                        err -> {
                            log.debug("An error occurred while authenticating user", err);
                            // Authentication failures fail the routing context directly and never
                            // reach handleError, so no error page is rendered for them.
                            routingContext.fail(err);
                        });
    }

    /**
     * Sets the user on the underlying Vert.x user context through its internal type, and stores
     * the wrapped domain user under user for later handlers.
     */
    private RoutingContext setupUserSession(RoutingContext ctx, io.gravitee.am.gateway.handler.common.vertx.web.auth.user.User user) {
        ((UserContextInternal) ctx.getDelegate().userContext()).setUser(user);
        ctx.put("user", user.getUser());
        return ctx;
    }

    /**
     * Compares the token's issue time with the last login, both in whole seconds. Example:
     * loggedAt 5123 ms gives 5 s; an iat of 4 is rejected, while 5 or 6 passes because only a
     * strictly later login counts. The exception thrown here is turned by map into an error of the
     * stream.
     */
    private static User checkIfTokenUsed(TokenPayload verified, User user) {
        var loggedAt = user.getLoggedAt();
        // no successful login yet, never used
        if (loggedAt == null) {
            return user;
        }

        long lastLogin = loggedAt.getTime() / 1000;
        long jwtIatSeconds = verified.getIat();
        // reject if token was issued before the last login
        if (lastLogin > jwtIatSeconds) {
            throw new TokenAlreadyUsedException();
        }
        return user;
    }

    private void handleError(MagicLinkContext magicLinkContext, Throwable th) {
        // Every failure is audited first, whether or not it maps to an error page.
        auditService.report(authenticator.failedAuditLog(magicLinkContext.getRoutingContext(), th));

        var errorInfo = ERROR_HANDLERS.get(th.getClass());
        if (errorInfo == null) {
            log.error("Unexpected error during magic link authentication", th);
            magicLinkContext.fail(th);
            return;
        }

        log.debug("Magic link authentication failed: {}", errorInfo.errorKey);

        var contextPath = magicLinkContext.getRoutingContext().<String>get("contextPath");
        // The back link points to the main login page, and the form action points to the
        // magic-link login route, so the user can request a new link from the error page.
        magicLinkContext.registerBackActionUrl(getRequestUrl(magicLinkContext, contextPath + "/login"))
                .registerActionUrl(getRequestUrl(magicLinkContext, contextPath + Routes.BASE + Routes.LOGIN));
        magicLinkContext.getRoutingContext().put("error", errorInfo.errorKey);
        magicLinkContext.getRoutingContext().put("error_description", errorInfo.errorDescription);
        // The page is rendered from the magic_link_login template, the same one the GET login
        // endpoint uses.
        renderPage(magicLinkContext);
    }

    /**
     * Pairs the error key with the text shown to the user.
     */
    private record ErrorInfo(String errorKey, String errorDescription) {}
}
