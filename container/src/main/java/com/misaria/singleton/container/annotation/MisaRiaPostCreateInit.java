/*
 * Marks a public no-argument method the container calls after injection, only if its server type
 * is BOTH or the running one.
 */
package com.misaria.singleton.container.annotation;

import com.misaria.singleton.container.type.MisaRiaServerType;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface MisaRiaPostCreateInit {
    MisaRiaServerType misaRiaServerType() default MisaRiaServerType.BOTH;
}
