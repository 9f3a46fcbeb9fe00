package ru.brivatec;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.widget.Button;

import androidx.fragment.app.DialogFragment;

import java.util.Calendar;

/**
 * Writes the picked date as dd.MM.yyyy into the button with id elementId and into the order date
 * of NewOrder and TTabNewsNoGrid (sent as dtime). Call setElement before showing, and setDate
 * (month 0-based) to preset the date.
 */
public class DatePicker extends DialogFragment implements DatePickerDialog.OnDateSetListener {

    int elementId;

    public void setElement(int id) {
        elementId = id;
    }

    int day = 0;
    int month = 0;
    int year = 0;

    public void setDate(int d, int m, int y) {
        day = d;
        month = m;
        year = y;
    }

    public Dialog picker;
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // A fragment recreated after rotation gets its button and date back from onSaveInstanceState.
        if (savedInstanceState != null) {
            elementId = savedInstanceState.getInt("elementId");
            setDate(savedInstanceState.getInt("day"), savedInstanceState.getInt("month"), savedInstanceState.getInt("year"));
        }
        final Calendar c = Calendar.getInstance();
        picker = new DatePickerDialog(getActivity(), this,
                c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));

        picker.setTitle("Выберите дату");
        return picker;
    }


    @Override
    public void onStart() {
        super.onStart();
        AlertDialog d = (AlertDialog) getDialog();

        Button ok = d.getButton(Dialog.BUTTON_POSITIVE);
        ok.setText("Готово");

        if (year > 0) ((DatePickerDialog) picker).updateDate(year, month, day);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("elementId", elementId);
        outState.putInt("day", day);
        outState.putInt("month", month);
        outState.putInt("year", year);
    }

    @Override
    public void onDateSet(android.widget.DatePicker view, int y, int m, int d) {
        Button bt = getActivity().findViewById(elementId);
        // Zero-padded: 5, 2 (March), 2024 gives "05.03.2024".
        String tx = (d < 10 ? "0" : "") + d + "." + (m < 9 ? "0" : "") + (m + 1) + "." + y;

        bt.setText(tx);
        NewOrder.order_date = tx;
        TTabNewsNoGrid.order_date = tx;
    }
}
