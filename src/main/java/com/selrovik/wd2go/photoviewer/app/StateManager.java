/*
 * Keeps the host's viewer states on a stack of entries, each pairing a state with its start data.
 * push creates a state by reflection, pauses the old top, links a ResultEntry between the two,
 * then initializes, creates and, if the host is resumed, resumes the new state. finishState pops
 * and destroys the top, delivers its result to the state below, and resumes that one. mIsResumed
 * follows the host's resume and pause and decides whether states get onResume or onPause.
 * saveState and restoreFromState write and rebuild the stack as class, data, saved bundle and
 * request code.
 */
package com.selrovik.wd2go.photoviewer.app;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.Menu;
import android.view.MenuItem;

import com.selrovik.wd2go.photoviewer.util.Log;

import java.util.Stack;

/**
 * The stack of viewer states of one host (PhotoViewerActivity or a gallery fragment). Only the top
 * state is resumed, gets the menu and back key. When the last state of an activity host finishes,
 * the activity finishes with that state's result; a fragment host keeps its last state.
 */
public class StateManager {
    private static final String TAG = Log.getTag(StateManager.class);
    private static final String KEY_MAIN = "activity-state";
    private static final String KEY_CLASS = "class";
    private static final String KEY_DATA = "data";
    private static final String KEY_STATE = "bundle";
    private static final String KEY_REQUEST = "request-code";

    private final GalleryInterface mContext;
    private final Stack<StateEntry> mStack = new Stack<StateEntry>();
    /**
     * Mirrors the host: pushes and pops only resume or pause states while this is true.
     */
    private boolean mIsResumed = false;

    private static class StateEntry {
        /**
         * Kept so that saveState can write each state's start data back out.
         */
        final Bundle data;
        final ActivityState state;

        StateEntry(Bundle data, ActivityState state) {
            this.data = data;
            this.state = state;
        }
    }

    public StateManager(GalleryInterface context) {
        mContext = context;
    }

    public void startState(Class<? extends ActivityState> klass, Bundle data) {
        push(klass, data, null);
    }

    /**
     * The new state's setStateResult values reach the current top state's onStateResult, under
     * requestCode, when the new state finishes.
     */
    public void startStateForResult(Class<? extends ActivityState> klass, int requestCode, Bundle data) {
        ActivityState.ResultEntry entry = new ActivityState.ResultEntry();
        entry.requestCode = requestCode;
        push(klass, data, entry);
    }

    private void push(Class<? extends ActivityState> klass, Bundle data, ActivityState.ResultEntry result) {
        ActivityState state = newState(klass);
        if (!mStack.isEmpty()) {
            ActivityState top = getTopState();
            // The same ResultEntry object becomes the new state's mResult, so what the new state
            // sets shows up here when it finishes. With startState the entry is null, and no
            // result is delivered.
            top.mReceivedResults = result;
            if (mIsResumed) {
                top.onPause();
            }
        } else {
            // the bottom state's result is the host activity's
            result = new ActivityState.ResultEntry();
        }
        state.mResult = result;
        // Initialized before onCreate so the state has its host and data there.
        state.initialize(mContext, data);
        mStack.push(new StateEntry(data, state));
        state.onCreate(data, null);
        if (mIsResumed) {
            state.onResume();
        }
        // Invalidating the menu makes Android ask the new top state for its options menu.
        refreshMenu();
    }

    private ActivityState newState(Class<? extends ActivityState> klass) {
        try {
            // Needs a public no-argument constructor; any failure becomes a RuntimeException
            // naming the class.
            return klass.newInstance();
        } catch (Exception e) {
            throw new RuntimeException("cannot create " + klass, e);
        }
    }

    public void finishState(ActivityState state) {
        // Only the top state can finish; any other call is logged and ignored.
        if (mStack.isEmpty() || mStack.peek().state != state) {
            Log.w(TAG, "finishState: not the top state " + state);
            return;
        }
        // For an activity host, the result is set and finish is requested, and the state is still
        // popped and destroyed below. A fragment host returns before popping.
        if (mStack.size() == 1) {
            if (!(mContext instanceof Activity)) {
                Log.w(TAG, "finishState: a fragment keeps its last state");
                return;
            }
            Activity activity = (Activity) mContext;
            activity.setResult(state.mResult.resultCode, state.mResult.resultData);
            activity.finish();
        }
        mStack.pop();
        if (mIsResumed) {
            state.onPause();
        }
        state.onDestroy();
        if (!mStack.isEmpty()) {
            ActivityState top = getTopState();
            // Taken and cleared, so a result is delivered once.
            ActivityState.ResultEntry result = top.mReceivedResults;
            top.mReceivedResults = null;
            if (result != null) {
                // The result arrives before onResume, so the state below can act on it before it
                // is shown again.
                top.onStateResult(result.requestCode, result.resultCode, result.resultData);
            }
            if (mIsResumed) {
                top.onResume();
            }
        }
        refreshMenu();
    }

    private void refreshMenu() {
        if (mContext instanceof Activity) {
            ((Activity) mContext).invalidateOptionsMenu();
        }
    }

    public boolean createOptionsMenu(Menu menu) {
        // With an empty stack there is no menu.
        return !mStack.isEmpty() && getTopState().onCreateActionBar(menu);
    }

    public boolean itemSelected(MenuItem item) {
        return !mStack.isEmpty() && getTopState().onItemSelected(item);
    }

    public void onBackPressed() {
        if (!mStack.isEmpty()) {
            getTopState().onBackPressed();
        }
    }

    /**
     * Results of activities and permission requests started by the top state.
     */
    public void notifyActivityResult(int requestCode, int resultCode, Intent data) {
        if (!mStack.isEmpty()) {
            getTopState().onStateResult(requestCode, resultCode, data);
        }
    }

    public void resume() {
        // A repeated call does nothing, so the top state is never resumed twice.
        if (mIsResumed) {
            return;
        }
        mIsResumed = true;
        if (!mStack.isEmpty()) {
            getTopState().onResume();
        }
    }

    public void pause() {
        if (!mIsResumed) {
            return;
        }
        mIsResumed = false;
        if (!mStack.isEmpty()) {
            getTopState().onPause();
        }
    }

    public void destroy() {
        while (!mStack.isEmpty()) {
            // Pops from the top down and calls only onDestroy; the pausing is left to pause().
            mStack.pop().state.onDestroy();
        }
    }

    public int getStateCount() {
        return mStack.size();
    }

    public ActivityState getTopState() {
        // Throws on an empty stack; the public callers here check isEmpty first.
        return mStack.peek().state;
    }

    public void saveState(Bundle outState) {
        Parcelable[] list = new Parcelable[mStack.size()];
        int i = 0;
        // A Stack iterates bottom first, so the array lists states in push order.
        for (StateEntry entry : mStack) {
            Bundle bundle = new Bundle();
            bundle.putSerializable(KEY_CLASS, entry.state.getClass());
            bundle.putBundle(KEY_DATA, entry.data);
            Bundle state = new Bundle();
            entry.state.onSaveState(state);
            bundle.putBundle(KEY_STATE, state);
            // Only the request code is saved; the result code and data a state has set are not.
            if (entry.state.mResult != null) {
                bundle.putInt(KEY_REQUEST, entry.state.mResult.requestCode);
            }
            list[i++] = bundle;
        }
        outState.putParcelableArray(KEY_MAIN, list);
    }

    /**
     * Builds the states saveState wrote, bottom first, each state's result, if any, again going to the one
     * below; they resume with the host.
     */
    @SuppressWarnings("unchecked")
    public void restoreFromState(Bundle inState) {
        Parcelable[] list = inState.getParcelableArray(KEY_MAIN);
        if (list == null) {
            return;
        }
        // Bottom first, matching saveState's order.
        for (Parcelable parcelable : list) {
            Bundle bundle = (Bundle) parcelable;
            Class<? extends ActivityState> klass =
                    (Class<? extends ActivityState>) bundle.getSerializable(KEY_CLASS);
            Bundle data = bundle.getBundle(KEY_DATA);
            ActivityState state = newState(klass);
            if (bundle.containsKey(KEY_REQUEST)) {
                state.mResult = new ActivityState.ResultEntry();
                state.mResult.requestCode = bundle.getInt(KEY_REQUEST);
            }
            if (!mStack.isEmpty()) {
                // Links the new state's entry to the state below, as push does.
                getTopState().mReceivedResults = state.mResult;
            }
            state.initialize(mContext, data);
            // No onResume here: when the host later calls resume(), only the top state is resumed.
            state.onCreate(data, bundle.getBundle(KEY_STATE));
            mStack.push(new StateEntry(data, state));
        }
    }
}
