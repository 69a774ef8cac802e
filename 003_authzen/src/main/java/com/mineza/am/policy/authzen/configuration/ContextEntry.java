/*
 * Key with a value expression; the value is resolved per request, and the key is kept as written.
 */
package com.mineza.am.policy.authzen.configuration;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Getter
@Setter
@NoArgsConstructor
@AllArgsConstructor
public class ContextEntry {

    private String key;
    private String value;
}
