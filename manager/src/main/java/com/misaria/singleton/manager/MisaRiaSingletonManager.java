package com.misaria.singleton.manager;

import com.misaria.singleton.container.annotation.MisaRiaInject;
import com.misaria.singleton.container.annotation.MisaRiaPostCreateInit;
import com.misaria.singleton.container.annotation.MisaRiaSingleton;
import com.misaria.singleton.container.interfaces.MisaRiaSingletonProducer;
import com.misaria.singleton.container.type.MisaRiaServerType;
import com.misaria.impl.util.constants.MisaRiaConstants;

import java.io.File;
import java.io.FilenameFilter;
import java.lang.annotation.Annotation;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

/**
 * The main class where all singletons are loaded and injected with its dependencies.
 */
public class MisaRiaSingletonManager {

    // constains singleton bean stored by its class
    private static Map<Class, Object> singletonContainerMapByClass = new HashMap();

    // constains singleton bean stored by its name
    private static Map<String, Object> singletonContainerMapByName = new HashMap();

    // constains user defined singleton producing running on the loading singleton procedure
    private static List<MisaRiaSingletonProducer> misaRiaSingletonProducerList = new ArrayList();


    /**
     * Main method called to build all singleton instances and inject its dependencies.
     * @param misaRiaServerType to define which server we are on.
     * @throws Throwable if failed.
     */
    public static void load(MisaRiaServerType misaRiaServerType) throws Throwable {
        // Producers must be registered through addMisaRiaSingletonProducer before this call,
        // because they are read only once during loading.
        loadInternal(misaRiaServerType);
    }


    /**
     * Internal loading singleton mechanism
     * 1 - Find and instantiates all classes annotated by MisaRiaSingleton in all jars in the lib directory and
     *     put into container *** but not loading their fields ***.
     * 2 - Invokes all producers and reads the MisaRiaSingleton annotation of each produced object to get the name
     *     to be used, or the name will be the class name of the object produced.
     * 3 - Now resource injection is loaded on all fields of all objects produced so far and loaded. A singleton
     *     container search and inject will be made.
     * 4 - MisaRiaPostCreateInit annotated methods in all objects loaded are invoked.
     *
     * @param currentMisaRiaServerType the server type singletons and post-init methods are filtered by
     * @throws Throwable if loading, injecting or post-init invocation fails
     */
    private static void loadInternal(MisaRiaServerType currentMisaRiaServerType) throws Throwable {
        // assume current loading dir
        String basePath = MisaRiaConstants.SYSTEM_FILE_SEP + "lib";
        JarFile localJar = null;

        // loads current dir
        File file = new File(".");

        // the lib directory below the current dir
        file = new File(file.getCanonicalPath() + basePath);

        // Canonicalising resolves "." and symbolic links, so the jar paths and error messages show
        // the real lib location.
        String directoryPath = file.getCanonicalPath();
        file = new File(directoryPath);

        // initialize an array with all jar files found in the lib directory.
        File[] jarFiles = file.listFiles(new FilenameFilter() {
            @Override
            public boolean accept(File dir, String name) {
                return name.endsWith(".jar");
            }
        });
        if (jarFiles == null) {
            throw new IllegalStateException("can not list jar files in lib directory:" + directoryPath);
        }

        // using the context class loader of the current thread
        ClassLoader classLoader = Thread.currentThread().getContextClassLoader();

        // for each found jar file in the lib directory, access the jar file and loop thru the classes; any class
        // annotated with MisaRiaSingleton for the current server type is instantiated and stored into the container.
        for (File libJar : jarFiles) {
            // loads the jar
            localJar = new JarFile(libJar);

            // The finally block closes each jar even when a class in it fails. The exception is
            // still rethrown afterwards.
            try {
                // enumerates all java classes in the jar and process each one in separate
                Enumeration<JarEntry> jarEntries = localJar.entries();

                while (jarEntries.hasMoreElements()) {
                    JarEntry jarEntry = jarEntries.nextElement();
                    String fileName = "";

                    // only loads class files, not the module descriptor nor the versioned copies in a
                    // multi-release jar, which are no classes under their entry path
                    if (!jarEntry.isDirectory() && jarEntry.getName().endsWith(".class") &&
                            !jarEntry.getName().equals("module-info.class") && !jarEntry.getName().startsWith("META-INF/")) {
                        String originalFileName = jarEntry.getName();

                        // convert from jar path format to object model package format
                        fileName = originalFileName.replace("/", ".");

                        // get the class name of that file in the jar
                        int postfixIndex = fileName.lastIndexOf(".class");
                        // The jar entry path becomes a binary class name, for example
                        // "com/a/B.class" becomes "com.a.B". Nested classes keep their "$", as in
                        // "com.a.B$C", which loadClass accepts.
                        fileName = fileName.substring(0, postfixIndex);

                        // loads the class file
                        Class clazz = classLoader.loadClass(fileName);

                        // Only reflection and instantiation failures are wrapped here. A failure
                        // from loadClass above propagates unwrapped and stops the whole load.
                        try {
                            // tries to find an singleton annotation on that class
                            MisaRiaSingleton misaRiaSingleton = (MisaRiaSingleton)clazz.getAnnotation(MisaRiaSingleton.class);

                            // when matched and when not externally producing, creates the instance of the class and stores it into the container
                            if (misaRiaSingleton != null &&
                                    !misaRiaSingleton.externallyProduced() &&
                                    (misaRiaSingleton.misaRiaServerType().equals(MisaRiaServerType.BOTH) ||
                                    misaRiaSingleton.misaRiaServerType().equals(currentMisaRiaServerType))) {

                                // gets the default constructor
                                Constructor constructor = clazz.getConstructor(null);

                                // getConstructor throws NoSuchMethodException rather than
                                // returning null when there is no public no-arg constructor. That
                                // exception reaches the catch below and produces the
                                // externallyProduced hint.
                                if (constructor != null) {

                                    // instantiates
                                    Object instance = constructor.newInstance(null);

                                    String name = "";

                                    // use the annotation name when given, otherwise the class name
                                    if (misaRiaSingleton.name() != null && !misaRiaSingleton.name().equals("")) {
                                        name = misaRiaSingleton.name();
                                    } else {
                                        name = clazz.getName();
                                    }

                                    // store into container
                                    singletonContainerMapByClass.put(clazz, instance);
                                    // If two singletons share a name or a class, the later put
                                    // replaces the earlier instance. Jar listing order therefore
                                    // decides which one wins.
                                    singletonContainerMapByName.put(name, instance);
                                }
                            }
                        } catch (Exception e) {
                            throw new IllegalStateException("an error occurred during create singleton by class:" +
                                    clazz + ", switch externallyProduced flag to true on MisaRiaSingleton annotation" +
                                    " if no default constructor exists. Exception details:", e);
                        }
                    }
                }
            } finally {
                localJar.close();
            }
        }

        // invoke the producer list on the listed items
        for (MisaRiaSingletonProducer misaRiaSingletonProducer : misaRiaSingletonProducerList) {
            // Producers run after the jar scan. A produced object of the same class or name
            // therefore replaces a scanned singleton. Any producer exception, including a null
            // result failing at getClass, is wrapped with the cause kept.
            try {
                // produce the objecto
                Object produced = misaRiaSingletonProducer.produce();

                // gets the class
                Class clazz = produced.getClass();

                // tries to get its annotation
                MisaRiaSingleton misaRiaSingleton = null;

                try {
                    // getAnnotation returns null when the annotation is absent rather than
                    // throwing. An unannotated produced object is then silently left out of both
                    // containers.
                    misaRiaSingleton = (MisaRiaSingleton)clazz.getAnnotation(MisaRiaSingleton.class);
                } catch (Exception e) {
                    throw new IllegalStateException("object:" + produced + " produced by:" + misaRiaSingletonProducer +
                            " does not have MisaRiaSingleton annotation");
                }

                // only objects with the annotation are put into the map
                if (misaRiaSingleton != null) {
                    String name = "";

                    // use the annotation name when given, otherwise the class name
                    if (misaRiaSingleton.name() != null && !misaRiaSingleton.name().equals("")) {
                        name = misaRiaSingleton.name();
                    } else {
                        name = clazz.getName();
                    }

                    // Produced objects are stored under their runtime class, not under any
                    // interface or supertype.
                    singletonContainerMapByClass.put(clazz, produced);
                    singletonContainerMapByName.put(name, produced);
                }
            } catch (Exception e) {
                throw new IllegalStateException("an error occurred during object producing procedure caused by:", e);
            }
        }

        // iterate over all objects loads in order to inject its attributes (Dependency Injection)
        for (Map.Entry<Class, Object> entry : singletonContainerMapByClass.entrySet()) {
            Class clazz = entry.getKey();

            // getDeclaredFields covers only fields declared on this exact class. Annotated fields
            // inherited from a superclass are not injected.
            for (Field field : clazz.getDeclaredFields()) {
                Class type = field.getType();

                for (Annotation annotation : field.getDeclaredAnnotations()) {

                    // if it is an MisaRiaInject annotation, loads the object into the field
                    if (annotation.annotationType().equals(MisaRiaInject.class)) {

                        // grants modifier access to it
                        field.setAccessible(true);

                        // The instance is fetched inside the annotation loop. Each annotated field
                        // is set on the same singleton stored for this class.
                        Object destObject = entry.getValue();

                        MisaRiaInject misaRiaInject = (MisaRiaInject)annotation;

                        Object injectedObject = null;

                        // optionally, there is a name assign to the object to be injected.
                        if (misaRiaInject.name() != null && !misaRiaInject.name().equals("")) {
                            String name = misaRiaInject.name();

                            injectedObject = singletonContainerMapByName.get(name);

                            if (injectedObject == null) {
                                throw new IllegalArgumentException("can not find singleton object by name:" + name +
                                        " which was defined as injected object in class:" + destObject);
                            }
                        } else {
                            // The lookup key is the field's declared type. It must equal the
                            // stored concrete class exactly, so a field typed as an interface only
                            // resolves through a name.
                            injectedObject = singletonContainerMapByClass.get(type);

                            if (injectedObject == null) {
                                throw new IllegalArgumentException("can not find singleton object by class:" + type +
                                        " which was defined as injected object in class:" + destObject);
                            }
                        }

                        // trying to inject into the field the given singleton object
                        try {
                            // A type mismatch between the field and a name-resolved object
                            // surfaces here as IllegalArgumentException and is rethrown as
                            // IllegalStateException.
                            field.set(destObject, injectedObject);
                        } catch (IllegalArgumentException | IllegalAccessException e) {
                            throw new IllegalStateException("can not set:" + injectedObject + " into:" + destObject +
                                    " caused by:", e);
                        }
                    }
                }
            }
        }


        // builds the post-init procedure in all objects
        for (Map.Entry<Class, Object> entry : singletonContainerMapByClass.entrySet()) {
            Class clazz = entry.getKey();

            // getMethods returns only public methods, including inherited ones. A non-public
            // MisaRiaPostCreateInit method is never called.
            for (Method method : clazz.getMethods()) {

                for (Annotation annotation : method.getDeclaredAnnotations()) {
                    if (annotation.annotationType().equals(MisaRiaPostCreateInit.class)) {

                        // check if it will executed in the correct resource
                        MisaRiaPostCreateInit misaRiaPostCreateInit = (MisaRiaPostCreateInit)annotation;
                        if (misaRiaPostCreateInit.misaRiaServerType().equals(MisaRiaServerType.BOTH) ||
                                misaRiaPostCreateInit.misaRiaServerType().equals(currentMisaRiaServerType)) {
                            // invokes the methods in the current instantiated object
                            Object destObject = entry.getValue();

                            // The method is invoked with no arguments, so it must take no
                            // parameters. An exception thrown inside it arrives wrapped in
                            // InvocationTargetException and aborts the load.
                            method.invoke(destObject);
                        }
                    }
                }
            }
        }
    }

    /**
     * User defined method to add producers in order to create and return manually bean instances
     * @param misaRiaSingletonProducer to append to the list of producers in order to execute on the bean loading procedure
     */
    public static void addMisaRiaSingletonProducer(MisaRiaSingletonProducer misaRiaSingletonProducer) {
        // The list is static and never cleared. A second load runs every registered producer
        // again.
        misaRiaSingletonProducerList.add(misaRiaSingletonProducer);
    }

    /**
     * User defined method in order to get the stored instance of a bean by its class
     * @param clazz bean class request
     * @return the bean instance
     * @throws IllegalArgumentException when no bean found
     */
    public static <T> T getInstanceObjectByClass(Class clazz) throws IllegalArgumentException {
        // The lookup uses the concrete class the singleton was stored under. Asking by a supertype
        // or interface fails.
        Object instance = singletonContainerMapByClass.get(clazz);

        if (instance == null) {
            throw new IllegalArgumentException("can not find singleton object by class:" + clazz.getName());
        }

        // This is an unchecked cast. A wrong T shows up as ClassCastException at the caller's
        // assignment, not here.
        return (T)instance;
    }

    /**
     * User defined method in order to get the stored instance of a bean by its name.
     * @param name to the bean request
     * @return the bean instance
     * @throws IllegalArgumentException when not found bean
     */
    public static <T> T getInstanceObjectByName(String name) throws IllegalArgumentException {
        // Names are either the annotation name or the fully qualified class name, for example
        // "com.a.B" when no name is given.
        Object instance = singletonContainerMapByName.get(name);

        if (instance == null) {
            throw new IllegalArgumentException("can not find singleton object by name:" + name);
        }

        return (T)instance;
    }
}
