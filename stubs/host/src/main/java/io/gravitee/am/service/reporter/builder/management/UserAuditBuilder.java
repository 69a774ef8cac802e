// Stand-in for the gateway's API, written from the plug-ins' calls.
package io.gravitee.am.service.reporter.builder.management;

import io.gravitee.am.service.reporter.builder.AuditBuilder;

/**
 * An event of a user's account; the caller names its type.
 */
public class UserAuditBuilder extends AuditBuilder {
}
