// Stand-in for the gateway's API, written from the plug-ins' calls.
package io.gravitee.am.model;

public enum Template {
    MAGIC_LINK
}
