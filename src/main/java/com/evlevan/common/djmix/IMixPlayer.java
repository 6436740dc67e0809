/*
 * Declares per-deck player control. Every method takes a player number, PLAYER_A or PLAYER_B, to
 * pick the deck. Tracks are loaded with setPlayerTrack and released with unloadTrack, transport
 * goes through setPlayerState, and continuous controls go through setPlayerParameter.
 */
package com.evlevan.common.djmix;

public interface IMixPlayer {
    /**
     * These two numbers are the playerNumber argument of every method below.
     */
    int PLAYER_A = 0;
    int PLAYER_B = 1;

    enum PlayerState {
        PLAY,
        PAUSE,
        STOP
    }

    enum CueState {
        OFF,
        ON,
    }

    /**
     * Values for setPlayerParameter, sent as a double. The SCRATCH_ entries share the same type
     * that scratchEvent takes.
     */
    enum Parameters {
        PITCH_VALUE,
        PITCH_RANGE,
        PITCH_MODE,
        SCRATCH_START,
        SCRATCH_MOVE,
        SCRATCH_END,
        SEEK_TO,
        LOOP,
        LOOP_LENGTH,
        LOOP_MODE,
        BEND,
        BEND_VALUE,
        AUTOCUE_POS_MS,
        BEATGRID_STRETCH,
        BEATGRID_STRETCH_BY_FACTOR,
        BEATGRID_MOVE,
        BEATGRID_SET_BPM,
        BEATGRID_SET_MASTERDOWNBEAT,
        BEATGRID_RESTORE,
        BEATGRID_END_EDITING
    }

    enum LocatorAction {
        TOUCHED_DOWN,
        TOUCHED_UP,
        REMOVE
    }

    /**
     * Subscribable per player through registerListener with a callback name. unRegisterListener
     * takes only the player and the listener object.
     */
    enum ListenableParam {
        POSITION,
        PLAYSTATE,
        CUESTATE,
        CUEPOS,
        NORMALIZED_PITCH,
        PITCH,
        PITCHRANGE,
        PITCHMODE,
        PITCHMODE_REQUEST,
        PITCHBEND,
        PEAK_HAS_CHANGED,
        MASTERDOWNBEAT,
        BEATGRID_BPM,
        BEATGRID_END,
        LOCATORSTATE,
        LOOPINFO,
        LOOPMODE,
        CACHING_PROGRESS,
        MIX_IN_POSITION,
        MIX_OUT_POSITION,
        ABLLINK_DELAY_PLAYBACK
    }

    boolean registerListener(int playerNumber, IMixPlayer.ListenableParam param, String callbackName, Object listener);

    boolean unRegisterListener(int playerNumber, Object listener);

    void scratchEvent(int playerNumber, IMixPlayer.Parameters param, double deltaMs, double eventTimeMs);

    void unloadTrack(int playerNumber);

    boolean setPlayerTrack(int playerNumber, String trackPath, String trackId, int mediaType, long duration);

    void setPlayerParameter(int playerNumber, IMixPlayer.Parameters playerParam, double paramValue);

    void setPlayerState(int playerNumber, PlayerState state);

    PlayerState getPlayerState(int playerNumber);

    void setMasterDownBeat(int playerNumber);

    void syncPlayer(int playerNumber);

    double getPlayerDownBeat(int playerNumber);

    float getPlayerBpm(int playerNumber);

    long getTrackDuration(int playerNumber);

    double setPlayerMixInPos(int playerNumber, double mixInPosMs, boolean relative);

    double setPlayerMixInLength(int playerNumber, double mixInLengthMs, boolean relative);

    double setPlayerMixOutPos(int playerNumber, double mixOutPosMs, boolean relative);

    double setPlayerMixOutLength(int playerNumber, double mixOutLengthMs, boolean relative);

    void locatorAction(int playerNumber, int locatorType, final LocatorAction locatorAction);

    int getLoadingErrorCode(int playerNumber);

    void setDbParams(int playerNumber, double[] dbParams);

    byte[] getPlayerPeakArray(int playerNumber, int index);

    boolean setCueState(int playerNumber, CueState cueState);

    /**
     * DjMixSession.exit calls this after the automix engine and before the media loader and engine
     * shutdown.
     */
    void exit();
}
