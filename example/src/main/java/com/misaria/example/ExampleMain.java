/*
 * Runs the same steps on each loader in turn: register a producer of a Greeting, load MAIN, then
 * fetch the greeter, by name from the container and by class from the manager.
 */
package com.misaria.example;

import com.misaria.singleton.container.MisaRiaSingletonContainer;
import com.misaria.singleton.container.type.MisaRiaServerType;
import com.misaria.singleton.manager.MisaRiaSingletonManager;

/**
 * Loads the classes jarred into lib/ through both loaders and prints what each gives.
 */
public class ExampleMain {

    public static void main(String[] args) throws Throwable {
        MisaRiaSingletonContainer.addMisaRiaSingletonProducer(() -> new Greeting("Hello from the container"));
        // The producer must be registered first, since this load injects the produced Greeting
        // into the greeter.
        MisaRiaSingletonContainer.load(MisaRiaServerType.MAIN);
        Greeter containerGreeter = MisaRiaSingletonContainer.getInstanceObjectByName("greeter");
        System.out.println(containerGreeter.getMessage());

        MisaRiaSingletonManager.addMisaRiaSingletonProducer(() -> new Greeting("Hello from the manager"));
        MisaRiaSingletonManager.load(MisaRiaServerType.MAIN);
        Greeter managerGreeter = MisaRiaSingletonManager.getInstanceObjectByClass(Greeter.class);
        System.out.println(managerGreeter.getMessage());
    }
}
