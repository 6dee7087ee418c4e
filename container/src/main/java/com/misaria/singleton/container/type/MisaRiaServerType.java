/*
 * Server roles the container filters by; BOTH on an annotation matches any running role.
 */
package com.misaria.singleton.container.type;

public enum  MisaRiaServerType{
    MAIN,
    MICROSERVICE,
    BOTH
}
