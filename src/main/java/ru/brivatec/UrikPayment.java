/*
 * Screen that e-mails the user's company an invoice for an amount. It shows the user's INN, fills
 * in their e-mail and a default sum of 1000, and on OK sends action cli/emailpayment with uid,
 * toemail and sum through a NetFunc3 task. The context, input fields, running task and progress
 * dialog are static fields, so the task's callbacks reach the current screen through the class
 * rather than through the instance that started the request.
 */
package ru.brivatec;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class UrikPayment extends Activity {

    Activity pr = this;
    /**
     * Set in onCreate to the newest instance; the progress dialog and the result messages are
     * shown on it.
     */
    static Context c;
    boolean country_first_set = false;
    static int country_id;
    static String city_name = "";
    static String city_id = "";
    static String country_id_code = "";
    static String f_type_id, f_sale_id;
    static String country_city_name = "";

    static ArrayList<Map<String, Object>> ListData;
    static EditText tb3_select2, email_field, sum_field;

    static ArrayList<Map<String, Object>> countries, pp_types, pp_sale;
    static Spinner f_select1, f_select2, f_select3;
    static AutoCompleteTextView  autoText;
    static ImageButton  bt_city;
    static Button bt_city_kill;


    /**
     * Kept between calls so that a second request is refused while one is still running.
     */
    static NetFunc3 NetFuncTask;
    static ProgressDialog pdialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_urikpayment);
        c = this;

        TextView inn_txt = (TextView) findViewById(R.id.inn_txt);
        email_field = (EditText) findViewById(R.id.email_field);
        sum_field = (EditText) findViewById(R.id.sum_field);
        inn_txt.setText("Ваш ИНН " + TApplication.usrInfo.urfdata.inn);
        email_field.setText(TApplication.usrInfo.email);
        // Every time the screen is created the sum field starts at 1000.
        sum_field.setText("1000");

        Button bt_cancel = (Button) findViewById(R.id.bt_cancel);
        bt_cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                UrikPayment.this.finish();
            }
        });

        Button bt_ok = (Button) findViewById(R.id.bt_ok);
        bt_ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The static context is passed, so the task is tied to the latest screen instance.
                sendPayment(c);
            }
        });

    }

    @Override
    protected void onDestroy() {
        // A running request's progress dialog closes with the window it was shown on, e.g. on a
        // rotation; the reply then finds it closed and shows its message on the new screen.
        if (pdialog != null) pdialog.dismiss();
        super.onDestroy();
    }


    public static void sendPayment(Context c2) {
        boolean nf_run = true;
        // A request goes out only if no task exists or the last one has FINISHED. For example, a
        // second tap before the reply arrives finds the task RUNNING and does nothing.
        if (NetFuncTask != null && (NetFuncTask.getStatus() != AsyncTask.Status.FINISHED)) nf_run = false;

        if(nf_run) {
            // The fields are read on the UI thread before the task starts, so edits made during
            // the request do not change it.
            final String toemail = email_field.getText().toString();
            final String sum = sum_field.getText().toString();

            // Each argument is a "key=value" string handed to NetFunc3, with the action first.
            NetFuncTask = (NetFunc3) new NetFunc3(c2) {
                // запуск ожидания.....
                @Override
                protected void onPreExecute() {
                    super.onPreExecute();
                    // The dialog is shown on UrikPayment.c, the screen current at that moment.
                    UrikPayment.pdialog = ProgressDialog.show(UrikPayment.c, "", "Выполнение...", true);
                }

                @Override
                protected void onPostExecute(String result) {
                    UrikPayment.pdialog.dismiss();

                    // err_log is a NetFunc3 field; when it is set, no message is shown from this
                    // callback.
                    if (err_log == null) {
                        // An empty reply shows nothing.
                        if (result.length() > 0) {

                            try {
                                JSONObject jsnobject = new JSONObject(result);
                                String res = jsnobject.getString("res");
                                // descr may be missing: an OK without it is still confirmed, and a
                                // refusal without it shows an empty message.
                                String descr = jsnobject.optString("descr");

                                if (res.equals("OK")) {
                                    TApplication.showmessage(UrikPayment.c, "", "Счет отправлен!");
                                }
                                else
                                    {TApplication.showmessage(UrikPayment.c, "", descr);}
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }

                    }

                    // The superclass callback runs after the reply has been handled.
                    super.onPostExecute(result);
                }

            }.execute("action=cli/emailpayment",
                    "uid=" + TApplication.usrInfo.uid,
                    "toemail=" + toemail,
                    "sum=" + sum
            );
        }
    }


}
