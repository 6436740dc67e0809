package com.evlevan.common.djmix.androidplayer;

import android.util.Log;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Listeners kept the way the native engine keeps them: a callback is a one-argument method found
 * by name and argument type on the listener's class or a superclass, and is called with each value
 * sent under the id it listens to.
 */
public class DjMixLikeListening {

    protected List<JNLLike> listeners = new CopyOnWriteArrayList<JNLLike>();

    /**
     * Registers the callback and calls it at once with the current value. Does nothing when the
     * method does not exist.
     */
    public void addListenerAndNotify(Object object, String callbackName, Class<?> argType, int id, Object value) {
        for (Class<?> c = object.getClass(); c != null; c = c.getSuperclass()) {
            try {
                Method method = c.getDeclaredMethod(callbackName, argType);
                method.setAccessible(true);
                JNLLike listener = new JNLLike(object, id, method);
                listeners.add(listener);
                call(listener, value);
                return;
            } catch (NoSuchMethodException ignored) {
            }
        }
    }

    public void callListeners(int id, int value) {
        for (JNLLike listener : listeners) {
            if (listener.paramId == id) {
                call(listener, value);
            }
        }
    }

    public boolean removeListener(Object object) {
        List<JNLLike> toRemove = new ArrayList<JNLLike>();
        for (JNLLike listener : listeners) {
            if (listener.object == object) {
                toRemove.add(listener);
            }
        }
        return listeners.removeAll(toRemove);
    }

    /** An int value reaches a double callback widened. */
    private void call(JNLLike listener, Object value) {
        try {
            listener.method.invoke(listener.object, value);
        } catch (Exception e) {
            Log.e("DjMixLikeListening", "callback failed", e);
        }
    }
}
