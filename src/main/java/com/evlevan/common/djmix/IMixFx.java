package com.evlevan.common.djmix;

/**
 * One effect unit per deck. Effects are numbered by their position in getFxList.
 */
public interface IMixFx {

    enum ListenableParam {
        XY,
        FX_ENABLED,
        SELECTED_FX
    }

    String[] getFxList();

    void selectFx(int fxBlockIdx, int fxIdx);

    void setFxParam(int fxBlockIdx, double amount, double depth);

    void activateFx(int fxBlockIdx, boolean isOn);

    boolean registerListener(int playerIdx, ListenableParam paramToListen, String callbackName, Object listener);

    boolean unRegisterListener(int playerIdx, Object listener);
}
