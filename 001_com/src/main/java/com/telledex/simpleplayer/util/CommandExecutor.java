/*
 * Dispatches calls by name to the methods of a target object that carry the runtime Command
 * annotation. The constructor indexes the target's public methods, inherited ones included, by
 * name once. invoke looks the name up and calls the method reflectively with the arguments given.
 */
package com.telledex.simpleplayer.util;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;

public class CommandExecutor {

    private HashMap<String, Method> mExtraMethods;
    private Object mTargetObject;

    public CommandExecutor(Object targetObject) {
        mTargetObject = targetObject;
        Method[] methods = mTargetObject.getClass().getMethods();
        if (methods != null) {
            mExtraMethods = new HashMap<String, Method>();
            for (Method method : methods) {
                boolean isCommand = method.isAnnotationPresent(Command.class);
                if (isCommand) {
                    // Commands are keyed by name alone, so two annotated overloads with one name
                    // make construction fail.
                    if (mExtraMethods.containsKey(method.getName())) {
                        throw new RuntimeException("find more than one command methods with the same name: " + method.getName());
                    }
                    mExtraMethods.put(method.getName(), method);
                }
            }
        }
    }

    public Object invoke(String command, Object... parameters) throws InvocationException, IllegalArgumentException, InvocationTargetException {
        Method method = mExtraMethods.get(command);
        if (method != null) {
            try {
                // Arguments are passed through unchanged and must match the method's parameter
                // count and types. A mismatch raises IllegalArgumentException, and an exception
                // thrown by the command arrives wrapped in InvocationTargetException.
                method.setAccessible(true);
                return method.invoke(mTargetObject, parameters);
            } catch (IllegalAccessException e) {
                throw new InvocationException(e);
            }
        }

        // Reached only when no annotated method has this name.
        throw new InvocationException(command + " not found");
    }

    public class InvocationException extends Exception {
        private static final long serialVersionUID = 1257393490856820820L;

        public InvocationException(String detailMessage) {
            super(detailMessage);

        }

        public InvocationException(Throwable throwable) {
            super(throwable);
        }
    }

    /**
     * RUNTIME retention is what lets isAnnotationPresent find the marker while the constructor
     * indexes the methods.
     */
    @Retention(value = RetentionPolicy.RUNTIME)
    @Target(value = ElementType.METHOD)
    public static @interface Command {
    }
}
