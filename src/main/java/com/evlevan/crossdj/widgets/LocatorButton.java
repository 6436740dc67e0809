package com.evlevan.crossdj.widgets;

import android.content.Context;
import android.util.AttributeSet;

import com.evlevan.crossdj.BlinkingCentral;

/**
 * Hot cue pad. Its locator number, 0 to 7, is its android:tag. A set locator shows the pad
 * selected; in remove mode the set pads blink.
 */
public class LocatorButton extends CrossButton {

    private boolean mIsSet;

    public LocatorButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        if (textToDisplay == null && getTag() != null)
            textToDisplay = String.valueOf(getLocatorNum() + 1);
    }

    public int getLocatorNum() {
        return Integer.parseInt(String.valueOf(getTag()));
    }

    public void setState(boolean isSet) {
        mIsSet = isSet;
        if (!isSet)
            BlinkingCentral.blinkingCentral.unRegisterClient(this);
        setSelected(isSet);
    }

    public void setRemoveState(boolean removing) {
        if (removing && mIsSet) {
            BlinkingCentral.blinkingCentral.registerClient(this);
        } else {
            BlinkingCentral.blinkingCentral.unRegisterClient(this);
            setSelected(mIsSet);
        }
    }
}
