package ru.brivatec;

import android.app.Activity;
import android.os.Bundle;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import java.util.ArrayList;
import java.util.Map;

import ru.brivatec.ui.order.TOrderView;

/**
 * Cancel-reason chooser for the open order. The reasons come from app/preload (cancel_reasons,
 * maps with "id" and "name"); the chosen id goes to TOrderView.cancelOrder.
 */
public class OCancelDialog extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ocanceldialog);
        setTitle("Причина отмены");

        final ArrayList<Map<String, Object>> reasons = new ArrayList<>(TApplication.cancel_reasons);

        ListView list = (ListView) findViewById(R.id.cancel_list);
        list.setAdapter(new SimpleAdapter(this, reasons, android.R.layout.simple_list_item_1,
                new String[]{"name"}, new int[]{android.R.id.text1}));
        list.setOnItemClickListener((parent, view, position, id) -> {
            TOrderView.cancelOrder(reasons.get(position).get("id").toString());
            finish();
        });
    }
}
