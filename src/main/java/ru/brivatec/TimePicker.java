package ru.brivatec;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.os.Bundle;
import android.widget.Button;

import androidx.fragment.app.DialogFragment;

import java.util.Calendar;

/**
 * Writes the picked time into the button with id elementId and into the order time of NewOrder and
 * TTabNewsNoGrid (order_h/order_m). Call setElement before showing, and setTime to preset the time.
 */
public class TimePicker extends DialogFragment implements TimePickerDialog.OnTimeSetListener {

    int elementId;

    public void setElement(int id) {
        elementId = id;
    }

    int hour = 0;
    int minute = 0;

    public void setTime(int hr, int min) {
        hour = hr;
        minute = min;
    }

    public Dialog picker;
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // A fragment recreated after rotation gets its button and time back from onSaveInstanceState.
        if (savedInstanceState != null) {
            elementId = savedInstanceState.getInt("elementId");
            setTime(savedInstanceState.getInt("hour"), savedInstanceState.getInt("minute"));
        }
        final Calendar c = Calendar.getInstance();
        int hour = c.get(Calendar.HOUR_OF_DAY);
        int minute = c.get(Calendar.MINUTE);
        // Starts at the current time in 24-hour mode. onStart then replaces it with hour/minute
        // from setTime, or 0:00 if setTime was never called.
        picker = new TimePickerDialog(getActivity(), this,
                hour, minute, true);

        picker.setTitle("Выберите время");
        return picker;
    }


    @Override
    public void onStart() {
        super.onStart();
        AlertDialog d = (AlertDialog) getDialog();

        Button ok = d.getButton(Dialog.BUTTON_POSITIVE);
        ok.setText("Готово"); // get referrence to ok button and set text

        ((TimePickerDialog) picker).updateTime(hour, minute);
    }


    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("elementId", elementId);
        outState.putInt("hour", hour);
        outState.putInt("minute", minute);
    }

    @Override
    public void onTimeSet(android.widget.TimePicker view, int hourOfDay, int minute) {
        Button bt = getActivity().findViewById(elementId);
        String tx = "";
        // Button text is zero-padded: 9 and 5 give "09:05". The order fields get "9" and "5"
        // without padding.
        if(hourOfDay<10) tx = "0"+String.valueOf(hourOfDay)+":"; else tx = String.valueOf(hourOfDay)+":";
        if(minute<10) tx = tx+"0"+String.valueOf(minute); else tx = tx+String.valueOf(minute);

        bt.setText(tx); // set string for button
        NewOrder.order_h = String.valueOf(hourOfDay);
        NewOrder.order_m = String.valueOf(minute);
        TTabNewsNoGrid.order_h = NewOrder.order_h;
        TTabNewsNoGrid.order_m = NewOrder.order_m;
    }
}
