// Stand-in for the gateway's API, written from the plug-ins' calls.
package io.gravitee.am.model;

import io.gravitee.am.model.login.LoginSettings;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class Domain {

    private String id;
    private String path;
    private LoginSettings loginSettings;
}
