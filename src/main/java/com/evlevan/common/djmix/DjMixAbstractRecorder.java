/*
 * Records the mix to a temporary file and renames it to a timestamped track when recording ends.
 * Subclasses supply the encoder through concreteStartRecording, concreteStopRecording and the file
 * extension, and report each encoded chunk through amountOfdataSentToEncoder. Start and stop go
 * through the native recorder state. The STATE callback then either opens a recording session or
 * saves the track. Byte counts drive the elapsed time, the periodic free-space checks and the
 * optional maximum-duration limit, which is read from shared preferences.
 */
package com.evlevan.common.djmix;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.Toast;

import com.evlevan.common.db.SessionManager;
import com.evlevan.common.djmix.api.DjMixRecorder;
import com.evlevan.common.utils.MemoryUtils;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import virtual.dj.mixer.circle.R;

@SuppressLint({"WrongConstant", "ResourceType", "NewApi", "StaticFieldLeak"})
public abstract class DjMixAbstractRecorder extends DjMixRecorder
        implements SharedPreferences.OnSharedPreferenceChangeListener {

    // Read from the "rec_bit_rate" preference each time initRecord succeeds; 128 is only the
    // initial value.
    protected int recordBitRate = 128;
    protected final String recordTmpFileName = "____recordTMP";
    protected long accumBytesNum = 0, accumBytesNumForDuration = 0;

    // Microseconds of audio per byte of 16-bit PCM, set by setSampleRate and used by
    // getRecordTime.
    protected double byteToUsFactor = 0d;

    // Byte spans between periodic checks: about 20 seconds of audio for free space and 1 second
    // for duration.
    private long checkMaxDurationPeriodInBytes = 0, checkSpacePeriodInBytes = 0;

    private Context applicationContext;

    private boolean disable = false;

    private boolean limitDuration = false;


    private boolean maxDurationWarningSent = false;

    // Byte limits derived from the "preference_record_time" seconds; the warning threshold is 90%
    // of the hard limit.
    private long maxTotalBytesRecordable = 0, maxTotalBytesWarning = 0;

    private boolean memoryAlerted = false;

    public DjMixAbstractRecorder(Context _applicationContext,
                                 String _recordDirectory, int _sampleRate, int _channelNum) {
        // channelNum must be assigned before setSampleRate, which divides by it.
        channelNum = _channelNum;
        applicationContext = _applicationContext;
        recordDirectory = _recordDirectory;
        File recordFolder = new File(recordDirectory);
        if (!recordFolder.exists()) {
            recordFolder.mkdirs();
        }
        setSampleRate(_sampleRate);

        // The callback is named by string, so renaming nativeRecorderStateChanged means changing
        // this string too.
        registerListener(DjMixRecorder.ListenableParam.STATE, "nativeRecorderStateChanged", this);

        PreferenceManager.getDefaultSharedPreferences(applicationContext).
                registerOnSharedPreferenceChangeListener(this);

        // Called once by hand so the duration limits are loaded before any preference change
        // arrives.
        onSharedPreferenceChanged(PreferenceManager.getDefaultSharedPreferences(applicationContext),
                "preference_record_time");
    }

    @Override
    protected void finalize() throws Throwable {


        // Undoes the registration made in the constructor.
        PreferenceManager.getDefaultSharedPreferences(applicationContext).
                unregisterOnSharedPreferenceChangeListener(this);

        super.finalize();
    }

    protected abstract boolean concreteStartRecording();

    protected abstract boolean concreteStopRecording();

    protected String recordDirectory = null;

    protected int channelNum;

    protected String recordFilePath = null;

    public abstract String getRecordedFileExtension();

    // -1 means idle, 0 means initialised but nothing encoded yet, and a positive value means audio
    // has been encoded.
    protected long totalBytesSentToEncoder = -1;

    public void setSampleRate(int sampleRate) {
        // Assumes 2 bytes per sample per channel; at 44100 Hz stereo that is 176400 bytes per
        // second, about 5.67 µs per byte.
        byteToUsFactor = (1000000d / (channelNum * 2 * sampleRate));

        // At 44100 Hz stereo this is 3,528,000 bytes (20 s), and the duration span below is
        // 176,400 bytes (1 s).
        checkSpacePeriodInBytes = sampleRate * 20 * 2 * channelNum;

        checkMaxDurationPeriodInBytes = sampleRate * 1 * 2 * channelNum;
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
                                          String key) {
        if (key.equals("preference_record_time")) {

            // Uses the session-wide sample rate and a default of 3600 seconds; at 44100 Hz stereo
            // the limit is 635,040,000 bytes and the warning threshold is 571,536,000. The long
            // cast keeps the product from overflowing int.
            maxTotalBytesRecordable = ((long) DjMixSession.sampleRate * 2L * channelNum
                    * sharedPreferences.getInt(key, 3600));

            maxTotalBytesWarning = maxTotalBytesRecordable - maxTotalBytesRecordable / 10;
        }
    }

    protected void recordDidStart() {
    }

    protected void recordDidStop() {
        // Resets the one-shot warnings so the next recording can show them again.
        maxDurationWarningSent = false;
        memoryAlerted = false;
    }

    public boolean startRecording(Context context) {
        boolean successfullStart = false;
        if (initRecord(context)) {
            // The encoder writes to a fixed temporary name; saveTrack later renames it.
            recordFilePath = new File(recordDirectory, recordTmpFileName
                    .concat(getRecordedFileExtension())).getAbsolutePath();
            if (concreteStartRecording()) {
                // Switching the native state is what, through nativeRecorderStateChanged, starts
                // the recording session.
                setNativeRecorderState(RecorderState.ON);
                successfullStart = true;
            }
        }

        return successfullStart;
    }

    public void stopRecording() {
        if (concreteStopRecording()) {
            setNativeRecorderState(RecorderState.OFF);
        }
    }

    public void nativeRecorderStateChanged(int state) {
        // 0 means off: flags are reset and the temporary file is saved. 1 means on. Any other
        // value is ignored.
        if (state == 0) {
            recordDidStop();
            finishRecord();

        } else if (state == 1) {
            recordDidStart();
            SessionManager.getInstance(applicationContext).startRecordingSession();
        }
    }

    private Object trackNameBase;

    private String getDefaultTrackName() {
        String trackName = new SimpleDateFormat("yyyy_MM_dd - hh_mm_ss a",
                Locale.US).format(new Date());
        trackNameBase = trackName;

        int suffix = 2;

        // If the timestamp name is taken, it tries name_02, name_03 and so on until a free file
        // name is found.
        while (new File(recordDirectory, trackName.concat(getRecordedFileExtension())).exists()) {

            trackName = String.format(Locale.US, "%s_%02d", trackNameBase, suffix);
            suffix++;
        }
        return trackName;
    }

    protected boolean saveTrack() {

        boolean renameResult = false;

        // The generated name is already free, so the exists check below normally passes.
        String destFileName = getDefaultTrackName().concat(getRecordedFileExtension());

        File destinationFile = new File(recordDirectory, destFileName);

        if (!destinationFile.exists()) {
            File sourceFile = new File(recordDirectory, recordTmpFileName.concat(getRecordedFileExtension()));

            renameResult = sourceFile.renameTo(destinationFile);
            if (!renameResult) {
                // Retry with ':' replaced by '.' in the file name
                destFileName = destFileName.replace(':', '.');
                destinationFile = new File(recordDirectory, destFileName);
                renameResult = sourceFile.renameTo(destinationFile);
            }

            if (renameResult) {
                // Only a successful rename hands the final file to the recording session.
                SessionManager.getInstance(applicationContext).finishRecordingSession(destinationFile);

            }
        }

        return renameResult;
    }

    // Names are given without extension; it returns false if the target already exists or the
    // rename fails.
    public boolean renameTrack(String oldName, String newName) {
        boolean renameResult = false;
        File destinationFile = new File(recordDirectory, newName.concat(getRecordedFileExtension()));
        if (destinationFile.exists()) {
            //Already exists we do nothing
        } else {
            File sourceFile = new File(recordDirectory,
                    oldName.concat(getRecordedFileExtension()));
            renameResult = sourceFile.renameTo(destinationFile);
        }

        return renameResult;
    }

    public boolean deleteTrack(String trackName) {

        File fileToDelete = new File(recordDirectory, trackName.concat(getRecordedFileExtension()));
        return fileToDelete.delete();
    }

    public boolean isRecording() {

        // False between initRecord and the first encoded chunk, since the counter is still 0.
        return totalBytesSentToEncoder > 0;
    }

    public long getRecordTime() {

        // Converts bytes to milliseconds: 176,400 bytes at 44100 Hz stereo gives 1000. When idle,
        // -1 truncates to 0.
        return (long) ((byteToUsFactor / 1000d) * totalBytesSentToEncoder);

    }

    public String getRecordDirectory() {
        return recordDirectory;
    }

    private boolean initRecord(Context context) {
        boolean initOK = false;
        if (disable) {
            Toast toast = Toast.makeText(applicationContext,
                    context.getString(R.string.record_is_not_available_in_external_mixer_mode),
                    Toast.LENGTH_LONG);
            toast.show();
        } else {

            // Counters are reset before the space check so a new recording never inherits the
            // previous byte counts.
            totalBytesSentToEncoder = 0;
            accumBytesNumForDuration = 0;
            accumBytesNum = 0;

            if (checkFreeSpace(true)) {
                recordBitRate = PreferenceManager.getDefaultSharedPreferences(context
                ).getInt("rec_bit_rate", 128);
                initOK = true;
            }
        }

        return initOK;
    }

    public void finishRecord() {
        recordFilePath = null;
        // A recording that never produced encoded bytes leaves its temporary file unsaved.
        if (totalBytesSentToEncoder > 0) {
            saveTrack();
        }
        totalBytesSentToEncoder = -1;
    }

    public void disableRecord(boolean _disable) {
        disable = _disable;
        if (disable) {
            stopRecording();
        }
    }

    public boolean isLimitDuration() {
        return limitDuration;
    }

    public void setLimitDuration(boolean limitDuration) {
        this.limitDuration = limitDuration;
    }

    protected void amountOfdataSentToEncoder(int bytesNumber) {

        // The check counters are compared with >, so a check runs on the first chunk past the
        // span, and the counter is then zeroed, dropping any overshoot.
        totalBytesSentToEncoder += bytesNumber;
        accumBytesNum += bytesNumber;
        if (accumBytesNum > checkSpacePeriodInBytes) {
            accumBytesNum = 0;
            checkFreeSpace(false);
        }
        if (limitDuration) {
            accumBytesNumForDuration += bytesNumber;
            if (accumBytesNumForDuration > checkMaxDurationPeriodInBytes) {
                accumBytesNumForDuration = 0;
                checkMaxDuration();
            }
        }
    }

    private boolean checkMaxDuration() {

        if (totalBytesSentToEncoder > maxTotalBytesRecordable) {
            // UI work and the stop are posted to the main looper so they run on the UI thread
            // whatever thread reports the bytes.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    Toast toast = Toast.makeText(applicationContext,
                            R.string.recording_reached_max_duration, Toast.LENGTH_LONG);
                    toast.show();

                    stopRecording();

                }
            });
        } else if (totalBytesSentToEncoder > maxTotalBytesWarning) {
            // The warning is shown once per recording; recordDidStop clears the flag.
            if (!maxDurationWarningSent) {
                maxDurationWarningSent = true;
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        Toast toast = Toast.makeText(applicationContext,
                                R.string.recording_soon_to_reach_max_duration,
                                Toast.LENGTH_LONG);
                        toast.show();
                    }
                });
            }

        }

        return true;
    }

    private boolean checkFreeSpace(boolean beforeStart) {

        long freeSpace = MemoryUtils.getAvailableExternalMemorySize();

        // Thresholds are in the units MemoryUtils reports. Before start, only a toast is shown and
        // the recording is refused. During recording, a stop is posted, and the caller ignores the
        // returned value.
        if (freeSpace < 60) {

            if (beforeStart) {
                Toast toast = Toast.makeText(applicationContext,
                        R.string.cross_dj_saturated_storage_not_enough_free_space_to_record_your_mix, Toast.LENGTH_LONG);
                toast.show();
            } else {

                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        stopRecording();
                    }
                });
            }
            return false;
        } else if (freeSpace < 100) {
            // The low-space warning fires once per recording, like the duration warning.
            if (!memoryAlerted) {
                memoryAlerted = true;
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        Toast toast = Toast.makeText(applicationContext,
                                R.string.cross_dj_saturated_storage_your_recording_might_stop_soon_because_no_more_free_space_is_available, Toast.LENGTH_LONG);
                        toast.show();
                    }
                });
            }

        }
        return true;

    }

}
