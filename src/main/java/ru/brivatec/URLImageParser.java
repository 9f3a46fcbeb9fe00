package ru.brivatec;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LevelListDrawable;
import android.text.Html;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;

/**
 * Image getter for Html.fromHtml: each <img> gets an empty placeholder at once; the picture is
 * loaded from its URL in the background, then swapped in and the container text laid out again.
 */
public class URLImageParser implements Html.ImageGetter {

    TextView container;
    Context c;

    public URLImageParser(TextView container, Context c) {
        this.container = container;
        this.c = c;
    }

    @Override
    public Drawable getDrawable(String source) {
        final LevelListDrawable d = new LevelListDrawable();
        d.addLevel(0, 0, new ColorDrawable(Color.TRANSPARENT));
        d.setBounds(0, 0, 0, 0);

        Glide.with(c).asBitmap().load(source).into(new CustomTarget<Bitmap>() {
            @Override
            public void onResourceReady(Bitmap bitmap, Transition<? super Bitmap> transition) {
                d.addLevel(1, 1, new BitmapDrawable(c.getResources(), bitmap));
                d.setBounds(0, 0, bitmap.getWidth(), bitmap.getHeight());
                d.setLevel(1);
                // Setting the same text again makes the TextView measure the new image size.
                container.setText(container.getText());
            }

            @Override
            public void onLoadCleared(Drawable placeholder) {
            }
        });
        return d;
    }
}
