/*
 * Stand-in for the platform's injection helper: looks a bean up in JNDI.
 */
package com.tandbergtv.neptune.util;

import javax.naming.InitialContext;
import javax.naming.NamingException;

public class InjectionUtil {

    public static Object injectInstance(String jndiName, Class<?> type) {
        try {
            return type.cast(new InitialContext().lookup(jndiName));
        } catch (NamingException e) {
            throw new IllegalStateException("Cannot look up " + jndiName, e);
        }
    }
}
