// Stand-in for the gateway's API, written from the plug-ins' calls.
package io.gravitee.am.common.exception.jwt;

public class ExpiredJWTException extends RuntimeException {

    public ExpiredJWTException(String message) {
        super(message);
    }
}
