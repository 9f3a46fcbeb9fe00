package ru.brivatec.adapters;

import android.content.Context;

import java.util.ArrayList;

import ru.brivatec.models.SectionDataModel;

/**
 * The market sections adapter of the order page (TTabNewsNoGrid); it shows sections the same way
 * as RecyclerViewDataAdapter.
 */
public class RecyclerViewDataAdapter2 extends RecyclerViewDataAdapter {

    public RecyclerViewDataAdapter2(Context context, ArrayList<SectionDataModel> dataList) {
        super(context, dataList);
    }
}
