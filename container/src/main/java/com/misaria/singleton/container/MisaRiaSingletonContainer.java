/*
 * Builds a static registry of singletons from the jars in the "lib" folder under the working
 * directory, in four ordered phases inside one load call. First it creates each MisaRiaSingleton
 * class that matches the running server type and is not externally produced. Then it registers the
 * objects from producers. Then it sets MisaRiaInject fields from the two maps. Last, it calls
 * MisaRiaPostCreateInit methods. Producers must be added before load, and the getters only find
 * objects once load has filled the maps.
 */
package com.misaria.singleton.container;

import com.misaria.impl.util.constants.MisaRiaConstants;
import com.misaria.singleton.container.annotation.MisaRiaInject;
import com.misaria.singleton.container.annotation.MisaRiaPostCreateInit;
import com.misaria.singleton.container.annotation.MisaRiaSingleton;
import com.misaria.singleton.container.interfaces.MisaRiaSingletonProducer;
import com.misaria.singleton.container.type.MisaRiaServerType;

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

public class MisaRiaSingletonContainer {

    /**
     * Keyed by the concrete class, so a later put for the same class replaces the earlier object,
     * and a lookup by an interface or superclass type finds nothing.
     */
    private static Map<Class,Object> singletonContainerMapByClass = new HashMap<>();
    /**
     * Default key is the fully qualified class name; two singletons with the same name leave only
     * the last one stored.
     */
    private static Map<String,Object> singletonContainerMapByName = new HashMap<>();
    /**
     * Read only during the second load phase, so producers added after load are never called.
     */
    private static List<MisaRiaSingletonProducer> misaRiaSingletonProducerList = new ArrayList<>();

    //load singletons from jars under "lib" folder into misaria singleton container
    public static void load(MisaRiaServerType misaRiaServerType)throws Throwable{
        // The maps are never cleared, so a second call builds new instances that replace the
        // earlier entries.
        loadInternal(misaRiaServerType);
    }

    private static void loadInternal(final MisaRiaServerType currentMisaRiaServerType) throws  Throwable{
        // The folder is resolved against the process working directory, not the location of any
        // jar.
        String basePath = MisaRiaConstants.SYSTEM_FILE_SEP + "lib";
        File file = new File(".");
        file = new File(file.getCanonicalPath() + basePath);
        String directoryPath = file.getCanonicalPath();
        file = new File(directoryPath);
        // listFiles returns null when the folder is missing or can not be read.
        File[] jarFiles = file.listFiles(new FilenameFilter() {
            @Override
            public boolean accept(File dir, String name) {
                // Case-sensitive and not recursive: "a.JAR" or jars in subfolders of lib are
                // skipped.
                if (name.endsWith(".jar")){
                    return true;
                }else{
                    return false;
                }
            }
        });
        if (jarFiles == null){
            throw new IllegalStateException("can not list jar files in lib directory:" + directoryPath);
        }

        //first initialize classes under jar files
        ClassLoader classLoader = Thread.currentThread().getContextClassLoader();
        for (File libJar : jarFiles){
            JarFile jarFile = new JarFile(libJar);
            // The finally block closes the jar, also when a class in it fails the load.
            try {
                Enumeration<JarEntry> jarEntries = jarFile.entries();
                while (jarEntries.hasMoreElements()){
                    JarEntry jarEntry = jarEntries.nextElement();
                    String fileName = "";
                    if (jarEntry.isDirectory()){
                        continue;
                    }
                    if (!jarEntry.getName().endsWith(".class")){
                        continue;
                    }
                    // A module descriptor and the versioned copies in a multi-release jar are not
                    // classes under their entry path.
                    if (jarEntry.getName().equals("module-info.class") || jarEntry.getName().startsWith("META-INF/")){
                        continue;
                    }
                    String originalFileName = jarEntry.getName();
                    // Entry "com/x/Foo.class" becomes "com.x.Foo"; a nested "com/x/Foo$Bar.class"
                    // becomes the binary name "com.x.Foo$Bar", which loadClass accepts.
                    fileName = originalFileName.replace("/",".");
                    int postfixIndex = fileName.lastIndexOf(".class");
                    fileName = fileName.substring(0,postfixIndex);
                    // Classes load by name through the context class loader, so the jar must
                    // already be on its classpath. A ClassNotFoundException here is outside the
                    // try below and leaves load unwrapped.
                    Class clazz = classLoader.loadClass(fileName);
                    try {
                        MisaRiaSingleton misaRiaSingleton = (MisaRiaSingleton)(clazz.getAnnotation(MisaRiaSingleton.class));
                        if (misaRiaSingleton != null){
                            if (!misaRiaSingleton.externallyProduced()) {
                                // BOTH on the annotation matches any running type; otherwise the
                                // types must be equal. For example, MAIN is skipped when the
                                // running type is MICROSERVICE, and also when it is BOTH.
                                if ((misaRiaSingleton.misaRiaServerType().equals(MisaRiaServerType.BOTH)) || (misaRiaSingleton.misaRiaServerType().equals(currentMisaRiaServerType))) {
                                    // Only a public no-argument constructor is found; without one
                                    // a NoSuchMethodException is wrapped below with a hint to use
                                    // externallyProduced.
                                    Constructor constructor = clazz.getConstructor(null);
                                    if (constructor != null) {
                                        Object singletonObject = constructor.newInstance(null);
                                        String name = "";
                                        if (misaRiaSingleton.name() == null || misaRiaSingleton.name().equals("")){
                                            //name is not defined by user, so we use default class name
                                            name = clazz.getName();
                                        }else{
                                            name = misaRiaSingleton.name();
                                        }
                                        // The same object goes into both maps, so class and name
                                        // lookups return one shared instance.
                                        singletonContainerMapByClass.put(clazz, singletonObject);
                                        singletonContainerMapByName.put(name, singletonObject);
                                    }
                                }
                            }
                        }
                    }catch (Exception e){
                        // Any reflective failure, including an exception thrown by the
                        // constructor, stops the whole load.
                        throw new IllegalStateException("an error occurred during create singleton by class:" + clazz +
                                ", switch externallyProduced flag to true on MisaRiaSingleton annotation if no default constructor exists. Exception details:",e);
                    }
                }
            } finally {
                // Runs on success and on every exception from the loop above.
                jarFile.close();
            }
        }

        //second initialization of external singleton objects
        for (MisaRiaSingletonProducer misaRiaSingletonProducer : misaRiaSingletonProducerList){
            try {
                // Runs after the jar scan, so a produced object with the same class or name
                // replaces a scanned one. A null result fails on getClass and is wrapped below.
                Object singletonObject = misaRiaSingletonProducer.produce();
                Class clazz = singletonObject.getClass();
                MisaRiaSingleton misaRiaSingleton = null;
                try{
                    // getAnnotation returns null for a class without the annotation; any exception
                    // here, including the one thrown below, is wrapped again by the outer catch.
                    misaRiaSingleton = ((MisaRiaSingleton) (clazz.getAnnotation(MisaRiaSingleton.class)));
                }catch (Exception e) {
                    throw new IllegalStateException("object:" + singletonObject + " produced by:" + misaRiaSingletonProducer + " does not have MisaRiaSingleton annotation");
                }
                // A produced object whose class has no MisaRiaSingleton annotation is dropped
                // without any error.
                if (misaRiaSingleton != null){
                    String name = "";
                    if (misaRiaSingleton.name() != null && !misaRiaSingleton.name().equals("")) {
                        name = misaRiaSingleton.name();
                    }else {
                        name = clazz.getName();
                    }
                    // The annotation's server type is not checked here, so produced objects are
                    // registered for every running type.
                    singletonContainerMapByClass.put(clazz, singletonObject);
                    singletonContainerMapByName.put(name, singletonObject);
                }
            }catch (Exception e){
                throw new IllegalStateException("an error occurred during object producing procedure caused by:",e);
            }
        }

        //third inject singleton objects into defined fields in each class
        for (Map.Entry<Class,Object> entry : singletonContainerMapByClass.entrySet()){
            Class clazz = entry.getKey();
            for (Field field : clazz.getDeclaredFields()) {
                final Class type = field.getType();
                Annotation[] annotations = field.getDeclaredAnnotations();
                for (final Annotation annotation : annotations){
                    if(annotation.annotationType().equals(MisaRiaInject.class)){
                        field.setAccessible(true);
                        Object destObject = entry.getValue();
                        Object injectedObject = null;
                        MisaRiaInject misaRiaInject = (MisaRiaInject)annotation;
                        // A non-empty name takes precedence over the field's type.
                        if ((misaRiaInject.name() != null) && (!misaRiaInject.name().equals(""))){
                            //see if we got singleton by name
                            String name = misaRiaInject.name();
                            injectedObject = singletonContainerMapByName.get(name);
                            if (injectedObject == null){
                                throw new IllegalArgumentException("can not find singleton object by name:" + name + " which was defined as injected object in class:"+destObject);
                            }

                        }else{
                            //see if we got singleton by field type
                            injectedObject = singletonContainerMapByClass.get(type);
                            if (injectedObject == null){
                                throw new IllegalArgumentException("can not find singleton object by class:" + type + " which was defined as injected object in class:"+destObject);
                            }
                        }
                        try{
                            // A name lookup may return an object of another type; set then throws
                            // IllegalArgumentException, which is wrapped here.
                            field.set(destObject,injectedObject);
                        }catch(IllegalArgumentException | IllegalAccessException e){
                            throw new IllegalStateException("can not set:" + injectedObject + " into:" + destObject + " caused by:",e);
                        }
                    }
                }
            }
        }

        //fourth invoke post init methods
        for (Map.Entry<Class,Object> entry : singletonContainerMapByClass.entrySet()){
            Class clazz = entry.getKey();
            // getMethods returns only public methods, including inherited ones, so an annotated
            // private or protected method is never called.
            for (Method method : clazz.getMethods()){
                Annotation[] annotations = method.getDeclaredAnnotations();
                for (final Annotation annotation : annotations){
                    if(annotation.annotationType().equals(MisaRiaPostCreateInit.class)){
                        MisaRiaPostCreateInit misaRiaPostCreateInit = (MisaRiaPostCreateInit)annotation;
                        if ((misaRiaPostCreateInit.misaRiaServerType().equals(MisaRiaServerType.BOTH)) || (misaRiaPostCreateInit.misaRiaServerType().equals(currentMisaRiaServerType))) {
                            Object destObject = entry.getValue();
                            // Called with no arguments; a method that takes parameters fails, and
                            // an exception thrown inside arrives wrapped in
                            // InvocationTargetException and ends load.
                            method.invoke(destObject);
                        }
                    }
                }
            }
        }

    }

    /**
     * Must be called before load for the producer to take part.
     */
    public static void addMisaRiaSingletonProducer(MisaRiaSingletonProducer misaRiaSingletonProducer) {
        misaRiaSingletonProducerList.add(misaRiaSingletonProducer);
    }

    /** get singleton object from container by class
     */
    public static <T>T getInstanceObjectByClass(Class clazz){
        // Exact class key only. The cast is unchecked, so a mismatch appears as ClassCastException
        // at the caller's assignment. Before load, this throws.
        Object singletonObject = singletonContainerMapByClass.get(clazz);
        if (singletonObject == null){
            throw new IllegalArgumentException("can not find singleton object by class:" + clazz.getName());
        }else{
            return ((T)singletonObject);
        }
    }

    /** get singleton object from container by name
     */
    public static <T>T getInstanceObjectByName(String name){
        // Same as the class lookup, but keyed by annotation name or, when none was given, the full
        // class name.
        Object singletonObject = singletonContainerMapByName.get(name);
        if (singletonObject == null){
            throw new IllegalArgumentException("can not find singleton object by name:" + name);
        }else{
            return ((T)singletonObject);
        }
    }

}
