// Stand-in for the gateway's API, written from the plug-ins' calls.
package io.gravitee.am.extensiongrant.api.exceptions;

public class InvalidScopeException extends RuntimeException {

    public InvalidScopeException(String message) {
        super(message);
    }

}
