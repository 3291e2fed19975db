/*
 * Wraps MediaPlayer so that each overridden call records in mState the state it leaves the player
 * in, and getState, isStarted and isEmpty read that field instead of asking the player. Each
 * override calls super first and sets the state only after it returns, so a call that throws
 * leaves the recorded state as it was.
 */
package common.lib.media;

import android.media.MediaPlayer;

import java.io.IOException;

/**
 * A MediaPlayer that keeps the state its own calls put it in, so callers can ask without the
 * player throwing in a state that doesn't allow the question.
 */
public class StatefulMediaPlayer extends MediaPlayer {

    /**
     * No state marks a finished prepare: LOADING holds from prepareAsync until start moves it to
     * STARTED.
     */
    public enum MPStates {
        EMPTY, CREATED, LOADING, STARTED, PAUSED, STOPPED
    }

    private MPStates mState = MPStates.EMPTY;

    public StatefulMediaPlayer() {
        super();
    }

    public MPStates getState() {
        return mState;
    }

    public boolean isStarted() {
        return mState == MPStates.STARTED;
    }

    public boolean isEmpty() {
        return mState == MPStates.EMPTY;
    }

    @Override
    public void setDataSource(String path) throws IOException, IllegalArgumentException, SecurityException, IllegalStateException {
        super.setDataSource(path);
        mState = MPStates.CREATED;
    }

    @Override
    public void prepareAsync() throws IllegalStateException {
        super.prepareAsync();
        mState = MPStates.LOADING;
    }

    @Override
    public void start() throws IllegalStateException {
        super.start();
        mState = MPStates.STARTED;
    }

    @Override
    public void pause() throws IllegalStateException {
        super.pause();
        mState = MPStates.PAUSED;
    }

    @Override
    public void stop() throws IllegalStateException {
        super.stop();
        mState = MPStates.STOPPED;
    }

    @Override
    public void reset() {
        super.reset();
        mState = MPStates.EMPTY;
    }

    /**
     * EMPTY follows both reset and release, so the recorded state doesn't tell the two apart.
     */
    @Override
    public void release() {
        super.release();
        mState = MPStates.EMPTY;
    }
}
