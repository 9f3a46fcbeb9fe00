package ru.brivatec.ui.modes

import android.view.View
import android.widget.AdapterView

class CmarkSelectedListener:AdapterView.OnItemSelectedListener{
    override fun onItemSelected(parent: AdapterView<*>?, view: View, position: Int,id: Long) {
        // Stores the mark's cmName text from TAppMode.carmarks at the spinner position.
        TAppRegmode.fld1_10 = TAppMode.carmarks[position]["cmName"].toString()
    }
    override fun onNothingSelected(parent: AdapterView<*>?) {
    }
}
