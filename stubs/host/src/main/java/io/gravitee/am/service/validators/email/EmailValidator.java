// Stand-in for the gateway's API, written from the plug-ins' calls.
package io.gravitee.am.service.validators.email;

import java.util.regex.Pattern;

public class EmailValidator {

    private static final Pattern EMAIL = Pattern.compile("^[^@\\s]+@[^@\\s.]+(\\.[^@\\s.]+)*$");

    public boolean validate(String email) {
        return email != null && EMAIL.matcher(email).matches();
    }
}
