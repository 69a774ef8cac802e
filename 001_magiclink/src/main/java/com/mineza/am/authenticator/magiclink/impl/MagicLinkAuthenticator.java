/*
 * Completes passwordless login for a user reached through a magic link. authenticate wraps the
 * request in a MagicLinkContext and stores on it a redirect URL to the authorize endpoint. It then
 * has UserAuthenticationService connect the user whose id was placed on the routing context, and
 * wraps the result as a web User. The two audit methods each rebuild the context to resolve the
 * client, and tie magic-link audit entries to the domain. For failures, they rebuild a principal
 * from account-status details when the error carries them.
 */
package com.mineza.am.authenticator.magiclink.impl;

import com.mineza.am.authenticator.magiclink.endpoints.MagicLinkContext;

import io.gravitee.am.authenticator.api.Authenticator;
import io.gravitee.am.common.exception.authentication.AccountStatusException;
import io.gravitee.am.gateway.handler.common.auth.user.UserAuthenticationService;
import io.gravitee.am.gateway.handler.common.vertx.utils.UriBuilderRequest;
import io.gravitee.am.gateway.handler.common.vertx.web.auth.user.User;
import io.gravitee.am.identityprovider.api.DefaultUser;
import io.gravitee.am.model.Domain;
import io.gravitee.am.model.Reference;
import io.gravitee.am.service.reporter.builder.AuditBuilder;
import io.gravitee.am.service.reporter.builder.AuthenticationMagicLinkAuditBuilder;
import io.reactivex.rxjava3.core.Single;
import io.vertx.core.MultiMap;
import io.vertx.rxjava3.ext.web.RoutingContext;

import java.util.Map;
import java.util.Optional;

import lombok.AllArgsConstructor;
import lombok.extern.slf4j.Slf4j;

@AllArgsConstructor
@Slf4j
public class MagicLinkAuthenticator implements Authenticator {

    private static final String ID_KEY = "id";
    private static final String USERNAME_KEY = "username";
    private static final String DISPLAY_NAME_KEY = "displayName";

    private final Domain domain;
    private final UserAuthenticationService userAuthenticationService;

    @Override
    public Single<User> authenticate(RoutingContext ctx) {
        MagicLinkContext magicLinkContext = new MagicLinkContext(ctx, domain);

        // The redirect is set before the user is connected, so it is already in place whether or
        // not the connection succeeds. For a context path "/t1", the target is
        // "/t1/oauth/authorize" plus the three rebuilt parameters, resolved against the proxied
        // request.
        magicLinkContext.setRedirectUrl(UriBuilderRequest.resolveProxyRequest(ctx.request(), ctx.get("contextPath")+"/oauth/authorize", getPasswordlessAuthUrlParams(magicLinkContext)));

        // The "userId" value must be put on the routing context by an earlier handler.
        return userAuthenticationService.connectWithPasswordless(ctx.get("userId"), magicLinkContext.getClient())
                .map(User::new);
    }

    /**
     * Rebuilds only response_type, redirect_uri and client_id; any other authorize parameters are
     * not carried over. set leaves out a redirect_uri that the request does not carry.
     */
    private MultiMap getPasswordlessAuthUrlParams(MagicLinkContext magicLinkContext) {
        MultiMap params = MultiMap.caseInsensitiveMultiMap();
        params.add("response_type", magicLinkContext.getResponseType());
        params.set("redirect_uri", magicLinkContext.getRedirectUri());
        params.add("client_id", magicLinkContext.getClient().getClientId());
        return params;
    }

    @Override
    public AuditBuilder successAuditLog(RoutingContext ctx, User user) {
        // The authenticator keeps no per-request state, so the client is resolved again from this
        // request's context.
        final MagicLinkContext magicLinkContext = new MagicLinkContext(ctx, domain);
        return AuditBuilder.builder(AuthenticationMagicLinkAuditBuilder.class)
                .user(user.getUser())
                .reference(Reference.domain(domain.getId()))
                .client(magicLinkContext.getClient());
    }

    @Override
    public AuditBuilder failedAuditLog(RoutingContext ctx, Throwable throwable) {
        final MagicLinkContext magicLinkContext = new MagicLinkContext(ctx, domain);
        return AuditBuilder.builder(AuthenticationMagicLinkAuditBuilder.class)
                .throwable(throwable)
                .principal(this.buildPrincipal(throwable))
                .reference(Reference.domain(domain.getId()))
                .client(magicLinkContext.getClient());
    }

    private DefaultUser buildPrincipal(Throwable throwable) {
        // Only AccountStatusException carries user details; any other failure returns null, so
        // that audit entry has no principal.
        if (throwable instanceof AccountStatusException ase) {
            final io.gravitee.am.model.User user = new io.gravitee.am.model.User();
            Map<String, String> details = ase.getDetails();
            // Each key is copied only when present. For example, details holding only username
            // "u1" give a user with just that username set, and the id and display name stay
            // unset.
            Optional.ofNullable(details.get(ID_KEY)).ifPresent(user::setId);
            Optional.ofNullable(details.get(USERNAME_KEY)).ifPresent(user::setUsername);
            Optional.ofNullable(details.get(DISPLAY_NAME_KEY)).ifPresent(user::setDisplayName);
            return new DefaultUser(user);
        }
        return null;
    }
}
