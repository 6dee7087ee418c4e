package com.misaria.example;

import com.misaria.singleton.container.annotation.MisaRiaSingleton;

/**
 * Has no default constructor, so a producer makes it.
 */
@MisaRiaSingleton(name = "greeting", externallyProduced = true)
public class Greeting {

    private final String text;

    /**
     * The only constructor takes an argument, so the jar scan cannot create this class.
     */
    public Greeting(String text) {
        this.text = text;
    }

    public String getText() {
        return text;
    }
}
