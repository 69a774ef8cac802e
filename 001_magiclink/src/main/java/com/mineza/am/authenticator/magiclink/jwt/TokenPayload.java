/*
 * Read-only holder of a magic-link token's claims, built with Lombok's builder; fields left unset
 * stay null or 0.
 */
package com.mineza.am.authenticator.magiclink.jwt;

import lombok.Builder;
import lombok.Getter;

@Builder
@Getter
public class TokenPayload {
    private String correlationId;
    private String requestHost;
    private String originalQueryParameters;
    private String sessionId;
    private String userId;
    private long exp;
    private long iat;
    private String aud;

}
