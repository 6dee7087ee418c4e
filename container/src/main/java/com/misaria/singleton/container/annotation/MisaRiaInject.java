/*
 * Marks a field for injection: an empty name injects by exact field type, otherwise by registered
 * singleton name.
 */
package com.misaria.singleton.container.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface MisaRiaInject {
    String name() default "";
}
