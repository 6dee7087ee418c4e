/*
 * Checks, through four hooks that a subclass maps onto one loader, that a load keeps the
 * singletons of its server type by class and by name. It also checks that externally produced
 * singletons come from a registered producer, that fields are injected, and that post-create
 * methods then run. Because the lifecycle is per class, the non-static @BeforeAll can call the
 * abstract hooks, and its single load is what the lookup tests read.
 */
package com.misaria.singleton.container;

import com.misaria.singleton.container.annotation.MisaRiaInject;
import com.misaria.singleton.container.annotation.MisaRiaPostCreateInit;
import com.misaria.singleton.container.annotation.MisaRiaSingleton;
import com.misaria.singleton.container.interfaces.MisaRiaSingletonProducer;
import com.misaria.singleton.container.type.MisaRiaServerType;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestInstance;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

import static org.junit.jupiter.api.Assertions.*;

/**
 * The jobs both loaders offer, run on the classes below, which each load finds jarred into lib/
 * under the working directory; a subclass names the loader. The loaders' maps are static and never
 * cleared, so the jobs share one load, and the error paths load libs that fail before they change
 * what the jobs look at.
 */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
public abstract class MisaRiaLoaderTest {

    /**
     * Named and of type MAIN, so the MAIN load is expected to keep it under "repository" and under
     * its class.
     */
    @MisaRiaSingleton(name = "repository", misaRiaServerType = MisaRiaServerType.MAIN)
    public static class Repository {
    }

    /**
     * Has no no-argument constructor, so it is marked externallyProduced and the registered
     * producer supplies it.
     */
    @MisaRiaSingleton(name = "clock", externallyProduced = true)
    public static class Clock {
        public Clock(String zone) {
        }
    }

    /**
     * Has no name, so the tests expect to find it under its full class name.
     */
    @MisaRiaSingleton
    public static class Service {
        @MisaRiaInject
        private Repository repository;
        @MisaRiaInject(name = "clock")
        private Clock clock;
        /**
         * Set only when both injected fields were already filled, so true shows that injection
         * came before init.
         */
        private boolean initialised;
        /**
         * Expected to stay false, as its method is marked for MICROSERVICE and the load is MAIN.
         */
        private boolean microserviceInitialised;

        @MisaRiaPostCreateInit
        public void init() {
            initialised = repository != null && clock != null;
        }

        @MisaRiaPostCreateInit(misaRiaServerType = MisaRiaServerType.MICROSERVICE)
        public void microserviceInit() {
            microserviceInitialised = true;
        }
    }

    /**
     * In the jar too, but of the other server type, so the MAIN load must not store it.
     */
    @MisaRiaSingleton(misaRiaServerType = MisaRiaServerType.MICROSERVICE)
    public static class MicroserviceOnly {
    }

    /**
     * Lacks both a no-argument constructor and externallyProduced, the case expected to fail the
     * load.
     */
    @MisaRiaSingleton
    public static class NoDefaultConstructor {
        public NoDefaultConstructor(String value) {
        }
    }

    /**
     * Asks for a singleton named "absent", which no lib written here provides.
     */
    @MisaRiaSingleton
    public static class MissingInjection {
        @MisaRiaInject(name = "absent")
        private Object absent;
    }

    // a producer gives the same object at every load, so a later load leaves the injected one current
    private static final Clock CLOCK = new Clock("UTC");

    protected abstract void load(MisaRiaServerType misaRiaServerType) throws Throwable;

    protected abstract void addMisaRiaSingletonProducer(MisaRiaSingletonProducer misaRiaSingletonProducer);

    protected abstract <T> T getInstanceObjectByClass(Class clazz);

    protected abstract <T> T getInstanceObjectByName(String name);

    /**
     * The jar and the producer are both in place before the load, which needs both to build
     * Service.
     */
    @BeforeAll
    public void loadMain() throws Throwable {
        writeLib(Service.class, Repository.class, Clock.class, MicroserviceOnly.class);
        addMisaRiaSingletonProducer(() -> CLOCK);
        load(MisaRiaServerType.MAIN);
    }

    @Test
    public void loadStoresSingletonsOfTheServerTypeByClassAndName() {
        Service service = getInstanceObjectByClass(Service.class);
        assertSame(service, getInstanceObjectByName(Service.class.getName()));
        assertSame(getInstanceObjectByClass(Repository.class), getInstanceObjectByName("repository"));
        assertThrows(IllegalArgumentException.class, () -> getInstanceObjectByClass(MicroserviceOnly.class));
    }

    @Test
    public void producedSingletonIsStoredByClassAndName() {
        assertSame(CLOCK, getInstanceObjectByClass(Clock.class));
        assertSame(CLOCK, getInstanceObjectByName("clock"));
    }

    @Test
    public void injectionSetsFieldsByTypeAndByName() {
        Service service = getInstanceObjectByClass(Service.class);
        assertSame(getInstanceObjectByClass(Repository.class), service.repository);
        assertSame(CLOCK, service.clock);
    }

    @Test
    public void postCreateInitRunsAfterInjectionForTheServerTypeOnly() {
        Service service = getInstanceObjectByClass(Service.class);
        assertTrue(service.initialised);
        assertFalse(service.microserviceInitialised);
    }

    @Test
    public void lookUpOfAnUnknownClassOrNameThrows() {
        assertThrows(IllegalArgumentException.class, () -> getInstanceObjectByClass(String.class));
        assertThrows(IllegalArgumentException.class, () -> getInstanceObjectByName("absent"));
    }

    @Test
    public void classWithoutDefaultConstructorFailsTheLoad() throws Exception {
        writeLib(NoDefaultConstructor.class);
        IllegalStateException e = assertThrows(IllegalStateException.class, () -> load(MisaRiaServerType.MAIN));
        // The message is expected to name externallyProduced, the way out for such a class.
        assertTrue(e.getMessage().contains("externallyProduced"));
    }

    @Test
    public void missingInjectedSingletonFailsTheLoad() throws Exception {
        writeLib(MissingInjection.class);
        // Injection by an unknown name fails with the same exception as looking that name up.
        assertThrows(IllegalArgumentException.class, () -> load(MisaRiaServerType.MAIN));
    }

    // leaves one jar in lib/, named after the first class so that no earlier jar file is reused; like a
    // modular multi-release jar, it also holds a module descriptor and a versioned copy of each class
    private static void writeLib(Class... classes) throws Exception {
        File lib = new File("lib");
        lib.mkdirs();
        // Removes every file in lib/, so a load finds only the jar written below.
        for (File jar : lib.listFiles()) {
            jar.delete();
        }
        // Takes at least one class, as the jar's name comes from the first:
        // writeLib(Service.class, ...) gives lib/Service.jar.
        try (JarOutputStream out = new JarOutputStream(new FileOutputStream(new File(lib, classes[0].getSimpleName() + ".jar")))) {
            out.putNextEntry(new JarEntry("module-info.class"));
            for (Class clazz : classes) {
                // MisaRiaLoaderTest.Service gives
                // com/misaria/singleton/container/MisaRiaLoaderTest$Service.class, since getName
                // joins nested classes with $.
                String entryName = clazz.getName().replace('.', '/') + ".class";
                // Each class is written twice, at the root and under the version 9 directory.
                for (String versionPrefix : new String[] {"", "META-INF/versions/9/"}) {
                    out.putNextEntry(new JarEntry(versionPrefix + entryName));
                    try (InputStream in = clazz.getClassLoader().getResourceAsStream(entryName)) {
                        in.transferTo(out);
                    }
                }
            }
        }
    }
}
