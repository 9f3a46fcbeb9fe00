package ru.brivatec;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

/**
 * Client start page. Cities with a price grid (city_usegrid "1") show the vehicle and driver
 * showcase (TTabNewsList); the others show the order form itself (TTabNewsNoGrid).
 */
public class MyFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.myfragment, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if (savedInstanceState != null) return;
        Fragment page = TApplication.city_usegrid.equals("1") ? new TTabNewsList() : new TTabNewsNoGrid();
        getChildFragmentManager().beginTransaction().replace(R.id.myfragment_frame, page).commit();
    }
}
