package ru.brivatec;

import android.app.AlertDialog;
import android.content.Context;

/**
 * AlertDialog.Builder that carries a tag (order id, update mode, selected row) to its button
 * handlers. The tag is "" until setTag is called.
 */
public class MyAlertDialog extends AlertDialog.Builder {

    private Object tag = "";

    public MyAlertDialog(Context context) {
        super(context);
    }

    public void setTag(Object tag) {
        this.tag = tag;
    }

    public Object getTag() {
        return tag;
    }
}
