// Stand-in for the gateway's API, written from the plug-ins' calls.
package io.gravitee.am.model;

import java.util.Date;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class User {

    private String id;
    private String username;
    private String displayName;
    private String email;
    /** The id of the client the user belongs to. */
    private String client;
    private boolean disabled;
    private boolean inactive;
    private Date loggedAt;
}
