/*
 * Same as the first city listener, but writes the chosen city's c_id to TAppRegmode.fld3_6.
 */
package ru.brivatec.ui.modes

import android.view.View
import android.widget.AdapterView

import ru.brivatec.TApplication

class City3SelectedListener:AdapterView.OnItemSelectedListener{
    override fun onItemSelected(parent: AdapterView<*>?, view: View, position: Int,id: Long) {
        // Position must match the gcities order used by the spinner's adapter.
        TAppRegmode.fld3_6 = TApplication.gcities[position]["c_id"].toString()
    }
    override fun onNothingSelected(parent: AdapterView<*>?) {
        // Another interface callback
    }
}
