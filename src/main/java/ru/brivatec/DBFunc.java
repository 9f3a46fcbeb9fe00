package ru.brivatec;

import android.os.AsyncTask;

/**
 * Base of a screen's background database job (the DB_Task fields); subclasses do the work in
 * doInBackground and show it in onPostExecute.
 */
public abstract class DBFunc extends AsyncTask<String, Void, String> {
}
