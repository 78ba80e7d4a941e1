/*
 * Collects the public methods of a target object that carry the runtime Command annotation, keyed
 * by method name, and later calls one of them by that name with the given arguments. The lookup
 * happens once, in the constructor; invoke only reads the resulting map.
 */
package com.telledex.multiscreen.pushscreen;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;

public class CommandExecutor {
	private Object mTargetObject;
	private HashMap<String, Method> mExtraMethods;
	
	@Retention(RetentionPolicy.RUNTIME)
	@Target(ElementType.METHOD)	
	public @interface Command {
	}
		
	public CommandExecutor(Object targetObject) {
		mTargetObject = targetObject;
		Method[] allMethods = mTargetObject.getClass().getMethods();
		
		if(allMethods != null) {
			mExtraMethods = new HashMap<String, Method>();
			
			for(Method m : allMethods) {
				if(m.isAnnotationPresent(Command.class)) {
					// The map is keyed on the name alone, so two annotated overloads, or an
					// inherited and a declared method sharing a name, make construction fail.
					if(mExtraMethods.containsKey(m.getName())) {
						throw new RuntimeException("find more than one command methods with the same name: " + m.getName());
					}
					
					mExtraMethods.put(m.getName(), m);
				}
			}
		}
	}
	
	public Object invoke(String methodName, Object ...parameters) throws InvocationException, IllegalArgumentException, InvocationTargetException {
		Method m = mExtraMethods.get(methodName);
		if(m == null) {
			throw new InvocationException(methodName + " not found");
		}
		
		try {
			// Lets the call go through even when the target's own class is not public, which
			// getMethods alone does not allow.
			m.setAccessible(true);
			// Wrong argument counts or types raise IllegalArgumentException, and anything the
			// command itself throws comes back wrapped in InvocationTargetException.
			return m.invoke(mTargetObject, parameters);
		} catch(IllegalAccessException e) {
			throw new InvocationException(e);
		} 
	}
	
	public class InvocationException extends  Exception {
		private static final long serialVersionUID = -3563309738535445170L;

		public InvocationException(String detailMessage) {
			super(detailMessage);
		}
		
		public InvocationException(Throwable throwable) {
			super(throwable);
		}
	}
}
