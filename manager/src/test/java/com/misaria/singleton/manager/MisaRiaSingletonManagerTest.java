/*
 * Runs the container module's shared loader tests against MisaRiaSingletonManager, so both loaders
 * answer the same checks. Each hook forwards straight to the manager's static method of the same
 * name, and the load, lookups and failing loads all act on the manager's static state.
 */
package com.misaria.singleton.manager;

import com.misaria.singleton.container.MisaRiaLoaderTest;
import com.misaria.singleton.container.interfaces.MisaRiaSingletonProducer;
import com.misaria.singleton.container.type.MisaRiaServerType;

public class MisaRiaSingletonManagerTest extends MisaRiaLoaderTest {

    @Override
    protected void load(MisaRiaServerType misaRiaServerType) throws Throwable {
        MisaRiaSingletonManager.load(misaRiaServerType);
    }

    @Override
    protected void addMisaRiaSingletonProducer(MisaRiaSingletonProducer misaRiaSingletonProducer) {
        MisaRiaSingletonManager.addMisaRiaSingletonProducer(misaRiaSingletonProducer);
    }

    @Override
    protected <T> T getInstanceObjectByClass(Class clazz) {
        return MisaRiaSingletonManager.getInstanceObjectByClass(clazz);
    }

    @Override
    protected <T> T getInstanceObjectByName(String name) {
        return MisaRiaSingletonManager.getInstanceObjectByName(name);
    }
}
