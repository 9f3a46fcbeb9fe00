// Stand-in for SmartImagePicker's ImagePicker: starts a gallery/camera chooser or the camera for request 200; a photo's Uri is handed back as the result's data.
package com.myhexaville.smartimagepicker;

import android.Manifest;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;

import androidx.annotation.Nullable;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.List;

public class ImagePicker {

    private static final int REQUEST_CODE = 200;
    private static final int PERMISSION_REQUEST_CODE = 100;

    private final Activity activity;
    private final Fragment fragment;
    private final OnImagePickedListener listener;
    // The MediaStore row the camera was told to write into, until its result arrives.
    private Uri cameraUri;

    public ImagePicker(Activity activity, @Nullable Fragment fragment, @Nullable OnImagePickedListener listener) {
        this.activity = activity;
        this.fragment = fragment;
        this.listener = listener;
    }

    /** Gallery chooser; the camera is offered beside it when asked for and allowed. */
    public void choosePicture(boolean includeCamera) {
        dropCameraRow();
        Intent gallery = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        Intent chooser = Intent.createChooser(gallery, "Выберите изображение");
        if (includeCamera && missingPermissions().isEmpty()) {
            Intent camera = cameraIntent();
            if (camera != null) chooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Intent[]{camera});
        }
        activity.startActivityForResult(chooser, REQUEST_CODE);
    }

    /** The camera alone. Missing permissions are asked for first (request 100); the user then tries again. */
    public void openCamera() {
        dropCameraRow();
        List<String> missing = missingPermissions();
        if (!missing.isEmpty()) {
            String[] perms = missing.toArray(new String[0]);
            if (fragment != null) fragment.requestPermissions(perms, PERMISSION_REQUEST_CODE);
            else ActivityCompat.requestPermissions(activity, perms, PERMISSION_REQUEST_CODE);
            return;
        }
        Intent camera = cameraIntent();
        if (camera == null) return;
        try {
            activity.startActivityForResult(camera, REQUEST_CODE);
        } catch (ActivityNotFoundException e) {
            dropCameraRow();
        }
    }

    /**
     * When the camera took the picture, its Uri is put into data so that the caller reads it with
     * data.getData().
     */
    public void handleActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        if (requestCode != REQUEST_CODE) return;

        Uri shot = cameraUri;
        cameraUri = null;
        boolean ok = resultCode == Activity.RESULT_OK;
        if (ok && data != null && data.getData() == null && shot != null) data.setData(shot);
        // A cancelled pick or a gallery pick leaves the camera's row unused. A camera that returns no
        // intent at all still wrote the row, which is kept.
        if (shot != null && (!ok || (data != null && !shot.equals(data.getData())))) {
            activity.getContentResolver().delete(shot, null, null);
        }
        if (ok && data != null && data.getData() != null && listener != null) {
            listener.onImagePicked(data.getData());
        }
    }

    // ACTION_IMAGE_CAPTURE writing into a new MediaStore row, so that the result can be resolved like
    // a gallery pick. Null when no row can be made.
    private Intent cameraIntent() {
        ContentValues values = new ContentValues();
        values.put(MediaStore.Images.Media.DISPLAY_NAME, "IMG_" + System.currentTimeMillis() + ".jpg");
        values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
        try {
            cameraUri = activity.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        } catch (RuntimeException e) {
            cameraUri = null;
        }
        if (cameraUri == null) return null;
        Intent camera = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        camera.putExtra(MediaStore.EXTRA_OUTPUT, cameraUri);
        camera.setClipData(ClipData.newRawUri("", cameraUri));
        camera.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        return camera;
    }

    private List<String> missingPermissions() {
        List<String> needed = new ArrayList<>();
        needed.add(Manifest.permission.CAMERA);
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) needed.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        List<String> missing = new ArrayList<>();
        for (String p : needed) {
            if (ContextCompat.checkSelfPermission(activity, p) != PackageManager.PERMISSION_GRANTED) missing.add(p);
        }
        return missing;
    }

    private void dropCameraRow() {
        if (cameraUri != null) {
            activity.getContentResolver().delete(cameraUri, null, null);
            cameraUri = null;
        }
    }
}
