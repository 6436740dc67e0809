/*
 * Runs a batch analysis of audio tracks on a worker thread and shows its progress in two bars and
 * two text views. onCreate reads the query description and the source-type flag from the launching
 * Intent and builds the thread, and onStart starts it once. The thread walks the query's cursor
 * and hands each track with a positive duration to the session analyser. It then waits on its own
 * monitor until analysisDone or cancelAnalysis notifies it. UI changes are posted to the main
 * looper, and subclasses supply the layout, the string resources and the per-track completion
 * hook.
 */
package com.evlevan.common.app;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.evlevan.common.djmix.IMixAnalyser;
import com.evlevan.common.djmix.MixSession;
import com.evlevan.common.objects.LocalQueryMediaInfo;

import virtual.dj.mixer.circle.R;

public abstract class AbstractAnalysisActivity extends AppCompatActivity {


    /**
     * Intent extra keys: the first holds a LocalQueryMediaInfo parcel describing the track query;
     * the second, when true, makes the analysis id the track id plus "-" and the source type
     * column.
     */
    public static final String ANALYSIS_INFO_KEY = "analysis_info_key";
    public static final String ANALYSIS_INFO_USE_SRC_TYPE = "analysis_info_use_src_type";

    /**
     * Column positions read from the cursor, so the query's columnNames must list id, path, title,
     * duration and source type in this order.
     */
    private static final int TRACK_ID_COL_INDEX = 0;
    private static final int TRACK_PATH_COL_INDEX = 1;
    private static final int TRACK_TITLE_COL_INDEX = 2;
    private static final int TRACK_DURATION_COL_INDEX = 3;
    private static final int TRACK_SRC_TYPE_COL_INDEX = 4;

    protected ProgressBar mGlobalBar, mTrackBar;
    protected TextView mAnalysisTitleTextView, mAnalysisTotalTextView;
    protected Thread mAnalysisThread = null;
    /**
     * Set by cancelAnalysis; it stops the track loop and keeps onDestroy from cancelling a second
     * time.
     */
    protected boolean mCanceledByUser = false;
    protected String mCurrentAnalysisAudioId = null;
    /**
     * Bound to the main looper so the worker thread can post view updates, which must run on the
     * UI thread.
     */
    private final Handler mGUIHandler = new Handler(Looper.getMainLooper());
    protected int mTotalTracksToAnalyse = 0;
    private boolean mUseSrcType = false;
    protected LocalQueryMediaInfo mAnalysisQueryInfo;
    /**
     * Title of a track queued while the media loader was busy; the next progress callback shows it
     * and clears the field.
     */
    protected String mWaitingTrackName;
    
    @Override
    protected void onDestroy() {
        // Leaving without a user cancel still stops the analyser and notifies the worker thread so
        // it does not stay blocked in wait.
        if (!mCanceledByUser){
            cancelAnalysis();
        }
        if (MixSession.getInstance() != null) {
            MixSession.getInstance().analyser().unRegisterListener(this);
        }
        super.onDestroy();
    }

    @Override
    protected void onStart() {
        super.onStart();

        // A Thread can be started only once; checking NEW lets the activity return to the
        // foreground without an IllegalThreadStateException.
        if (mAnalysisThread.getState() == Thread.State.NEW) {
            mAnalysisThread.start();
        }

    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setMainContentView();

        final Intent infoIntent = getIntent();
        // A missing parcel leaves mAnalysisQueryInfo null, in which case the thread does nothing
        // and the activity stays open until cancelled.
        mAnalysisQueryInfo = infoIntent.getParcelableExtra(ANALYSIS_INFO_KEY);
        mUseSrcType = infoIntent.getBooleanExtra(ANALYSIS_INFO_USE_SRC_TYPE, false);

        mGlobalBar = findViewById(R.id.analysis_global_progress_bar);
        mTrackBar = findViewById(R.id.analysis_track_progress_bar);
        mAnalysisTitleTextView = findViewById(R.id.analysis_track_text_view);
        mAnalysisTotalTextView = findViewById(R.id.analysis_global_text_view);

        ((Button) findViewById(R.id.analysis_stop_button)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switch (v.getId()) {
                    case R.id.analysis_stop_button:
                        cancelAnalysis();
                        break;
                }
            }
        });

        // Created here but started in onStart, which runs after onCreate, so mAnalysisThread is
        // non-null by then.
        mAnalysisThread = new Thread() {
            @Override
            public void run() {
                if (mAnalysisQueryInfo != null) {
                    mCanceledByUser = false;
                    Cursor cursor = getContentResolver().query(
                            mAnalysisQueryInfo.contentMediaUri,
                            mAnalysisQueryInfo.columnNames,
                            mAnalysisQueryInfo.selectionAndFilterStr,
                            mAnalysisQueryInfo.selectionAndFilterArgs,
                            mAnalysisQueryInfo.sortOrder
                    );
                    if (cursor != null) {

                        // The bar maximum is the full row count, while progressStatus below counts
                        // only rows with a positive duration.
                        mTotalTracksToAnalyse = cursor.getCount();
                        mGUIHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                mGlobalBar.setMax(mTotalTracksToAnalyse);
                            }
                        });
                        int progressStatus = 0;
                        // The cancel flag is checked before each row, so after a cancel no further
                        // row is started.
                        while (cursor.moveToNext() && !mCanceledByUser) {

                            long trackDuration = cursor.getLong(TRACK_DURATION_COL_INDEX);
                            // Rows with zero or negative duration are skipped entirely and never
                            // sent to the analyser.
                            if (trackDuration > 0) {
                                progressStatus++;
                                // Final copies are needed because the posted Runnable captures
                                // them while progressStatus keeps changing.
                                final int progressStatusG = progressStatus;
                                final String trackTitle = cursor.getString(TRACK_TITLE_COL_INDEX);
                                mCurrentAnalysisAudioId = cursor.getString(TRACK_ID_COL_INDEX);
                                mGUIHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (MixSession.getInstance() != null) {
                                            // When the media loader is already analysing,
                                            // placeholder texts are shown and the title is kept in
                                            // mWaitingTrackName for analysisProgression to display
                                            // later.
                                            if (MixSession.getInstance().mediaLoader().isRunningAnalysis()) {
                                                mWaitingTrackName = trackTitle;
                                                mAnalysisTotalTextView.setText(getAnalysisCurrentlyRunningTextRes());
                                                mAnalysisTitleTextView.setText(getAnalysisPleaseWaitTextRes());
                                            } else {
                                                mAnalysisTitleTextView.setText(
                                                        getString(
                                                                getCurrentAnalysisTextRes(),
                                                                trackTitle)
                                                );
                                                mAnalysisTotalTextView.setText(
                                                        getString(
                                                                getTotalProgressAnalysisTextRes(),
                                                                progressStatusG,
                                                                mTotalTracksToAnalyse
                                                        )
                                                );
                                            }
                                        }
                                    }
                                });

                                // Here this is the worker Thread itself, the same monitor that
                                // analysisDone and cancelAnalysis lock on, so their notify wakes
                                // the wait below.
                                synchronized (this) {

                                    // Re-checked under the lock because cancelAnalysis may have
                                    // set the flag after the loop condition was evaluated, and a
                                    // wait begun after its notify would not be woken by it.
                                    if (!mCanceledByUser && MixSession.getInstance() != null) {
                                        // These strings match the method names analysisProgression
                                        // and analysisDone, the handlers for POSITION and END
                                        // reports.
                                        MixSession.getInstance().analyser().registerListener(IMixAnalyser.ListenableParam.POSITION, "analysisProgression", AbstractAnalysisActivity.this);
                                        MixSession.getInstance().analyser().registerListener(IMixAnalyser.ListenableParam.END, "analysisDone", AbstractAnalysisActivity.this);
                                        String analysisId = cursor.getString(TRACK_ID_COL_INDEX);
                                        if (mUseSrcType) {
                                            // For example, id 42 with a source type column of
                                            // local gives the analysis id 42-local.
                                            analysisId += "-" + cursor.getString(TRACK_SRC_TYPE_COL_INDEX);
                                        }
                                        MixSession.getInstance().analyser().analyseTrack(
                                                cursor.getString(TRACK_PATH_COL_INDEX),
                                                analysisId
                                        );
                                        // Blocks until analysisDone or cancelAnalysis notifies this thread
                                        try {
                                            wait();
                                        } catch (InterruptedException e) {
                                            e.printStackTrace();
                                        }
                                        if (!isInterrupted())
                                            mGUIHandler.post(new Runnable() {
                                                @Override
                                                public void run() {
                                                    mGlobalBar.setProgress(progressStatusG);
                                                }
                                            });
                                    }
                                }
                            }

                        }
                        // Reached after the last row or once the cancel flag ends the loop.
                        cursor.close();

                        mGUIHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                setResult(Activity.RESULT_OK, getIntent());
                                finish();
                            }
                        });

                    }
                }
            }
        };
    }


    public void analysisProgression(double pos) {
        // pos is scaled to the 0–100 track bar with truncation, so 0.375 becomes 37.
        final int progressPercent = (int) (pos * 100);
        mGUIHandler.post(new Runnable() {
            @Override
            public void run() {
                mTrackBar.setProgress(progressPercent);

                // The first progress report after a wait replaces the placeholder texts with the
                // waiting title and a count of 1 out of the total.
                if (mWaitingTrackName!=null){
                    mAnalysisTitleTextView.setText(
                            getString(
                                    getCurrentAnalysisTextRes(),
                                    mWaitingTrackName)
                    );
                    mAnalysisTotalTextView.setText(
                            getString(
                                    getTotalProgressAnalysisTextRes()
                                    , 1
                                    , mTotalTracksToAnalyse
                            )
                    );
                    mWaitingTrackName = null;
                }
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch (id) {
            // The toolbar Up button cancels the analysis the same way the stop button does.
            case android.R.id.home:
                cancelAnalysis();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    protected void analysisDone(int retCode) {
        // 2 is the code this class passes to the analyser's cancelAnalysis. It returns without
        // taking the lock: cancelAnalysis has already woken the thread.
        if (retCode==2) return;

        // This is the monitor the worker waits on, and notify must be called while holding it or
        // it throws IllegalMonitorStateException.
        synchronized (mAnalysisThread) {

            // Only code 1 runs the subclass hook; other codes except 2 just wake the worker for
            // the next track.
            if (retCode == 1) {
                onBpmAndKeyAnalyzed();
            }
            mAnalysisThread.notify();
        }
    }


    protected void cancelAnalysis() {
        // Setting the flag inside the lock means the worker either sees it before waiting or is
        // already waiting and receives the notify.
        synchronized (mAnalysisThread) {
            mCanceledByUser = true;

            if (MixSession.getInstance() != null) {
                MixSession.getInstance().analyser().cancelAnalysis(2);
            }
            mAnalysisThread.notify();

            // Finishing here does not stop the worker directly; it leaves its loop when it next
            // checks the flag.
            setResult(Activity.RESULT_CANCELED);
            finish();
        }
    }


    /**
     * Called first in onCreate; it must set a layout containing the progress bars, text views and
     * stop button looked up afterwards.
     */
    public abstract void setMainContentView();

    /**
     * Called inside analysisDone while holding the worker's monitor, for each track that ends with
     * code 1.
     */
    public abstract void onBpmAndKeyAnalyzed();


    /**
     * String resource ids; the current-analysis text is formatted with the track title, and the
     * total-progress text with the count done and the total.
     */
    public abstract int getAnalysisCurrentlyRunningTextRes();

    public abstract int getAnalysisPleaseWaitTextRes();

    public abstract int getCurrentAnalysisTextRes();

    public abstract int getTotalProgressAnalysisTextRes();

}
