package com.mineza.am.extensiongrant.xaa.provider;

import com.mineza.am.extensiongrant.xaa.XAAExtensionGrantConfiguration;
import com.nimbusds.jwt.JWTClaimsSet;
import com.nimbusds.jwt.SignedJWT;

import io.gravitee.am.extensiongrant.api.ExtensionGrantAssertionTypes;
import io.gravitee.am.extensiongrant.api.ExtensionGrantProvider;
import io.gravitee.am.extensiongrant.api.ExtensionGrantRequest;
import io.gravitee.am.extensiongrant.api.ExtensionGrantResult;
import io.gravitee.am.extensiongrant.api.ProtectedResourceDirectory;
import io.gravitee.am.extensiongrant.api.ProtectedResourceScopes;
import io.gravitee.am.extensiongrant.api.exceptions.InvalidGrantException;
import io.gravitee.am.extensiongrant.api.exceptions.InvalidResourceException;
import io.gravitee.am.extensiongrant.api.exceptions.InvalidScopeException;
import io.gravitee.am.identityprovider.api.DefaultUser;
import io.gravitee.am.identityprovider.api.User;
import io.gravitee.am.identityprovider.api.trustedissuer.ResolvedTrustedIssuer;
import io.gravitee.am.identityprovider.api.trustedissuer.TrustedIssuerDirectory;
import io.gravitee.node.logging.NodeLoggerFactory;
import io.reactivex.rxjava3.core.Maybe;
import io.reactivex.rxjava3.core.Single;

import java.text.ParseException;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Redeems an ID-JAG assertion. The unverified issuer selects the trusted issuer, the verified
 * claims are checked against this domain and client, and then one resource and a scope set are
 * bound. No refresh tokens are issued.
 */
public class XAAExtensionGrantProvider implements ExtensionGrantProvider {

    private static final Logger log = NodeLoggerFactory.getLogger(XAAExtensionGrantProvider.class);

    @Autowired
    private TrustedIssuerDirectory trustedIssuerResolver;

    @Autowired
    private XAAExtensionGrantConfiguration configuration;

    @Autowired
    private ProtectedResourceDirectory protectedResourceDirectory;

    @Override
    public boolean supports(ExtensionGrantRequest request) {
        return ExtensionGrantAssertionTypes.isIdJag(request);
    }

    @Override
    public boolean supportsRefreshToken() {
        return false;
    }

    @Override
    public Maybe<ExtensionGrantResult> grant(ExtensionGrantRequest request) {
        // Deferred so that exceptions thrown while reading the issuer, the assertion and the
        // unverified iss reach subscribers as error signals instead of escaping grant().
        return Maybe.defer(() -> {
            String authorizationServerIssuer = authorizationServerIssuer(request);
            String assertion = assertion(request);
            // The unverified iss only chooses which verifier runs. Every later check reads the
            // claims returned by verification.
            return trustedIssuerResolver.findByIssuer(unverifiedIssuer(assertion))
                    .switchIfEmpty(Maybe.error(() -> new InvalidGrantException("Assertion issuer is not trusted")))
                    .flatMapSingle(trustedIssuer -> verify(assertion, trustedIssuer))
                    .flatMap(grantResult -> validateRedemption(grantResult, authorizationServerIssuer, request.getClientId()))
                    .map(grantResult -> grantFor(grantResult, request));
        });
    }

    private Single<ExtensionGrantResult> verify(String assertion, ResolvedTrustedIssuer trustedIssuer) {
        // Deferred so that a verifier throwing synchronously is handled like an error signal.
        // Every failure becomes InvalidGrantException with the original kept as cause.
        return Single.defer(() -> trustedIssuer.trustedIssuer().verifier().verify(assertion))
                .onErrorResumeNext(error -> {
                    log.debug("Assertion verification failed identityProvider={} reason={}",
                            trustedIssuer.identityProvider(), error.getMessage());
                    return Single.error(new InvalidGrantException("Assertion verification failed", error));
                })
                .map(claims -> new ExtensionGrantResult(endUser(claims), trustedIssuer.identityProvider(), claims.getClaims(),
                        configuration.getUserBindingCriteria(), null, null));
    }

    /**
     * Rejects a redemption when it is not a valid ID-JAG exchange for this grant:
     * the assertion was issued by this domain itself, its audience does not name
     * exactly this domain, or its {@code client_id} does not match the client of
     * the request (a request without a client id is rejected as well).
     */
    private static Maybe<ExtensionGrantResult> validateRedemption(ExtensionGrantResult grantResult,
                                                                  String authorizationServerIssuer,
                                                                  String requestClientId) {
        Map<String, Object> claims = grantResult.verifiedClaims();
        // A non-string iss never equals the issuer string, so only an exact string match is
        // rejected here.
        if (authorizationServerIssuer.equals(claims.get("iss"))) {
            return Maybe.error(new InvalidGrantException("Assertion was issued by this domain"));
        }
        if (!audienceNamesOnly(claims.get("aud"), authorizationServerIssuer)) {
            return Maybe.error(new InvalidGrantException("Assertion audience must name only this domain"));
        }
        // A non-string or absent client_id claim never matches, so the redemption is rejected.
        if (requestClientId == null || !requestClientId.equals(claims.get("client_id"))) {
            return Maybe.error(new InvalidGrantException("Assertion client_id does not match the authenticated client"));
        }
        return Maybe.just(grantResult);
    }

    /**
     * Finalizes the grant for the resolved target resource: the result is bound to
     * it and carries the requested scopes, or the assertion scopes when none are
     * requested.
     * <p>
     * Every assertion scope must be covered by the protected resource's scopes and by
     * the application's scopes, either exactly or as a {@code base:…} qualification of
     * a parameterized scope of the resource. The requested scopes must lie within the
     * assertion scopes.
     */
    private ExtensionGrantResult grantFor(ExtensionGrantResult grantResult, ExtensionGrantRequest request) {
        String resource = targetResource(grantResult, request.getRequestedResources());
        ProtectedResourceScopes resourceScopes = protectedResourceDirectory.findByIdentifier(resource)
                .orElseThrow(() -> new InvalidResourceException("Resource is not a protected resource of this domain"));
        ExtensionGrantResult targeted = withGrant(grantResult, resource, null);
        // An empty set here passes both coverage checks, because allMatch on nothing is true. Any
        // requested scope then fails the check below.
        Set<String> assertionScopes = assertionScopes(targeted);
        // The resource qualifies the scopes before the assertion does: a token bound
        // to the resource never carries a scope the resource does not define.
        if (!allCoveredBy(resourceScopes.scopes(), resourceScopes, assertionScopes)) {
            throw new InvalidScopeException("Assertion scope is not defined by the resource's MCP tools");
        }
        if (!allCoveredBy(request.getApplicationScopes(), resourceScopes, assertionScopes)) {
            throw new InvalidScopeException("Assertion scope is not permitted for the application");
        }
        // Anything requested must be within what the assertion granted.
        Set<String> requested = request.getRequestedScopes();
        // An empty request is always contained. Example: assertion "read write" with request
        // {read} gives {read}; with an empty request it gives {read, write}.
        if (!assertionScopes.containsAll(requested)) {
            throw new InvalidScopeException("Requested scope exceeds the assertion scopes");
        }
        return withGrant(grantResult, resource, requested.isEmpty() ? assertionScopes : Set.copyOf(requested));
    }

    /**
     * Whether every scope is covered by the pool: a pool scope exactly, or a
     * {@code base:…} qualification whose base is in the pool and is a
     * parameterized scope of this resource.
     */
    private static boolean allCoveredBy(Set<String> scopePool, ProtectedResourceScopes resourceScopes,
                                        Set<String> scopes) {
        // Exact membership is tried first. The qualified form is only a fallback.
        return scopes.stream().allMatch(scope -> scopePool.contains(scope)
                || isParameterizedScopeOf(scopePool, resourceScopes, scope));
    }

    /**
     * Whether the scope is a {@code base:…} qualification of a scope in the pool and
     * the resource declares that base as parameterized.
     */
    private static boolean isParameterizedScopeOf(Set<String> scopePool, ProtectedResourceScopes resourceScopes,
                                                  String scope) {
        // Splits at the first colon: "files:report" has base "files", and "a:b:c" has base "a". A
        // scope without a colon must match exactly.
        int separator = scope.indexOf(':');
        if (separator < 0) {
            return false;
        }
        String base = scope.substring(0, separator);
        return scopePool.contains(base) && resourceScopes.parameterizedScopes().contains(base);
    }

    private static ExtensionGrantResult withGrant(ExtensionGrantResult grantResult,
                                                  String resource, Set<String> scopes) {
        return new ExtensionGrantResult(grantResult.endUser(), grantResult.identityProvider(), grantResult.verifiedClaims(),
                grantResult.bindingCriteria(), resource, scopes);
    }

    /**
     * Target resource: the single {@code resource} claim of the assertion when present,
     * otherwise the single requested resource. When both are present, the requested
     * resource must match the assertion resource.
     */
    private static String targetResource(ExtensionGrantResult grantResult, Set<String> requestedResources) {
        Object assertionResource = grantResult.verifiedClaims().get("resource");
        // At least one side must name a resource. This also guarantees the iterator below has an
        // element when the claim is absent.
        if (assertionResource == null && requestedResources.isEmpty()) {
            throw new InvalidResourceException("Neither the assertion nor the request names a resource");
        }
        if (assertionResource != null && !(assertionResource instanceof String)) {
            throw new InvalidResourceException("Assertion resource must be a single resource identifier");
        }
        // Applies even when the assertion names a resource. Example: claim r1 with request {r1,
        // r2} is rejected.
        if (requestedResources.size() > 1) {
            throw new InvalidResourceException("Request must name a single resource");
        }
        String resource = assertionResource != null ? (String) assertionResource : requestedResources.iterator().next();
        // Example: claim r1 with request {} or {r1} gives r1, and request {r2} is rejected. With
        // no claim, request {r2} gives r2.
        if (!requestedResources.isEmpty() && !requestedResources.contains(resource)) {
            throw new InvalidResourceException("Requested resource does not match the assertion resource");
        }
        return resource;
    }

    /** The scopes the assertion granted; empty when the assertion carries no {@code scope} claim. */
    private static Set<String> assertionScopes(ExtensionGrantResult grantResult) {
        Object assertionScope = grantResult.verifiedClaims().get("scope");
        if (assertionScope == null) {
            return Set.of();
        }
        if (assertionScope instanceof String scope) {
            // Leading whitespace yields an empty first element, which the filter drops. Example: "
            // read  write read" gives {read, write}.
            return Arrays.stream(scope.split("\\s+"))
                    .filter(value -> !value.isBlank())
                    .collect(Collectors.toUnmodifiableSet());
        }
        // An array or any other non-string scope claim is rejected rather than ignored.
        throw new InvalidScopeException("Assertion scope claim must be a space-delimited string");
    }

    private static boolean audienceNamesOnly(Object audience, String authorizationServerIssuer) {
        // The null case returns false instead of throwing. A collection must hold exactly one
        // element equal to the issuer, so {issuer, other} is rejected.
        return switch (audience) {
            case String singleAudience -> singleAudience.equals(authorizationServerIssuer);
            case Collection<?> audiences -> audiences.size() == 1
                    && authorizationServerIssuer.equals(audiences.iterator().next());
            case null, default -> false;
        };
    }

    private static String authorizationServerIssuer(ExtensionGrantRequest request) {
        String issuer = request.getAuthorizationServerIssuer();
        if (issuer == null) {
            throw new InvalidGrantException("Authorization server issuer is missing");
        }
        return issuer;
    }

    private static String assertion(ExtensionGrantRequest request) {
        String assertion = request.parameter("assertion");
        if (assertion == null) {
            throw new InvalidGrantException("Assertion value is missing");
        }
        return assertion;
    }

    /** The issuer is read only to select the trusted issuer; the assertion is not verified here. */
    private static String unverifiedIssuer(String assertion) {
        String issuer;
        try {
            // Parses without checking the signature. Malformed JWTs or claim sets raise
            // ParseException.
            issuer = SignedJWT.parse(assertion).getJWTClaimsSet().getIssuer();
        } catch (ParseException e) {
            throw new InvalidGrantException("Assertion cannot be parsed");
        }
        if (issuer == null) {
            throw new InvalidGrantException("Assertion issuer is missing");
        }
        return issuer;
    }

    private static User endUser(JWTClaimsSet claims) {
        String sub = claims.getSubject();
        String preferredUsername = stringClaim(claims, "preferred_username");
        String email = stringClaim(claims, "email");
        Map<String, Object> additionalInformation = new HashMap<>();
        additionalInformation.put("sub", sub);
        if (preferredUsername != null) {
            additionalInformation.put("preferred_username", preferredUsername);
        }
        if (email != null) {
            additionalInformation.put("email", email);
        }
        // The username prefers preferred_username and falls back to sub, while the id is always
        // sub. Example: sub "u1", preferred_username "alice" gives username "alice" and id "u1".
        DefaultUser user = new DefaultUser(preferredUsername != null ? preferredUsername : sub);
        user.setId(sub);
        user.setEmail(email);
        user.setAdditionalInformation(additionalInformation);
        return user;
    }

    private static String stringClaim(JWTClaimsSet claims, String name) {
        // Claims present with a non-string value are treated as absent.
        return claims.getClaim(name) instanceof String value ? value : null;
    }
}
