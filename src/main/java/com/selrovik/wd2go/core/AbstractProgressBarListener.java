/*
 * Base progress listener whose five boolean callbacks each return one shared running flag, so
 * after stop every later callback reports false until reset sets it true again. Subclasses
 * override only the callbacks they need.
 */
package com.selrovik.wd2go.core;

import com.selrovik.wd2go.model.WdActivity;

public abstract class AbstractProgressBarListener implements WdProgressBarListener{
    protected boolean running=true;

    public void stop(){
        running=false;
    }

    public void reset(){
        running=true;
    }

    @Override
    public boolean onPrepare(WdActivity activity) {
        return running;
    }

    @Override
    public boolean onProgress(WdActivity activity, long bytes) {
        return running;
    }

    @Override
    public boolean onCompleted(WdActivity activity) {
        return running;
    }

    @Override
    public boolean onFailed(WdActivity activity) {
        return running;
    }

    @Override
    public boolean onWarning(WdActivity activity) {
        return running;
    }

    /**
     * Does nothing by default; subclasses override it to react to task count changes.
     */
    @Override
    public void onTaskCountUpdate(int taskSize, WdActivity lastActivity) {

    }
}
