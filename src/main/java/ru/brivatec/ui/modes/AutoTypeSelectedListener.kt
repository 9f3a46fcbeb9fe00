/*
 * Spinner callback that stores the chosen vehicle type's key in the shared TAppRegmode.fld1_9
 * field.
 */
package ru.brivatec.ui.modes

import android.view.View
import android.widget.AdapterView

import ru.brivatec.TApplication

class AutoTypeSelectedListener:AdapterView.OnItemSelectedListener{
    override fun onItemSelected(parent: AdapterView<*>?, view: View, position: Int,id: Long) {
        // Position indexes auto_types_for_drv directly, so the spinner must list its items in that
        // same order.
        TAppRegmode.fld1_9 = TApplication.auto_types_for_drv[position]["key"].toString()
    }
    override fun onNothingSelected(parent: AdapterView<*>?) {
        // Another interface callback
    }
}
