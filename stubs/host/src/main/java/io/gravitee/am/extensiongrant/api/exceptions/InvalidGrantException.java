// Stand-in for the gateway's API, written from the plug-ins' calls.
package io.gravitee.am.extensiongrant.api.exceptions;

public class InvalidGrantException extends RuntimeException {

    public InvalidGrantException(String message) {
        super(message);
    }

    public InvalidGrantException(String message, Throwable cause) {
        super(message, cause);
    }
}
