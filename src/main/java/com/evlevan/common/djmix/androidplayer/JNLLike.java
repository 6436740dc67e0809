package com.evlevan.common.djmix.androidplayer;

import java.lang.reflect.Method;

/**
 * One listener of a DjMixLikeListening: the object, the id it listens to and its callback.
 */
class JNLLike {
    Object object;
    int paramId;
    Method method;

    JNLLike(Object object, int paramId, Method method) {
        this.object = object;
        this.paramId = paramId;
        this.method = method;
    }
}
