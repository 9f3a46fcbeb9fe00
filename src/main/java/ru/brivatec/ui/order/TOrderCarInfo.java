package ru.brivatec.ui.order;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.Map;

import ru.brivatec.R;

/**
 * Read-only car of the assigned driver: the car photo and one name/value pair per car parameter.
 * TOrderView fills car_photo and carsparams from the order and calls setCarParams.
 */
public class TOrderCarInfo extends Fragment {

    public static String car_photo = "";
    public static ArrayList<Map<String, Object>> carsparams = new ArrayList<>();
    static Context c;
    static ImageView oc_car_photo;
    static LinearLayout oc_items;
    static DisplayImageOptions options;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.torder_carinfo, container, false);
        c = v.getContext();
        options = new DisplayImageOptions.Builder()
                .showImageOnLoading(R.drawable.ic_stub)
                .showImageForEmptyUri(R.drawable.ic_empty)
                .showImageOnFail(R.drawable.ic_empty)
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .considerExifParams(true)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .build();
        oc_car_photo = (ImageView) v.findViewById(R.id.oc_car_photo);
        oc_items = (LinearLayout) v.findViewById(R.id.oc_items);
        setCarParams();
        return v;
    }

    /**
     * Shows car_photo and carsparams (maps with "name" and "value"). Before the view exists it only
     * leaves the data for onCreateView.
     */
    public static void setCarParams() {
        if (oc_items == null) return;
        ImageLoader.getInstance().displayImage(car_photo, oc_car_photo, options);
        oc_items.removeAllViews();
        for (Map<String, Object> item : carsparams) {
            TextView name = new TextView(c);
            name.setText(item.get("name").toString());
            name.setTypeface(null, Typeface.BOLD);
            oc_items.addView(name);

            TextView value = new TextView(c);
            value.setText(item.get("value").toString());
            oc_items.addView(value);
        }
    }
}
