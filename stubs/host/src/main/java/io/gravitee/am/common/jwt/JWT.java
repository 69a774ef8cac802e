// Stand-in for the gateway's API, written from the plug-ins' calls.
package io.gravitee.am.common.jwt;

import java.util.HashMap;
import java.util.Map;

/**
 * The claims of a parsed token.
 */
public class JWT extends HashMap<String, Object> {

    public JWT(Map<String, Object> claims) {
        super(claims);
    }

    public String getIss() {
        return (String) get("iss");
    }

    public String getSub() {
        return (String) get("sub");
    }

    public String getAud() {
        return get("aud") instanceof String aud ? aud : null;
    }

    public long getIat() {
        return seconds("iat");
    }

    public long getExp() {
        return seconds("exp");
    }

    private long seconds(String claim) {
        return get(claim) instanceof Number value ? value.longValue() : 0L;
    }
}
