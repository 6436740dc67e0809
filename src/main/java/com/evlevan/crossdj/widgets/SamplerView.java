/*
 * Shows one deck's sampler: a grid of pads bound to the samples of a named bank, a collapsible
 * list of banks, a volume slider and record or edit controls. Bank contents come from the
 * session's samples manager. loadBank fills each pad and loads or unloads its audio, and the
 * chosen bank is stored in default shared preferences per player index. Pad touches and drags
 * arrive from the pad grid and are handled by mode: record captures into empty pads, edit uses
 * thirds of a pad as drag, loop, delete and rename zones, and normal mode plays or stops the
 * sample. The samples manager reports bank and pad changes back through listener callbacks, native
 * sampler events update pad playing, blink and loop state, and modeHasChanged rebuilds everything
 * after a session mode switch.
 */
package com.evlevan.crossdj.widgets;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Parcel;
import android.os.Parcelable;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.util.Log;
import android.util.Pair;
import android.view.DragEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.evlevan.common.djmix.DjMixSamplesManager;
import com.evlevan.common.djmix.IMixMixer;
import com.evlevan.common.djmix.IMixPlayer;
import com.evlevan.common.djmix.IMixSampler;
import com.evlevan.common.djmix.MixSession;
import com.evlevan.common.utils.Utils;
import com.evlevan.crossdj.adapters.SampleBankAdapter;
import com.evlevan.crossdj.utils.ThemeUtils;

import java.util.List;

import virtual.dj.mixer.circle.R;

/**
 * Acts as the bank list's item click listener, the samples manager's listener, the session mode
 * listener and the pad grid's event listener; each role enters through the overridden methods
 * below.
 */
@SuppressLint(value = {"WrongConstant", "ResourceType", "NewApi", "StaticFieldLeak"})
public final class SamplerView extends RelativeLayout
        implements AdapterView.OnItemClickListener, DjMixSamplesManager.SamplesManagerListener,
        MixSession.ModeListener, GridPadLayout.OnPadEventListener {

    /**
     * An enum describing the control buttons for which the activity can be warned when pushed
     */
    public enum Control_Type {
        /**
         * record is reported by switchRecordMode and edit by switchEditionMode, and only when a
         * listener is installed.
         */
        record, edit
    }

    /**
     * An interface describing the listener to implement when the activity is listening to SamplerView's control buttons
     */
    public interface OnControlButtonSelectedListener {
        /**
         * Receives this view and the button that was pressed. Once a listener is set, the view no
         * longer toggles its own record or edit mode, so the mode only changes if the
         * implementation calls setRecordMode or setEditMode.
         */
        void onControlButtonSelected(SamplerView view, TextView button, Control_Type control_type);
    }

    // Null by default, in which case the control buttons toggle the mode directly.
    private OnControlButtonSelectedListener mOnControlButtonSelectedListener;

    //Activated on edit mode
    private boolean isInEditMode = false;
    //The pad layout (container of the pads)
    private GridPadLayout mPadLayout = null;
    //The bank set currently loaded in displayed
    private String currentBankLoaded = null;
    //Boolean that lets the instance know if first bank has been load
    private boolean bankLoaded = false;
    //The list of banks to display
    private ListView mBankList = null;
    //The adapter containing the banks
    private SampleBankAdapter bankAdapter = null;

    // Shows the loaded bank name; its selected state mirrors whether the bank list is open, and
    // loadBank clears it when it hides the list.
    private TextView mSamplerComboBox;
    //The volume slider that let's the user change sampler volume
    private CrossSlider mVolSamplerSlider = null;
    //Lets the SamplerView know from which sampler the display must be done
    private int playerIdx;

    // A single button found in some layouts that acts as REC for player 0 and EDIT for any other
    // player; it may be null.
    private TextView mControlBtn;

    // Only looked up in portrait orientation, so both stay null in landscape even if the layout
    // contains them.
    private TextView mRecBtn, mEditBtn;

    /**
     * Mode of pad view
     */
    public static final int ONE_PANE = 0;
    public static final int DOUBLE_PANE = 1;
    // -1 matches neither ONE_PANE nor DOUBLE_PANE, so the first managePaneView call that passes
    // the layout and orientation check always applies its mode.
    private int mPaneViewMode = -1;

    // Two-entry colour array created by setPlayerIdx; loadBank resets every pad drawable to it, so
    // setPlayerIdx has to run before a bank is loaded.
    private int[] defaultColors;

    //Lets the SamplerView know if it has to record data into pads or not
    private boolean isInRecordMode;
    //Lets the SamplerView know on which pad the user has touched in builtin cover mode
    private int lastPadTouchedInCover = -1;

    public SamplerView(Context context) {
        this(context, null);
    }

    public SamplerView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }


    public SamplerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * To be called when the activity wants to listen to the SamplerView's control buttons
     *
     * @param onControlButtonListener the listener to be called when a button is pushed
     */
    public void setOnControlButtonListener(
            OnControlButtonSelectedListener onControlButtonListener) {

        mOnControlButtonSelectedListener = onControlButtonListener;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Mode listener registration follows window attachment, so modeWillChange and
        // modeHasChanged only reach a view that is attached; the matching removal is in
        // onDetachedFromWindow.
        MixSession.registerModeListener(this);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        MixSession.unRegisterModeListener(this);
    }

    // Switches between the control button and the volume slider according to the pane mode, but
    // only on non-tablet layouts in landscape.
    public void managePaneView(int paneViewMode) {
        if (mPaneViewMode != paneViewMode) {
            boolean isLayoutTablet = getResources().getBoolean(R.bool.isLayoutTablet);
            int orientation = getResources().getConfiguration().orientation;
            // mPaneViewMode is not updated on this early return, so a later call with the same
            // mode is still applied once the orientation becomes landscape.
            if (isLayoutTablet || orientation == Configuration.ORIENTATION_PORTRAIT) {
                //the paneview manage edit and rec button
                //so in these case we don't have anything to do here
                return;
            }

            mPaneViewMode = paneViewMode;
            // One pane gives the space to the volume slider and hides the control button; double
            // pane does the reverse.
            if (mPaneViewMode == ONE_PANE) {
                mControlBtn.setVisibility(View.GONE);
                mVolSamplerSlider.setVisibility(View.VISIBLE);

            } else {
                mControlBtn.setVisibility(View.VISIBLE);
                mVolSamplerSlider.setVisibility(View.GONE);
            }
        }
    }

    @Override
    protected void onFinishInflate() {
        // Child views are looked up here once inflation ends; setPlayerIdx, initControls and
        // loadBank all rely on the views found at this point.
        super.onFinishInflate();

        //find the list view where banks are displayed
        mBankList = findViewById(R.id.sampleBankList);
        mBankList.setOnItemClickListener(this);

        mSamplerComboBox = findViewById(R.id.sampler_combo_box);
        mSamplerComboBox.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // A selected combo box means the bank list is open, so a click on a selected box
                // hides the list and a click on an unselected one shows it.
                boolean isSelected = v.isSelected();
                mBankList.setVisibility(isSelected ? GONE : VISIBLE);
                v.setSelected(!isSelected);
            }
        });


        //find the container where the pads are
        mPadLayout = findViewById(R.id.samplerGridPad);

        //find the volume slider
        mVolSamplerSlider = findViewById(R.id.samplerVolumeSlider);

        // Separate edit and record buttons are only taken from the portrait layout; elsewhere only
        // the combined control button is used.
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            mEditBtn = findViewById(R.id.sampler_edit_btn);
            mRecBtn = findViewById(R.id.sampler_rec_btn);
        }
        mControlBtn = findViewById(R.id.sampler_control_btn);
        // The control button is REC on deck A and EDIT on deck B (setPlayerIdx).
        if (mControlBtn != null)
            mControlBtn.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // playerIdx is read at click time, so the button's role follows whatever
                    // setPlayerIdx set last.
                    if (playerIdx == 0)
                        switchRecordMode(v);
                    else
                        switchEditionMode(v);
                }
            });
        if (mRecBtn != null)
            mRecBtn.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    switchRecordMode(v);
                }
            });
        if (mEditBtn != null)
            mEditBtn.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    switchEditionMode(v);
                }
            });
    }


    @Override
    public void onSampleBanksAvailable() {
        ((Activity) getContext()).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // initControls must run before loadFirstBank, because loadFirstBank reads the
                // first bank from the adapter that initControls installs.
                initControls();
                loadFirstBank();
            }
        });

    }

    //Inits the controls and listeners on controls
    public void initControls() {
        // Does nothing when the list view is missing or the manager reports no banks, which leaves
        // any earlier adapter in place.
        if (mBankList != null) {
            List<Pair<String, Boolean>> banks = MixSession.getDjMixInstance().samplesManager(0).getBankList();
            if (banks.size() != 0) {
                //instantiate an adapter to give to the listview and instantiate it with the array of banks
                bankAdapter = new SampleBankAdapter(getContext());
                bankAdapter.set(banks);


                //add at first position on listview an header view which is the add new bank item
                LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(
                        Context.LAYOUT_INFLATER_SERVICE);
                View addNewSet = inflater.inflate(R.layout.list_with_two_icons, null);
                ((TextView) addNewSet.findViewById(R.id.itemName)).setText(R.string.add_new_set);
                ((ImageView) addNewSet.findViewById(R.id.leftIcon)).setImageResource(R.drawable.picto_new_bank);
                addNewSet.findViewById(R.id.rightIcon).setVisibility(View.INVISIBLE);
                addNewSet.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getContext());
                        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                        View addSetDialog = inflater.inflate(R.layout.dialog_with_edit_text, null);
                        alertDialogBuilder.setView(addSetDialog);
                        alertDialogBuilder.setTitle(R.string.create_new_bank_set);

                        View okButton = addSetDialog.findViewById(R.id.buttonOkCreatePlaylist);
                        View cancelButton = addSetDialog.findViewById(R.id.buttonCancelCreatePlaylist);
                        final EditText addSetField = addSetDialog.findViewById(R.id.playlistNameField);

                        final AlertDialog alertDialog = alertDialogBuilder.create();

                        okButton.setOnClickListener(new OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // An empty name just closes the dialog without creating anything.
                                if (addSetField.getText().toString() != null && !addSetField.getText().toString().isEmpty()) {
                                    //we create a bank and check if operation succeed
                                    if (MixSession.getDjMixInstance().samplesManager(0).createBank(addSetField.getText().toString()))
                                        alertDialog.dismiss();
                                    else {
                                        // When createBank returns false, the failure is shown as a
                                        // duplicate name and the creation dialog stays open so the
                                        // user can type another name.
                                        AlertDialog nameAlreadyExists = new AlertDialog.Builder(getContext())
                                                .setMessage(R.string.this_bank_already_exists)
                                                .setNeutralButton(R.string.ok, new DialogInterface.OnClickListener() {
                                                    @Override
                                                    public void onClick(DialogInterface dialogAlert, int which) {
                                                        dialogAlert.dismiss();
                                                    }
                                                })
                                                .create();

                                        nameAlreadyExists.show();
                                    }
                                } else alertDialog.dismiss();
                            }
                        });

                        cancelButton.setOnClickListener(new OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                alertDialog.dismiss();
                            }
                        });

                        alertDialog.show();
                    }
                });
                // initControls runs more than once, so the add-new-set header is only added the
                // first time; a second header would shift every bank position, which loadFirstBank
                // and onSampleBankChanged count past with getHeaderViewsCount.
                if (mBankList.getHeaderViewsCount() == 0)
                    mBankList.addHeaderView(addNewSet);


                //fill the list with items(banks)
                mBankList.setAdapter(bankAdapter);

                //Those listeners must be called before loading the bank as it manage the color of the pad
                mPadLayout.setOnPadEventListener(this);

                // Slider moves are sent straight to the mixer as the gain of sampler A for player
                // 0 and sampler B otherwise; the mixer-to-slider direction is registered in
                // registerNativeListeners.
                mVolSamplerSlider.setOnCrossSliderChangeListener(new CrossSlider.OnCrossSliderChangeListener() {
                    @Override
                    public void onSliderProgressWillChange(CrossSlider slider, double sliderProgress) {
                        MixSession.getDjMixInstance().mixer().setMixerParameter(playerIdx == 0 ?
                                        IMixMixer.Parameters.SAMPLER_GAIN_A : IMixMixer.Parameters.SAMPLER_GAIN_B,
                                sliderProgress);
                    }
                });

                //content for not purchased sampler
                View layoutNotPurchased = findViewById(R.id.samplerNotPurchasedLayout);
                // The not-purchased overlay is hidden whenever banks are available.
                if(layoutNotPurchased != null){
                    layoutNotPurchased.setVisibility(GONE);

                    View btnBuySampler = findViewById(R.id.buySamplerInAppBtn);
                    if(btnBuySampler != null &&  getContext() instanceof Activity){
                        btnBuySampler.setOnClickListener(new OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                Toast.makeText(getContext(), "Samplerview Toast", Toast.LENGTH_LONG).show();
                            }
                        });
                    }
                }
            }
        }
    }

    //Checks if the device has a microphone readily accessible
    protected boolean hasMicrophone() {
        // Used by setPlayerIdx to hide player 0's REC buttons on devices that report no microphone
        // feature.
        PackageManager pmanager = getContext().getPackageManager();
        return pmanager.hasSystemFeature(
                PackageManager.FEATURE_MICROPHONE);
    }


    // Picks the bank to show. It uses the one stored under samplerBank plus the player index, and
    // otherwise the first bank in the list. For example, player 1 reads the key samplerBank1. If
    // that stored bank has since been deleted, doesBankExist is false and the first bank is used.
    public void loadFirstBank() {
        if (mBankList != null && mBankList.getCount() > 0) {
            // We select by default the first bank set of list

            // Get the very first bank from ListView, using the mBankList.getHeaderViewsCount()
            // allows to get the first real item the static add new bank item
            String firstBank = "";
            try {
                // Position getHeaderViewsCount() skips the add-new-set header, so with one header
                // the first real bank is at position 1.
                firstBank = (String) mBankList.getItemAtPosition(mBankList.getHeaderViewsCount());
            } catch (IndexOutOfBoundsException e) {
            }
            String bankSet = PreferenceManager.getDefaultSharedPreferences(getContext()).getString("samplerBank" + this.playerIdx, firstBank);
            DjMixSamplesManager samplesManager = MixSession.getDjMixInstance().samplesManager(0);
            // A missing preference or a stored name the manager no longer knows falls back to the
            // first bank.
            if (bankSet == null || !samplesManager.doesBankExist(bankSet)) {
                bankSet = firstBank;
            }
            // Empty pads only have their audio unloaded on the view's first load. bankLoaded is
            // kept in the saved state, so a recreated view does not unload those pads again.
            loadBank(bankSet, !bankLoaded);
            bankLoaded = true;
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

        // A header added with addHeaderView(View) has no data item, so clicking it gives null here
        // and is skipped; the header's own click listener opens the new-bank dialog.
        String bankName = (String) parent.getItemAtPosition(position);
        if (bankName != null)
            loadBank(bankName, true);
    }

    /**
     * Loads a bank on the sampler view
     *
     * @param bankName     the name of the bank
     * @param initWithSync unloads the audio of the empty pads if true
     */
    protected void loadBank(String bankName, boolean initWithSync) {
        // A null name or missing list does nothing. A name with no sample list in the manager
        // still hides the list and updates the combo box, but leaves the pads and
        // currentBankLoaded untouched.
        if (mBankList != null && bankName != null) {
            //Hide the banks list
            mBankList.setVisibility(View.GONE);
            if (mSamplerComboBox != null) {
                mSamplerComboBox.setText(bankName);
                mSamplerComboBox.setSelected(false);
            }


            //load the sample list
            DjMixSamplesManager samplesManager = MixSession.getDjMixInstance().samplesManager(0);
            List<DjMixSamplesManager.SampleDesc> sampleList = samplesManager.getSampleList(bankName);
            if (sampleList != null) {
                //set up the pad layout with sample names and load the samples

                if (mPadLayout != null) {
                    // Pad i shows sample i of the list. Pads past the end of the list, or whose
                    // entry or name is null, are treated as empty. Every child of the pad layout
                    // is cast to PadButton, so the grid may only hold pads.
                    int numChildren = mPadLayout.getChildCount();
                    int sampleListLength = sampleList.size();

                    for (int i = 0; i < numChildren; i++) {
                        PadButton button = (PadButton) mPadLayout.getChildAt(i);
                        Drawable background = button.getBackground();
                        // Colours are reset to the player's defaults before each pad is filled, so
                        // custom colours from the previous bank do not carry over.
                        if (background instanceof SamplerPadDrawable)
                            ((SamplerPadDrawable) background).setColors(defaultColors);
                        if (i < sampleListLength && sampleList.get(i) != null && sampleList.get(i).name != null) {
                            //get the song names without the extension

                            String sampleName = sampleList.get(i).name;

                            // Only the last extension is cut from the label: kick.wav shows as
                            // kick, a.b.wav as a.b, and a name without a dot is shown whole. The
                            // full name is still passed to loadSample.
                            int dotIdx = sampleName.lastIndexOf(".");
                            button.setText(dotIdx >= 0 ? sampleName.substring(0, dotIdx) : sampleName);
                            button.setEmpty(false);
                            if (background instanceof SamplerPadDrawable) {
                                SamplerPadDrawable drawable = ((SamplerPadDrawable) background);
                                // Filled pads cannot be recorded into, so record styling is
                                // cleared, while edit styling follows the current edit mode.
                                drawable.setRecordMode(false);
                                drawable.setEditMode(isInEditMode);
                            }

                            samplesManager.loadSample(bankName, sampleName, playerIdx, i, sampleList.get(i).looped, sampleList.get(i).bpm);
                        } else {
                            // Empty pads get the opposite styling: record styling in record mode
                            // and never edit styling.
                            button.setText("");
                            button.setEmpty(true);
                            if (background instanceof SamplerPadDrawable) {
                                SamplerPadDrawable drawable = ((SamplerPadDrawable) background);
                                drawable.setEditMode(false);
                                drawable.setRecordMode(isInRecordMode);
                            }
                            // Without initWithSync, any audio already loaded into this slot is
                            // left as it is.
                            if (initWithSync)
                                samplesManager.unloadSample(playerIdx, i);
                        }
                    }

                    // The loaded bank and its preference are only updated once the pads have been
                    // filled, so a failed lookup keeps the previous bank as current.
                    currentBankLoaded = bankName;
                    //save the bank currently selected into preferences;
                    saveBank(currentBankLoaded);
                }
            }
        }
    }

    private void saveBank(String currentBankLoaded) {
        // Stores the bank under a per-player key so each deck restores its own bank in
        // loadFirstBank; commit writes synchronously before returning.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getContext());
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("samplerBank" + this.playerIdx, currentBankLoaded);
        editor.commit();
    }

    public int getPlayerIdx() {
        return this.playerIdx;
    }


    public void setPlayerIdx(int playerIdx) {
        // Must be called after onFinishInflate, because it dereferences the combo box, and before
        // any bank load, because it creates defaultColors.
        this.playerIdx = playerIdx;

        mSamplerComboBox.setTextColor(ThemeUtils.getPlayerColor(playerIdx));
        // Each compound drawable is mutated before tinting, so the colour filter changes only this
        // view's copy and not other users of the same drawable resource.
        Drawable drawables[] = mSamplerComboBox.getCompoundDrawables();
        for (int i = 0, drawableslength = drawables.length; i < drawableslength; i++) {
            Drawable dr = drawables[i];
            if (dr == null) continue;
            dr = dr.mutate();
            dr.setColorFilter(ThemeUtils.getPlayerColor(playerIdx), PorterDuff.Mode.MULTIPLY);
            drawables[i] = dr;
        }
        // getCompoundDrawables returns left, top, right and bottom in that order, and all four are
        // set back, so null slots stay empty.
        mSamplerComboBox.setCompoundDrawables(drawables[0], drawables[1], drawables[2], drawables[3]);

        // Player 0 gets the REC role, hidden when there is no microphone; any other player gets
        // EDIT and a left-right mirrored layout of the combo box, slider, label, grid and buttons.
        if (playerIdx == 0) {
            if (mControlBtn != null) {
                mControlBtn.setText("REC");
                if (!hasMicrophone())
                    mControlBtn.setVisibility(View.GONE);
            }
            if (mRecBtn != null && !hasMicrophone())
                mRecBtn.setVisibility(View.GONE);
        } else {
            Utils.invertLeftToRightLayout(mSamplerComboBox);
            Utils.invertLeftToRightLayout(mVolSamplerSlider);

            View volLabel = findViewById(R.id.sampler_vol_label);
            if (volLabel != null) {
                Utils.invertLeftToRightLayout(volLabel);
            }

            Utils.invertLeftToRightLayout(findViewById(R.id.samplerGridPad));
            if (mControlBtn != null) {
                mControlBtn.setText("EDIT");
                Utils.invertLeftToRightLayout(mControlBtn);
            }

            if (mEditBtn != null) {
                Utils.invertLeftToRightLayout(mEditBtn);
            }

            if (mRecBtn != null) {
                Utils.invertLeftToRightLayout(mRecBtn);
            }
        }
        // Both entries are the player's theme colour.
        defaultColors = new int[]{ThemeUtils.getPlayerColor(playerIdx), ThemeUtils.getPlayerColor(playerIdx)};
    }


    @Override
    public void onPadClick(View v, int padIdx) {
    }


    /*
     * Called to save the useful variable state
     */
    @Override
    protected Parcelable onSaveInstanceState() {
        // Only bankLoaded is saved; the bank itself comes back from preferences in loadFirstBank.
        Parcelable superState = super.onSaveInstanceState();
        SamplerSavedState savedState = new SamplerSavedState(superState);
        savedState.savedBankLoaded = bankLoaded;
        return savedState;
    }

    /*
     * Restore the view variables
     */
    @Override
    protected void onRestoreInstanceState(Parcelable state) {
        // State of any other type is passed to the superclass untouched.
        if (state instanceof SamplerSavedState) {
            SamplerSavedState ss = (SamplerSavedState) state;
            bankLoaded = ss.savedBankLoaded;
            super.onRestoreInstanceState(ss.getSuperState());
        } else {
            super.onRestoreInstanceState(state);
        }
    }

    /**
     * Method called to set the sampler banks in record mode
     *
     * @param isInRecordMode boolean specifying if we set up the banks to record their content
     */
    public void setRecordMode(boolean isInRecordMode) {
        // The combined button only reflects record mode for player 0, where it acts as REC.
        if (playerIdx == 0 && mControlBtn != null) {
            mControlBtn.setSelected(isInRecordMode);
        }
        if (mRecBtn != null) {
            mRecBtn.setSelected(isInRecordMode);
        }
        // Without a pad layout the buttons still change, but the mode flag and the record process
        // stay as they were.
        if (mPadLayout != null) {
            this.isInRecordMode = isInRecordMode;
            //manage the audio recording thread
            DjMixSamplesManager samplesManager = MixSession.getDjMixInstance().samplesManager(0);
            if (this.isInRecordMode) {
                // Entering record mode prepares the manager's recording process and leaving
                // releases it; managePadRecord starts and stops recordings between these two
                // calls.
                samplesManager.initializeRecordProcess();
            } else {
                samplesManager.releaseRecordProcess();
            }
            //manage drawables of the pads
            int numChildren = mPadLayout.getChildCount();
            for (int i = 0; i < numChildren; i++) {
                PadButton pad = (PadButton) mPadLayout.getChildAt(i);
                // Only empty pads show record styling, which matches managePadRecord recording
                // only into empty pads.
                if (pad.getBackground() instanceof SamplerPadDrawable 
                    && pad.isEmpty())
                   ((SamplerPadDrawable) pad.getBackground()).setRecordMode(this.isInRecordMode);
            }
        }
    }

    /**
     * Method called to set the edit mode on the different pads
     *
     * @param isInEditMode boolean specifying if we set up the pads in edit mode
     */
    public void setEditMode(boolean isInEditMode) {
        // The flag is stored first, so later loadBank calls and pad updates apply edit styling
        // even when there is no pad layout yet.
        this.isInEditMode = isInEditMode;
        if (playerIdx == 1 && mControlBtn != null) {
            mControlBtn.setSelected(this.isInEditMode);
        }
        if (mEditBtn != null) {
            mEditBtn.setSelected(this.isInEditMode);
        }
        if(bankAdapter!= null){
            bankAdapter.setEdited(isInEditMode);
        }
        if (mPadLayout != null) {
            //manage the drawables for the pads
            int numChildren = mPadLayout.getChildCount();
            for (int i = 0; i < numChildren; i++) {
                PadButton pad = (PadButton) mPadLayout.getChildAt(i);
                // Empty pads never show edit styling, because managePadEditing ignores them.
                if (pad.getBackground() instanceof SamplerPadDrawable) {
                    ((SamplerPadDrawable) pad.getBackground()).setEditMode(pad.isEmpty() ? false : this.isInEditMode);
                }
            }
        }
    }

    @Override
    public boolean onPadTouch(View v, int padIdx, MotionEvent event) {
        // ACTION_DOWN is consumed in every mode and ACTION_UP only in record mode; other actions,
        // and UP outside record mode, return false. A view that is not a PadButton returns true.
        boolean used = true;
        if (v instanceof PadButton) {
            PadButton padBtn = ((PadButton) v);

            if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
                // Record mode takes precedence when both the record and edit flags are set.
                if (isInRecordMode) {
                    ((PadButton) v).setPressed(true);
                    managePadRecord(padIdx, padBtn, true);
                } else if (isInEditMode) {

                    // Edit mode does not mark the pad pressed; the touch position picks the edit
                    // action.
                    managePadEditing(v, padIdx, event);
                } else {
                    ((PadButton) v).setPressed(true);
                    //start or stop the sample
                    if (!padBtn.isEmpty()) {
                        switchSamplePadState(padBtn, padIdx);
                    }
                }
            } else {
                // Releasing always clears the pressed state; in record mode it also stops the
                // recording started on ACTION_DOWN.
                if (event.getActionMasked() == MotionEvent.ACTION_UP) {
                    v.setPressed(false);
                    if (isInRecordMode) {
                        managePadRecord(padIdx, padBtn, false);
                        return true;
                    }
                }
                used = false;
            }
        }
        return used;
    }

    // A recording lasts as long as the finger stays on an empty pad. Pressing starts a recording
    // into the loaded bank at this pad, and releasing stops it and loads the result. A null result
    // and an empty result each get their own toast.
    private void managePadRecord(int padIdx, PadButton padBtn, boolean isTouched) {
        if (isTouched) {
            if (padBtn.isEmpty()) {
                if (!MixSession.getDjMixInstance().samplesManager(0).startRecord(currentBankLoaded, playerIdx, padIdx, getContext()))
                    Toast.makeText(getContext(), R.string.error_cannot_start_record, Toast.LENGTH_SHORT).show();
            }
        } else {
            // Filled pads ignore both touches, so a pad that was just loaded by the release is not
            // recorded into again.
            if (padBtn.isEmpty()) {
                String padRecord = MixSession.getDjMixInstance().samplesManager(0).stopRecordAndLoad(getContext(), currentBankLoaded, playerIdx);
                if (padRecord == null)
                    Toast.makeText(getContext(), R.string.there_was_a_problem_during_record_process, Toast.LENGTH_SHORT).show();
                else if (padRecord.isEmpty())
                    Toast.makeText(getContext(), R.string.no_data_recorded_keep_your_finger_on_the_pad_while_recording, Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Internal method used to test if drag event is available to be used
     */
    @Override
    public boolean onPadDragEvent(View v, int padIdx, DragEvent event) {
        // Always returns true, so the pad keeps receiving later drag events, including the drop.
        // Only empty pads highlight on enter and exit, and only empty pads accept a drop.
        switch (event.getAction()) {

            case DragEvent.ACTION_DRAG_ENTERED:
                if (v instanceof PadButton) {
                    if (((PadButton) v).isEmpty()) {
                        Drawable background = v.getBackground();
                        if (background instanceof SamplerPadDrawable)
                            ((SamplerPadDrawable) background).setDragEventMode(true);
                    }
                }
                break;
            case DragEvent.ACTION_DRAG_EXITED:
                if (v instanceof PadButton) {
                    if (((PadButton) v).isEmpty()) {
                        Drawable background = v.getBackground();
                        if (background instanceof SamplerPadDrawable)
                            ((SamplerPadDrawable) background).setDragEventMode(false);
                    }
                }
                break;
            case DragEvent.ACTION_DROP:
                if (v instanceof PadButton) {
                    if (((PadButton) v).isEmpty()) {
                        // The dragged item is the intent built in managePadEditing, carrying the
                        // source bank name and pad index.
                        Intent copyData = event.getClipData().getItemAt(0).getIntent();
                        if (copyData != null) {
                            String bankFrom = copyData.getStringExtra("bankName");
                            // With Integer.MIN_VALUE as the default, a missing padIdx extra fails
                            // the non-negative check below, so the drop is ignored.
                            int padIdxFrom = copyData.getIntExtra("padIdx", Integer.MIN_VALUE);
                            if (bankFrom != null && padIdxFrom >= 0) {
                                // copySample returns a bank name first. When that name differs
                                // from the loaded bank, the view switches to it so the copied pad
                                // becomes visible.
                                String[] bankAndSamples = MixSession.getDjMixInstance().samplesManager(0).copySample(padIdxFrom, bankFrom, playerIdx, padIdx, currentBankLoaded);
                                if (bankAndSamples != null && bankAndSamples.length >= 2)
                                    if (!currentBankLoaded.equals(bankAndSamples[0]))
                                        loadBank(bankAndSamples[0], true);
                                // The highlight is only cleared here after a copy request with
                                // valid extras.
                                if (v instanceof PadButton) {
                                    Drawable background = v.getBackground();
                                    if (background instanceof SamplerPadDrawable)
                                        ((SamplerPadDrawable) background).setDragEventMode(false);
                                }
                            }

                        }

                    }
                }
                break;
        }
        return true;
    }

    /**************************************************Sync Listeners Related Section*************************************************/

    private void registerNativeListeners() {
        // Each name passed along with this view matches one of the public handlers below that take
        // a float array and an event type, so renaming a handler means changing its string here.
        int samplerIdx = playerIdx;
        IMixSampler samplerController = MixSession.getDjMixInstance().sampler();
        samplerController.registerListener(samplerIdx, IMixSampler.ListenableParam.NUM_PLAYING_VOICES, "numVoiceListener", this);
        samplerController.registerListener(samplerIdx, IMixSampler.ListenableParam.IS_LOOPING, "loopListener", this);
        samplerController.registerListener(samplerIdx, IMixSampler.ListenableParam.ACTUAL_START, "playStartedListener", this);

        // The slider is registered for this sampler's gain parameter under the name
        // progressListener, so it can follow gain changes coming from the mixer.
        MixSession.getDjMixInstance().mixer().registerListener(
                samplerIdx == 0 ? IMixMixer.ListenableParam.SAMPLER_GAINA : IMixMixer.ListenableParam.SAMPLER_GAINB,
                "progressListener", mVolSamplerSlider
        );
    }

    private void unregisterNativeListeners() {
        IMixSampler samplerController = MixSession.getDjMixInstance().sampler();
        // Unregistering uses the current playerIdx, so playerIdx must not change between
        // registration and removal.
        samplerController.unRegisterListener(playerIdx, this);

        MixSession.getDjMixInstance().mixer().unRegisterListener(mVolSamplerSlider);
    }

    // args[0] is the pad index and args[1] the number of voices playing on it; only events with
    // eventType of 2 or more are handled, and the UI update is posted only when the playing state
    // actually changes. For example, {3, 1} on an idle pad marks pad 3 playing and blinking, while
    // {3, 2} on a pad that is already playing posts nothing.
    public void numVoiceListener(float[] args, int eventType) {
        boolean isPlaying = false;
        if (eventType >= 2) {
            final View pad = mPadLayout.getChildAt((int) args[0]);
            if (pad != null && pad instanceof PadButton) {
                isPlaying = args[1] >= 1;
                if (isPlaying != ((PadButton) pad).isPlaying()) {
                    final boolean finalIsPlaying = isPlaying;
                    final int numVoicesPlaying = (int)args[1];
                    ((Activity) getContext()).runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            ((PadButton) pad).setPlaying(finalIsPlaying);
                            // With an int count this is true only for exactly one voice; zero
                            // voices or several voices clear the blink.
                            if(numVoicesPlaying <= 1 && numVoicesPlaying > 0){
                                ((PadButton) pad).setBlink(true);
                            }
                            else{
                                ((PadButton) pad).setBlink(false);
                            }
                        }
                    });
                }
            }
        }

    }

    // When playback actually starts, the blink that numVoiceListener set on the pad is cleared.
    public void playStartedListener(float[] args, int eventType) {
        if (eventType >= 2) {
            final View pad = mPadLayout.getChildAt((int) args[0]);
            if (pad != null && pad instanceof PadButton) {
                                ((Activity) getContext()).runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        ((PadButton) pad).setBlink(false);
                                    }
                                });
            }
        }
    }

    // Uses the same argument layout as numVoiceListener: an args[1] of 1 or more marks pad args[0]
    // as looping, and 0 clears it.
    public void loopListener(float[] args, int eventType) {
        if (eventType >= 2) {
            View pad = mPadLayout.getChildAt((int) args[0]);
            if (pad != null && pad instanceof PadButton)
                ((PadButton) pad).setLooping(args[1] >= 1);
        }

    }

    // Applies the colours to the pad drawable and stores them through the manager; when the
    // manager answers with a different bank name, the view loads that bank.
    private void changeColors(PadButton padButton, int padIdx, int[] colorsToChange) {
        Drawable background = padButton.getBackground();
        if (padButton.getBackground() instanceof SamplerPadDrawable) {
            ((SamplerPadDrawable) background).setColors(colorsToChange);
            String bankReturned = MixSession.getDjMixInstance().samplesManager(0).changePadColors(currentBankLoaded, padIdx, colorsToChange);
            if (bankReturned != null)
                if (!bankReturned.equals(currentBankLoaded))//switch on the bank returned by the change
                    loadBank(bankReturned, true);

        }
    }

    protected void managePadEditing(View v, final int padIdx, MotionEvent event) {
        // Only the hit rectangle's width and height are used, so x and y are compared as offsets
        // inside the pad.
        final int x = (int) event.getX();
        final int y = (int) event.getY();
        if (v instanceof PadButton) {
            if (!((PadButton) v).isEmpty()) {
                final PadButton padButton = (PadButton) v;
                Rect padRect = new Rect();
                padButton.getHitRect(padRect);

                // Splits a filled pad into thirds. For a 90 by 90 pad the thresholds are 30 and
                // 60. The top-left (x and y at most 30) starts a drag, the bottom-left (x at most
                // 30, y at least 60) toggles looping, and the top-right (x at least 60, y at most
                // 30) deletes. Any x with y strictly between 30 and 60 opens rename. The
                // top-middle, bottom-middle and bottom-right areas do nothing.
                final int firstCornerWidth = (padRect.right - padRect.left) / 3;
                final int firstCornerHeight = (padRect.bottom - padRect.top) / 3;
                final int thirdCornerWidth = firstCornerWidth * 2;
                final int thirdCornerHeight = firstCornerHeight * 2;
                //Manage corners of the targeted Pad
                if (x <= firstCornerWidth && y <= firstCornerHeight) {//start drag and drop (left up corner)
                    // The extras bankName and padIdx are the keys onPadDragEvent reads back on
                    // drop, and the pad itself is passed as the local state.
                    Intent copiedSong = new Intent();
                    copiedSong.putExtra("bankName", currentBankLoaded);
                    copiedSong.putExtra("padIdx", padIdx);
                    padButton.startDrag(ClipData.newIntent("", copiedSong), new DragShadowBuilder(padButton), padButton, 0);

                } else if (x <= firstCornerWidth && y >= thirdCornerHeight) {//manage looped
                    //manage loop modification
                    MixSession.getDjMixInstance().samplesManager(0).writeAndSetLoop(currentBankLoaded, playerIdx, padIdx, !padButton.isLooping());
                } else if (x >= thirdCornerWidth && y <= firstCornerHeight) {//delete the pad (right up corner)
                    // When the manager reports a different bank name after the deletion, the view
                    // switches to that bank.
                    String bankReturned = MixSession.getDjMixInstance().samplesManager(0).deleteSampleAndUnload(playerIdx, padIdx, currentBankLoaded);
                    if (bankReturned != null) {
                        if (!bankReturned.equals(currentBankLoaded))//switch on the bank returned by the deletion
                            loadBank(bankReturned, true);
                    }
                } else if (y > firstCornerHeight && y < thirdCornerHeight) {//rename the pad (middle pad)
                    AlertDialog.Builder alertDialog = new AlertDialog.Builder(getContext());
                    LayoutInflater inflatDlg = (LayoutInflater) getContext().getSystemService(
                            Context.LAYOUT_INFLATER_SERVICE);
                    if (inflatDlg != null) {
                        View renamePadDialog = inflatDlg.inflate(R.layout.dialog_with_edit_text, null);
                        alertDialog.setTitle(R.string.rename_pad);
                        alertDialog.setView(renamePadDialog);
                        View okButton = renamePadDialog.findViewById(R.id.buttonOkCreatePlaylist);
                        View cancelButton = renamePadDialog.findViewById(R.id.buttonCancelCreatePlaylist);
                        final EditText addSetField = renamePadDialog.findViewById(R.id.playlistNameField);
                        // The rename field starts with the pad's current label.
                        addSetField.setText(padButton.getText());
                        final AlertDialog alertDialogFinal = alertDialog.create();

                        okButton.setOnClickListener(new OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                String newText = addSetField.getText().toString();
                                if (newText != null && !newText.isEmpty()) {
                                    //we rename the pad and check if operation succeed
                                    //(bankName, success(boolean))
                                    Pair<String, Boolean> result = MixSession.getDjMixInstance().samplesManager(0).renamePad(currentBankLoaded, newText, padIdx);
                                    // A failed rename is shown as a duplicate pad name and keeps
                                    // the dialog open. On success the dialog closes and the view
                                    // follows the returned bank if it differs from the loaded one.
                                    if (result.second) {
                                        alertDialogFinal.dismiss();
                                        if (!result.first.equals(currentBankLoaded))//switch on the bank returned by the renaming
                                            loadBank(result.first, true);
                                    } else {
                                        AlertDialog nameAlreadyExists = new AlertDialog.Builder(getContext())
                                                .setMessage(R.string.a_pad_has_already_this_name)
                                                .setNeutralButton(R.string.ok, new DialogInterface.OnClickListener() {
                                                    @Override
                                                    public void onClick(DialogInterface dialogAlert, int which) {
                                                        dialogAlert.dismiss();
                                                    }
                                                })
                                                .create();
                                        nameAlreadyExists.show();
                                    }
                                } else alertDialogFinal.dismiss();
                            }
                        });

                        cancelButton.setOnClickListener(new OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                alertDialogFinal.dismiss();
                            }
                        });
                        alertDialogFinal.show();
                    }
                }
            }
        }
    }

    @Override
    public void onSampleBankChanged(String bankName, int changeType) {
        // changeType 0 adds a bank to the list and 1 removes it; other values are ignored.
        switch (changeType) {

            case 0:
                if (bankAdapter != null) {
                    bankAdapter.add(new Pair<String, Boolean>(bankName, false));
                }
                break;
            case 1:
                if (bankAdapter != null)
                    bankAdapter.remove(bankName);
                if (currentBankLoaded != null && currentBankLoaded.equals(bankName)) {
                    if (mBankList != null) {
                        // When only the header row is left, an empty name is passed, which clears
                        // the combo box text; otherwise the first bank after the header is loaded.
                        if (mBankList.getCount() <= mBankList.getHeaderViewsCount()) {
                            loadBank("", true);
                        } else {
                            loadBank((String) mBankList.getItemAtPosition(mBankList.getHeaderViewsCount()), true);
                        }
                    }
                }
                break;
        }
    }

    @Override
    public void onSampleBankRenamed(String oldName, String newName) {
        // The pads are not reloaded; only the adapter entry, the combo box label and the saved
        // preference follow the new name.
        if (bankAdapter != null)
            bankAdapter.renameBank(oldName, newName);
        if (currentBankLoaded != null && currentBankLoaded.equals(oldName)) {
            currentBankLoaded = newName;
            mSamplerComboBox.setText(currentBankLoaded);
            //Save the preference with the new bank name
            saveBank(currentBankLoaded);
        }
    }

    @Override
    public void onSampleBankPadChanged(String bankName, int padIdx, String newName, boolean looped, double bpm) {
        // Ignored unless the change is in the loaded bank. For example, snare.wav labels the pad
        // snare and loads it. A name with no dot, or with its only dot at the start such as .wav,
        // gives an index of -1 or 0 and changes nothing.
        if (currentBankLoaded != null && currentBankLoaded.equals(bankName)) {
            if (mPadLayout != null) {
                View view = mPadLayout.getChildAt(padIdx);
                if (view != null && view instanceof PadButton) {
                    PadButton pad = (PadButton) view;
                    int lastIndexOfDots = newName.lastIndexOf(".");
                    if (lastIndexOfDots > 0) {
                        pad.setText(newName.substring(0, lastIndexOfDots));
                        DjMixSamplesManager samplesManager = MixSession.getDjMixInstance().samplesManager(0);
                        if (samplesManager != null) {
                            pad.setEmpty(false);
                            samplesManager.loadSample(currentBankLoaded, newName, playerIdx, padIdx, looped, bpm);
                            Drawable background = pad.getBackground();
                            if (background instanceof SamplerPadDrawable) {
                                SamplerPadDrawable drawable = ((SamplerPadDrawable) background);
                                drawable.setRecordMode(false);
                                drawable.setEditMode(isInEditMode);
                            }
                        }
                    }
                }
            }
        }
    }

    @Override
    public void onSampleBankPadRemoved(String bankName, int padIdx) {
        // Clears a single pad the way the empty branch of loadBank does, but it always unloads the
        // pad's audio, whatever the first-load state.
        if (currentBankLoaded != null && currentBankLoaded.equals(bankName)) {
            if (mPadLayout != null) {
                DjMixSamplesManager samplesManager = MixSession.getDjMixInstance().samplesManager(0);
                if (samplesManager != null) {
                    samplesManager.unloadSample(playerIdx, padIdx);
                    View view = mPadLayout.getChildAt(padIdx);
                    if (view != null && view instanceof PadButton) {
                        PadButton pad = (PadButton) view;
                        pad.setText("");
                        pad.setEmpty(true);
                        Drawable background = pad.getBackground();
                        if (background instanceof SamplerPadDrawable) {
                            SamplerPadDrawable drawable = ((SamplerPadDrawable) background);
                            drawable.setEditMode(false);
                            drawable.setRecordMode(isInRecordMode);
                        }
                    }
                }
            }
        }
    }

    /********************************************************************************************************************************/

	/*
     * Starts or stops the sample of a pad
	 */

    private void switchSamplePadState(PadButton padBtn, int padIdx) {
        // A pad that is both playing and looping is stopped; in every other case it is sent PLAY
        // again. The player slot comes from getSampleIndex, which combines the player and pad
        // indices.
        if (padBtn.isPlaying() && padBtn.isLooping()) {
            MixSession.getDjMixInstance().player().setPlayerState(DjMixSamplesManager.getSampleIndex(playerIdx, padIdx), IMixPlayer.PlayerState.STOP);
        } else {
            MixSession.getDjMixInstance().player().setPlayerState(DjMixSamplesManager.getSampleIndex(playerIdx, padIdx), IMixPlayer.PlayerState.PLAY);
        }
    }

    public void switchEditionMode(View v) {
        // The requested mode is the opposite of the button's selected state. With a listener
        // installed, the choice is handed to it and nothing changes here; without one, setEditMode
        // applies it and updates the button selection.
        boolean shouldBeInEdit = !v.isSelected();
        if (mOnControlButtonSelectedListener != null) {
            mOnControlButtonSelectedListener.onControlButtonSelected(this, (TextView) v, Control_Type.edit);
        } else {
            setEditMode(shouldBeInEdit);
        }
    }

    public void switchRecordMode(View v) {
        // Works like switchEditionMode, with setRecordMode applying the change when no listener is
        // installed.
        boolean shouldBeInRecord = !v.isSelected();
        if (mOnControlButtonSelectedListener != null) {
            mOnControlButtonSelectedListener.onControlButtonSelected(this, (TextView) v, Control_Type.record);
        } else {
            setRecordMode(shouldBeInRecord);
        }
    }

    private void loadPreviousBank() {
        // Steps back one bank in adapter order and wraps from the first to the last; with 3 banks,
        // index 2 goes to 1 and index 0 goes to 2.
        Log.i("cover", "loadPreviousBank");
        if (mBankList != null && bankAdapter != null && bankAdapter.getCount() > 0) {
            int previousPos = bankAdapter.getBankIndex(currentBankLoaded);
            if (previousPos > 0) {
                previousPos--;
            } else {
                previousPos = bankAdapter.getCount() - 1;
            }
            loadBank((String) bankAdapter.getItem(previousPos), true);

        }
    }

    // Steps forward one bank and wraps from the last to the first; with 3 banks, index 0 goes to 1
    // and index 2 goes to 0.
    private void loadNextBank() {
        if (mBankList != null && bankAdapter != null && bankAdapter.getCount() > 0) {

            int nextPos = bankAdapter.getBankIndex(currentBankLoaded);
            if (nextPos < bankAdapter.getCount() - 1)
                nextPos++;
            else {
                nextPos = 0;
            }
            loadBank((String) bankAdapter.getItem(nextPos), true);

        }
    }

    @Override
    public void modeWillChange() {
        //unregister session listeners
        unregisterNativeListeners();
        DjMixSamplesManager samplesManager = MixSession.getDjMixInstance().samplesManager(0);
        if (samplesManager != null) {
            samplesManager.unregisterListener(this);
        }
    }

    @Override
    public void modeHasChanged() {
        //Register session listeners once again with the new mode MixSession
        MixSession.getDjMixInstance().samplesManager(0).registerListener(this);
        initControls();
        registerNativeListeners();
        loadFirstBank();
    }

    /**
     * Class used to save variables to a Parcelable in order to keep the parameters on screen layout change or so
     */
    public static class SamplerSavedState extends BaseSavedState {
        /**
         * Restored into bankLoaded, so a recreated view does not treat its next bank load as the
         * first one.
         */
        boolean savedBankLoaded;

        public SamplerSavedState(Parcelable superState) {
            super(superState);
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            super.writeToParcel(dest, flags);
            // Written as an int after the superclass state; the Parcel constructor reads it back
            // from the same position.
            dest.writeInt(savedBankLoaded ? 1 : 0);
        }

        /**
         * The Parcelable mechanism needs this static CREATOR field to rebuild the state from a
         * Parcel.
         */
        public static final Parcelable.Creator<SamplerSavedState> CREATOR = new Parcelable.Creator<SamplerSavedState>() {
            @Override
            public SamplerSavedState createFromParcel(Parcel source) {
                return new SamplerSavedState(source);
            }

            @Override
            public SamplerSavedState[] newArray(int size) {
                return new SamplerSavedState[size];
            }
        };

        private SamplerSavedState(Parcel source) {
            super(source);
            savedBankLoaded = source.readInt() != 0;
        }
    }
}
