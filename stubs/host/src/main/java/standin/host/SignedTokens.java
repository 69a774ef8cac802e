// Stand-in for the gateway's token services: tokens signed and checked with the domain's secret (HMAC SHA-256).
package standin.host;

import com.nimbusds.jose.JOSEException;
import com.nimbusds.jose.JWSAlgorithm;
import com.nimbusds.jose.JWSHeader;
import com.nimbusds.jose.crypto.MACSigner;
import com.nimbusds.jose.crypto.MACVerifier;
import com.nimbusds.jwt.JWTClaimsSet;
import com.nimbusds.jwt.SignedJWT;

import io.gravitee.am.common.exception.jwt.ExpiredJWTException;
import io.gravitee.am.common.jwt.JWT;
import io.gravitee.am.gateway.handler.common.oauth2.InternalClientTokenIssuer;
import io.gravitee.am.jwt.JWTParser;
import io.gravitee.am.model.oidc.Client;
import io.reactivex.rxjava3.core.Single;

import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.time.Instant;
import java.util.Date;

public class SignedTokens implements JWTParser, InternalClientTokenIssuer {

    private static final long CLIENT_TOKEN_SECONDS = 300;

    private final MACSigner signer;
    private final MACVerifier verifier;
    private final String issuer;

    public SignedTokens(String secret, String issuer) throws JOSEException {
        this.signer = new MACSigner(secret.getBytes(StandardCharsets.UTF_8));
        this.verifier = new MACVerifier(secret.getBytes(StandardCharsets.UTF_8));
        this.issuer = issuer;
    }

    /**
     * Signs the claims, issued now by this domain and valid for the given seconds.
     */
    public String sign(JWTClaimsSet.Builder claims, long lifetimeSeconds) {
        Instant now = Instant.now();
        SignedJWT jwt = new SignedJWT(new JWSHeader(JWSAlgorithm.HS256), claims.issuer(issuer)
                .issueTime(Date.from(now)).expirationTime(Date.from(now.plusSeconds(lifetimeSeconds))).build());
        try {
            jwt.sign(signer);
        } catch (JOSEException e) {
            throw new IllegalStateException("Cannot sign token", e);
        }
        return jwt.serialize();
    }

    @Override
    public JWT parse(String token) {
        JWTClaimsSet claims;
        try {
            SignedJWT jwt = SignedJWT.parse(token);
            if (!jwt.verify(verifier)) {
                throw new IllegalArgumentException("Token signature is not valid");
            }
            claims = jwt.getJWTClaimsSet();
        } catch (ParseException | JOSEException e) {
            throw new IllegalArgumentException("Token cannot be read", e);
        }
        // Only the signature and exp are checked, with no clock skew; a token without exp never
        // expires. Not-before is never read here, unlike the gateway's parser.
        if (claims.getExpirationTime() != null && claims.getExpirationTime().before(new Date())) {
            throw new ExpiredJWTException("Token expired at " + claims.getExpirationTime().toInstant());
        }
        return new JWT(claims.toJSONObject());
    }

    @Override
    public Single<IssuedToken> issue(Client client) {
        return Single.fromCallable(() -> new IssuedToken(
                sign(new JWTClaimsSet.Builder().subject(client.getClientId()), CLIENT_TOKEN_SECONDS), CLIENT_TOKEN_SECONDS));
    }
}
