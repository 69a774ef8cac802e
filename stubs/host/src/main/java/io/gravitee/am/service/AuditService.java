// Stand-in for the gateway's API, written from the plug-ins' calls.
package io.gravitee.am.service;

import io.gravitee.am.service.reporter.builder.AuditBuilder;

public interface AuditService {

    void report(AuditBuilder audit);
}
