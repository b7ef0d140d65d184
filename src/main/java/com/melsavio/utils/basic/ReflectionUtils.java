/*
 * Loads a class by name, finds a declared method whose name and parameter types fit the given
 * arguments, and invokes it with no receiver.
 */
package com.melsavio.utils.basic;

import java.lang.reflect.Method;

public class ReflectionUtils {

    /**
     * Calls the static method of that name whose parameters take the given arguments.
     */
    public static Object invokeStaticMethod(String className, String methodName, Object[] args)
            throws Exception {
        // Only methods declared in that class itself are searched, not inherited ones, and the
        // first fitting one in getDeclaredMethods order is called.
        for (Method method : Class.forName(className).getDeclaredMethods()) {
            if (method.getName().equals(methodName) && accepts(method.getParameterTypes(), args)) {
                method.setAccessible(true);
                return method.invoke(null, args);
            }
        }
        throw new NoSuchMethodException(className + "." + methodName);
    }

    private static boolean accepts(Class<?>[] types, Object[] args) {
        if (types.length != args.length) {
            return false;
        }
        for (int i = 0; i < types.length; i++) {
            // A null argument fits any parameter type; only non-null arguments are checked against
            // their parameter's class.
            if (args[i] != null && !types[i].isInstance(args[i])) {
                return false;
            }
        }
        return true;
    }
}
