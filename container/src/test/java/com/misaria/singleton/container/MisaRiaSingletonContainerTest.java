/*
 * Runs the shared loader tests against MisaRiaSingletonContainer. Each hook forwards straight to
 * the container's static method of the same name, so the one load before the jobs, the lookups and
 * the failing loads all act on the container's static state.
 */
package com.misaria.singleton.container;

import com.misaria.singleton.container.interfaces.MisaRiaSingletonProducer;
import com.misaria.singleton.container.type.MisaRiaServerType;

public class MisaRiaSingletonContainerTest extends MisaRiaLoaderTest {

    @Override
    protected void load(MisaRiaServerType misaRiaServerType) throws Throwable {
        MisaRiaSingletonContainer.load(misaRiaServerType);
    }

    @Override
    protected void addMisaRiaSingletonProducer(MisaRiaSingletonProducer misaRiaSingletonProducer) {
        MisaRiaSingletonContainer.addMisaRiaSingletonProducer(misaRiaSingletonProducer);
    }

    @Override
    protected <T> T getInstanceObjectByClass(Class clazz) {
        return MisaRiaSingletonContainer.getInstanceObjectByClass(clazz);
    }

    @Override
    protected <T> T getInstanceObjectByName(String name) {
        return MisaRiaSingletonContainer.getInstanceObjectByName(name);
    }
}
