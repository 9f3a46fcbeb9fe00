/*
 * One click handler rounds the star rating, refuses a zero, and posts the rating through an
 * anonymous NetFunc3 subclass. The JSON reply, with "res" and "descr", decides between closing the
 * screen and showing the server's message. The send button stays disabled while the request runs,
 * so a second tap cannot post a second rating.
 */
package ru.brivatec;

import android.app.Activity;
import android.os.Bundle;
import android.widget.EditText;
import android.widget.RatingBar;
import android.widget.Toast;

import org.json.JSONException;
import org.json.JSONObject;

import ru.brivatec.ui.order.TOrderView;

/**
 * Rating of a finished order (extra "oid"): 1 to 5 stars and a comment, sent as orders/rew. After
 * it is accepted the order screen no longer offers a rating.
 */
public class RewPage extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.rewpage);
        setTitle("Оценка заказа");

        final String oid = getIntent().getStringExtra("oid");
        final RatingBar rew_rate = (RatingBar) findViewById(R.id.rew_rate);
        final EditText rew_text = (EditText) findViewById(R.id.rew_text);

        findViewById(R.id.rew_send).setOnClickListener(v -> {
            // Half stars round up: 4.5 gives 5, 0.4 gives 0 and is refused below.
            int rate = Math.round(rew_rate.getRating());
            if (rate < 1) {
                Toast.makeText(this, "Поставьте оценку", Toast.LENGTH_SHORT).show();
                return;
            }
            // Re-enabled first in onPostExecute whatever the outcome, so the user can retry after
            // an error.
            v.setEnabled(false);
            new NetFunc3(this) {
                @Override
                protected void onPostExecute(String result) {
                    v.setEnabled(true);
                    // err_log null means NetFunc3 got a body, so result is not null here; an empty
                    // body falls through to the network error message.
                    if (err_log == null && result.length() > 0) {
                        try {
                            JSONObject jobj = new JSONObject(result);
                            String res = jobj.getString("res");
                            String descr = jobj.getString("descr");
                            if (res.equals("OK")) {
                                // Static flag read by the order screen, which then stops offering
                                // the rating.
                                TOrderView.need_rews = false;
                                Toast.makeText(RewPage.this, "Спасибо за оценку!", Toast.LENGTH_SHORT).show();
                                finish();
                            } else {
                                // On any res other than "OK", the server's descr is the message
                                // shown.
                                TApplication.showmessage(RewPage.this, "", descr);
                            }
                        } catch (JSONException e) {
                            // A reply that is not JSON or lacks "res" or "descr" is only logged;
                            // no message is shown and the screen stays open.
                            e.printStackTrace();
                        }
                    } else {
                        TApplication.showmessage(RewPage.this, "", getString(R.string.net_error));
                    }
                    super.onPostExecute(result);
                }
            }.execute("action=orders/rew",
                    "uid=" + TApplication.usrInfo.uid,
                    "oid=" + oid,
                    "rate=" + rate,
                    "text=" + rew_text.getText().toString());
        });
    }
}
