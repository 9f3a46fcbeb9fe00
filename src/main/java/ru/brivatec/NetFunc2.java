package ru.brivatec;

import android.content.Context;
import android.os.AsyncTask;

import ru.brivatec.utils.NetClient;

/**
 * Messenger request: posts "key=value" parameters (the first "action=APP_IM_...") to im.php in the
 * background. The result is the reply body, or null when the server cannot be reached.
 */
public class NetFunc2 extends AsyncTask<String, Void, String> {

    /** The context is not needed for the request; callers pass their screen's. */
    public NetFunc2(Context context) {
    }

    @Override
    protected String doInBackground(String... params) {
        return NetClient.netPost(TApplication.gv_url_path + "/im.php", params);
    }
}
