// Stand-in for the gateway's API, written from the plug-ins' calls.
package io.gravitee.am.service.i18n;

/**
 * The gateway's message bundle for the pages; the stand-in pages carry their own text.
 */
public class GraviteeMessageResolver {
}
