/*
 * Spinner listener that stores the selected entry's "key" from TApplication.auto_params into
 * NewOrder.aparam, skipping negative positions and doing nothing when the selection clears.
 */
package ru.brivatec

import android.view.View
import android.widget.AdapterView

class AparamItemSelectedListener: AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>, view: View?, position: Int, id: Long) {
                    if (position>=0)
                        NewOrder.aparam = TApplication.auto_params.get(position).get("key").toString()
            }

        override fun onNothingSelected(parent: AdapterView<*>?) {
            // ничего не делаем
        }

}
