/*
 * Abstract AsyncTask subclass with no members, a common base type for the app's background tasks.
 */
package com.syvobex.express.common;

import android.os.AsyncTask;

public abstract class BaseTask<Params, Progress, Result> extends
        AsyncTask<Params, Progress, Result> {
}
