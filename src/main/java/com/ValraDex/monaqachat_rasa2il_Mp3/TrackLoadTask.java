/*
 * Subclasses supply only load; doInBackground is final, so every task takes exactly one source.
 */
package com.ValraDex.monaqachat_rasa2il_Mp3;

import android.os.AsyncTask;

/**
 * A track-info look-up a screen runs (and cancels) while its "getting track info" dialog shows: one
 * source in, read on a worker thread, the result handed to the caller's callback on the main thread.
 */
public abstract class TrackLoadTask<Source, Result> extends AsyncTask<Source, Void, Result> {

    @SafeVarargs
    @Override
    protected final Result doInBackground(Source... sources) {
        // Only the first source is used; execute() with none throws ArrayIndexOutOfBoundsException
        // on the worker thread.
        return load(sources[0]);
    }

    protected abstract Result load(Source source);
}
