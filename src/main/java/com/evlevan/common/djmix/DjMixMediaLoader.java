/*
 * Queues deck and sampler loads on one loading thread, so they run one at a time in the order
 * asked. Each deck keeps a counter of its latest request; a job whose number is no longer the
 * latest is cancelled when it starts. Sample jobs carry the sampler generation they were queued
 * under, and cancelTasksForSampler raises it. The delegate hears of each load on the calling
 * thread, then on the loading thread, then on the UI thread, where the loader's listeners and the
 * deck's waiting count are also updated.
 */
package com.evlevan.common.djmix;

import android.content.Context;

import com.evlevan.common.media.MediaInfo;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Loads tracks into the decks and samples into the sampler pads through the native player, one
 * load at a time on a loading thread. A deck load that a newer load of the same deck is already
 * waiting behind is cancelled, and so are sample loads queued before cancelTasksForSampler.
 */
public class DjMixMediaLoader extends MixMediaLoader {

    /**
     * One thread means a load never overlaps another, and jobs start in the order they were
     * queued.
     */
    private final ExecutorService loadingThread = Executors.newSingleThreadExecutor();
    /**
     * Sized for two decks, so deckIdx must be 0 or 1.
     */
    private final int[] lastDeckRequest = new int[2];
    /**
     * Volatile because it is raised on the caller's thread and read on the loading thread.
     */
    private volatile int samplerGeneration;

    public DjMixMediaLoader(Context context) {
        super(context);
    }

    @Override
    public void loadMedia(final MediaInfo media, final int deckIdx, LoadingDelegate l, boolean loadInSync) {
        // A default delegate stands in for null, so the calls below need no null checks.
        final LoadingDelegate delegate = l != null ? l : new LoadingDelegate();
        final DjMixDeck deck = djMixDeck[deckIdx];
        // Example: two loads on deck 0 before the thread runs get numbers 1 and 2; the first job
        // finds 1 != 2 and is cancelled, and the second loads.
        final int request = ++lastDeckRequest[deckIdx];
        delegate.onPreExecuteOnCallingThread();
        // Lowered again on the UI thread whether the job loads or is cancelled, so it counts the
        // loads still pending for this deck.
        deck.numWaiting++;
        // Listeners hear of every request, even one later cancelled.
        for (Listener listener : listeners) {
            listener.onMediaLoading(deckIdx, media);
        }
        loadingThread.execute(new Runnable() {
            @Override
            public void run() {
                // Checked when the job runs, not when it was queued, so a newer request made while
                // this one waited cancels it.
                final boolean cancelled = request != lastDeckRequest[deckIdx];
                boolean loaded = false;
                if (cancelled) {
                    delegate.onCancelledOnLoadingThread(false);
                } else {
                    delegate.onPreExecuteOnLoadingThread();
                    // Null media leaves the player as it is and reports a failed load.
                    if (media != null) {
                        // The playing track stops while the deck still holds it, so the stop is told of that track.
                        MixSession.getDjMixInstance().player().setPlayerState(deckIdx, IMixPlayer.PlayerState.STOP);
                        // The deck listens for the analysis before the player starts it.
                        deck.setMedia(media);
                        loaded = MixSession.getDjMixInstance().player().setPlayerTrack(deckIdx, media.filePath, media.mvUniqueId,
                                media.sourceType, (long) media.durationMs);
                        if (!loaded) {
                            // On failure the deck is cleared, so it never keeps a track the player
                            // rejected.
                            deck.setMedia(null);
                        }
                    }
                    delegate.onPostExecuteOnLoadingThread(loaded);
                }
                final boolean isTrackLoaded = loaded;
                // Listener calls and numWaiting changes stay on the UI thread.
                uiThreadHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        deck.numWaiting--;
                        if (cancelled) {
                            delegate.onCancelledOnUIThread(false);
                        } else {
                            for (Listener listener : listeners) {
                                listener.onMediaLoaded(deckIdx, media, isTrackLoaded);
                            }
                            delegate.onPostExecuteOnUIThread(isTrackLoaded);
                        }
                    }
                });
            }
        });
    }

    /**
     * The pad is the player slot DjMixSamplesManager.getSampleIndex(samplerIdx, padIdx); bpm is
     * the sample's own tempo, when known.
     */
    @Override
    public void loadSample(final String filepath, final int samplerIdx, final int padIdx, boolean loop, final double bpm, LoadingDelegate l) {
        final LoadingDelegate delegate = l != null ? l : new LoadingDelegate();
        // Captured when the load is asked for; any later cancelTasksForSampler makes it stale.
        final int generation = samplerGeneration;
        delegate.onPreExecuteOnCallingThread();
        loadingThread.execute(new Runnable() {
            @Override
            public void run() {
                final boolean cancelled = generation != samplerGeneration;
                boolean loaded = false;
                if (cancelled) {
                    delegate.onCancelledOnLoadingThread(false);
                } else {
                    delegate.onPreExecuteOnLoadingThread();
                    int slot = DjMixSamplesManager.getSampleIndex(samplerIdx, padIdx);
                    IMixPlayer player = MixSession.getDjMixInstance().player();
                    // The file path serves as the unique id as well; source type and duration are
                    // passed as 0.
                    loaded = player.setPlayerTrack(slot, filepath, filepath, 0, 0);
                    // A bpm of zero or less is unknown, and the player's own beatgrid is kept.
                    if (loaded && bpm > 0) {
                        player.setPlayerParameter(slot, IMixPlayer.Parameters.BEATGRID_SET_BPM, bpm);
                    }
                    delegate.onPostExecuteOnLoadingThread(loaded);
                }
                final boolean isTrackLoaded = loaded;
                uiThreadHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (cancelled) {
                            delegate.onCancelledOnUIThread(false);
                        } else {
                            delegate.onPostExecuteOnUIThread(isTrackLoaded);
                        }
                    }
                });
            }
        });
    }

    @Override
    public void cancelTasksForSampler() {
        // Cancels only sample jobs that have not started; a load already running completes.
        samplerGeneration++;
    }

    @Override
    public void exit(MixSession mixSession) {
        super.exit(mixSession);
        // Jobs still queued are dropped, so their delegates get no further callback.
        loadingThread.shutdownNow();
    }
}
