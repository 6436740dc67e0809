// Stand-in for the native mix engine's collection commands from a MIDI controller.
package com.evlevan.common.djmix.api;

/**
 * Each command reaches its listeners with one int (see DjMixMidi for what sends them).
 */
public class DjMixCollectionCommand extends DjMixListening {

    public enum ListenableParam {BROWSE, LOAD_IN_DECK, ENTER_BACK, CHANGE_TAB}

    public boolean registerListener(ListenableParam param, String callbackName, Object listener) {
        return register(CBTarget.COLLECTION, 0, param.name(), callbackName, "(I)V", listener);
    }

    public boolean unRegisterListener(Object listener) {
        unregister(CBTarget.COLLECTION, null, listener);
        return true;
    }
}
