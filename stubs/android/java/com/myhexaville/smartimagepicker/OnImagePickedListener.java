// Stand-in for SmartImagePicker's OnImagePickedListener: told the Uri of a picked or taken picture.
package com.myhexaville.smartimagepicker;

import android.net.Uri;

public interface OnImagePickedListener {
    void onImagePicked(Uri imageUri);
}
