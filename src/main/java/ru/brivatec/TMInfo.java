package ru.brivatec;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

/**
 * Information message (TApplication.ShowInfo / ShowInfo2): extra "msg" is the text and "itn" the
 * title. With "close_form" 1, OK closes the app's forms along with the message.
 */
public class TMInfo extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.tminfo);

        final int close_form = getIntent().getIntExtra("close_form", 0);
        String itn = getIntent().getStringExtra("itn");
        TextView info_title = (TextView) findViewById(R.id.info_title);
        info_title.setText(itn);
        if (itn == null || itn.length() == 0) info_title.setVisibility(View.GONE);
        ((TextView) findViewById(R.id.info_msg)).setText(getIntent().getStringExtra("msg"));

        findViewById(R.id.info_ok).setOnClickListener(v -> {
            if (close_form == 1) {
                finishAffinity();
            } else {
                finish();
            }
        });
    }
}
