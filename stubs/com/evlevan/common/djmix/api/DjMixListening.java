// Stand-in for the native mix engine's listener registry (JNI callbacks).
package com.evlevan.common.djmix.api;

import android.os.Handler;
import android.os.Looper;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Base of the engine wrappers. Listeners are kept engine-wide, keyed by target, index and
 * parameter name; the callback is found by name and JNI signature on the object's class or a
 * superclass, whatever its visibility.
 */
public class DjMixListening {

    public enum CBTarget {WAVEFORM, SAMPLER_A, SAMPLER_B, PLAYER, MIXER, FX, ANALYSER, AUTODJ, RECORDER, CODEC, MIDI, COLLECTION, REMOTE, UPLOAD}

    private static final class Entry {
        CBTarget target;
        Object index;
        String param;
        Object object;
        Method method;
    }

    private static final List<Entry> entries = new CopyOnWriteArrayList<>();
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());

    public String getClassName(Object listener) {
        return listener.getClass().getName().replace('.', '/');
    }

    public boolean registerListener(CBTarget target, String param, String className, String callbackName, String sig, Object listener) {
        return register(target, 0, param, callbackName, sig, listener);
    }

    public boolean unRegisterListener(CBTarget target, Object listener) {
        unregister(target, null, listener);
        return true;
    }

    /** Reached from the native DjMixSampler.stopAllVoices. */
    void stopSamplerVoices(int samplerIdx) {
        DjMixPlayer.stopVoices(samplerIdx);
    }

    static boolean register(CBTarget target, Object index, String param, String callbackName, String sig, Object listener) {
        Method method = null;
        try {
            Class<?>[] types = parseSig(sig, listener.getClass().getClassLoader());
            for (Class<?> c = listener.getClass(); c != null && method == null; c = c.getSuperclass()) {
                try {
                    method = c.getDeclaredMethod(callbackName, types);
                } catch (NoSuchMethodException ignored) {
                }
            }
        } catch (ClassNotFoundException ignored) {
        }
        if (method == null) {
            return false;
        }
        method.setAccessible(true);
        for (Entry e : entries) {
            if (e.target == target && e.index.equals(index) && e.param.equals(param) && e.object == listener && e.method.equals(method)) {
                return true;
            }
        }
        Entry e = new Entry();
        e.target = target;
        e.index = index;
        e.param = param;
        e.object = listener;
        e.method = method;
        entries.add(e);
        return true;
    }

    /** A null index drops the object's registrations under every index of the target. */
    static void unregister(CBTarget target, Object index, Object listener) {
        for (Entry e : entries) {
            if (e.target == target && (index == null || e.index.equals(index)) && e.object == listener) {
                entries.remove(e);
            }
        }
    }

    /** A new engine session starts with no listeners. */
    static void clearListeners() {
        entries.clear();
    }

    static void unregisterAll(CBTarget target, Object index) {
        for (Entry e : entries) {
            if (e.target == target && e.index.equals(index)) {
                entries.remove(e);
            }
        }
    }

    /** Calls every listener of target/index/param on the calling thread. */
    static void call(CBTarget target, Object index, String param, Object... args) {
        callOne(target, index, param, null, args);
    }

    /** Calls only the given listener, as a registration that reports the current value; all when it is null. */
    static void callOne(CBTarget target, Object index, String param, Object listener, Object... args) {
        for (Entry e : entries) {
            if (e.target == target && e.index.equals(index) && e.param.equals(param) && (listener == null || e.object == listener)) {
                invoke(e, args);
            }
        }
    }

    /** Like call, on the main thread for receivers that touch views. */
    static void callOnMain(final CBTarget target, final Object index, final String param, final Object... args) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            call(target, index, param, args);
        } else {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    call(target, index, param, args);
                }
            });
        }
    }

    private static void invoke(Entry e, Object[] args) {
        Class<?>[] types = e.method.getParameterTypes();
        Object[] values = new Object[types.length];
        for (int i = 0; i < types.length; i++) {
            Object a = args[i];
            if (a instanceof Number) {
                Number n = (Number) a;
                a = types[i] == double.class ? (Object) n.doubleValue() : types[i] == float.class ? (Object) n.floatValue()
                        : types[i] == long.class ? (Object) n.longValue() : types[i] == int.class ? (Object) n.intValue() : a;
            }
            values[i] = a;
        }
        try {
            e.method.invoke(e.object, values);
        } catch (IllegalAccessException ex) {
            throw new IllegalStateException(ex);
        } catch (InvocationTargetException ex) {
            Throwable cause = ex.getCause();
            if (cause instanceof RuntimeException) throw (RuntimeException) cause;
            if (cause instanceof Error) throw (Error) cause;
            throw new IllegalStateException(cause);
        }
    }

    private static Class<?>[] parseSig(String sig, ClassLoader loader) throws ClassNotFoundException {
        List<Class<?>> types = new ArrayList<>();
        int i = 1;
        while (sig.charAt(i) != ')') {
            int start = i;
            while (sig.charAt(i) == '[') i++;
            if (sig.charAt(i) == 'L') i = sig.indexOf(';', i);
            i++;
            String t = sig.substring(start, i);
            types.add(t.length() == 1 ? primitive(t.charAt(0))
                    : Class.forName(t.startsWith("[") ? t.replace('/', '.') : t.substring(1, t.length() - 1).replace('/', '.'), false, loader));
        }
        return types.toArray(new Class<?>[0]);
    }

    private static Class<?> primitive(char c) {
        switch (c) {
            case 'D': return double.class;
            case 'F': return float.class;
            case 'J': return long.class;
            case 'Z': return boolean.class;
            case 'B': return byte.class;
            case 'S': return short.class;
            case 'C': return char.class;
            default: return int.class;
        }
    }
}
