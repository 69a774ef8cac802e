// Stand-in for the gateway's API, written from the plug-ins' calls.
package io.gravitee.am.gateway.handler.common.service;

/**
 * Keeps the users' activity; the stand-in gateway keeps none.
 */
public interface UserActivityGatewayService {
}
