/*
 * Lets a user attach a photo, send it to the API as a multipart POST, and then shows the profile
 * tabs once the server accepts it. onCreateView wires two buttons. bt_car_photo2 clears the
 * capture state held in TProfile and opens its camera picker. bt_ok checks that d_pri_photo holds
 * a path before starting SaveProfile. SaveProfile shows a progress dialog, uploads on a worker
 * thread through uploadFile (which shrinks the image with getFileBody), and reads the JSON reply
 * back on the UI thread. The context, views and dialog are kept in static fields shared by every
 * instance of the class.
 */
package ru.brivatec.ui.profile;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.pnikosis.materialishprogress.ProgressWheel;

import info.androidhive.camerafileupload.AndroidMultiPartEntity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.Charset;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

import ru.brivatec.MyAlertDialog;
import ru.brivatec.R;
import ru.brivatec.TApplication;

public class TPpriStatus extends Fragment {
    private final static int CROP_FROM_CAMERA=2;
    private static final int  RESULT_LOAD_IMAGE = 1;
    private final static int NOTIFY_ID = 101;
    private static final int CAMERA_REQUEST = 1888;
    static String atype="0";
    /**
     * Set from the inflated view in onCreateView and later cast to Activity in onPreExecute, so
     * the fragment must be hosted by an Activity context; SaveProfile also uses it for dialogs,
     * strings and toasts.
     */
    static Context c;
    static ImageButton bt_ava, bt_car_photo2;
    static Spinner datype;
    static MyAlertDialog ad ;
    static MyAlertDialog ad0 ;
    static DisplayImageOptions options;
    static ProgressWheel progressBar;
    static ProgressDialog pdialog;
    View v;
    /**
     * Byte length of the multipart body, assigned just before the request runs so the progress
     * listener can turn sent bytes into a percentage; it is 0 until then.
     */
    long totalSize = 0;
    protected ImageLoader imageLoader = ImageLoader.getInstance();
    static LinearLayout ditems;
    static String d_pri_photo;
    String ava_path = "";
    boolean ava_exists=false;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        v = inflater.inflate(R.layout.profile_pri_status, container, false);
        c = v.getContext();

        bt_car_photo2 = (ImageButton) v.findViewById(R.id.bt_car_photo2);

        // Shows a stub while loading and an empty icon for missing or failed images, caches in
        // memory and on disk, honours EXIF rotation and decodes as RGB_565.
        options = new DisplayImageOptions.Builder()
                .showImageOnLoading(R.drawable.ic_stub)
                .showImageForEmptyUri(R.drawable.ic_empty)
                .showImageOnFail(R.drawable.ic_empty)
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .considerExifParams(true)
                .bitmapConfig(Bitmap.Config.RGB_565)


                .build();

        ditems = (LinearLayout) v.findViewById(R.id.ditems);
        Button bt_ok = (Button) v.findViewById(R.id.bt_ok);
        bt_ok.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) { // Отправка данных на сервер
                String err =null;

                if (d_pri_photo==null || d_pri_photo.length() <=0) {
                    err="Не добавлено фото!";
                }


                // Validation stops here with a message dialog, so neither the request nor the
                // progress dialog starts without a photo.
                if (err != null) {
                    TApplication.showmessage(c, "", err);
                    return;
                }


                // A fresh task is created on every click because an AsyncTask instance can be
                // executed only once.
                new  SaveProfile().execute();

            }
        });

        bt_car_photo2.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // Clears the capture state shared through TProfile before the camera opens, so the
                // next result starts from an empty URI and an id of 0.
                TProfile.mImageCaptureUri=android.net.Uri.EMPTY;
                TProfile.mImageId=0;
                TProfile.imagePicker.openCamera();

            }


        });



        return v;
    }







    /**
     * Runs onPreExecute and onPostExecute on the UI thread around uploadFile on a worker thread.
     * The result is the response body on HTTP 200, an error text on another status or a protocol
     * error, and null after an I/O error.
     */
    private class SaveProfile extends AsyncTask<Void, Integer, String> {
        /**
         * Built when the task is constructed on the UI thread, so doUpdateGUI posted from the
         * worker thread runs on the UI thread, where a Toast can be shown.
         */
        Handler handler = new Handler();
        String err_log = null;

        private Runnable doUpdateGUI = new Runnable() {
            public void run() {
                Toast.makeText(c, err_log, Toast.LENGTH_SHORT).show();

            }
        };


        @Override
        protected void onPreExecute() {
            TApplication.hideSoftKeyboard((Activity) c);
            // Kept in the static pdialog and dismissed in onPostExecute, which runs for every
            // outcome, including a failed request.
            pdialog = ProgressDialog.show(c, "", "Сохранение профиля...", true);
            super.onPreExecute();
        }

        @Override
        protected void onProgressUpdate(Integer... progress) {
        }


        @Override
        protected String doInBackground(Void... params) {
            return uploadFile();
        }


        @SuppressWarnings("deprecation")
        private String uploadFile() {
            String responseString = null;


            HttpClient httpclient = new DefaultHttpClient();
            HttpPost httppost = new HttpPost(TApplication.gv_url_api + "/drv/setpri");
            Charset chars = Charset.forName("UTF-8");



            try {
                AndroidMultiPartEntity entity = new AndroidMultiPartEntity(
                        new AndroidMultiPartEntity.ProgressListener() {

                            @Override
                            public void transferred(long num) {
                                // Percentage of the body sent; for example, 51200 of 204800 bytes
                                // gives 25.
                                publishProgress((int) ((num / (float) totalSize) * 100));
                            }
                        });

                if (d_pri_photo != null && d_pri_photo.length()>0) {
                    // The photo is passed through getFileBody, so a large image is sent as a
                    // downscaled JPEG copy instead of the original file.
                    entity.addPart("pri_photo", new FileBody( getFileBody(d_pri_photo)));
                }

                // Extra parameters if you want to pass to server
                entity.addPart("app_token", new StringBody(TApplication.app_token));
                entity.addPart("app_ver", new StringBody(String.valueOf(TApplication.app_ver)));
                entity.addPart("uid", new StringBody(TApplication.usrInfo.uid));

                totalSize = entity.getContentLength();

                httppost.setEntity(entity);

                // Making server call
                HttpResponse response = httpclient.execute(httppost);
                HttpEntity r_entity = response.getEntity();

                int statusCode = response.getStatusLine().getStatusCode();
                if (statusCode == 200) {
                    // Server response
                    responseString = EntityUtils.toString(r_entity);
                } else {
                    // This text is not JSON, so onPostExecute fails to parse it and shows the
                    // network-error message.
                    responseString = "Error occurred! Http Status Code: "
                            + statusCode;
                }

            } catch (ClientProtocolException e) {
                // The exception text becomes the result; it is not JSON either and ends the same
                // way as a non-200 status.
                responseString = e.toString();
            } catch (IOException e) {
                // responseString stays null here. A toast is posted now, and onPostExecute then
                // also shows the network-error dialog.
                err_log = c.getString(R.string.net_error);
                handler.post(doUpdateGUI);
            }

            return responseString;


        }

        @Override
        protected void onPostExecute(String result) {

            pdialog.dismiss();
            String res="";

            if (result!=null) {


                try {
                    // The body must be JSON with both "res" and "descr". Anything else ends in the
                    // catch and shows the network-error message, as a failed request does.
                    JSONObject json = new JSONObject(result);
                    res = json.getString("res");
                    String descr = json.getString("descr");
                    if (res.equals("OK")) {
                        // Success makes the first three tabs visible, hides the fourth, switches
                        // to the first and calls TPtab1_OLD.refreshProfile to reload it.
                        TProfile.mTabHost.getTabWidget().getChildAt(0).setVisibility(View.VISIBLE);
                        TProfile.mTabHost.getTabWidget().getChildAt(1).setVisibility(View.VISIBLE);
                        TProfile.mTabHost.getTabWidget().getChildAt(2).setVisibility(View.VISIBLE);
                        TProfile.mTabHost.getTabWidget().getChildAt(3).setVisibility(View.GONE);
                        TProfile.mTabHost.setCurrentTab(0);
                        TPtab1_OLD.refreshProfile();

                    } else
                        TApplication.showmessage(c, "", descr);

                } catch (JSONException e) {
                    e.printStackTrace();
                    TApplication.showmessage(c, "", c.getString(R.string.net_error));
                }
            }
            else
            {
                TApplication.showmessage(c, "", c.getString(R.string.net_error));
                }
            super.onPostExecute(result);
        }



    }


    /**
     * Images whose sides are both at most 1024 pixels come back as the original file. Larger ones
     * are decoded with a power-of-two sample size and scaled uniformly so the width becomes the
     * smaller of 1024 and the original width. The result is then written as a new JPEG in the
     * source's directory, and that new file is returned. A write failure throws IOException to the
     * caller.
     */
    public File getFileBody(String imgPath) throws IOException {
        Bitmap resizedBitmap ;
        if (imgPath.indexOf("file://") >-1) {
            imgPath = imgPath.replace("file://","");
        }
        File newfile = new File(imgPath);

        //Resize file
        int mx=1024;

        BitmapFactory.Options bitopt = new BitmapFactory.Options();
        int scale = 1;
        // This first decode only fills outWidth and outHeight and allocates no pixels.
        bitopt.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(imgPath, bitopt);
        int width = bitopt.outWidth;
        int height = bitopt.outHeight;

        if (width>mx || height>mx) {
            // narrower images keep their own width as the target
            if (mx > width) {
                mx = width;
            }

            // halve the sample size while the image stays wider than the target
            while (width/(2) > mx) {
                width= width/2;
                height= height/2;

                scale = scale * 2;
            }

            // Example: for 4000x3000, mx stays 1024 and one halving leaves width 2000 and scale 2,
            // since 1000 is not above 1024. scaleWidth is then 1024/2000 = 0.512, so the 2000x1500
            // sample becomes about 1024x768. A tall 800x2000 image sets mx to 800 and scaleWidth
            // to 1, so it is only re-encoded.
            float scaleWidth = mx/(float)width;

            bitopt.inJustDecodeBounds = false;
            bitopt.inDither = false;
            bitopt.inSampleSize = scale;
            bitopt.inScaled = false;
            bitopt.inPreferredConfig = Bitmap.Config.ARGB_8888;
            Bitmap sourceBitmap = BitmapFactory.decodeFile(imgPath, bitopt);


            Matrix matrix = new Matrix();
            // The same factor on both axes keeps the aspect ratio, and the filter flag in
            // createBitmap smooths the scaled pixels.
            matrix.postScale(scaleWidth, scaleWidth);

            resizedBitmap = Bitmap.createBitmap(
                    sourceBitmap, 0, 0, sourceBitmap.getWidth(), sourceBitmap.getHeight(), matrix, true);

            // The millisecond timestamp keeps names apart across calls; the copy goes beside the
            // source, so that directory must be writable.
            String path_tmp_file = "tmp_taxi27_" + String.valueOf(System.currentTimeMillis()) + ".jpg";
            String parent_dir = newfile.getParent() +"/";
            String full_path = parent_dir +path_tmp_file;




            FileOutputStream out = new FileOutputStream(full_path);
            // Quality 100 keeps JPEG loss low; the size reduction comes from the smaller
            // dimensions.
            resizedBitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
            out.close();
            newfile = new File(full_path);
        }


        return  newfile;
    }


}
