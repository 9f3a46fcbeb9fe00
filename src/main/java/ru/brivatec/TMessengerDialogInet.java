package ru.brivatec;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.myhexaville.smartimagepicker.ImagePicker;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Attaches a photo to the chat message being written (extra "msg"). The chosen picture is saved as
 * a JPEG and handed to TMsg_tab2_inet through outputFile and photo_attach_ready; its send button
 * then uploads it with the text.
 */
public class TMessengerDialogInet extends Activity {

    ImagePicker imagePicker;
    ImageView attach_preview;
    Button attach_ok;
    String photo;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.tmessengerdialoginet);

        ((TextView) findViewById(R.id.attach_msg)).setText(getIntent().getStringExtra("msg"));
        attach_preview = (ImageView) findViewById(R.id.attach_preview);
        imagePicker = new ImagePicker(this, null, null);
        findViewById(R.id.attach_pick).setOnClickListener(v -> imagePicker.choosePicture(true));

        attach_ok = (Button) findViewById(R.id.attach_ok);
        attach_ok.setEnabled(false);
        attach_ok.setOnClickListener(v -> {
            TMsg_tab2_inet.outputFile = photo;
            TMsg_tab2_inet.photo_attach_ready = true;
            finish();
        });

        if (savedInstanceState == null) imagePicker.choosePicture(true);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        imagePicker.handleActivityResult(requestCode, resultCode, data);
        if (requestCode != 200 || resultCode != RESULT_OK || data == null) return;

        photo = saveImage(this, data.getData(), "taxi27_photo.jpg");
        if (photo == null) {
            Toast.makeText(this, "Не удалось открыть фото", Toast.LENGTH_SHORT).show();
            return;
        }
        attach_preview.setImageBitmap(BitmapFactory.decodeFile(photo));
        attach_ok.setEnabled(true);
    }

    /**
     * Copies the picture at uri (content: or file:) into the app's cache as a JPEG at most 1024 px
     * wide, under the given file name. Returns its path, or null when the picture cannot be read.
     */
    public static String saveImage(Context c, Uri uri, String name) {
        if (uri == null) return null;
        try {
            BitmapFactory.Options o = new BitmapFactory.Options();
            o.inJustDecodeBounds = true;
            InputStream in = c.getContentResolver().openInputStream(uri);
            BitmapFactory.decodeStream(in, null, o);
            in.close();
            o.inSampleSize = 1;
            while (o.outWidth / o.inSampleSize > 1024) o.inSampleSize *= 2;
            o.inJustDecodeBounds = false;
            in = c.getContentResolver().openInputStream(uri);
            Bitmap bitmap = BitmapFactory.decodeStream(in, null, o);
            in.close();
            if (bitmap == null) return null;

            File file = new File(c.getCacheDir(), name);
            FileOutputStream out = new FileOutputStream(file);
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
            out.close();
            return file.getPath();
        } catch (IOException | SecurityException e) {
            return null;
        }
    }
}
