// Stand-in for the gateway's API, written from the plug-ins' calls.
package io.gravitee.am.model;

public record Reference(String type, String id) {

    public static Reference domain(String id) {
        return new Reference("DOMAIN", id);
    }
}
