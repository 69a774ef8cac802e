// Stand-in for the gateway's API, written from the plug-ins' calls.
package io.gravitee.am.jwt;

import io.gravitee.am.common.jwt.JWT;

public interface JWTParser {

    /**
     * The claims of a token whose signature and expiry are checked.
     */
    JWT parse(String token);
}
