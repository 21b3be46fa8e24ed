/*
 * Lazily creates and caches the SDK implementation by loading a class by name and calling its
 * no-argument constructor through reflection, even if that constructor is private. getM2SDK always
 * asks for M2SDKGoogleImpl. The first instance created is kept in a static field and returned on
 * every later call, whatever class name is passed.
 */
package com.m2.motusdk;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;

public class M2SDKFactory {
    /**
     * Stays null while creation fails, so each later call tries again; once set, it is never
     * replaced.
     */
    private static M2SDKInterface m2SDKImpl;

    private M2SDKFactory() {
        throw new RuntimeException(getClass().getSimpleName() + " should not be instantiated");
    }

    public static M2SDKInterface getM2SDK() {
        return createM2SDK("com.m2.motusdk.M2SDKGoogleImpl");
    }

    public static M2SDKInterface createM2SDK(String className) {
        // Only the first successful call decides the instance; the className of later calls is
        // ignored.
        if (m2SDKImpl == null) {
            m2SDKImpl = createM2SDKWithClassName(className);
        }
        return m2SDKImpl;
    }

    private static M2SDKInterface createM2SDKWithClassName(String className) {
        try {
            Class<?> clazz = Class.forName(className);
            Constructor<?> cst = clazz.getDeclaredConstructor();
            // The constructor's accessible flag is saved and restored afterwards, so it is changed
            // only for the one newInstance call.
            boolean accessible = cst.isAccessible();
            cst.setAccessible(true);
            Object cstObj = cst.newInstance();
            cst.setAccessible(accessible);
            // This RuntimeException is not one of the caught types, so a class that does not
            // implement M2SDKInterface makes the call throw instead of returning null.
            if (!(cstObj instanceof M2SDKInterface)) {
                throw new RuntimeException(className + "必须实现" + M2SDKInterface.class.getName() + "接口");
            }
            return (M2SDKInterface) cstObj;
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (InstantiationException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        }
        // Any of the caught reflection failures is printed and leads here. createM2SDK does not
        // cache the null, and M2SDK then calls methods on it.
        return null;
    }
}
