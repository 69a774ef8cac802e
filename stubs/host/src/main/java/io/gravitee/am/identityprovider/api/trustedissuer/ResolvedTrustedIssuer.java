// Stand-in for the gateway's API, written from the plug-ins' calls.
package io.gravitee.am.identityprovider.api.trustedissuer;

import com.nimbusds.jwt.JWTClaimsSet;

import io.reactivex.rxjava3.core.Single;

/**
 * A trusted issuer found for an assertion, with the identity provider its users come from.
 */
public record ResolvedTrustedIssuer(TrustedIssuer trustedIssuer, String identityProvider) {

    public record TrustedIssuer(String issuer, Verifier verifier) {
    }

    public interface Verifier {

        /**
         * The claims of the assertion once its signature and validity are checked.
         */
        Single<JWTClaimsSet> verify(String assertion);
    }
}
