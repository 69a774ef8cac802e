// Stand-in for the gateway's trusted issuers: each issuer's public JWK set, from the configuration.
package standin.host;

import com.nimbusds.jose.JOSEObjectType;
import com.nimbusds.jose.JWSAlgorithm;
import com.nimbusds.jose.jwk.JWKSet;
import com.nimbusds.jose.jwk.source.ImmutableJWKSet;
import com.nimbusds.jose.proc.DefaultJOSEObjectTypeVerifier;
import com.nimbusds.jose.proc.JWSVerificationKeySelector;
import com.nimbusds.jose.proc.SecurityContext;
import com.nimbusds.jwt.proc.DefaultJWTProcessor;

import io.gravitee.am.identityprovider.api.trustedissuer.ResolvedTrustedIssuer;
import io.gravitee.am.identityprovider.api.trustedissuer.TrustedIssuerDirectory;
import io.reactivex.rxjava3.core.Maybe;
import io.reactivex.rxjava3.core.Single;
import io.vertx.core.json.JsonArray;
import io.vertx.core.json.JsonObject;

import java.text.ParseException;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

public class TrustedIssuers implements TrustedIssuerDirectory {

    private static final JOSEObjectType ID_JAG = new JOSEObjectType("oauth-id-jag+jwt");

    private final Map<String, ResolvedTrustedIssuer> issuers = new HashMap<>();

    /**
     * @param configuration objects with the issuer, its identity provider and its public JWK set (jwks)
     */
    public TrustedIssuers(JsonArray configuration) throws ParseException {
        for (Object entry : configuration) {
            JsonObject issuer = (JsonObject) entry;
            ResolvedTrustedIssuer.Verifier verifier = verifier(JWKSet.parse(issuer.getJsonObject("jwks").encode()));
            issuers.put(issuer.getString("issuer"), new ResolvedTrustedIssuer(
                    new ResolvedTrustedIssuer.TrustedIssuer(issuer.getString("issuer"), verifier), issuer.getString("identityProvider")));
        }
    }

    @Override
    public Maybe<ResolvedTrustedIssuer> findByIssuer(String issuer) {
        return Maybe.fromOptional(Optional.ofNullable(issuers.get(issuer)));
    }

    /**
     * Checks an ID-JAG's type, its signature against the keys and, with nimbus' default claims
     * verifier, that it has not expired.
     */
    private static ResolvedTrustedIssuer.Verifier verifier(JWKSet keys) {
        DefaultJWTProcessor<SecurityContext> processor = new DefaultJWTProcessor<>();
        processor.setJWSTypeVerifier(new DefaultJOSEObjectTypeVerifier<>(ID_JAG));
        processor.setJWSKeySelector(new JWSVerificationKeySelector<>(JWSAlgorithm.Family.SIGNATURE, new ImmutableJWKSet<>(keys)));
        return assertion -> Single.fromCallable(() -> processor.process(assertion, null));
    }
}
