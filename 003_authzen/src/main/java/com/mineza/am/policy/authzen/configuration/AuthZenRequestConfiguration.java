/*
 * Expressions and literals that PdpRequestFactory resolves into the subject, resource, action and
 * context of each PDP request. actionName has no default and stays null when unset.
 */
package com.mineza.am.policy.authzen.configuration;

import java.util.ArrayList;
import java.util.List;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class AuthZenRequestConfiguration {

    private String subjectType = "user";
    private String subjectId = "{#context.attributes['user'].id}";

    private String resourceType = "client";
    private String resourceId = "{#context.attributes['client'].clientId}";

    private String actionName;
    private List<ContextEntry> contextEntries = new ArrayList<>();
}
