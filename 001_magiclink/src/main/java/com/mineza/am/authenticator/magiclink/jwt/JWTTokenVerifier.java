/*
 * Checks a signed magic-link token. It parses the token with the injected JWTParser and copies the
 * claims into a TokenPayload. The token is accepted only when its session_id claim equals the
 * caller's session id. A mismatch becomes a SessionMismatchException, and a parse failure ends the
 * Single with the parser's error.
 */
package com.mineza.am.authenticator.magiclink.jwt;

import com.mineza.am.authenticator.magiclink.exception.SessionMismatchException;

import io.gravitee.am.common.jwt.JWT;
import io.gravitee.am.jwt.JWTParser;
import io.reactivex.rxjava3.core.Single;

import lombok.AllArgsConstructor;
import lombok.extern.slf4j.Slf4j;

@Slf4j
@AllArgsConstructor
public class JWTTokenVerifier {

    private final JWTParser jwtParser;

    public Single<TokenPayload> verifyRequestToken(String signedToken, String sessionId) {
        return Single.just(signedToken)
                .map(jwtParser::parse)
                .map(this::token)
                .filter(token -> validateSession(token, sessionId))
                .switchIfEmpty(Single.error(new SessionMismatchException()));
    }

    private boolean validateSession(TokenPayload token, String sessionId) {
        return token.getSessionId().equals(sessionId);
    }

    private TokenPayload token(JWT jwt) {
        return TokenPayload.builder()
                .requestHost(jwt.getIss())
                .sessionId((String) jwt.get("session_id"))
                .userId(jwt.getSub())
                .iat(jwt.getIat())
                .exp(jwt.getExp())
                .aud(jwt.getAud())
                .build();
    }

}
