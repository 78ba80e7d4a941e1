package com.telledex.tvguotools.util;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A key/value store that tells its observers about changes. An observer's methods marked with
 * {@link PropObserver.BindProp} are called with (new) or (old, new) when their key is set to a
 * different value, or each time it is notified. Setting the same value again reaches only the
 * methods marked {@link PropObserver.AllowDuplicate}. Methods marked
 * {@link PropObserver.InMainThread} run on the main thread, the others on the caller's thread.
 */
public class StateProperties {

    public interface PropObserver {
        @Retention(RetentionPolicy.RUNTIME)
        @Target(ElementType.METHOD)
        @interface BindProp {
            String value();
        }

        @Retention(RetentionPolicy.RUNTIME)
        @Target(ElementType.METHOD)
        @interface InMainThread {
        }

        @Retention(RetentionPolicy.RUNTIME)
        @Target(ElementType.METHOD)
        @interface AllowDuplicate {
        }
    }

    private static class Binding {
        final PropObserver observer;
        final Method method;
        final String key;
        final boolean inMainThread;
        final boolean allowDuplicate;

        Binding(PropObserver observer, Method method, String key) {
            this.observer = observer;
            this.method = method;
            this.key = key;
            inMainThread = method.isAnnotationPresent(PropObserver.InMainThread.class);
            allowDuplicate = method.isAnnotationPresent(PropObserver.AllowDuplicate.class);
        }
    }

    private final String mTag;
    private final Map<String, Object> mValues = new HashMap<String, Object>();
    private final List<Binding> mBindings = new CopyOnWriteArrayList<Binding>();
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());

    public StateProperties(String tag) {
        mTag = tag;
    }

    public synchronized void addObserver(PropObserver observer) {
        for (Binding b : mBindings) {
            if (b.observer == observer) {
                return;
            }
        }
        List<Binding> bindings = new ArrayList<Binding>();
        Set<String> seen = new HashSet<String>();
        for (Class<?> c = observer.getClass(); c != null && c != Object.class; c = c.getSuperclass()) {
            for (Method m : c.getDeclaredMethods()) {
                PropObserver.BindProp bind = m.getAnnotation(PropObserver.BindProp.class);
                int count = m.getParameterTypes().length;
                // an overriding method stands for the one it overrides
                if (bind == null || m.isSynthetic() || (count != 1 && count != 2)
                        || !seen.add(m.getName() + Arrays.toString(m.getParameterTypes()))) {
                    continue;
                }
                m.setAccessible(true);
                bindings.add(new Binding(observer, m, bind.value()));
            }
        }
        mBindings.addAll(bindings);
    }

    public synchronized void removeObserver(PropObserver observer) {
        for (Binding b : mBindings) {
            if (b.observer == observer) {
                mBindings.remove(b);
            }
        }
    }

    public void set(String key, Object value) {
        Object old;
        synchronized (mValues) {
            old = mValues.put(key, value);
        }
        dispatch(key, old, value, Objects.deepEquals(old, value));
    }

    /** Stores the value without telling the observers. */
    public void setSilently(String key, Object value) {
        synchronized (mValues) {
            mValues.put(key, value);
        }
    }

    /** Tells the observers of key about value, every time, without storing it. */
    public void notify(String key, Object value) {
        dispatch(key, get(key), value, false);
    }

    @SuppressWarnings("unchecked")
    public <T> T get(String key) {
        synchronized (mValues) {
            return (T) mValues.get(key);
        }
    }

    @SuppressWarnings("unchecked")
    public <T> T get(String key, T defValue) {
        Object value = get(key);
        return value != null ? (T) value : defValue;
    }

    public boolean getBoolean(String key, boolean defValue) {
        Object value = get(key);
        return value instanceof Boolean ? (Boolean) value : defValue;
    }

    public int getInt(String key, int defValue) {
        Object value = get(key);
        return value instanceof Number ? ((Number) value).intValue() : defValue;
    }

    public long getLong(String key, long defValue) {
        Object value = get(key);
        return value instanceof Number ? ((Number) value).longValue() : defValue;
    }

    public String getString(String key, String defValue) {
        Object value = get(key);
        return value != null ? String.valueOf(value) : defValue;
    }

    private void dispatch(String key, final Object oldValue, final Object newValue, boolean duplicate) {
        for (final Binding b : mBindings) {
            if (!b.key.equals(key) || (duplicate && !b.allowDuplicate)) {
                continue;
            }
            if (b.inMainThread && Looper.myLooper() != Looper.getMainLooper()) {
                mMainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        invoke(b, oldValue, newValue);
                    }
                });
            } else {
                invoke(b, oldValue, newValue);
            }
        }
    }

    private void invoke(Binding b, Object oldValue, Object newValue) {
        try {
            if (b.method.getParameterTypes().length == 2) {
                b.method.invoke(b.observer, oldValue, newValue);
            } else {
                b.method.invoke(b.observer, newValue);
            }
        } catch (IllegalArgumentException e) {
            Log.e(mTag, "cannot pass " + newValue + " of " + b.key + " to " + b.method, e);
        } catch (IllegalAccessException e) {
            Log.e(mTag, "cannot call " + b.method, e);
        } catch (InvocationTargetException e) {
            Throwable cause = e.getCause();
            if (cause instanceof RuntimeException) {
                throw (RuntimeException) cause;
            }
            if (cause instanceof Error) {
                throw (Error) cause;
            }
            throw new RuntimeException(cause);
        }
    }
}
