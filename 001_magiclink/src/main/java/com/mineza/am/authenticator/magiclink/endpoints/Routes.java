package com.mineza.am.authenticator.magiclink.endpoints;

/**
 * Routes exposed by the MagicLink authenticator
 */
public class Routes {
    /**
     * LOGIN and AUTH are relative to this prefix. For example, BASE + LOGIN is
     * "/magic-link/login".
     */
    public static final String BASE = "/magic-link";

    public static final String LOGIN = "/login";
    public static final String AUTH = "/auth";
}
