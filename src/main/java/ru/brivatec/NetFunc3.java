package ru.brivatec;

import android.content.Context;
import android.os.AsyncTask;

import ru.brivatec.utils.NetClient;

/**
 * Posts "key=value" parameters (the first "action=group/op") to connector.php in the background.
 * Subclasses read the reply in onPostExecute: err_log is null on success, when the result is the
 * body; when the server cannot be reached err_log holds the message and the result is null.
 */
public class NetFunc3 extends AsyncTask<String, Void, String> {

    private Context mContext;
    public String err_log = null;

    public NetFunc3(Context context) {
        mContext = context;
    }

    @Override
    protected String doInBackground(String... params) {
        String res = NetClient.netPost(TApplication.gv_url_path + "/connector.php", params);
        err_log = res == null ? mContext.getString(R.string.net_error) : null;
        return res;
    }
}
