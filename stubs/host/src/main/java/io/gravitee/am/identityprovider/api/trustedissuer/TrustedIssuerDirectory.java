// Stand-in for the gateway's API, written from the plug-ins' calls.
package io.gravitee.am.identityprovider.api.trustedissuer;

import io.reactivex.rxjava3.core.Maybe;

public interface TrustedIssuerDirectory {

    Maybe<ResolvedTrustedIssuer> findByIssuer(String issuer);
}
