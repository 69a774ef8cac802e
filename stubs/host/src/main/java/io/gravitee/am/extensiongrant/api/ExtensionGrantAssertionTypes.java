// Stand-in for the gateway's API, written from the plug-ins' calls.
package io.gravitee.am.extensiongrant.api;

import com.nimbusds.jose.JOSEObjectType;
import com.nimbusds.jwt.JWTParser;

import java.text.ParseException;

public final class ExtensionGrantAssertionTypes {

    private static final String JWT_BEARER = "urn:ietf:params:oauth:grant-type:jwt-bearer";
    private static final JOSEObjectType ID_JAG = new JOSEObjectType("oauth-id-jag+jwt");

    private ExtensionGrantAssertionTypes() {
    }

    /**
     * A JWT bearer grant whose assertion declares the ID-JAG type in its JOSE header.
     */
    public static boolean isIdJag(ExtensionGrantRequest request) {
        String assertion = request.parameter("assertion");
        if (!JWT_BEARER.equals(request.parameter("grant_type")) || assertion == null) {
            return false;
        }
        try {
            return ID_JAG.equals(JWTParser.parse(assertion).getHeader().getType());
        } catch (ParseException e) {
            return false;
        }
    }
}
