/*
 * Marks a class for the container; an empty name falls back to the class name.
 */
package com.misaria.singleton.container.annotation;

import com.misaria.singleton.container.type.MisaRiaServerType;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface MisaRiaSingleton {
    String name() default "";
    /**
     * When true the jar scan skips the class, so only a registered producer can supply it.
     */
    boolean externallyProduced() default false;
    /**
     * Checked only during the jar scan, not for produced objects.
     */
    MisaRiaServerType misaRiaServerType() default MisaRiaServerType.BOTH;
}
