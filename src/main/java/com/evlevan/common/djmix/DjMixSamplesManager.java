/*
 * Keeps sample banks as subfolders of a samples directory, each described by a presets.json
 * holding an "owned" flag, an optional "bankIndex", a "samples" array of [name, looped, bpm]
 * entries and a "colors" array of per-pad color rows. It reads these presets to list banks and
 * pads, rewrites them when pads are recorded, copied, renamed, recolored or deleted, and reports
 * each change to the registered SamplesManagerListener objects. Loading passes each pad's file to
 * the session's media loader and counts pending pads in numPadLoading, so the
 * BankLoadingTaskListener hears when a batch ends. Recording drives one MediaRecorder that
 * initializeRecordProcess must create before startRecord; mCurrentPadIdxRecording tracks it until
 * stopRecordAndLoad or cancelRecordAndRemoveFile ends it. Edits to an owned bank first pass
 * through checkAndChangeBank, which copies it to a new unowned folder and returns the name that
 * callers must use from then on.
 */
package com.evlevan.common.djmix;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.AssetManager;
import android.media.MediaRecorder;
import android.os.AsyncTask;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;
import android.util.Pair;
import android.widget.Toast;

import com.evlevan.common.utils.FileUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import virtual.dj.mixer.circle.R;

@SuppressLint({"WrongConstant","ResourceType","NewApi","StaticFieldLeak"})
public class DjMixSamplesManager {

    // Change types passed to onSampleBankChanged: BANK_ADDED by the create and copy paths,
    // BANK_REMOVED by deleteBank.
    public static final int BANK_ADDED = 0;
    public static final int BANK_REMOVED = 1;
    // Number of pads kept when checkAndChangeBank copies a bank; entries at this index and beyond
    // are set to null in the copy's preset.
    public int numberOfSamplesPerBank = 4;
    // Held weakly so the manager does not keep a listener alive; it starts empty, so a decrement
    // before any loadBank notifies nobody.
    private WeakReference<BankLoadingTaskListener> mBankLoadingListenerRef = new WeakReference<>(null);
    // Pad index of the recording in progress, or -1 when none; startRecord sets it only after the
    // recorder has started.
    private int mCurrentPadIdxRecording = -1;
    // elapsedRealtime at the moment recording started, used by stopRecordInternalAndLoad to
    // measure the take's length.
    private long recTime;
    // Return value of renamePad, built up as that method proceeds; it is a field, so every call
    // overwrites it.
    private Pair<String, Boolean> result;
    private Set<OnSampleRecordingListener> mOnSampleRecordingListeners = new HashSet<>();
    // Pad loads still pending in the current loadBank batch; each pad takes off exactly one,
    // either when the loader reports back or at once for an empty pad.
    private int numPadLoading = 0;
    private MediaRecorder sampleRecorder = null;
    // Root folder with one subdirectory per bank; every bank path in this class is resolved
    // against it.
    private File samplesDir = null;
    private Set<SamplesManagerListener> samplesManagerListeners = new HashSet<>();
    private String assetSamplesPath;

    // Only stores the paths; neither is checked for existence here.
    public DjMixSamplesManager(String _samplesDir, String _assetSamplesPath) {
        samplesDir = new File(_samplesDir);
        assetSamplesPath = _assetSamplesPath;
    }

    public void registerListener(SamplesManagerListener listener) {
        samplesManagerListeners.add(listener);
    }

    public void unregisterListener(SamplesManagerListener listener) {
        samplesManagerListeners.remove(listener);
    }

    // A listener that registers while a recording runs is told about it at once, so it sees the
    // same state as listeners registered earlier.
    public void registerOnSampleRecordingListener(OnSampleRecordingListener listener) {
        mOnSampleRecordingListeners.add(listener);
        if (mCurrentPadIdxRecording >= 0) {
            listener.recordHasStarted(mCurrentPadIdxRecording);
        }
    }

    public void unRegisterOnSampleRecordingListener(OnSampleRecordingListener listener) {
        mOnSampleRecordingListeners.remove(listener);
    }

    // Returns (folder name, owned) pairs. The list is first filled with one placeholder per folder
    // so a bank with an in-range bankIndex can take that slot in place; banks without one are
    // appended. Placeholders are then stripped. Example: folders A (bankIndex 1) and B (no index)
    // give [d,d], then [d,A], then B appends to give [d,A,B], and stripping leaves [A,B]. Folders
    // whose preset is missing, unreadable or lacks "owned" are left out.
    public List<Pair<String,Boolean>> getBankList() {
        String[] bankFolders = samplesDir.list();
        List<Pair<String,Boolean>> bankList;

        // File.list returns null when samplesDir is not a readable directory; the result is then
        // an empty list.
        if (bankFolders == null) {
            bankList = new ArrayList<>();
        } else {
            bankList = new ArrayList<>(bankFolders.length);

            // One shared placeholder whose members are both null; real entries carry a non-null
            // name, so remove(dummy) only ever matches placeholders.
            Pair<String,Boolean> dummy = new Pair<>(null, null);
            int i;
            for (i = 0; i < bankFolders.length; i++) {
                bankList.add(dummy);
            }

            for (i = 0; i < bankFolders.length; i++) {
                JSONObject jsonPreset = readPresetFile(bankFolders[i]);
                if (jsonPreset != null) {
                    // The default slot equals the current size, which fails the range check below
                    // and makes the bank append.
                    int indexBank = bankList.size();
                    try {
                        boolean isOwned = jsonPreset.getBoolean("owned");
                        if (jsonPreset.has("bankIndex")) {
                            indexBank = jsonPreset.getInt("bankIndex");
                        }
                        Pair<String, Boolean> bankInfo = new Pair<>(bankFolders[i], isOwned);
                        if (indexBank >= 0 && indexBank < bankList.size()) {
                            // Inserting then removing the shifted entry replaces the element at
                            // indexBank and keeps the size unchanged; when two banks name the same
                            // index, the later one overwrites the earlier.
                            bankList.add(indexBank, bankInfo);
                            bankList.remove(indexBank+1);
                        } else {
                            bankList.add(bankInfo);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
            while (bankList.remove(dummy));
        }

        return bankList;
    }

    // Returns early without deleting when the preset's "owned" flag equals userBank. A folder with
    // no readable preset is deleted regardless, but listeners are told only when a preset was read
    // and the folder delete succeeded.
    public void deleteBank(String bank, boolean userBank) {
        JSONObject jsonPreset = readPresetFile(bank);
        if (jsonPreset != null) {
            try {
                if (jsonPreset.getBoolean("owned") == userBank) {
                    return;
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        File bankFolder = new File(samplesDir, bank);
        FileUtils.clearContent(bankFolder, false);
        // File.delete succeeds on a directory only when it is empty, so the FileUtils call runs
        // first.
        if (bankFolder.delete()) {
            if (jsonPreset != null) {
                for (SamplesManagerListener listener : samplesManagerListeners) {
                    listener.onSampleBankChanged(bank,BANK_REMOVED);
                }
            }
        }
    }

    // A bank counts as existing only when its presets.json is present, unlike
    // doesBankDirectoryExist, which checks only the folder.
    public boolean doesBankExist(String bank) {
        File preset = new File(new File(samplesDir, bank), "presets.json");
        return preset.exists();
    }

    // Returns one entry per element of "samples", so a list index equals the pad index. Null
    // entries, entries without a name and entries whose file is absent on disk become a shared
    // empty SampleDesc with a null name, which loadBankInternal treats as an empty pad. A missing
    // preset or "samples" key gives an empty list.
    public List<SampleDesc> getSampleList(String bank) {
        File sampleBank = new File(samplesDir, bank);
        SampleDesc dummy = new SampleDesc();
        List<SampleDesc> samplesDesc = new ArrayList<>();

        JSONObject jsonPreset = readPresetFile(bank);
        JSONArray jsonSamplesArray = null;
        if (jsonPreset != null) {
            try {
                jsonSamplesArray = jsonPreset.getJSONArray("samples");
            } catch (JSONException e) {
                e.printStackTrace();
            }

            if (jsonSamplesArray != null) {
                for (int i=0; i < jsonSamplesArray.length();i++) {
                    JSONArray jsonSample = null;
                    String sampleName = null;
                    boolean isLooped = false;
                    double bpm = 0d;
                    try {
                        if (jsonSamplesArray.isNull(i)) {
                            samplesDesc.add(dummy);
                            continue;
                        }
                        jsonSample = jsonSamplesArray.getJSONArray(i);
                        // getJSONArray throws rather than returning null for a non-array element;
                        // the catch below then leaves sampleName null, and the placeholder is
                        // added.
                        if (jsonSample == null) {
                            samplesDesc.add(dummy);
                            continue;
                        }
                        // Fields are read in order name, loop, bpm; when a later field fails to
                        // parse, the values already read are still used.
                        if (!jsonSample.isNull(0)) {
                            sampleName = jsonSample.getString(0);
                        }
                        if (!jsonSample.isNull(1)) {
                            isLooped = jsonSample.getBoolean(1);
                        }
                        if (!jsonSample.isNull(2)) {
                            bpm = jsonSample.getDouble(2);
                        }

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    // The existence check makes a pad whose file was removed from disk load as
                    // empty instead of failing in the loader.
                    if (sampleName != null && new File(sampleBank, sampleName).exists()) {
                        samplesDesc.add(new SampleDesc(sampleName, isLooped, bpm));
                    } else {
                        samplesDesc.add(dummy);
                    }
                }
            }
        }
        return samplesDesc;
    }

    // Returns null when presets.json is missing, cannot be read or is not valid JSON; the JSON
    // parse error is swallowed without logging. The whole file is read in one call into a buffer
    // sized by available().
    public JSONObject readPresetFile(String bank) {
        File preset = new File(new File(samplesDir, bank), "presets.json");
        if (preset.exists()) {
            try {
                FileInputStream presetInput = new FileInputStream(preset);
                try {
                    byte[] buffer = new byte[presetInput.available()];
                    presetInput.read(buffer);
                    presetInput.close();
                    return new JSONObject(new String(buffer, "UTF-8"));
                } catch (JSONException e) {
                } catch (IOException e) {
                    e.printStackTrace();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        return null;
    }

    // Same parsing as readPresetFile, but reads samplePath/bank/presets.json from the APK assets
    // through the AssetManager.
    public JSONObject readPresetFileFromAssets(AssetManager assetManager, String samplePath, String bank) {
        try {
            InputStream presetInput = assetManager.open(samplePath + "/" + bank + "/presets.json");
            byte[] buffer = new byte[presetInput.available()];
            presetInput.read(buffer);
            presetInput.close();
            return new JSONObject(new String(buffer, "UTF-8"));
        } catch (IOException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    // Creates presets.json if needed, which requires the bank folder to exist; otherwise
    // createNewFile throws and false is returned. Returns true only after the write and close both
    // succeed.
    public boolean writePresetFile(String bank, JSONObject jsonPreset) {
        File preset = new File(new File(samplesDir, bank), "presets.json");
        try {
            if (preset.exists() || preset.createNewFile()) {
                FileOutputStream presetOutput = new FileOutputStream(preset);
                try {
                    presetOutput.write(jsonPreset.toString(0).getBytes());
                    presetOutput.close();
                    return true;
                } catch (IOException e) {
                    e.printStackTrace();
                } catch (JSONException jse) {
                    jse.printStackTrace();
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return false;
    }

    // Builds a matrix with one row per element of "colors" and as many columns as the first row
    // has. Null rows stay all zero: [[1,2],null,[3,4]] gives a 3x2 matrix whose middle row is
    // {0,0}. A later row shorter than the first makes getInt throw, and the whole result becomes
    // null. Null is also returned for a missing preset, an empty array or an empty or null first
    // row.
    public int[][] retrieveBankColors(String bank) {
        JSONObject jsonPreset = readPresetFile(bank);
        if (jsonPreset == null) {
            return null;
        }
        try {
            JSONArray jsonColorsArray = jsonPreset.getJSONArray("colors");
            /* No colors loaded */
            int jsonColorsLength = jsonColorsArray.length();
            if (jsonColorsLength <= 0) {
                return null;
            }

            /* Wrong presets (dimensions) */
            int colorsSize = jsonColorsArray.getJSONArray(0).length();
            if (colorsSize <= 0) {
                return null;
            }

            int[][] colors = new int[jsonColorsLength][colorsSize];
            for (int i = 0; i < jsonColorsLength; i++) {
                for (int j = 0; j < colorsSize; j++) {
                    if (!jsonColorsArray.isNull(i)) {
                        colors[i][j] = jsonColorsArray.getJSONArray(i).getInt(j);
                    }
                }
            }
            return colors;
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
    }

    // Loads samplesDir/bank/sample into pad padIdx of sampler samplerIdx. On success, the
    // loading-thread callback sets the loop mode of the player slot and also the pitch value when
    // looped. The UI-thread callback always decrements numPadLoading, including for calls made
    // outside a loadBank batch.
    public void loadSample(String bank, final String sample, final int samplerIdx, final int padIdx, boolean shouldBeInLoop, double bpm) {
        File sampleFile = new File(new File(samplesDir, bank), sample);
        final boolean finalShouldBeInLoop = shouldBeInLoop;

        DjMixSession.instance.mediaLoader().loadSample(sampleFile.getAbsolutePath(), samplerIdx, padIdx, finalShouldBeInLoop, bpm, new MixMediaLoader.LoadingDelegate() {

            @Override
            public void onPostExecuteOnLoadingThread(boolean isTrackLoaded) {
                if (isTrackLoaded) {
                    int sampleIndex = getSampleIndex(samplerIdx, padIdx);
                    DjMixSession.instance.player().setPlayerParameter(sampleIndex, IMixPlayer.Parameters.LOOP_MODE, finalShouldBeInLoop ? 1.0d : 0.0d);
                    if (finalShouldBeInLoop)
                        DjMixSession.instance.player().setPlayerParameter(sampleIndex, IMixPlayer.Parameters.PITCH_VALUE, finalShouldBeInLoop ? 1.0d : 0.0d);
                }
            }

            @Override
            public void onPostExecuteOnUIThread(boolean isTrackLoaded) {
                decreaseNumPadLoadingAndNotify();
            }
        });
    }

    // Notifies whenever the count reaches or is already below zero; a listener that has been
    // garbage collected is skipped.
    private void decreaseNumPadLoadingAndNotify() {
        numPadLoading--;
        if (numPadLoading <= 0) {
            if (mBankLoadingListenerRef.get() != null) {
                mBankLoadingListenerRef.get().onSampleBankTaskFinished();
            }
        }
    }

    // Maps the first numPads entries of the bank onto pads padOffset onward; empty entries and
    // pads beyond the list are unloaded. Each pad takes off exactly one pending count. Example:
    // numPads 4 with a two-entry list whose second entry is empty loads pad 0 (decremented later
    // by the loader callback), and unloads and decrements pads 1, 2 and 3 at once.
    private void loadBankInternal(String bankName, int samplerIdx, int numPads, int padOffset) {
        List<DjMixSamplesManager.SampleDesc> samples = getSampleList(bankName);
        int i;
        int numSamples = Math.min(numPads, samples.size());
        for (i = 0; i < numSamples; i++) {
            DjMixSamplesManager.SampleDesc sampleDesc = samples.get(i);
            if (sampleDesc != null && !TextUtils.isEmpty(sampleDesc.name)) {
                loadSample(bankName, sampleDesc.name, samplerIdx , i + padOffset, sampleDesc.looped, sampleDesc.bpm);
            } else {
                unloadSample(samplerIdx, i + padOffset);
                decreaseNumPadLoadingAndNotify();
            }
        }
        // Starts where the first loop stopped, so pads the bank has no entry for are cleared as
        // well.
        for (int j = i; j < numPads; j++) {
            unloadSample(samplerIdx, j + padOffset);
            decreaseNumPadLoadingAndNotify();
        }
    }

    // The pending count is set to banks times pads before any load starts, so it can reach zero
    // only after every pad is accounted for. Example: two banks of 4 pads give 8, and bank i fills
    // pads 4i to 4i+3. With no banks the count is 0 and nothing ever notifies the listener.
    public void loadBank(int samplerIdx, int numPadsPerBanks, BankLoadingTaskListener bankLoadingListener, String... banks) {
        int numBanks = banks.length;
        numPadLoading = numBanks * numPadsPerBanks;
        mBankLoadingListenerRef = new WeakReference<>(bankLoadingListener);
        // Pending sampler tasks in the media loader are cancelled before the new batch is queued.
        MixSession.getInstance().mediaLoader().cancelTasksForSampler();
        for (int i = 0; i < numBanks; i++) {
            loadBankInternal(banks[i], samplerIdx, numPadsPerBanks, numPadsPerBanks * i);
        }
    }

    private void unloadBankInternal(int samplerIdx, int numPads, int padOffset) {
        for (int i = 0; i < numPads; i++) {
            unloadSample(samplerIdx, i + padOffset);
        }
    }

    // Clears numBanksPerFragment times numPadsPerBank consecutive pads; unlike loadBank, it does
    // not touch numPadLoading or the listener.
    public void unloadBank(int samplerIdx, int numPadsPerBank, int numBanksPerFragment) {
        for (int i = 0; i < numBanksPerFragment; i++) {
            unloadBankInternal(samplerIdx, numPadsPerBank, numPadsPerBank * i);
        }
    }

    // Interleaves samplers in the player's track slots: pad p of sampler s maps to 2p+s+2. Sampler
    // 0 pad 0 gives 2, and sampler 1 pad 3 gives 6+1+2=9. Indices stay distinct only while
    // samplerIdx is 0 or 1; sampler 2 pad 0 would share slot 4 with sampler 0 pad 1.
    public static final int getSampleIndex(int samplerIdx, int sampleIdx) {
        return ((sampleIdx << 1) + samplerIdx + 2);
    }

    public void setLoopSample(int samplerIdx, int padIdx, boolean isInLoop) {
        DjMixSession.instance.player().setPlayerParameter(getSampleIndex(samplerIdx, padIdx), IMixPlayer.Parameters.LOOP_MODE, isInLoop ? 1.0d : 0.0d);
    }

    // Empties a pad by giving its slot an empty track, and returns the player's result.
    public boolean unloadSample(int samplerIdx, int padIdx) {
        return DjMixSession.instance.player().setPlayerTrack(getSampleIndex(samplerIdx, padIdx), "", "", 0, 0L);
    }

    // A fresh recorder is needed before every startRecord, since the failure paths and the
    // max-duration handler release it and set it to null.
    public void initializeRecordProcess() {
        sampleRecorder = new MediaRecorder();
    }

    public void releaseRecordProcess() {
        if (sampleRecorder != null) {
            // release frees the recorder's native resources, and the null marks that none is held.
            sampleRecorder.release();
            sampleRecorder = null;
        }
    }

    // Refuses a second recording while one runs. A RuntimeException while setting up or starting
    // the recorder resets, releases and drops it. initializeRecordProcess must then be called again
    // before the next attempt.
    public boolean startRecord(final String bank, final int samplerIdx, final int padIdx, final Context context) {
        if (mCurrentPadIdxRecording >=0) {
            return false;
        }
        try {
            // AAC is the default encoder; the overload below takes any MediaRecorder.AudioEncoder
            // value.
            return startRecord(bank, samplerIdx, padIdx, context, MediaRecorder.AudioEncoder.AAC);
        } catch (RuntimeException e) {
            e.printStackTrace();
            sampleRecorder.reset();
            sampleRecorder.release();
            sampleRecorder = null;
        }
        return false;
    }

    // Records the microphone into samplesDir/bank/<record_default_name><padIdx>.mp4, overwriting
    // an earlier take for that pad. MediaRecorder requires source, then output format, then
    // encoder and options, then prepare and start, so this order must be kept. Returns false when
    // no recorder exists or prepare/start throws IllegalStateException or IOException; other
    // runtime exceptions reach the four-argument overload, which drops the recorder.
    public boolean startRecord(final String bank, final int samplerIdx, final int padIdx, final Context context, int encoder) {
        if (sampleRecorder == null) {
            Log.w("Sample Recorder", "initalize Record has not been called!");
        } else {
            File path = new File(samplesDir + "/" + bank, context.getResources().getString(R.string.record_default_name) + padIdx + ".mp4");
            sampleRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            sampleRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
            sampleRecorder.setAudioEncoder(encoder);
            // 256 kbps encoding at the session's sample rate, capped at 15000 ms.
            sampleRecorder.setAudioEncodingBitRate(256000);
            sampleRecorder.setAudioSamplingRate(DjMixSession.sampleRate);
            sampleRecorder.setMaxDuration(15 * 1000);

            sampleRecorder.setOnInfoListener(new MediaRecorder.OnInfoListener() {
                @Override
                public void onInfo(MediaRecorder mediaRecorder, int what, int extra) {
                    // At the 15 second cap the take is stopped, saved and loaded, and the recorder
                    // is then released, so initializeRecordProcess must run again before the next
                    // take.
                    if (what == MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED) {
                        Toast.makeText(context, R.string.recording_duration_is_limited_to_15_seconds, Toast.LENGTH_SHORT).show();
                        stopRecordAndLoad(context, bank, samplerIdx);
                        releaseRecordProcess();
                    } else if (what == MediaRecorder.MEDIA_RECORDER_INFO_UNKNOWN) {
                        Toast.makeText(context, R.string.an_error_occurs_while_recording, Toast.LENGTH_SHORT).show();
                    }
                }
            });

            sampleRecorder.setOnErrorListener(new MediaRecorder.OnErrorListener() {
                @Override
                public void onError(MediaRecorder mr, int what, int extra) {
                    Toast.makeText(context, R.string.an_error_occurs_while_recording, Toast.LENGTH_SHORT).show();
                }
            });
            sampleRecorder.setOutputFile(path.getAbsolutePath());
            try {
                sampleRecorder.prepare();
                sampleRecorder.start();
                // Set only after start succeeds, so the guard in the other overload blocks only a
                // recording that is actually running.
                mCurrentPadIdxRecording = padIdx;
                for (OnSampleRecordingListener listener : mOnSampleRecordingListeners) {
                    listener.recordHasStarted(padIdx);
                }
                // The timer starts after the listeners have run, so time they spend is not counted
                // as recording.
                recTime = SystemClock.elapsedRealtime();
                return true;
            } catch (IllegalStateException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return false;
    }

    // Listeners always get recordHasFinished, even with no active recording; the name is null on
    // any failure, and the pad index is still the old one because it is reset only afterwards.
    public String stopRecordAndLoad(Context context, String bank, int samplerIdx) {
        String recordName = null;
        if (mCurrentPadIdxRecording >= 0) {
            recordName = stopRecordInternalAndLoad(context, bank, mCurrentPadIdxRecording, samplerIdx);
        }
        for (OnSampleRecordingListener listener : mOnSampleRecordingListeners) {
            listener.recordHasFinished(recordName, mCurrentPadIdxRecording);
        }
        mCurrentPadIdxRecording = -1;
        return recordName;
    }

    // Does nothing unless a recording runs. The recording state is cleared and listeners are told
    // only when stopping succeeds; the file removed is Voice_<pad>.mp4 in the bank folder.
    public void cancelRecordAndRemoveFile(String bank, int samplerIdx) {
        if (mCurrentPadIdxRecording >= 0) {
            if (stopRecordInternal()) {
                String recordName = "Voice_" + mCurrentPadIdxRecording + ".mp4";
                File file = new File(new File(samplesDir, bank), recordName);
                if (file.exists()) {
                    file.delete();
                }

                for (OnSampleRecordingListener listener : mOnSampleRecordingListeners) {
                    listener.recordHasBeenCancelled(recordName, mCurrentPadIdxRecording);
                }
                mCurrentPadIdxRecording = -1;
            }
        }
    }

    // Blocks the calling thread for 500 ms before stopping. MediaRecorder.stop throws a
    // RuntimeException when no valid data was captured; either way, reset returns the recorder to
    // its idle state so it can be configured again without a new instance. Returns true only when
    // stop succeeded.
    private boolean stopRecordInternal() {
        if (sampleRecorder == null) {
            Log.w("Sample Recorder", "There was an error during Sample Recording process");
        } else {
            try {
                Thread.sleep(500);
            } catch (InterruptedException e1) {
                e1.printStackTrace();
            }
            try {
                sampleRecorder.stop();
                sampleRecorder.reset();
                return true;
            } catch (RuntimeException e) {
                sampleRecorder.reset();
            } catch (Exception e) {
                e.printStackTrace();
                sampleRecorder.reset();
            }
        }
        return false;
    }

    private String stopRecordInternalAndLoad(Context context, String bank, int padIdx, int samplerIdx) {
        // Duration is measured before stopRecordInternal, so its 500 ms wait is not counted.
        long recordingTime = SystemClock.elapsedRealtime() - recTime;
        if (!stopRecordInternal()) {
            return null;
        }

        // A take under 400 ms only shows a hint; the file is still kept and loaded when it exists.
        if (recordingTime < 400) {
            Toast.makeText(context, R.string.no_data_recorded_keep_your_finger_on_the_pad_while_recording, Toast.LENGTH_SHORT).show();
        }

        // Same file name that startRecord built, so the check below finds the take just written.
        String recordName = context.getResources().getString(R.string.record_default_name) + padIdx + ".mp4";
        if (new File(new File(samplesDir, bank), recordName).exists()) {
            JSONObject jsonPreset = readPresetFile(bank);
            if (jsonPreset == null) {
                return null;
            }
            JSONArray jsonSamples = null;
            try {
                jsonSamples = jsonPreset.getJSONArray("samples");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            if (jsonSamples == null) {
                jsonSamples = new JSONArray();
            }
            try {
                JSONArray jsonSampleDesc = new JSONArray();
                jsonSampleDesc.put(0, recordName);
                jsonSampleDesc.put(1, false);
                // JSONArray.put at an index past the end pads the gap with nulls, so recording
                // onto pad 5 of a two-entry array leaves entries 2 to 4 null.
                jsonSamples.put(padIdx, jsonSampleDesc);
                jsonPreset.put("samples", jsonSamples);
                if (!writePresetFile(bank, jsonPreset)) {
                    return null;
                }
                // The new take is loaded unlooped with bpm 0, matching the entry just written to
                // the preset.
                loadSample(bank, recordName, samplerIdx, padIdx, false, 0d);

                for (SamplesManagerListener listener : samplesManagerListeners) {
                    // mCurrentPadIdxRecording still equals padIdx here, because stopRecordAndLoad
                    // resets it only after this returns.
                    listener.onSampleBankPadChanged(bank, mCurrentPadIdxRecording, recordName, false, 0d);
                }
            } catch (JSONException e) {
                e.printStackTrace();
                return null;
            }
        } else {
            return null;
        }
        return recordName;
    }

    // Copy-on-write for owned banks. It copies the folder to a free sibling name, keeps only the
    // first numberOfSamplesPerBank pads, copies their files, marks the copy unowned, drops
    // bankIndex, writes the preset and announces the copy. It returns the copy's name, or the
    // original name when the bank is not owned, its folder is missing or no free name is found.
    // The jsonPreset passed in is changed, so the caller's object then describes the copy.
    private String checkAndChangeBank(JSONObject jsonPreset, String bank) throws JSONException, IOException {
        File bankFile = new File(samplesDir, bank);
        if (bankFile.exists() && jsonPreset.getBoolean("owned")) {
            String bankCopyName = FileUtils.generateNonExistentFilename(samplesDir, bank, null, -1);
            if (bankCopyName == null) {
                Log.w("SamplesManager", "Cannot create a new bank");
                return bank;
            }
            File bankFileCopy = new File(samplesDir, bankCopyName);
            bankFileCopy.mkdir();
            JSONArray samplesJsonArray = jsonPreset.getJSONArray("samples");
            // Entries past the limit are nulled rather than removed, so the array length stays the
            // same: with a limit of 4, a six-entry array keeps length 6 with entries 4 and 5 null.
            if (samplesJsonArray.length() > numberOfSamplesPerBank) {
                for (int i = (numberOfSamplesPerBank); i < samplesJsonArray.length(); i++) {
                    samplesJsonArray.put(i, null);
                }
            }
            for (int i = 0; i < samplesJsonArray.length(); i++) {
                if (samplesJsonArray.isNull(i)) {
                    continue;
                }
                JSONArray jsonSampleDesc = samplesJsonArray.getJSONArray(i);
                if (jsonSampleDesc.isNull(0)) {
                    continue;
                }
                String sampleName = jsonSampleDesc.getString(0);
                if (sampleName != null && !sampleName.isEmpty()) {
                    File copyFile = new File(bankFileCopy, sampleName);
                    // A file already present in the copy is not overwritten.
                    if (!copyFile.exists()) {
                        FileUtils.copyFile(new FileInputStream(new File(bankFile, sampleName)),
                                copyFile);
                    }
                }
            }
            jsonPreset.put("owned", false);
            // Without bankIndex, getBankList appends the copy instead of letting it claim the
            // original's slot.
            jsonPreset.remove("bankIndex");
            writePresetFile(bankCopyName, jsonPreset);
            for (SamplesManagerListener listener : samplesManagerListeners) {
                listener.onSampleBankChanged(bankCopyName,DjMixSamplesManager.BANK_ADDED);
            }
            return bankCopyName;

        } else {
            return bank;
        }
    }

    // Replaces colors[padIdx] with the given values and ignores arrays shorter than two. The bank
    // is edited in place without checkAndChangeBank, and the name returned is always the one
    // given. A preset without "colors" logs the exception and writes nothing.
    public String changePadColors(String bank, int padIdx, int[] padColors) {
        JSONObject jsonPreset = readPresetFile(bank);
        if (jsonPreset != null) {
            if (padColors.length < 2) {
                return bank;
            }
            try {
                JSONArray jsonColorsArray = jsonPreset.getJSONArray("colors");
                JSONArray jsonColorDescArray = new JSONArray();
                for (int color : padColors) {
                    jsonColorDescArray.put(color);
                }
                // An index past the end pads "colors" with null rows, which retrieveBankColors
                // reads as all-zero rows.
                jsonColorsArray.put(padIdx, jsonColorDescArray);
                writePresetFile(bank, jsonPreset);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return bank;
        }
        return bank;
    }

    // Runs copy-on-write first and returns the bank name to use afterwards, which may be a new
    // copy. The preset entry is nulled and written before the file is deleted. The pad is unloaded
    // and listeners are told only when that delete succeeds. A padIdx beyond the array changes
    // nothing, though a copy may already have been made.
    public String deleteSampleAndUnload(int samplerIdx, int padIdx, String bank) {
        File bankFile = new File(samplesDir, bank);
        if (bankFile.exists()) {
            JSONObject jsonPreset = readPresetFile(bank);
            if (jsonPreset != null) {
                try {
                    bank = checkAndChangeBank(jsonPreset, bank);
                    bankFile = new File(samplesDir, bank);
                    try {
                        if (bankFile.exists()) {
                            jsonPreset.put("owned", false);
                            JSONArray jsonSamplesArray = jsonPreset.getJSONArray("samples");
                            if (padIdx >= jsonSamplesArray.length()) {
                                return bank;
                            }
                            // A null entry at padIdx makes getJSONArray throw; the inner catch
                            // then logs it, and nothing is deleted.
                            File sampleFile = new File(bankFile, jsonSamplesArray.getJSONArray(padIdx).getString(0));
                            jsonSamplesArray.put(padIdx, null);
                            writePresetFile(bank, jsonPreset);
                            if (sampleFile.exists() && sampleFile.delete()) {
                                unloadSample(samplerIdx, padIdx);
                                for (SamplesManagerListener listener : samplesManagerListeners) {
                                    listener.onSampleBankPadRemoved(bank, padIdx);
                                }
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                } catch (JSONException e2) {
                    e2.printStackTrace();
                } catch (IOException e2) {
                    e2.printStackTrace();
                }
            }
        }
        return bank;
    }

    public boolean doesBankDirectoryExist(String bankName) {
        return new File(samplesDir, bankName).exists();
    }

    // Returns null when the folder already exists, otherwise its absolute path; the mkdir result
    // is not checked.
    public String createBankDirectory(String bankName) {
        File newBankFile = new File(samplesDir, bankName);
        if (newBankFile.exists()) {
            return null;
        } else {
            newBankFile.mkdir();
            return newBankFile.getAbsolutePath();
        }
    }

    // Turns every entry listed in the bank folder into an unlooped pad entry, in the order
    // listFiles returns them, which File does not define. The folder must exist, since listFiles
    // returns null otherwise.
    public void createBankFromDirectory(String bankName) {
        JSONArray jsonSamplesArray = new JSONArray();
        int i = 0;
        for (File sample : new File(samplesDir, bankName).listFiles()) {
            JSONArray jsonSampleDesc = new JSONArray();
            try {
                jsonSampleDesc.put(0, sample.getName());
                jsonSampleDesc.put(1, false);
                try {
                    jsonSamplesArray.put(i++, jsonSampleDesc);
                } catch (JSONException e) {
                }
            } catch (JSONException e2) {
                e2.printStackTrace();
            }
        }
        createPresetFileWithSampleArray(bankName, jsonSamplesArray);

        for (SamplesManagerListener listener : samplesManagerListeners) {
            listener.onSampleBankChanged(bankName,DjMixSamplesManager.BANK_ADDED);
        }
    }

    // Fails when the folder already exists; otherwise writes an empty preset and announces the new
    // bank.
    public boolean createBank(String bankName) {
        if (createBankDirectory(bankName) != null) {
            createPresetFileWithSampleArray(bankName, new JSONArray());

            for (SamplesManagerListener listener : samplesManagerListeners) {
                listener.onSampleBankChanged(bankName,DjMixSamplesManager.BANK_ADDED);
            }
            return true;
        }
        return false;
    }

    // The preset gets "owned" false and an empty "colors", and no bankIndex, so getBankList
    // appends the bank after indexed ones.
    public void createPresetFileWithSampleArray(String bankName, JSONArray jsonSamplesArray) {
        JSONObject newJsonPreset = new JSONObject();
        try {
            newJsonPreset.put("owned", false);
            newJsonPreset.put("samples", jsonSamplesArray);
            newJsonPreset.put("colors", new JSONArray());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        writePresetFile(bankName, newJsonPreset);
    }

    // Returns false only when the target name is taken; a failed renameTo still returns true, but
    // listeners are then not told. Owned banks are renamed in place, without checkAndChangeBank.
    public boolean renameBank(String bankName, String newBankName) {
        boolean result = true;
        File bankFile = new File(samplesDir, bankName);
        if (new File(samplesDir, newBankName).exists()) {
            result = false;
        } else {
            if (bankFile.renameTo(new File(samplesDir, newBankName))) {
                for (SamplesManagerListener listener : samplesManagerListeners) {
                    listener.onSampleBankRenamed(bankName, newBankName);
                }
            }
        }
        return result;
    }

    public void writeAndSetLoop(String bankName, int samplerIdx, int padIdx, boolean isInLoop) {
        // The player is updated first, whether or not the preset can be read afterwards.
        setLoopSample(samplerIdx, padIdx, isInLoop);
        JSONObject jsonPreset = readPresetFile(bankName);
        if (jsonPreset != null) {
            try {
                JSONArray jsonSamples = jsonPreset.getJSONArray("samples");
                JSONArray jsonSampleDesc = new JSONArray();
                String sampleName = null;
                // isNull is also true for an index past the end; then the new array made above is
                // not placed into "samples", so only existing entries change on disk.
                if (!jsonSamples.isNull(padIdx)) {
                    jsonSampleDesc = jsonSamples.getJSONArray(padIdx);
                    if (!jsonSampleDesc.isNull(0)) {
                        sampleName = jsonSampleDesc.getString(0);
                    }
                }
                jsonSampleDesc.put(0, sampleName);
                jsonSampleDesc.put(1, isInLoop);
                writePresetFile(bankName, jsonPreset);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    // Renames a pad's file but keeps its extension: "kick.wav" renamed to "bass" becomes
    // "bass.wav". It returns (bank, true) when nothing was tried or the rename went through, and
    // (bank, false) when the target name is taken. After copy-on-write, the first element is the
    // copy's name. Names without a dot, or starting with one, are left unchanged; an entry missing
    // its loop flag throws and also returns the unchanged pair.
    public Pair<String, Boolean> renamePad(String bankName, String newPadName, int padIdx) {
        File bankFolder = new File(samplesDir, bankName);
        Pair<String, Boolean> unchangedResult = new Pair<>(bankName, true);
        result = unchangedResult;
        JSONObject jsonPreset = readPresetFile(bankName);
        if (jsonPreset == null) {
            return unchangedResult;
        }
        try {
            JSONArray jsonArray = jsonPreset.getJSONArray("samples");
            if (jsonArray == null) {
                return unchangedResult;
            }
            JSONArray jsonSampleDesc = jsonArray.getJSONArray(padIdx);
            final String oldPadName = jsonSampleDesc.getString(0);
            final boolean isInLoop = jsonSampleDesc.getBoolean(1);
            final double bpm = !jsonSampleDesc.isNull(2)?jsonSampleDesc.getDouble(2):0d;
            if (oldPadName == null) {
                return unchangedResult;
            }
            final File oldPadFile = new File(bankFolder, oldPadName);
            final int lastIndexOfDot = oldPadName.lastIndexOf(".");
            if (lastIndexOfDot > 0) {
                final String newFilePadName = newPadName + oldPadName.substring(lastIndexOfDot);
                // The name clash is checked in the original folder, before any copy is made.
                if (!new File(bankFolder, newFilePadName).exists()) {
                    bankName = checkAndChangeBank(jsonPreset, bankName);
                    if (bankName == null) {
                        return unchangedResult;
                    }
                    result = new Pair<>(bankName, true);
                    jsonPreset.put("owned", false);
                    final File bankFile = new File(samplesDir, bankName);
                    // The rename happens in the folder checkAndChangeBank returned, so an owned
                    // bank keeps its file under the old name.
                    if (new File(bankFile, oldPadName).renameTo(new File(bankFile, newFilePadName))) {
                        jsonSampleDesc.put(0, newFilePadName);
                        jsonArray.put(padIdx, jsonSampleDesc);
                        writePresetFile(bankName, jsonPreset);

                        for (SamplesManagerListener listener : samplesManagerListeners) {
                            listener.onSampleBankPadChanged(bankName, padIdx, newFilePadName, isInLoop, bpm);
                        }
                    }
                } else {
                    result = new Pair<>(bankName, false);
                }
            } else {
                return unchangedResult;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (IOException e2) {
            e2.printStackTrace();
        }
        return result;
    }

    // Copies one pad's file into another bank and returns {destination bank, new file name}, or
    // null on any failure. The destination goes through copy-on-write before the source pad is
    // checked, so a null return can still leave a new bank behind. Only the loop mode of the
    // destination player slot is set here.
    public String[] copySample(int sourcePadIdx, String sourceBank, int destSamplerIdx, int destPadIdx, String destBank) {
        try {
            File file = new File(samplesDir, sourceBank);
            File destBankFile = new File(samplesDir, destBank);
            if (!file.exists() || !destBankFile.exists()) {
                return null;
            }
            JSONObject destJsonPreset = readPresetFile(destBank);
            JSONObject sourceJsonPreset = readPresetFile(sourceBank);
            if (sourceJsonPreset == null || destJsonPreset == null) {
                return null;
            }
            String newBankName = checkAndChangeBank(destJsonPreset, destBank);
            destBankFile = new File(samplesDir, newBankName);
            if (!destBankFile.exists()) {
                return null;
            }
            destJsonPreset.put("owned", false);
            // The source preset was read separately, so copy-on-write on the destination does not
            // alter it, even when both names refer to the same bank.
            JSONArray sourceJsonSamplesArray = sourceJsonPreset.getJSONArray("samples");
            if (sourceJsonSamplesArray.isNull(sourcePadIdx)) {
                return null;
            }
            JSONArray sourceJsonSampleDesc = sourceJsonSamplesArray.getJSONArray(sourcePadIdx);
            String sourceSampleName = sourceJsonSampleDesc.getString(0);
            final boolean isInLoop = !sourceJsonSampleDesc.isNull(1)?sourceJsonSampleDesc.getBoolean(1):false;
            final double bpm = !sourceJsonSampleDesc.isNull(2)?sourceJsonSampleDesc.getDouble(2):0d;
            file = new File(file, sourceSampleName);
            if (!file.exists()) {
                return null;
            }

            int lastIndexOfDot = sourceSampleName.lastIndexOf(".");
            // The base name and extension are passed apart so a unique name keeps the extension; a
            // name with no dot is passed whole with no extension.
            String destSampleName = lastIndexOfDot < 0
                    ? FileUtils.generateNonExistentFilename(destBankFile, sourceSampleName, null, 6)
                    : FileUtils.generateNonExistentFilename(destBankFile,
                    sourceSampleName.substring(0, lastIndexOfDot), sourceSampleName.substring(lastIndexOfDot), 6);
            if (destSampleName == null) {
                Log.w("SamplesManager", "Cannot create a new sample");
                return null;
            }
            File destSample = new File(destBankFile, destSampleName);
            if (destSample.exists()) {
                return null;
            }
            FileUtils.copyFile(new FileInputStream(file), destSample);
            String newFileName = destSample.getName();
            JSONArray jsonSamplesArray = destJsonPreset.getJSONArray("samples");
            JSONArray jsonSampleDesc = new JSONArray();
            jsonSampleDesc.put(0, newFileName);
            jsonSampleDesc.put(1, isInLoop);
            // bpm is written only when positive, so a missing third element later reads back as 0.
            if (bpm > 0d)
                jsonSampleDesc.put(2, bpm);
            jsonSamplesArray.put(destPadIdx, jsonSampleDesc);

            destJsonPreset.put("samples", jsonSamplesArray);
            writePresetFile(newBankName, destJsonPreset);
            String[] result = new String[]{newBankName, newFileName};
            DjMixSession.instance.player().setPlayerParameter(getSampleIndex(destSamplerIdx, destPadIdx), IMixPlayer.Parameters.LOOP_MODE, isInLoop ? 1.0d : 0.0d);

            for (SamplesManagerListener listener : samplesManagerListeners) {
                listener.onSampleBankPadChanged(newBankName, destPadIdx, newFileName, isInLoop, bpm);
            }
            return result;
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        } catch (JSONException e2) {
            e2.printStackTrace();
            return null;
        }
    }

    // Recording lifecycle events; recordHasStarted also arrives on registration while a take is
    // running.
    public interface OnSampleRecordingListener {
        void recordHasStarted(int padIdx);

        void recordHasFinished(String recordName, int padIdx);

        void recordHasBeenCancelled(String recordName, int padIdx);
    }

    // Called from decreaseNumPadLoadingAndNotify once the pending count reaches zero or below.
    public interface BankLoadingTaskListener {
        void onSampleBankTaskFinished();
    }

    // Bank and pad change events. onSampleBanksAvailable is called from updateSamplesFromApk's
    // background thread, the others on the thread of the method that made the change.
    public interface SamplesManagerListener {
        void onSampleBankChanged(String bank, int changeType);

        void onSampleBankPadChanged(String bank, int padIdx, String sampleName, boolean isInLoop, double bpm);

        void onSampleBankPadRemoved(String bank, int padIdx);

        void onSampleBankRenamed(String oldBankName, String newBankName);

        void onSampleBanksAvailable();
    }

    // Non-static inner class, so each instance needs an enclosing manager. The no-argument form,
    // with a null name, marks an empty pad.
    public class SampleDesc {
        public String name;
        public boolean looped;
        public double bpm;

        public SampleDesc(String _name, boolean _looped, double _bpm) {
            name = _name;
            looped = _looped;
            bpm = _bpm;
        }
        public SampleDesc() {
        }
    }

    // Returns true at once, before the copy has run. For each bank in the assets, an existing
    // folder is refreshed only when the asset preset sets "shouldUpdate", and a missing folder is
    // created and filled. Any failure returns early, so listeners are not told, while an
    // IOException from listing the assets still lets them be told.
    public boolean updateSamplesFromApk(final Context context) {
        new AsyncTask<Void,Void,Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                AssetManager assetManager = context.getAssets();
                try {
                    for (String sbName : assetManager.list(assetSamplesPath)) {
                        File sbDir = new File(samplesDir, sbName);
                        if (sbDir.exists()) { // soundbank directory already exists
                            JSONObject jsonPreset = readPresetFileFromAssets(assetManager, assetSamplesPath, sbName);
                            // An unreadable asset preset stops all later banks too, not just this
                            // one.
                            if (jsonPreset == null) { // presets file does not exist...
                                Log.e("CrossDJ SoundBank", "Presets File does not exist");
                                return null; // stop loading sound bank
                            }
                            boolean shouldUpdate = false;
                            try {
                                shouldUpdate = jsonPreset.getBoolean("shouldUpdate");
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            if (shouldUpdate) {
                                if (!FileUtils.updateFilesFromApk(context, new String(assetSamplesPath + "/" + sbName), sbDir)) {
                                    return null; // stop loading sound bank
                                }
                            }
                        } else { //soundbank directory does not exists: create it
                            if (!sbDir.mkdir()) {
                                Log.e("CrossDJ SoundBank Dir", "Directory not created");
                                return null; // stop loading sound bank
                            }
                            if (!FileUtils.updateFilesFromApk(context, new String(assetSamplesPath + "/" + sbName), sbDir)) {
                                return null; // stop loading sound bank
                            }
                        }
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
                // A copy: views register on the main thread while this runs in the background.
                for (SamplesManagerListener listener : new ArrayList<>(samplesManagerListeners)) {
                    listener.onSampleBanksAvailable();
                }
                return null;
            }
        }.execute();
        return true;
    }
}
