/*
 * Attaches a bearer token to each PDP call by looking up the configured client in the current
 * domain and issuing a token for it. The cache slot holds a cached Single rather than a token, so
 * concurrent callers share one in-flight issuance. A compare-and-set on that slot decides whose
 * refresh wins, and a failed issuance clears the slot so that the next call retries.
 */
package com.mineza.am.policy.authzen.request;

import com.mineza.am.policy.authzen.configuration.DomainOAuthClientConfiguration;

import io.gravitee.am.gateway.handler.common.client.ClientSyncService;
import io.gravitee.am.gateway.handler.common.oauth2.InternalClientTokenIssuer;
import io.gravitee.am.model.Domain;
import io.gravitee.gateway.api.ExecutionContext;
import io.reactivex.rxjava3.core.Single;
import io.vertx.core.buffer.Buffer;
import io.vertx.rxjava3.ext.web.client.HttpRequest;

import java.time.Instant;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Authenticates calls to the PDP with a token issued for one of the domain's OAuth2 clients.
 * The token is cached until shortly before its expiration.
 */
public class PdpRequestDomainClientAuth implements PdpRequestAuth {

    private static final long EXPIRY_MARGIN_SECONDS = 30;

    private final String clientId;
    /**
     * Null until first use. After that it holds the Single whose token every caller reuses until
     * refreshAt passes.
     */
    private final AtomicReference<Single<CachedToken>> token = new AtomicReference<>();

    public PdpRequestDomainClientAuth(DomainOAuthClientConfiguration configuration) {
        this.clientId = configuration.getClientId();
    }

    @Override
    public Single<HttpRequest<Buffer>> withAuth(ExecutionContext executionContext, HttpRequest<Buffer> request) {
        return accessToken(executionContext).map(request::bearerTokenAuthentication);
    }

    private Single<String> accessToken(ExecutionContext executionContext) {
        return validToken(executionContext).map(CachedToken::value);
    }

    private Single<CachedToken> validToken(ExecutionContext executionContext) {
        return Single.defer(() -> {
            Single<CachedToken> cached = this.token.get();
            // Used on the first call or after a failure cleared the slot; null becomes the
            // expected value for the compare-and-set.
            if (cached == null) {
                return refresh(executionContext, null);
            }
            // Subscribing to a cached Single replays its stored token, or waits for it while
            // issuance is still running.
            return cached.flatMap(token ->
                    token.isValid() ? Single.just(token) : refresh(executionContext, cached));
        });
    }

    private Single<CachedToken> refresh(ExecutionContext executionContext, Single<CachedToken> expectedToken) {
        // Holder that lets the error handler refer to the Single being built, which cannot name
        // itself in its own initializer.
        AtomicReference<Single<CachedToken>> self = new AtomicReference<>();
        Single<CachedToken> created = Single.defer(() -> createToken(executionContext))
                .map(CachedToken::of)
                .doOnError(err -> this.token.compareAndSet(self.get(), null))
                .cache();
        self.set(created);
        // Losing the race means another caller installed a different Single; retrying validToken
        // picks that one up instead of issuing a second token.
        return this.token.compareAndSet(expectedToken, created) ? created : validToken(executionContext);
    }

    private Single<InternalClientTokenIssuer.IssuedToken> createToken(ExecutionContext executionContext) {
        Domain domain = executionContext.getComponent(Domain.class);
        return executionContext
                .getComponent(ClientSyncService.class)
                .findByDomainAndClientId(domain.getId(), clientId)
                .switchIfEmpty(Single.error(() -> new IllegalStateException("PDP client " + clientId + " not found")))
                .flatMap(client -> executionContext.getComponent(InternalClientTokenIssuer.class).issue(client));
    }

    private record CachedToken(String value, Instant refreshAt) {

        static CachedToken of(InternalClientTokenIssuer.IssuedToken token) {
            // Refresh is due 30 seconds before expiry: expiresIn 300 gives refreshAt now plus 270
            // s. With expiresIn of 30 or less, refreshAt is not after now, so every call refreshes
            // the token.
            return new CachedToken(token.value(), Instant.now().plusSeconds(token.expiresIn() - EXPIRY_MARGIN_SECONDS));
        }

        boolean isValid() {
            return Instant.now().isBefore(refreshAt);
        }
    }
}
