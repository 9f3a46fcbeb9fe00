/*
 * Settings screen that shows the app version and offers a button to reset the current account
 * session. Clicking the button shows a confirmation dialog built from ad. Confirming clears
 * authorization through TApplication.KillAuth with the stored context c, then restarts the main
 * screen. Both the Back key and the action-bar home arrow close this screen.
 */
package ru.brivatec;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Map;

public class SettingsPage extends Activity {
    /**
     * Assigned in onCreate and read later by the dialog's positive button, which receives no
     * Activity of its own.
     */
    static Context c;

    Activity pr;
    static EditText editText1;
    ListView settList;
    ArrayList<Map<String,Object>> data;

    /**
     * Static and assigned in onCreate after the button listener is registered; the listener reads
     * it only on a click, by which time it is set.
     */
    static MyAlertDialog ad;

    {pr=this;};

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getActionBar().setHomeButtonEnabled(true);
        getActionBar().setDisplayHomeAsUpEnabled(true); /* Активируем стрелку Up-Title */

        setContentView(R.layout.settings);

        c=this;

        TextView version=(TextView)this.findViewById(R.id.app_ver);
        version.setText("v"+TApplication.app_ver_name);

        Button bt_sett1=(Button)this.findViewById(R.id.bt_sett1);

        bt_sett1.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                // The dialog returned by ad.create() is kept in the static dlg.
                dlg = ad.create(); /* Показываем диалог выхода из учетной записи */
                dlg.show();
                // The message view is looked up only after show(), because the dialog's content
                // views exist only once it is shown.
                TextView tv = (TextView) dlg.findViewById(android.R.id.message);
                tv.setGravity(Gravity.CENTER); } /* Выравниваем текст сообщения по центру окна*/
        });

        ad = new MyAlertDialog(this); /* диалог выхода из учетной записи */
        ad.setMessage("Текущая сессия аккаунта будет сброшена для нового входа по номеру телефона, при этом данные учетной записи «Демо Перевозки» по текущему номеру сохраняться.\nПродолжить?");
        // Answering "Да" resets the session and reloads the main form; "Нет" and cancelling do
        // nothing beyond closing the dialog.
        ad.setPositiveButton("Да", new DialogInterface.OnClickListener() { public void onClick(DialogInterface dialog, int id) {
            TApplication.KillAuth(c);
            MainActivity.MainRestart(); /* Рестартим главную форму для перезагрузки текунего профиля авторизации */
        }});
        ad.setOnCancelListener(new DialogInterface.OnCancelListener() { @Override public void onCancel(DialogInterface dialog) {}});
        ad.setNegativeButton("Нет", new DialogInterface.OnClickListener() { public void onClick(DialogInterface dialog, int id) {}});
    }

    @Override public void onBackPressed() { finish(); } /* финишируем */

    /**
     * android.R.id.home is the Up arrow enabled above, so it closes the screen the same way as
     * Back.
     */
    @Override public boolean onOptionsItemSelected(MenuItem item) { switch (item.getItemId()) { case android.R.id.home:  finish(); return true; }
        return super.onOptionsItemSelected(item);
    }

    static AlertDialog dlg;

    private class CustomTextWatcher implements TextWatcher { protected EditText ed;
        public CustomTextWatcher(EditText ed) { this.ed = ed; }
        public void afterTextChanged(Editable s) {}
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
        public void onTextChanged(CharSequence s, int start, int before, int count) {}
    }

}
