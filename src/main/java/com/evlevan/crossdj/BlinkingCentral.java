/*
 * Drives every blinking widget from one timer. A handler reruns updateBlink every 250 ms, flipping
 * fast clients on each tick and normal clients on every second tick, so their on and off phases
 * last 250 ms and 500 ms. One shared instance is created with the class, and its handler is bound
 * to the looper of the constructing thread. Registration and removal log a warning when called off
 * the main thread.
 */
package com.evlevan.crossdj;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public class BlinkingCentral {
    public interface BlinkingClient {
        void doBlink(boolean isOn);
        void finishTransition();
    }

    /**
     * Created with no looper argument, so it posts to the looper of the thread that builds this
     * object.
     */
    private Handler scheduledHandler = new Handler();
    Runnable scheduledRunnable = new Runnable() {
        @Override
        public void run() {
            updateBlink();
        }
    };
    private static final int FREQUENCY_BLINK = 500;
    private static final int FAST_FREQUENCY_BLINK = FREQUENCY_BLINK/2;

    Set<BlinkingClient> clientList = Collections.synchronizedSet(new HashSet<BlinkingClient>());
    Set<BlinkingClient> fastClientList = Collections.synchronizedSet(new HashSet<BlinkingClient>());
    boolean onFastState = false;
    boolean onState = false;
    /**
     * Counts ms in steps of 250 modulo 500, so it is 0 on every second tick.
     */
    int samplePeriod = 0;

    public static BlinkingCentral blinkingCentral = new BlinkingCentral();


    public BlinkingCentral() {
        scheduledHandler.postDelayed(scheduledRunnable, FAST_FREQUENCY_BLINK);
    }

    private void updateBlink() {
        // Clears any pending run so that only one tick is queued after rescheduling.
        scheduledHandler.removeCallbacks(scheduledRunnable);

        samplePeriod %= FREQUENCY_BLINK;
        onFastState = (onFastState)?false:true;
        if(samplePeriod==0) {
            onState = (onState)?false:true;
            for (BlinkingClient client : clientList) {
                client.doBlink(onState);
            }
        }
        for (BlinkingClient client : fastClientList) {
            client.doBlink(onFastState);
        }
        samplePeriod += FAST_FREQUENCY_BLINK;

        scheduledHandler.postDelayed(scheduledRunnable, FAST_FREQUENCY_BLINK);
    }

    /**
     * Returns false for null or for a client already in the set.
     */
    private boolean registerClientInternal(BlinkingClient client, Set<BlinkingClient> associatedSet) {
        if(client==null)
            return false;
        if (Looper.getMainLooper().getThread()!=Thread.currentThread())
            Log.w("BlinkingCentral", "We're not in the main thread :"+Thread.currentThread().getName());
        return associatedSet.add(client);
    }

    public boolean registerClient(BlinkingClient client) {
        return registerClientInternal(client, clientList);
    }

    public boolean registerFastClient(BlinkingClient client) {
        return registerClientInternal(client, fastClientList);
    }

    /**
     * finishTransition runs on the client before removal, even if it was never registered. The
     * normal set is tried first, so a client in both sets stays in the fast one.
     */
    public boolean unRegisterClient(BlinkingClient client) {
        if(client==null)
            return false;
        if (Looper.getMainLooper().getThread()!=Thread.currentThread())
            Log.w("BlinkingCentral", "We're not in the main thread :"+Thread.currentThread().getName());
        // force finish transition on this client
        client.finishTransition();
        // try to remove client from both lists
        boolean removed = clientList.remove(client);
        if (!removed) {
            removed = fastClientList.remove(client);
        }
        return removed;
    }
}
