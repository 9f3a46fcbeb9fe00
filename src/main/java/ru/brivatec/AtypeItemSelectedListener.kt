/*
 * Spinner listener that copies the chosen TApplication.auto_types "key" into NewOrder.atype, then
 * always moves the parameter spinner to the last auto_params entry, which its adapter hides.
 */
package ru.brivatec

import android.view.View
import android.widget.AdapterView

class AtypeItemSelectedListener: AdapterView.OnItemSelectedListener {
    override fun onItemSelected(parent: AdapterView<*>, view: View?, position: Int, id: Long) {
        if (position>=0)
            NewOrder.atype = TApplication.auto_types.get(position).get("key").toString()
        NewOrder.f_select3.setSelection(TApplication.auto_params.size - 1)
    }

    override fun onNothingSelected(parent: AdapterView<*>?) {
        // ничего не делаем
    }
}
