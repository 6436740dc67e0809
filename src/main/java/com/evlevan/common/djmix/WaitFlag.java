/*
 * Holds one boolean flag, exposed through a plain setter and getter.
 */
package com.evlevan.common.djmix;

class WaitFlag {
    private boolean waitFlag;

    public void setWaitFlag(boolean waitFlag) {
        this.waitFlag = waitFlag;
    }

    public boolean getWaitFlag() {
        return waitFlag;
    }

}
