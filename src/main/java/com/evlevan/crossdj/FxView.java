/*
 * Shows one player's effect controls (an XY pad, an effect list, a list toggle and a hold toggle)
 * and keeps them in step with the mixing engine. While attached, the view listens for mode
 * changes. modeHasChanged builds the shared effect list once, sorts it, installs the adapter,
 * pushes the kept selection to the engine and registers engine listeners; modeWillChange removes
 * those listeners again. Touches on the pad switch the effect on and stream normalized
 * coordinates, while the hold flag decides whether lifting the finger switches it off. The
 * engine's selection callback updates the position, label and list on the UI thread, and that
 * position and the hold flag survive state saving through FxSavedState.
 */
package com.evlevan.crossdj;

import android.app.Activity;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.evlevan.common.djmix.IMixFx;
import com.evlevan.common.djmix.MixSession;
import com.evlevan.common.utils.Utils;
import com.evlevan.crossdj.utils.ThemeUtils;
import com.evlevan.crossdj.widgets.DynamicTutoView;
import com.evlevan.crossdj.widgets.FxControlBar;
import com.evlevan.crossdj.widgets.FxSurfaceView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import virtual.dj.mixer.circle.R;

public class FxView extends RelativeLayout implements MixSession.ModeListener, DynamicTutoView.TutoForFxListener {

    static final boolean IS_MORE_FX_IN_APP_PURCHASE = true;
    /**
     * Shared by every FxView instance, so both players use the same list object. initFxList builds
     * it once, and each mode change re-sorts it: purchased effects first, then by gui index.
     */
    protected static List<FxStruct> fxList = null;
    private ListView fxListView;
    private FxArrayAdapter mFxAdapter;
    private int playerIdx = 0;
    /**
     * Hold keeps the effect running after the finger leaves the pad. Together with touched, it
     * decides when activateFx(false) is sent.
     */
    private boolean isHoldOn = false;
    private boolean touched = false;
    /**
     * Index into the sorted fxList, not the engine's native index. It is what gets saved, restored
     * and passed to the adapter as the highlighted row.
     */
    private int selectedFxPosition = 0;
    private TextView toggleFxList = null;
    private View toggleHoldOn = null;
    private FxSurfaceView fxSurfaceView = null;

    public FxView(Context context) {
        this(context, null);
    }

    public FxView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public FxView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // Keeps onSaveInstanceState and onRestoreInstanceState in play, which is how the hold
        // state and selected row come back after the view is recreated.
        this.setSaveEnabled(true);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Paired with the registration in onAttachedToWindow, so a detached view gets no further
        // mode callbacks.
        MixSession.unRegisterModeListener(this);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        MixSession.registerModeListener(this);
    }

    /**
     * Undoes registerNativeListeners for the current playerIdx. The surface view is looked up here
     * when it has not been cached yet, since it was registered for two parameters.
     */
    protected void unRegisterNativeListeners() {
        if (fxSurfaceView == null) {
            fxSurfaceView = findViewById(R.id.fxSurfaceView);
        }
        MixSession.getDjMixInstance().fx().unRegisterListener(playerIdx, fxSurfaceView);
        MixSession.getDjMixInstance().fx().unRegisterListener(playerIdx, this);
    }

    protected void registerNativeListeners() {
        // Enabled state and XY position go to the surface view, and the selected effect goes to
        // this view. The third string matches the name of this class's public selectedFxListener
        // method. Registration is per player, so playerIdx must already be set.
        MixSession.getDjMixInstance().fx().registerListener(playerIdx, IMixFx.ListenableParam.FX_ENABLED,
                "fxEnabledListener", fxSurfaceView);
        MixSession.getDjMixInstance().fx().registerListener(playerIdx, IMixFx.ListenableParam.XY,
                "positionListener", fxSurfaceView);
        MixSession.getDjMixInstance().fx().registerListener(playerIdx, IMixFx.ListenableParam.SELECTED_FX,
                "selectedFxListener", this);
    }

    @Override
    protected Parcelable onSaveInstanceState() {
        // Adds the hold flag and selected row on top of the superclass state.
        FxSavedState ss = new FxSavedState(super.onSaveInstanceState());
        ss.wasHoldOn = isHoldOn;
        ss.selectedFx = selectedFxPosition;
        return ss;
    }

    /**
     * Maps the engine's native index back to a row of the sorted list. The position is stored even
     * when no adapter is attached yet, so a later restore or selection uses it. Widget updates are
     * posted with runOnUiThread so they run on the UI thread whatever thread calls this. If the
     * list is open it is closed, so picking an effect hides the list again.
     */
    public void selectedFxListener(final int nativeFxIndex) {
        for (int i = 0; i < fxList.size(); i++) {
            FxStruct fxStruct = fxList.get(i);
            if (fxStruct.mNativeFxIndex == nativeFxIndex) {
                final String fxName = fxStruct.mFxName;
                selectedFxPosition = i;

                if (fxListView == null || fxListView.getAdapter() == null) {
                    return;
                }
                ((Activity) getContext()).runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        toggleFxList.setText(fxName);
                        ((FxArrayAdapter) fxListView.getAdapter()).setCurrentPosition(selectedFxPosition);

                        if (fxListView.getVisibility() == View.VISIBLE) {
                            switchFxListViewVisibility();
                        }
                    }
                });
            }

        }
    }

    @Override
    protected void onRestoreInstanceState(Parcelable state) {
        // States not produced by onSaveInstanceState go straight to the superclass.
        if (!(state instanceof FxSavedState)) {
            super.onRestoreInstanceState(state);
            return;
        }
        FxSavedState ss = (FxSavedState) state;
        super.onRestoreInstanceState(ss.getSuperState());
        isHoldOn = ss.wasHoldOn;
        selectedFxPosition = ss.selectedFx;
        // Views may not be cached yet at restore time, so each one is looked up and null-checked
        // before use.
        if (toggleHoldOn == null) {
            toggleHoldOn = findViewById(R.id.toggleHoldOn);
        }
        if (toggleHoldOn != null) {
            toggleHoldOn.setSelected(isHoldOn);
        }

        // This local list view shadows the static fxList. With no adapter yet, only the hold state
        // is reapplied.
        ListView fxList = findViewById(R.id.fxList);
        if (fxList == null || fxList.getAdapter() == null) {
            return;
        }
        // selectedFxPosition indexes the adapter's sorted order. For example, 0 is Low-Pass,
        // because it is the only free effect and free effects sort first.
        FxStruct fxStruct = (FxStruct) fxList.getAdapter().getItem(selectedFxPosition);
        if (fxStruct != null) {
            if (toggleFxList == null) {
                toggleFxList = findViewById(R.id.toggleFxList);
            }
            if (toggleFxList != null) {
                toggleFxList.setText(fxStruct.mFxName);
            }
            ((FxArrayAdapter) fxList.getAdapter()).setCurrentPosition(selectedFxPosition);
        }
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // Caches the children that setPlayerIdx and the touch and hold handlers use without null
        // checks.
        fxListView = findViewById(R.id.fxList);
        fxSurfaceView = findViewById(R.id.fxSurfaceView);
        toggleHoldOn = findViewById(R.id.toggleHoldOn);
    }

    /**
     * Wires every child for one player, so it must run after inflation. It installs mFxAdapter,
     * which stays null until modeHasChanged has run; modeHasChanged then sets the adapter itself.
     */
    public void setPlayerIdx(final int playerIdx) {
        this.playerIdx = playerIdx;
        FxControlBar fxControlBar = findViewById(R.id.fxControlBar);

        fxControlBar.setPlayerIdx(playerIdx);
        fxSurfaceView.setPlayerIdx(playerIdx);
        fxSurfaceView.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Down turns the effect on, and up or cancel hands off to stopTouchFxPad. Every
                // event, moves included, then sends the position.
                switch (event.getActionMasked()) {
                    case MotionEvent.ACTION_DOWN:
                        startTouchFxPad();
                        break;
                    case MotionEvent.ACTION_CANCEL:
                    case MotionEvent.ACTION_UP:
                        stopTouchFxPad();
                        break;
                }
                // x runs 0 to 1 from left to right, and y is flipped so the bottom is 0. For
                // example, a touch at (150, 50) on a 300 by 200 pad sends (0.5, 0.75).
                MixSession.getDjMixInstance().fx().setFxParam(playerIdx, event.getX() / v.getWidth(), 1.0 - event.getY() / v.getHeight());
                return true;
            }
        });
        fxListView.setAdapter(mFxAdapter);
        if (toggleFxList == null) {
            toggleFxList = findViewById(R.id.toggleFxList);
        }

        toggleFxList.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switchFxListViewVisibility();
            }
        });

        fxListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                FxStruct fx = (FxStruct) parent.getItemAtPosition(position);
                // Only purchased rows can be picked (isEnabled). The position itself is updated
                // later, when the engine reports back through selectedFxListener.
                MixSession.getDjMixInstance().fx().selectFx(playerIdx, fx.mNativeFxIndex);
            }
        });

        toggleHoldOn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                switchHoldOn();
            }
        });

        // Player 1 gets a mirrored layout for the control bar, both toggles, the pad and the pad's
        // container.
        if (playerIdx == 1) {
            Utils.invertLeftToRightLayout(fxControlBar);
            Utils.invertLeftToRightLayout(toggleFxList);
            Utils.invertLeftToRightLayout(toggleHoldOn);
            Utils.invertLeftToRightLayout(fxSurfaceView);
            Utils.invertLeftToRightLayout(findViewById(R.id.fxLayoutSurfaceView));
        }
        // Only player 0 feeds the tutorial. Each layout change reports the widget's rectangle in
        // window coordinates: its window position plus its laid-out width and height.
        if (playerIdx == 0) {
            fxSurfaceView.addOnLayoutChangeListener(new OnLayoutChangeListener() {
                @Override
                public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                    int[] point = new int[2];
                    v.getLocationInWindow(point);

                    ((CrossDJActivity) FxView.this.getContext()).tutoView.setFxPadZone(point[0], point[1], point[0] + (right - left), point[1] + (bottom - top));
                }
            });
            toggleFxList.addOnLayoutChangeListener(new OnLayoutChangeListener() {
                @Override
                public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                    int[] point = new int[2];
                    v.getLocationInWindow(point);
                    ((CrossDJActivity) FxView.this.getContext()).tutoView.setSelectFxBtnZone(point[0], point[1], point[0] + (right - left), point[1] + (bottom - top));
                }
            });
            toggleHoldOn.addOnLayoutChangeListener(new OnLayoutChangeListener() {
                @Override
                public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                    int[] point = new int[2];
                    v.getLocationInWindow(point);
                    ((CrossDJActivity) FxView.this.getContext()).tutoView.setFxHoldBtnZone(point[0], point[1], point[0] + (right - left), point[1] + (bottom - top));
                }
            });
            // The tutorial listener is only set when the activity's tutoView exists.
            if (((CrossDJActivity) getContext()).tutoView != null)
                ((CrossDJActivity) getContext()).tutoView.setTutoForFxListener(this);
        }

    }

    /**
     * Builds the shared list from the engine's effect names. The map gives each name its pack sku,
     * where null means free, and its gui order; the engine's array index becomes the native index.
     * For example, if the engine returns Echo at index 2, it becomes FxStruct(Echo,
     * fx_pack_delayfilter, native 2, gui 4).
     */
    protected void initFxList() {
        String[] fxs = MixSession.getDjMixInstance().fx().getFxList();
        Map<String, FxInfos> fxMapPacks = new LinkedHashMap<String, FxInfos>();
        fxList = new ArrayList<FxStruct>(fxs.length);

        // Low-Pass is the only entry without a sku, so it is the only effect for which isPurchased
        // returns true.
        fxMapPacks.put("Low-Pass", new FxInfos(null, 1));
        fxMapPacks.put("Bi-Filter", new FxInfos("fx_pack_delayfilter", 0));
        fxMapPacks.put("Hi-Pass", new FxInfos("fx_pack_delayfilter", 2));
        fxMapPacks.put("Delay", new FxInfos("fx_pack_delayfilter", 3));
        fxMapPacks.put("Echo", new FxInfos("fx_pack_delayfilter", 4));
        fxMapPacks.put("Reverb", new FxInfos("fx_pack_delayfilter", 14));
        fxMapPacks.put("Brake", new FxInfos("fx_pack_beat", 5));
        fxMapPacks.put("Roll", new FxInfos("fx_pack_beat", 6));
        fxMapPacks.put("Chopper", new FxInfos("fx_pack_beat", 7));
        fxMapPacks.put("Cut", new FxInfos("fx_pack_beat", 8));
        fxMapPacks.put("Phaser", new FxInfos("fx_pack_morphing", 9));
        fxMapPacks.put("X-Phaser", new FxInfos("fx_pack_morphing", 10));
        fxMapPacks.put("Jet", new FxInfos("fx_pack_morphing", 11));
        fxMapPacks.put("Flanger", new FxInfos("fx_pack_morphing", 12));
        fxMapPacks.put("Crush", new FxInfos("fx_pack_morphing", 13));
        fxMapPacks.put("Bliss", new FxInfos("fx_pack_morphing", 15));
        for (int i = 0; i < fxs.length; i++) {
            FxInfos info = fxMapPacks.get(fxs[i]);
            fxList.add(new FxStruct(fxs[i], info.sku, i, info.fxIndex));
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
    }

    @Override
    public void applyTutorialStep(boolean shouldSelectFx, boolean shouldShowHold, boolean shouldShowFakeFx) {
        // This local shadows the toggleFxList field.
        View toggleFxList = findViewById(R.id.toggleFxList);
        if (toggleHoldOn == null) {
            toggleHoldOn = findViewById(R.id.toggleHoldOn);
        }
        if (fxSurfaceView == null) {
            fxSurfaceView = findViewById(R.id.fxSurfaceView);
        }
        if (toggleFxList.isSelected() != shouldSelectFx) {
            toggleFxList.performClick();
        }
        if (toggleHoldOn.isSelected() != shouldShowHold) {
            toggleHoldOn.performClick();
        }
        fxSurfaceView.setFakePosition(shouldShowFakeFx);
    }

    void switchFxListViewVisibility() {
        // Toggles between VISIBLE and GONE and scrolls to the selected row. The toggle stays
        // selected while the list is open, which applyTutorialStep reads back.
        boolean showFxListView = (fxListView.getVisibility() != View.VISIBLE);
        fxListView.setVisibility(showFxListView ? View.VISIBLE : View.GONE);
        fxListView.setSelection(selectedFxPosition);
        toggleFxList.setSelected(showFxListView);
    }

    /**
     * Walks backwards from the selected row, wrapping from 0 to the last row, until it reaches a
     * purchased row, then asks the engine to select that effect. selectedFxPosition itself changes
     * only in selectedFxListener or restore.
     */
    private void selectPreviousFx() {
        FxStruct fx;
        int previousPos = selectedFxPosition;
        do {
            if (previousPos > 0)
                --previousPos;
            else
                previousPos = fxList.size() - 1;
            fx = (FxStruct) fxListView.getItemAtPosition(previousPos);
        } while (!fx.isPurchased());
        Log.i("selectFx", String.valueOf(previousPos));
        fxListView.setSelection(previousPos);
        MixSession.getDjMixInstance().fx().selectFx(playerIdx, fx.mNativeFxIndex);
    }

    /**
     * Same walk forward, wrapping from the last row back to 0.
     */
    private void selectNextFx() {
        FxStruct fx;
        int nextPos = selectedFxPosition;
        do {
            if (nextPos < fxList.size() - 1)
                ++nextPos;
            else
                nextPos = 0;
            fx = (FxStruct) fxListView.getItemAtPosition(nextPos);
            Log.i("try", String.valueOf(nextPos) + " " + fx.isPurchased());

        } while (!fx.isPurchased());
        Log.i("selectFx", String.valueOf(nextPos));
        fxListView.setSelection(nextPos);
        MixSession.getDjMixInstance().fx().selectFx(playerIdx, fx.mNativeFxIndex);
    }


    /**
     * Turning hold off while no finger is on the pad stops the effect and resets the pad
     * coordinates. If a finger is down, stopTouchFxPad does that on release instead.
     */
    void switchHoldOn() {
        isHoldOn = !isHoldOn;
        toggleHoldOn.setSelected(isHoldOn);
        if (!isHoldOn && !touched) {
            MixSession.getDjMixInstance().fx().activateFx(playerIdx, false);
            fxSurfaceView.resetCoordinates();
        }
    }

    /**
     * The touched flag lets switchHoldOn leave the effect running while the finger is still down.
     */
    void startTouchFxPad() {
        touched = true;
        MixSession.getDjMixInstance().fx().activateFx(playerIdx, true);
    }

    void stopTouchFxPad() {
        touched = false;
        // With hold on, the effect keeps running at its last position until hold is switched off.
        if (!isHoldOn) {
            MixSession.getDjMixInstance().fx().activateFx(playerIdx, false);
            fxSurfaceView.resetCoordinates();
        }
    }

    @Override
    public void modeHasChanged() {
        // The list is static, so only the first view to get this callback builds it. Sorting again
        // keeps the same order, since compareTo depends only on sku and gui index.
        if (FxView.fxList == null || FxView.fxList.isEmpty()) {
            initFxList();
        }
        Collections.sort(FxView.fxList);
        // Each view gets its own adapter so its rows use its player color, even though the list
        // object is shared.
        mFxAdapter = new FxArrayAdapter(getContext(), R.layout.fx_list, R.id.fxName, fxList, playerIdx);
        fxListView.setAdapter(mFxAdapter);
        // Pushes the kept row's native effect to the engine, so the engine and the view agree
        // after a mode switch.
        MixSession.getDjMixInstance().fx().selectFx(playerIdx, fxList.get(selectedFxPosition).mNativeFxIndex);
        if (toggleFxList == null) {
            toggleFxList = findViewById(R.id.toggleFxList);
        }
        registerNativeListeners();
    }

    @Override
    public void modeWillChange() {
        // Listeners are dropped before the mode changes and added back in modeHasChanged.
        unRegisterNativeListeners();
    }

    /**
     * One effect: its name, its pack sku, the engine's index for it, and its display order.
     */
    public static class FxStruct implements Comparable<FxStruct> {

        String mFxName;
        String mSkuFxPack; // Null for free effects
        int mNativeFxIndex;
        int mGuiFxIndex; // Index in the FX view list

        public FxStruct(String fxName, String skuFxPack, int fxIndex, int guiFxIndex) {
            this.mFxName = fxName;
            this.mSkuFxPack = skuFxPack;
            this.mNativeFxIndex = fxIndex;
            this.mGuiFxIndex = guiFxIndex;
        }

        /**
         * An effect counts as purchased only when it has no pack sku.
         */
        public boolean isPurchased() {
            return mSkuFxPack == null;
        }

        @Override
        public String toString() {
            return mFxName;
        }

        @Override
        public int compareTo(FxStruct otherFx) {
            if (this.isPurchased() && !otherFx.isPurchased())
                return -1;
            if (!this.isPurchased() && otherFx.isPurchased())
                return 1;
            return (this.mGuiFxIndex - otherFx.mGuiFxIndex);
        }
    }

    public static class FxSavedState extends BaseSavedState {

        int selectedFx;
        boolean wasHoldOn;


        public FxSavedState(Parcelable superState) {
            super(superState);
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            super.writeToParcel(dest, flags);
            // The parcel constructor reads these in the same order: hold flag, then selected row.
            dest.writeInt(wasHoldOn ? 1 : 0);
            dest.writeInt(selectedFx);

        }

        private FxSavedState(Parcel source) {
            super(source);

            wasHoldOn = source.readInt() != 0;
            selectedFx = source.readInt();

        }


        public static final Parcelable.Creator<FxSavedState> CREATOR = new Parcelable.Creator<FxSavedState>() {
            @Override
            public FxSavedState createFromParcel(Parcel source) {
                return new FxSavedState(source);
            }

            @Override
            public FxSavedState[] newArray(int size) {
                return new FxSavedState[size];
            }
        };
    }

    /**
     * List rows for one player. Unpurchased rows are disabled and greyed with their pack's logo,
     * and the row at currentPosition is drawn in the player color.
     */
    private static class FxArrayAdapter extends ArrayAdapter<FxStruct> {

        int currentPosition = 0;
        int playerIdx;
        final ColorDrawable bgColor;

        FxArrayAdapter(Context context, int resource, int textViewId, List<FxStruct> objects, int playerIdx) {
            super(context, resource, textViewId, objects);
            this.playerIdx = playerIdx;
            bgColor = new ColorDrawable(ThemeUtils.getPlayerColor(playerIdx));
        }

        /**
         * Set from selectedFxListener or restore. Notifying redraws every row, so the old
         * highlight is cleared.
         */
        public void setCurrentPosition(int currentPosition) {
            this.currentPosition = currentPosition;
            this.notifyDataSetChanged();
        }

        @Override
        public boolean areAllItemsEnabled() {
            return true;
        }

        /**
         * Unpurchased rows cannot be clicked, so onItemClick only ever sees purchased effects.
         */
        @Override
        public boolean isEnabled(int position) {
            return getItem(position).isPurchased();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View v = super.getView(position, convertView, parent);
            // A new row view gets a holder for its two children, and recycled views reuse theirs.
            if (v.getTag() == null) {
                ViewHolder holder = new ViewHolder() {
                    TextView textView;
                    ImageView logoView;
                };
                holder.textView = v.findViewById(R.id.fxName);
                holder.logoView = v.findViewById(R.id.fxInAppLogo);
                v.setTag(holder);
            }
            ViewHolder holder = (ViewHolder) v.getTag();
            FxStruct fx = getItem(position);
            v.setEnabled(fx.isPurchased());

            // The background shows the player color while selected or pressed and is transparent
            // otherwise. The empty state set goes last, because a StateListDrawable uses the first
            // state that matches.
            StateListDrawable bg = new StateListDrawable();
            ColorDrawable cd = new ColorDrawable(0x00000000);
            bg.addState(new int[]{android.R.attr.state_selected}, bgColor);
            bg.addState(new int[]{android.R.attr.state_pressed}, bgColor);
            bg.addState(new int[]{}, cd);
            v.setBackground(bg);

            if (fx.isPurchased()) {
                holder.textView.setTextColor(0xFFFFFFFF);//Color.WHITE
                holder.logoView.setVisibility(View.GONE);
            } else {
                holder.textView.setTextColor(0xFF666666);
                holder.logoView.setVisibility(View.VISIBLE);
                // Any sku other than the two named packs shows the morphing logo.
                if ("fx_pack_delayfilter".equals(fx.mSkuFxPack)) {
                    holder.logoView.setImageResource(R.drawable.picto_essential_fx);
                } else if ("fx_pack_beat".equals(fx.mSkuFxPack)) {
                    holder.logoView.setImageResource(R.drawable.picto_beats_fx);
                } else {
                    holder.logoView.setImageResource(R.drawable.picto_morph_fx);
                }
            }

            // The highlighted row's text is white while selected or pressed and player-colored
            // otherwise, replacing the color set above.
            if (position == currentPosition) {

                int[][] states = new int[][]{
                        new int[]{android.R.attr.state_selected},
                        new int[]{android.R.attr.state_pressed},
                        new int[]{},
                };

                int[] colors = new int[]{
                        Color.WHITE,
                        Color.WHITE,
                        ThemeUtils.getPlayerColor(playerIdx),
                };

                ColorStateList colorStateList = new ColorStateList(states, colors);
                holder.textView.setTextColor(colorStateList);
            }
            return v;
        }

        private class ViewHolder {
            private TextView textView;
            private ImageView logoView;
        }
    }

    /**
     * One entry of the initFxList table: the pack sku (null for free effects) and the gui order.
     */
    class FxInfos {
        String sku;
        int fxIndex;

        FxInfos(String sku, int fxIndex) {
            this.sku = sku;
            this.fxIndex = fxIndex;
        }


    }
}
