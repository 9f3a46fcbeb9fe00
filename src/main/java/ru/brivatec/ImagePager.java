/*
 * Reads a list of picture URLs from the launching intent and shows them in a ViewPager. An
 * anonymous PagerAdapter builds one ImageView per page on demand and fills it through the shared
 * ImageLoader, with one set of display options for all pages. The pager then jumps to the
 * requested page.
 */
package ru.brivatec;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;

/**
 * Full-screen pictures, swiped left and right, opened at extra "pos". The list comes as
 * "imageUrls" (order photos) or "data" (a chat picture).
 */
public class ImagePager extends Activity {

    ArrayList<String> images;
    DisplayImageOptions options;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.imagepager);

        // "imageUrls" is tried first, then "data"; with neither extra the list is empty, so
        // getCount returns 0 and no page is built instead of failing on null.
        images = getIntent().getStringArrayListExtra("imageUrls");
        if (images == null) images = getIntent().getStringArrayListExtra("data");
        if (images == null) images = new ArrayList<>();

        // Shared by every page: a stub while loading, separate pictures for an empty URI and a
        // failed load, memory and disk caching, EXIF orientation applied; RGB_565 takes 2 bytes
        // per pixel instead of 4.
        options = new DisplayImageOptions.Builder()
                .showImageOnLoading(R.drawable.ic_stub)
                .showImageForEmptyUri(R.drawable.ic_empty)
                .showImageOnFail(R.drawable.ic_error)
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .considerExifParams(true)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .build();

        ViewPager pager = (ViewPager) findViewById(R.id.image_pager);
        pager.setAdapter(new PagerAdapter() {
            @Override
            public int getCount() {
                return images.size();
            }

            @Override
            public boolean isViewFromObject(View view, Object object) {
                // instantiateItem returns the very ImageView it added, so identity comparison is
                // enough to match a page to its view.
                return view == object;
            }

            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                ImageView iv = new ImageView(ImagePager.this);
                iv.setBackgroundColor(Color.BLACK);
                iv.setScaleType(ImageView.ScaleType.FIT_CENTER);
                ImageLoader.getInstance().displayImage(images.get(position), iv, options);
                container.addView(iv);
                return iv;
            }

            @Override
            public void destroyItem(ViewGroup container, int position, Object object) {
                // Called for pages the pager drops, so their views leave the container.
                container.removeView((View) object);
            }
        });
        // Without "pos" the first picture opens.
        pager.setCurrentItem(getIntent().getIntExtra("pos", 0));
    }
}
