package ru.brivatec;

import android.os.AsyncTask;

import ru.brivatec.utils.NetClient;

/**
 * GET of the absolute URL given as the first parameter, in the background. The result is the
 * body, or null on failure.
 */
public class NetGet extends AsyncTask<String, Void, String> {

    @Override
    protected String doInBackground(String... params) {
        return new NetClient().netGet(params[0]);
    }
}
