// Stand-in for the native mix engine's effect units.
package com.evlevan.common.djmix.api;

import com.evlevan.common.djmix.IMixFx;

/**
 * One effect unit per deck (engine-wide): the selected effect, whether it is on and its XY pad position are
 * kept and reported to the unit's listeners; a new listener gets the current value at once.
 */
public class DjMixFx extends DjMixListening implements IMixFx {

    private static final String[] fxList = {"Low-Pass", "Bi-Filter", "Hi-Pass", "Delay", "Echo", "Reverb", "Brake", "Roll",
            "Chopper", "Cut", "Phaser", "X-Phaser", "Jet", "Flanger", "Crush", "Bliss"};

    private static final int[] selectedFx = new int[2];
    private static final boolean[] enabled = new boolean[2];
    private static final float[][] xy = {{0.5f, 0.5f}, {0.5f, 0.5f}};

    static boolean isEnabled(int fxBlockIdx) {
        return enabled[fxBlockIdx];
    }

    @Override
    public String[] getFxList() {
        return fxList.clone();
    }

    @Override
    public void selectFx(int fxBlockIdx, int fxIdx) {
        selectedFx[fxBlockIdx] = fxIdx;
        report(fxBlockIdx, ListenableParam.SELECTED_FX, null);
    }

    @Override
    public void setFxParam(int fxBlockIdx, double amount, double depth) {
        xy[fxBlockIdx] = new float[]{(float) amount, (float) depth};
        report(fxBlockIdx, ListenableParam.XY, null);
    }

    @Override
    public void activateFx(int fxBlockIdx, boolean isOn) {
        enabled[fxBlockIdx] = isOn;
        report(fxBlockIdx, ListenableParam.FX_ENABLED, null);
    }

    private void report(int fxBlockIdx, ListenableParam param, Object only) {
        Object[] args = param == ListenableParam.XY ? new Object[]{xy[fxBlockIdx].clone(), 2}
                : new Object[]{param == ListenableParam.SELECTED_FX ? selectedFx[fxBlockIdx] : enabled[fxBlockIdx] ? 1 : 0};
        callOne(CBTarget.FX, fxBlockIdx, param.name(), only, args);
    }

    @Override
    public boolean registerListener(int playerIdx, ListenableParam param, String callbackName, Object listener) {
        boolean registered = register(CBTarget.FX, playerIdx, param.name(), callbackName,
                param == ListenableParam.XY ? "([FI)V" : "(I)V", listener);
        if (registered) {
            report(playerIdx, param, listener);
        }
        return registered;
    }

    @Override
    public boolean unRegisterListener(int playerIdx, Object listener) {
        unregister(CBTarget.FX, playerIdx, listener);
        return true;
    }
}
