/*
 * Sets up and tears down one process-wide DJ audio session. createInstance may load the native
 * libraries, stores the singleton and calls init. init reads the device's preferred output rate
 * and buffer size, prepares working directories, starts the engine, and only if that succeeds
 * builds the player, sampler, mixer, effects, loaders, recorder, MIDI and sample managers. The
 * static bufferSize and sampleRate are shared state read by the recorder, the audio device
 * manager, the latency default and getInfoForEmail. deleteInstance runs exit before clearing the
 * singleton, and the accessors return null for any component that was not built.
 */
package com.evlevan.common.djmix;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.media.AudioManager;
import android.os.Build;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.Toast;

import com.evlevan.common.devices.AudioDeviceManager;
import com.evlevan.common.devices.LegacyMidiDeviceManager;
import com.evlevan.common.devices.MidiDeviceManager;
import com.evlevan.common.djmix.api.DjMixAnalyser;
import com.evlevan.common.djmix.api.DjMixCollectionCommand;
import com.evlevan.common.djmix.api.DjMixEngine;
import com.evlevan.common.djmix.api.DjMixFx;
import com.evlevan.common.djmix.api.DjMixJuce;
import com.evlevan.common.djmix.api.DjMixMidi;
import com.evlevan.common.djmix.api.DjMixMixer;
import com.evlevan.common.djmix.api.DjMixPlayer;
import com.evlevan.common.djmix.api.DjMixRemoteMedia;
import com.evlevan.common.djmix.api.DjMixSampler;
import com.evlevan.common.djmix.api.DjMixWaveforms;
import com.evlevan.common.utils.FileUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Locale;

import virtual.dj.mixer.circle.R;

public class DjMixSession extends MixSession
{
    /**
     * Fallback audio settings; init resets them to these values before reading the device
     * properties, so values from an earlier session or setter do not carry over.
     */
    public static int bufferSize = 1024;
    public static int sampleRate = 44100;

    /**
     * Set by createInstance and cleared by deleteInstance; getApplicationName returns an empty
     * string while it is null.
     */
    public static DjMixSession instance = null;

    private DjMixEngine djMixEngine = null;
    private DjMixPlayer djMixPlayer = null;
    private DjMixSampler djMixSampler = null;
    private DjMixAnalyser djMixAnalyser = null;
    private DjMixMixer djMixMixer = null;
    private DjMixFx djMixFx = null;
    private DjMixRemoteMedia djMixRemoteMedia = null;
    private DjMixMediaLoader djMixMediaLoader = null;
    private DjMixAutoEngine djMixAutoMixEngine = null;
    private DjMixAbstractRecorder djMixRecorder = null;

    private DjMixMidi djMixMidi = null;
    private DjMixJuce djMixJuce = null;
    private DjMixCollectionCommand djMixCollectionCommand = null;

    // used below API 23, where android.media.midi is not available
    private LegacyMidiDeviceManager legacyMidiDeviceManager = null;

    private MidiDeviceManager midiDeviceManager = null;
    private AudioDeviceManager audioDeviceManager = null;
    private DjMixWaveforms djMixWaveforms;

    /**
     * One manager per entry of sampleDirs, in the same order; stays null when sampleDirs is null
     * or empty, which samplesManager reports as null for every index.
     */
    private DjMixSamplesManager djMixSamplesManager[] = null;

    /**
     * juce_native is always loaded first, then exactly one of the two engine libraries, chosen by
     * enableTimeStretch.
     */
    private static void loadNativeLibraries() {
        System.loadLibrary("juce_native");
        if (enableTimeStretch) {
            System.loadLibrary("cross_native_ts");
        } else {
            System.loadLibrary("cross_native");
        }
    }

    public static void createInstance(Context context, DjMixInitializer djMixInitializer, boolean loadNativeLibs) {

        if (loadNativeLibs)
            loadNativeLibraries();

        DjMixSession.instance = new DjMixSession();

        // initForLibs is the inverse of loadNativeLibs. A call that skips loading the libraries
        // therefore builds only the DjMixJuce wrapper and returns before any engine setup.
        DjMixSession.instance.init(context, djMixInitializer, !loadNativeLibs);
    }

    public static void deleteInstance() {
        if (DjMixSession.instance != null) {
            DjMixSession.instance.exit();
            DjMixSession.instance = null;
        }
    }

    public static String getApplicationName() {
        // djMixJuce is assigned on the first line of init, so it is set whenever instance is.
        return instance != null ? instance.djMixJuce.getApplicationName() : "";
    }

    private DjMixSession() {
        super();
    }

    public interface DjMixInitializer {
        public String getMode();

        public String getUniqueAppId();

        public void doInitialisation();

        public void initMixSessionClass();

        public void initMixSessionInstance();

        public void exitMixSessionInstance();

        public String[][] getRemoteMediaConfiguration();

    }

    /**
     * Returns null when the application data directory is unavailable, after showing a toast. It
     * returns an empty string when the Analysis folder cannot be created, and the absolute path
     * otherwise. init stops only on null.
     */
    public static String getAnalysisDir(Context context) {
        File externalAnalysisDir = null;
        File appPath = null;
        String analysisDir = null;
        appPath = FileUtils.getApplicationDataDir(context);
        if (appPath == null) {
            Toast.makeText(context, R.string.the_external_memory_storage_is_not_mounted, Toast.LENGTH_LONG).show();

        } else {
            externalAnalysisDir = new File(appPath, "Analysis");
            if (externalAnalysisDir != null) {
                if (!externalAnalysisDir.exists()) {
                    if (!externalAnalysisDir.mkdirs()) {
                        Log.e("CrossDJ Analysis Dir", "Directory not created");
                        return "";
                    }
                }

                analysisDir = externalAnalysisDir.getAbsolutePath();
            }
        }
        return analysisDir;
    }

    /**
     * Each call empties an existing MmapAudioCache folder by deleting its direct entries, ignoring
     * each delete result. A missing folder is created instead. Like getAnalysisDir, it returns
     * null with no data directory, an empty string when mkdirs fails, or the path.
     */
    private static String getMmapAudioCacheDir(Context context) {
        File externalMmapAudioCacheDir = null;
        File appPath = null;
        String mmapAudioCacheDir = null;
        appPath = FileUtils.getApplicationDataDir(context);
        if (appPath != null) {
            externalMmapAudioCacheDir = new File(appPath, "MmapAudioCache");
            if (externalMmapAudioCacheDir != null) {
                if (externalMmapAudioCacheDir.exists()) {
                    // clear the cache left from a previous session
                    if (externalMmapAudioCacheDir.isDirectory()) {
                        String[] children = externalMmapAudioCacheDir.list();
                        for (String child :children) {
                            File tmpFile = new File(externalMmapAudioCacheDir, child);
                            tmpFile.delete();
                        }
                    }
                } else {
                    if (!externalMmapAudioCacheDir.mkdirs()) {
                        Log.e("CrossDJ Analysis Dir", "Directory not created");
                        return "";
                    }
                }

                mmapAudioCacheDir = externalMmapAudioCacheDir.getAbsolutePath();
            }
        }
        return mmapAudioCacheDir;
    }

    protected static String getAudioExportDir(Context context) {
        return FileUtils.getMusicSubDir(context, "MixioExport");
    }

    private static String getRecordDir(Context context) {
        return FileUtils.getMusicSubDir(context, recordDir);
    }

    private static String getSamplesDir(Context context, String smpDirName) {
        return FileUtils.getDirExternal(context, smpDirName);
    }

    private static String getShadersDir(Context context) {
        return FileUtils.getDirExternal(context, "Shaders");
    }

    private static String getMappingsDir(Context context) {
        return FileUtils.getDirExternal(context, "Mappings");
    }

    /**
     * Copies the bundled asset upload/defaultArtwork.png into the external upload folder only when
     * that file is not already there. On an IOException the trace is printed and the path is still
     * returned, so the file may be absent.
     */
    public static String getDefaultArtworkUploadFile(Context context) {
        AssetManager assetManager = context.getAssets();
        String uploadDir;
        InputStream assetInputStream;
        File defaultUploadFile;

        uploadDir = FileUtils.getDirExternal(context, "upload");
        if (uploadDir == null) {
            return null;
        } else {
            defaultUploadFile = new File(uploadDir, "defaultArtwork.png");
            if (!defaultUploadFile.exists()) {
                try {
                    assetInputStream = assetManager.open("upload/defaultArtwork.png");
                    FileUtils.copyFile(assetInputStream, defaultUploadFile);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            return defaultUploadFile.getPath();
        }
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    public boolean init(Context context, DjMixInitializer djMixInitializer, boolean initForLibs) {
        djMixJuce = new DjMixJuce(context);

        if (initForLibs) {
            return true;
        }


        djMixJuce.init();
        djMixEngine = new DjMixEngine();

        bufferSize = 1024;
        sampleRate = 44100;
        //Fetch optimal audio settings only when the api version is >= 17
        int currentapiVersion = Build.VERSION.SDK_INT;
        AudioManager am = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        // The output sample rate and frames-per-buffer properties exist from API 17. A missing or
        // unparsable property keeps the fallback value set just above.
        if (currentapiVersion >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR1) {
            String sampleRateStr = am.getProperty(AudioManager.PROPERTY_OUTPUT_SAMPLE_RATE);
            String bufferSizeStr = am.getProperty(AudioManager.PROPERTY_OUTPUT_FRAMES_PER_BUFFER);
            if (sampleRateStr != null) {
                try {
                    sampleRate = Integer.parseInt(sampleRateStr);
                } catch (NumberFormatException ignored) {
                }
            }
            if (bufferSizeStr != null) {
                try {
                    bufferSize = Integer.parseInt(bufferSizeStr);
                } catch (NumberFormatException ignored) {
                }
            }
        }

        String analysisDir = getAnalysisDir(context);

        if (analysisDir == null) {
            return false;
        }

        // Has the side effect of storing the current version code, so the asset refresh below
        // happens only on the first init after an install or upgrade.
        boolean updateFileFromApk = newVersionCode(context);

        String mappingsDir = getMappingsDir(context);
        String shadersDir = getShadersDir(context);

        // Mappings are refreshed only when MIDI is handled, and shaders only when waveforms are.
        if (updateFileFromApk && handleMidi) {
            FileUtils.updateFilesFromApk(context, "mappings", new File(mappingsDir));
        }

        if (updateFileFromApk && handleWaveforms) {
            FileUtils.updateFilesFromApk(context, "shaders", new File(shadersDir));
        }

        djMixEngine.useFastMixer(!disableFastMixer);

        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);

        // The OpenSL flag is true for any stored mode other than 0. The encoder choice passed here
        // is read once, while createNewRecorder rereads the preference on each call.
        boolean initialized = djMixEngine.initialize(bufferSize, sampleRate,
                analysisDir, mappingsDir, shadersDir,
                getMmapAudioCacheDir(context), useOggEncoder(sharedPreferences), (getOpenSLMode(sharedPreferences) != 0), djMixInitializer);

        // On failure, player, loader, automix engine and recorder stay null. Their accessors
        // return null, and exit skips them.
        if (initialized) {

            djMixPlayer = new DjMixPlayer();
            djMixSampler = new DjMixSampler();
            djMixAnalyser = new DjMixAnalyser();
            djMixMixer = new DjMixMixer();
            djMixFx = new DjMixFx();
            djMixRemoteMedia = new DjMixRemoteMedia();
            if (handleMidi) {
                djMixMidi = new DjMixMidi();
            }
            djMixCollectionCommand = new DjMixCollectionCommand();

            djMixRemoteMedia.init(context);
            if (handleWaveforms) {
                djMixWaveforms = new DjMixWaveforms();
            }

            djMixMediaLoader = new DjMixMediaLoader(context);
            djMixAutoMixEngine = new DjMixAutoEngine(context);

            // A recorder that fails to construct leaves djMixRecorder null, which recorder() then
            // returns, but initialization still counts as successful.
            try {
                createNewRecorder(context);
            } catch (Exception e) {
                djMixRecorder = null;
            }

            if (handleMidi) {
                // At most one MIDI manager exists: MidiDeviceManager from API 23, otherwise the
                // legacy one. legacyMidiManager therefore returns null on newer devices.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                    midiDeviceManager = new MidiDeviceManager(context);
                else
                    legacyMidiDeviceManager = new LegacyMidiDeviceManager(context);
            }

            if (sampleDirs != null) {
                final int smpManagerNumber = sampleDirs.length;
                if (smpManagerNumber > 0) {
                    djMixSamplesManager = new DjMixSamplesManager[smpManagerNumber];
                    for (int smIndex = 0; smIndex < smpManagerNumber; smIndex++) {
                        djMixSamplesManager[smIndex] = new DjMixSamplesManager(getSamplesDir(context, sampleDirs[smIndex]), sampleDirs[smIndex].toLowerCase(Locale.ENGLISH));
                        if (updateFileFromApk) {
                            djMixSamplesManager[smIndex].updateSamplesFromApk(context);
                        }
                    }
                }
            }

            // AudioDeviceManager receives the rate and buffer size just resolved, so it sees the
            // device values rather than the fallbacks.
            if (manageAudioRouting && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                audioDeviceManager = new AudioDeviceManager(context, sampleRate, bufferSize);
            }

            // A negative or absent value means no compensation was ever saved. The default is one
            // buffer's duration in whole milliseconds: 1024 * 1000 / 44100 = 23 after integer
            // division. An existing user setting is never overwritten.
            int osLatency = sharedPreferences.getInt("abl_latency_compensation_seekbar", -1);
            if(osLatency < 0){
                SharedPreferences.Editor editor = sharedPreferences.edit();
                osLatency = bufferSize * 1000 / sampleRate;
                editor.putInt("abl_latency_compensation_seekbar", osLatency);
                editor.commit();
            }
        }

        return initialized;
    }

    @Override
    public void exit() {
        // Runs once the engine exists; after a failed initialize the automix engine, player and
        // loader are null and skipped. Library-only sessions never call djMixJuce.exit here.
        // Device managers are closed first, then automix, player and loader, then the engine, and
        // juce last.
        if (djMixEngine != null) {
            if (audioDeviceManager != null) {
                audioDeviceManager.exit();
            }
            if (midiDeviceManager != null) {
                midiDeviceManager.exit();
            }
            if (legacyMidiDeviceManager != null) {
                legacyMidiDeviceManager.exit();
            }
            if (djMixAutoMixEngine != null) {
                djMixAutoMixEngine.exit();
            }
            if (djMixPlayer != null) {
                djMixPlayer.exit();
            }
            if (djMixMediaLoader != null) {
                djMixMediaLoader.exit(this);
            }
            djMixEngine.shutdown();
            djMixJuce.exit();
        }
    }

    /**
     * The first call picks mode 1 for the listed device and manufacturer substrings
     * (case-sensitive) and 0 for everything else, then persists it. Later calls, and any value
     * stored elsewhere under open_sl_mode, take precedence over this detection.
     */
    private int getOpenSLMode(SharedPreferences sharedPreferences) {

        int mode = sharedPreferences.getInt("open_sl_mode", -1);

        if (mode == -1) {
            if (((Build.DEVICE.contains("klte") || Build.DEVICE.contains("millet")) && Build.MANUFACTURER.contains("samsung"))
                    || (Build.DEVICE.contains("D6503") && Build.MANUFACTURER.contains("Sony"))) {
                mode = 1;
            } else {
                mode = 0;
            }
            sharedPreferences.edit().putInt("open_sl_mode", mode).commit();
        }

        return mode;
    }

    /**
     * Returns true only when the installed versionCode exceeds the stored appVersionCode, and
     * stores the new value at the same time. For example, a stored 0 with an installed 57 gives
     * true once and false on every later launch. If the package lookup fails, current stays 0 and
     * the result is false.
     */
    private boolean newVersionCode(Context context) {
        boolean newVersionCode = false;

        int currentVersionCode = 0;
        try {
            currentVersionCode = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        int previousVersionCode = sharedPreferences.getInt("appVersionCode", 0);

        if (currentVersionCode > previousVersionCode) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putInt("appVersionCode", currentVersionCode);
            editor.commit();
            newVersionCode = true;
        }

        return newVersionCode;
    }

    /**
     * The Ogg path is used below API 18 (JELLY_BEAN_MR2) or when the rec_type preference is 1.
     * Every other case uses the Android recorder, as createNewRecorder mirrors.
     */
    private boolean useOggEncoder(SharedPreferences sharedPreferences) {
        int recorderDrainType = sharedPreferences.getInt("rec_type", 0);
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2 || recorderDrainType == 1;
    }

    /**
     * Replaces any existing recorder; both variants write to the MixioRecord-style folder returned
     * by getRecordDir at the current static sampleRate.
     */
    public void createNewRecorder(Context context) {
        if (useOggEncoder(PreferenceManager.getDefaultSharedPreferences(context))) {
            djMixRecorder = new DjMixOggRecorder(context, getRecordDir(context), sampleRate, 2);
        } else {
            djMixRecorder = new DjMixDroidRecorder(context, getRecordDir(context), sampleRate, 2);
        }
    }

    @Override
    public DjMixAbstractRecorder recorder() {
        return djMixRecorder;
    }

    /**
     * Index 0 holds the sample rate, 1 the buffer size, and 2 is 1 when the engine reports NEON
     * support, otherwise 0. Calling this requires the engine to exist.
     */
    public int[] getInfoForEmail() {
        int[] params = new int[3];
        params[0] = DjMixSession.sampleRate;
        params[1] = DjMixSession.bufferSize;
        params[2] = (engine().hasNeon()) ? 1 : 0;
        return params;
    }

    /**
     * Updates the shared static first, so later readers such as AudioDeviceManager construction
     * see the same value the engine receives.
     */
    public void setBufferSize(int _bufferSize) {
        bufferSize = _bufferSize;
        djMixEngine.setBufferSize(_bufferSize);
    }

    /**
     * The recorder and engine are both updated and must both be non-null, so this is only usable
     * after a successful init with a working recorder.
     */
    public void setSampleRate(int _sampleRate) {
        sampleRate = _sampleRate;
        djMixRecorder.setSampleRate(_sampleRate);
        djMixEngine.setSampleRate(_sampleRate);
    }

    @Override
    public IMixEngine engine() {
        return djMixEngine;
    }

    @Override
    public DjMixJuce juce() {
        return djMixJuce;
    }

    @Override
    public IMixPlayer player() {
        return djMixPlayer;
    }

    @Override
    public IMixSampler sampler() {
        return djMixSampler;
    }

    @Override
    public IMixAnalyser analyser() {
        return djMixAnalyser;
    }

    @Override
    public IMixMixer mixer() {
        return djMixMixer;
    }

    @Override
    public IMixFx fx() {
        return djMixFx;
    }

    @Override
    public DjMixRemoteMedia remoteMedia() {
        return djMixRemoteMedia;
    }

    @Override
    public MixMediaLoader mediaLoader() {
        return djMixMediaLoader;
    }

    @Override
    public DjMixAutoEngine autoMixEngine() {
        return djMixAutoMixEngine;
    }

    @Override
    public DjMixSamplesManager samplesManager(int index) {
        // Negative or too-large indexes return null instead of throwing.
        if (djMixSamplesManager != null && index >= 0 && index < djMixSamplesManager.length) {
            return djMixSamplesManager[index];
        } else {
            return null;
        }
    }

    public LegacyMidiDeviceManager legacyMidiManager() {
        return legacyMidiDeviceManager;
    }

    @Override
    public DjMixMidi midi() {
        // Null when MIDI handling is off or the engine failed to initialize.
        return djMixMidi;
    }

    @Override
    public DjMixCollectionCommand collectionCommand(){
        return djMixCollectionCommand;
    }

    @Override
    public DjMixWaveforms waveforms() {
        // Null when waveform handling is off or the engine failed to initialize.
        return djMixWaveforms;
    }
}
