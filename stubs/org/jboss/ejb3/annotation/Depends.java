/*
 * Stand-in for the host's @Depends annotation (no artifact of it resolves from Maven Central).
 * It names a service the bean waits for; the embedded container ignores it.
 */
package org.jboss.ejb3.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target({ ElementType.TYPE, ElementType.METHOD, ElementType.FIELD })
public @interface Depends {
    String[] value();
}
