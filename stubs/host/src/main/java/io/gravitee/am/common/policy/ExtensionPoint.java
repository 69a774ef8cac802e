// Stand-in for the gateway's API, written from the plug-ins' calls.
package io.gravitee.am.common.policy;

public enum ExtensionPoint {
    POST_LOGIN
}
