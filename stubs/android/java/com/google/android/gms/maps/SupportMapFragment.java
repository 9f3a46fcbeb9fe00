// Stand-in for Google Maps SupportMapFragment: a plain light panel that names the camera and hands out one GoogleMap.
package com.google.android.gms.maps;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

public class SupportMapFragment extends Fragment {
    private GoogleMap map;
    private TextView label;

    public SupportMapFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        FrameLayout frame = new FrameLayout(inflater.getContext());
        frame.setBackgroundColor(0xFFE6EEF0);
        label = new TextView(inflater.getContext());
        label.setTextColor(0xFF37474F);
        label.setGravity(Gravity.CENTER);
        label.setText("Map");
        frame.addView(label, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        if (map != null) describe(map);
        return frame;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        label = null;
    }

    /** Hands this fragment's map to the callback on the main thread, after the current work. */
    public void getMapAsync(OnMapReadyCallback callback) {
        if (map == null) map = new GoogleMap(this);
        GoogleMap ready = map;
        new Handler(Looper.getMainLooper()).post(() -> callback.onMapReady(ready));
    }

    void describe(GoogleMap map) {
        if (label != null) label.setText(map.summary());
    }
}
