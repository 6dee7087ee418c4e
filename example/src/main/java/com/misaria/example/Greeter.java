/*
 * Builds its message in init from the injected Greeting, so "Hello from the container" gives
 * "Hello from the container, world"; getMessage returns null until init has run.
 */
package com.misaria.example;

import com.misaria.singleton.container.annotation.MisaRiaInject;
import com.misaria.singleton.container.annotation.MisaRiaPostCreateInit;
import com.misaria.singleton.container.annotation.MisaRiaSingleton;

/**
 * Created by the loader, given the produced greeting, then initialised.
 */
@MisaRiaSingleton(name = "greeter")
public class Greeter {

    @MisaRiaInject
    private Greeting greeting;

    private String message;

    @MisaRiaPostCreateInit
    public void init() {
        message = greeting.getText() + ", world";
    }

    public String getMessage() {
        return message;
    }
}
