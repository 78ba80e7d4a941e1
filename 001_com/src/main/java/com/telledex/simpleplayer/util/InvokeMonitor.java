/*
 * Dispatches named events to registered observers by reflection. Observers mark public methods
 * with TargetEvent and TargetMethod, and ObserverStruct scans these once into a map from event
 * type to identity to Method. notifyEvent invokes, on each observer, the method whose identity
 * equals the given name, or the calling method's name, passing the given arguments. Observers are
 * called newest first. Registration and notification are synchronized on the monitor, so callbacks
 * run while its lock is held.
 */
package com.telledex.simpleplayer.util;

import com.telledex.simpleplayer.core.util.PLog;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.TreeMap;

/**
 * 
 * 回调监控类。提供函数调用事件监控和事件回调机制，参与回调的函数必须具备相同的返回值和入参类型
 */
public class InvokeMonitor {

	/**
	 * Logging is always on; FAIL events also log the message of each Throwable argument.
	 */
	public static final boolean DEBUG = true;

	public static final String TAG = "InvokeMonitor";

	/**
	 * Newest observer first; entries are equal when they wrap the same observer reference.
	 */
	private LinkedList<ObserverStruct> mObservers;
	public final String mTag;

	/**
	 * 创建回调监控
	 * 
	 * @param tag
	 *            回调监控日志标签
	 */
	public InvokeMonitor(String tag) {
		mObservers = new LinkedList<ObserverStruct>();
		mTag = tag;
	}

	/**
	 * 添加回调监听处理对象
	 * 
	 * @param po
	 */
	public synchronized void addAudience(InvokeObserver po) {
		if (po != null) {
			ObserverStruct pa = new ObserverStruct(po);
			// contains relies on ObserverStruct.equals, so adding the same observer twice does
			// nothing. buildCallbackMap runs only for a new observer, and if it throws on bad
			// annotations the list stays unchanged.
			if (!mObservers.contains(pa)) {
				pa.buildCallbackMap();
				// Inserting at index 0 makes the most recently added observer the first one
				// notified.
				mObservers.add(0, pa);
			}
		}
	}

	/**
	 * 移除回调监听处理对象
	 * 
	 * @param po
	 */
	public synchronized void removeAudience(InvokeObserver po) {
		if (po != null) {
			// A temporary wrapper is enough because equality compares only the wrapped observer;
			// it needs no callback map.
			ObserverStruct pa = new ObserverStruct(po);
			mObservers.remove(pa);
		}
	}

	/**
	 * 清除所有回调监听处理对象
	 */
	public synchronized void clearAudiences() {
		mObservers = new LinkedList<ObserverStruct>();
	}

	/**
	 * 按方法名触发回调事件
	 */
	public synchronized void notifyEvent(String methodName, InvokeObserver.EventType eventType, Object... objects) {
		if (DEBUG) {
			PLog.d(mTag, "InvokeMonitor: " + methodName + ", " + eventType.name());
			if (eventType == InvokeObserver.EventType.FAIL && objects != null) {
				for (Object obj : objects) {
					if (obj instanceof Throwable) {
						PLog.d(mTag, "InvokeMonitor: " + ((Throwable) obj).getMessage());
					}
				}
			}
		}

		// Observers run in list order. A RuntimeException thrown from a callback ends the loop, so
		// the observers after it are not notified.
		for (ObserverStruct po : mObservers) {
			po.notifyEvent(methodName, eventType, objects);
		}
	}

	/**
	 * 
	 * 触发回调事件
	 * 
	 * @param eventType
	 *            事件类型
	 * @param objects
	 *            回调方法入参，必须与注册的入参类型相同，否则将抛出参数校验异常
	 */
	public synchronized void notifyEvent(InvokeObserver.EventType eventType, Object... objects) {

		// If the stack lookup fails or yields no name, nothing is dispatched. A name that is found
		// must equal some TargetMethod value to reach any callback.
		String mtdNm = null;
		try {
			// 取调用notifyEvent的方法名
			mtdNm = Thread.currentThread().getStackTrace()[3].getMethodName();
		} catch (Exception e) {
			// Ignore
		}

		if (mtdNm != null) {
			notifyEvent(mtdNm, eventType, objects);
		}
	}

	/**
	 * 
	 * 回调事件监听接口，实现此接口的类可以处理响应监听事件
	 * 
	 */
	public interface InvokeObserver {

		/**
		 * 
		 * 事件类型标签，可用于区分回调事件。可以在回调事件监听接口的实现中选择性处理回调事件
		 * 
		 */
		@Documented
		@Retention(value = RetentionPolicy.RUNTIME)
		@Target(ElementType.METHOD)
		public @interface TargetEvent {
			EventType value();
		}

		/**
		 * 
		 * 事件标识标签，可用于区分回调函数。可以在回调事件监听接口的实现中选择性处理回调事件
		 * 
		 */
		@Documented
		@Retention(value = RetentionPolicy.RUNTIME)
		@Target(ElementType.METHOD)
		public @interface TargetMethod {
			String value();
		}

		/**
		 * 
		 * 回调事件类型
		 * 
		 */
		public enum EventType {
			/** 事件开始 */
			START,
			/** 事件结束 */
			END,
			/** 事件成功 */
			SUCCESS,
			/** 事件失败 */
			FAIL,
		}

	}

	private class ObserverStruct {

		private InvokeObserver mInstance;
		private Map<InvokeObserver.EventType, Map<String, Method>> mCallbacks;

		/**
		 * Constructor
		 * 
		 * @param instance
		 */
		public ObserverStruct(InvokeObserver instance) {
			super();
			mInstance = instance;
		}

		/**
		 * 根据注解建立事件类型、方法标识与回调方法的映射
		 */
		public void buildCallbackMap() {
			// A TreeMap keyed by the enum, ordered by its declaration order.
			mCallbacks = new TreeMap<InvokeObserver.EventType, Map<String, Method>>();

			// getMethods returns only public methods, inherited ones included, so annotated
			// non-public methods are never registered.
			Method[] methods = mInstance.getClass().getMethods();
			for (Method mtd : methods) {
				if (mtd.isAnnotationPresent(InvokeObserver.TargetEvent.class)) {
					Map<String, Method> tmpMap;
					// A method carrying TargetEvent without TargetMethod makes registration fail
					// with a RuntimeException.
					if (!mtd.isAnnotationPresent(InvokeObserver.TargetMethod.class)) {
						throw new RuntimeException("miss @NotifyIdentity on " + mInstance.getClass().getName() + "." + mtd.getName());
					}

					InvokeObserver.EventType type = mtd.getAnnotation(InvokeObserver.TargetEvent.class).value();
					String identity = mtd.getAnnotation(InvokeObserver.TargetMethod.class).value();

					if ((tmpMap = mCallbacks.get(type)) == null) {
						tmpMap = new HashMap<String, Method>();
						mCallbacks.put(type, tmpMap);
					}

					// Identities must be unique within one event type, but the same identity may
					// appear under different types, such as START "play" and END "play".
					if (tmpMap.containsKey(identity)) {
						throw new RuntimeException("duplicate @NotifyIdentity on " + mInstance.getClass().getName());
					}

					// Suppresses the access check, so invoke still works when the observer's class
					// itself is not public.
					mtd.setAccessible(true);
					tmpMap.put(identity, mtd);
				}
			}
		}

		public void notifyEvent(String methodName, InvokeObserver.EventType eventType, Object... params) {
			// Built lazily for a struct that never went through addAudience; registered observers
			// already have their map.
			if (mCallbacks == null) {
				buildCallbackMap();
			}

			Map<String, Method> map = mCallbacks.get(eventType);
			if (map != null) {
				Method method;
				if ((method = map.get(methodName)) != null) {
					try {
						// params becomes the method's argument array, so its count and types must
						// match the callback signature. Every reflection failure is rethrown as a
						// RuntimeException.
						method.invoke(mInstance, params);
					} catch (IllegalAccessException e) {
						e.printStackTrace();
						throw new RuntimeException(e);
					} catch (IllegalArgumentException e) {
						e.printStackTrace();
						throw new RuntimeException(e);
					} catch (InvocationTargetException e) {
						e.printStackTrace();
						throw new RuntimeException(e);
					}
				}
			}
		}

		/*
		 * (non-Javadoc)
		 * @see java.lang.Object#equals(java.lang.Object)
		 */
		@Override
		public boolean equals(Object o) {
			if (this == o)
				return true;
			else if (o instanceof ObserverStruct) {
				ObserverStruct pa = (ObserverStruct) o;
				// Compares references, so two distinct observers that are equals() to each other
				// are both kept.
				if (pa.mInstance == mInstance) {
					return true;
				}
			}

			return false;
		}

		/*
		 * (non-Javadoc)
		 * @see java.lang.Object#hashCode()
		 */
		@Override
		public int hashCode() {
			// Delegates to the observer's hashCode, which stays consistent with equals because
			// equal structs wrap the same instance.
			if (mInstance != null) {
				return mInstance.hashCode();
			} else {
				return super.hashCode();
			}
		}
	}
}
