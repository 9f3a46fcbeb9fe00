/*
 * Drives the screen where a user sees their adv status and sends photo checks and a request for
 * it. onCreateView inflates the layout and stores its views in static fields, which refreshStatus,
 * sendAdvReq and clearPhotos then use, so those methods need the view to have been created first.
 * refreshStatus asks the server for "adv/status" and chooses which panels, texts and buttons to
 * show from the reply. sendAdvReq posts "adv/setreq" and reloads the status on success. The
 * confirm button checks that both photo paths are set, then SaveProfile downsizes the photos with
 * getFileBody and uploads them as a multipart POST.
 */
package ru.brivatec.ui.profile;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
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
import ru.brivatec.NetFunc3;
import ru.brivatec.R;
import ru.brivatec.TApplication;

public class TPadvStatus extends Fragment {

    private static final int CAMERA_REQUEST = 1888;
    private static final int RESULT_LOAD_IMAGE = 1;
    private static final int CROP_FROM_CAMERA=2;
    private static final int NOTIFY_ID = 101;
    static Context context;
    View rootView;
    static ImageButton bt_ava;
    static TextView adv_info1, adv_info2, adv_info3;
    static LinearLayout adv_pn1_1, adv_pn1_2, adv_pn2_1, adv_pn2_2;
    static RelativeLayout adv_pn1, adv_pn2;
    static Button bt_ok1;
    /**
     * car_photo1 and car_photo2 hold the local paths of the two check photos; null or empty means
     * no photo yet, which blocks the confirm button and skips that part in the upload.
     */
    static String atype="0", car_photo1, car_photo2;
    static ProgressDialog pdialog;
    /**
     * Set in uploadFile once every part has been added, and read by the progress listener to turn
     * bytes sent into a percentage.
     */
    long totalSize = 0;
    protected ImageLoader imageLoader = ImageLoader.getInstance();
    static DisplayImageOptions options;
    static Spinner datype;
    static NetFunc3 NetFuncTask, NetFuncTask2;
    static MyAlertDialog ad, ad0;
    static ProgressWheel progressBar;
    static ImageButton bt_car_photo1, bt_car_photo2;
    String ava_path="";
    boolean ava_exists=false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        rootView = inflater.inflate(R.layout.profile_adv_status, container, false);
        context = rootView.getContext();
        bt_car_photo1 = (ImageButton) rootView.findViewById(R.id.bt_car_photo1);
        bt_car_photo2 = (ImageButton) rootView.findViewById(R.id.bt_car_photo2);
        options = new DisplayImageOptions.Builder().showImageOnLoading(R.drawable.ic_stub).showImageForEmptyUri(R.drawable.ic_empty).showImageOnFail(R.drawable.ic_empty).cacheInMemory(true).cacheOnDisk(true).considerExifParams(true).bitmapConfig(Bitmap.Config.RGB_565).build();
        adv_pn1 = (RelativeLayout) rootView.findViewById(R.id.adv_pn1);
        adv_pn2 = (RelativeLayout) rootView.findViewById(R.id.adv_pn2);
        adv_pn1_1 = (LinearLayout) rootView.findViewById(R.id.adv_pn1_1);
        adv_pn1_2 = (LinearLayout) rootView.findViewById(R.id.adv_pn1_2);
        adv_pn2_1 = (LinearLayout) rootView.findViewById(R.id.adv_pn2_1);
        adv_pn2_2 = (LinearLayout) rootView.findViewById(R.id.adv_pn2_2);
        adv_info1 = (TextView) rootView.findViewById(R.id.adv_info1);
        adv_info2 = (TextView) rootView.findViewById(R.id.adv_info2);
        adv_info3 = (TextView) rootView.findViewById(R.id.adv_info3);
        // Panel 2 and the info block of panel 1 start hidden; refreshStatus shows them again once
        // the server reply says which state applies.
        adv_pn2.setVisibility(View.GONE);
        adv_pn1_1.setVisibility(View.GONE);
        bt_ok1=(Button) rootView.findViewById(R.id.bt_ok1);

        Button bt_ok = (Button) rootView.findViewById(R.id.bt_ok);
        bt_ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Both photos are required, and photo 1 is checked first, so with both missing
                // only the message for photo 1 appears.
                if (car_photo1 == null || car_photo1.length()==0){
                    TApplication.showmessage(context,"","Не добавлен Фотоконтроль 1!");
                    return;
                }

                if (car_photo2 == null || car_photo2.length()==0){
                    TApplication.showmessage(context,"","Не добавлен Фотоконтроль 2!");
                    return;
                }


                new SaveProfile().execute();
            }
        });

        bt_car_photo1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
               // Records in TProfile's static fields that this capture belongs to slot 1, then
               // opens the camera through TProfile's picker; the second button does the same with
               // slot 2.
               TProfile.mImageCaptureUri=android.net.Uri.EMPTY;
               TProfile.mImageId=1;
               TProfile.imagePicker.openCamera();
            }
        });

        bt_car_photo2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                TProfile.mImageCaptureUri=android.net.Uri.EMPTY;
                TProfile.mImageId=2;
                TProfile.imagePicker.openCamera();
            }
        });

        bt_ok1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                TPadvStatus.sendAdvReq();
            }
        });

        return rootView;
    }

    public static void refreshStatus(){

        // Starts a new status request only if none exists or the last one has finished; while one
        // is running, the call does nothing, so repeated taps cannot stack requests.
        boolean f = (NetFuncTask2 == null) || (NetFuncTask2 != null && NetFuncTask2.getStatus() == AsyncTask.Status.FINISHED);
        if (f){
            NetFuncTask2 = (NetFunc3) new NetFunc3(context) {

                @Override
                protected void onPreExecute() {
                    super.onPreExecute();
                    TApplication.showLoader(context);
                    adv_info2.setText("");
                    // Each refresh empties both photo slots, so photos taken before a refresh have
                    // to be taken again before confirming.
                    clearPhotos();
                }

                @Override
                protected void onPostExecute(String result) {

                    // Hidden first on every reply; only the adv_req "1" and "0" branches below
                    // show it again.
                    adv_pn1_2.setVisibility(View.GONE);

                    // err_log comes from NetFunc3; when it is set, or the body is empty, the
                    // panels keep their previous state and only the loader is hidden.
                    if (err_log == null) {
                        if (result.length() > 0) {

                            try {
                                JSONObject jObject = new JSONObject(result);
                                String res = jObject.getString("res");
                                if (res.equals("OK")) {

                                    String adv_status = jObject.getString("adv_status");
                                    String adv_info = jObject.getString("adv_info");
                                    String adv_req = jObject.getString("adv_req");
                                    String adv_need_upd = jObject.getString("adv_need_upd");
                                    String commnt = jObject.getString("commnt");

                                    // Panel 1 with the adv_info HTML appears for adv_req "1", for
                                    // "0", and for "-1" with an empty adv_status. For example,
                                    // "-1" with adv_status "Approved" skips this block and the
                                    // branch below shows panel 2 instead.
                                    if ((adv_req.equals("-1") && adv_status.length()==0) || (adv_req.equals("1")) || adv_req.equals("0")){
                                        adv_pn1.setVisibility(View.VISIBLE);
                                        adv_pn1_1.setVisibility(View.VISIBLE);

                                        // The two-argument fromHtml exists from API 24; older
                                        // devices use the one-argument form, which gives the same
                                        // legacy parsing.
                                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                                            adv_info1.setText(Html.fromHtml(adv_info,Html.FROM_HTML_MODE_LEGACY));
                                        } else {
                                            adv_info1.setText(Html.fromHtml(adv_info));
                                        }
                                        // Without a LinkMovementMethod, links in the HTML text
                                        // would be shown but could not be tapped.
                                        adv_info1.setMovementMethod(LinkMovementMethod.getInstance());
                                    }

                                    // For adv_req "-1", an empty status lets the user submit with
                                    // bt_ok1; a non-empty status replaces panel 1 with panel 2 and
                                    // hides the submit button.
                                    if (adv_req.equals("-1")){
                                        if (adv_status.length()==0) {
                                            adv_pn2.setVisibility(View.GONE);
                                            bt_ok1.setVisibility(View.VISIBLE);
                                        }else{
                                            adv_pn1.setVisibility(View.GONE);
                                            adv_pn2.setVisibility(View.VISIBLE);

                                            // Any non-empty adv_need_upd shows the update block;
                                            // its value itself is not used.
                                            if (adv_need_upd.length()>0){
                                                adv_pn2_1.setVisibility(View.VISIBLE);
                                            }else {
                                                adv_pn2_1.setVisibility(View.GONE);
                                            }


                                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                                                adv_info3.setText(Html.fromHtml(adv_status,Html.FROM_HTML_MODE_LEGACY));
                                            } else {
                                                adv_info3.setText(Html.fromHtml(adv_status));
                                            }
                                            adv_info3.setMovementMethod(LinkMovementMethod.getInstance());

                                            bt_ok1.setVisibility(View.GONE);
                                        }
                                    }

                                    // adv_req "1" means a request is pending: the submit button is
                                    // hidden and a fixed waiting text is shown.
                                    if (adv_req.equals("1")){
                                        adv_pn1_2.setVisibility(View.VISIBLE);
                                        bt_ok1.setVisibility(View.GONE);
                                        adv_info2.setText("Заявка подана, ожидайте окончания обработки.");
                                    }

                                    // adv_req "0" shows the server's comment and offers bt_ok1
                                    // again, so the request can be sent once more.
                                    if (adv_req.equals("0")){
                                        adv_pn1_2.setVisibility(View.VISIBLE);
                                        bt_ok1.setVisibility(View.VISIBLE);

                                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                                            adv_info2.setText(Html.fromHtml(commnt,Html.FROM_HTML_MODE_LEGACY));
                                        } else {
                                            adv_info2.setText(Html.fromHtml(commnt));
                                        }
                                        adv_info2.setMovementMethod(LinkMovementMethod.getInstance());
                                    }

                                }else{
                                    // When res is not "OK", res itself is shown as the message
                                    // text.
                                    TApplication.showmessage(context,"",res);
                                }

                            } catch (JSONException e) {
                                e.printStackTrace();
                            }

                        }
                    }
                    super.onPostExecute(result);
                    TApplication.hideLoader();

                }
            }.execute(new String[]{"action=adv/status", "uid=" + TApplication.usrInfo.uid, "auth_mode=" + TApplication.auth_mode});
        }
    }

    /**
     * Puts the placeholder image back on both photo buttons and empties both paths, so the confirm
     * check fails until new photos are set.
     */
    public static void clearPhotos(){
        bt_car_photo1.setImageResource(R.drawable.add_photo);
        car_photo1="";

        bt_car_photo2.setImageResource(R.drawable.add_photo);
        car_photo2="";

    }

    public static void sendAdvReq(){
        // Uses its own task field, separate from NetFuncTask2, so a request submit and a status
        // refresh can run at the same time; a second submit while one is running is ignored.
        boolean f = (NetFuncTask == null) || (NetFuncTask != null && NetFuncTask.getStatus() == AsyncTask.Status.FINISHED);
        if (f){
            NetFuncTask = (NetFunc3) new NetFunc3(context) {

                @Override
                protected void onPreExecute() {
                    super.onPreExecute();
                    pdialog = ProgressDialog.show(context, "", "Отправка...", true);
                }

                @Override
                protected void onPostExecute(String result) {

                    // Dismissed before the reply is checked, so the dialog closes on every
                    // outcome, errors included.
                    pdialog.dismiss();

                    if (err_log == null) {
                        if (result.length() > 0) {

                            try {
                                JSONObject jObject = new JSONObject(result);
                                String res = jObject.getString("res");
                                // descr is read before res is checked, so a reply without descr
                                // throws JSONException even when res is "OK", and the status is
                                // then not refreshed.
                                String descr = jObject.getString("descr");
                                if (res.equals("OK")) {
                                   // On success the panels are rebuilt from a fresh status reply,
                                   // which for a pending request switches the screen to the
                                   // waiting state.
                                   refreshStatus();
                                }else{
                                    TApplication.showmessage(context,"",descr);
                                }

                            } catch (JSONException e) {
                                e.printStackTrace();
                            }

                        }
                    }
                    super.onPostExecute(result);
                }
            }.execute(new String[]{"action=adv/setreq", "uid=" + TApplication.usrInfo.uid});
        }
    }

    /**
     * Returns a file no wider than 1024 pixels. A 4000x3000 photo halves once to 2000x1500 with
     * inSampleSize 2, because 1000 is not above 1024; scale is 1024/2000 = 0.512, giving 1024x768.
     * Height is not capped on its own: 800x1600 sets reqWidth to 800, skips the loop and
     * re-encodes at scale 1.0.
     */
    public File getFileBody(String photo_path) throws IOException {
        //уменьшение фото
        int inWidth=0;
        int inHeight=0;
        int reqWidth=1024;
        int inSampleSize=1;

        int pos = photo_path.indexOf("file://");
        if (pos>-1){
            photo_path = photo_path.replace("file://","");
        }

        final BitmapFactory.Options o = new BitmapFactory.Options();
        // A bounds-only decode fills outWidth and outHeight without allocating pixels, so the size
        // can be read before a large image is loaded.
        o.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(photo_path,o);

        inWidth = o.outWidth;
        inHeight = o.outHeight;
        float scale;

        if (inWidth>reqWidth || inHeight>reqWidth){
            if (reqWidth > inWidth){
                reqWidth = inWidth;
            }

            // inSampleSize grows by powers of two while halving still stays above the target
            // width, so the decoder does the coarse shrink and the matrix below does only the
            // final fraction.
            while ((inWidth / 2) > reqWidth) {
                inWidth /= 2;
                inHeight /= 2;
                inSampleSize *= 2;
            }
            // The scale comes from the halved integer sizes, so the final width is close to
            // reqWidth, but the decoder's own rounding of the sample can make it differ slightly.
            scale = reqWidth / (float) inWidth;

            o.inJustDecodeBounds = false;
            o.inDither = false;
            o.inSampleSize = inSampleSize;
            o.inScaled = false;
            o.inPreferredConfig = Bitmap.Config.ARGB_8888;

            Bitmap sampledSrcBitmap = BitmapFactory.decodeFile(photo_path,o);

            Matrix matrix = new Matrix();
            matrix.postScale(scale, scale);

            sampledSrcBitmap = Bitmap.createBitmap(sampledSrcBitmap, 0, 0, sampledSrcBitmap.getWidth(), sampledSrcBitmap.getHeight(), matrix, true);

            // The resized copy is written beside the source with a millisecond timestamp in its
            // name, at JPEG quality 100, and its path replaces the one returned.
            String tmp_img = "tmp_taxi27_"+String.valueOf(System.currentTimeMillis())+".jpg";
            String tmpfile_path = new File(photo_path).getParent()+"/"+tmp_img;

            FileOutputStream out = new FileOutputStream(tmpfile_path);
            sampledSrcBitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
            out.close();

            photo_path=tmpfile_path;
        }

        // An image already within 1024 pixels on both sides is returned as the original file,
        // untouched.
        return new File(photo_path);
    }

    /**
     * Background upload of both photos with the app version and uid; the reply sends the user back
     * to the first profile tab on success.
     */
    private class SaveProfile extends AsyncTask<Void, Integer, String> {

        Handler handler = new Handler();

        @Override
        protected void onPreExecute() {

            // The cast needs context to be an Activity; it is the root view's context taken in
            // onCreateView.
            TApplication.hideSoftKeyboard((Activity) context);
            pdialog = ProgressDialog.show(context, "", "Сохранение фотоконтроля...", true);

            super.onPreExecute();
        }

        @Override
        protected String doInBackground(Void... params) {
            return uploadFile();
        }

        private String uploadFile() {
            String responseString = null;

            HttpClient httpclient = new DefaultHttpClient();
            HttpPost httppost = new HttpPost(TApplication.gv_url_api+"/adv/setadv");
            Charset chars = Charset.forName("UTF-8");

            try {
                AndroidMultiPartEntity entity = new AndroidMultiPartEntity(
                        new AndroidMultiPartEntity.ProgressListener() {

                            @Override
                            public void transferred(long num) {
                                // Turns bytes written into a percent of totalSize;
                                // onProgressUpdate is empty, so these values are published but
                                // never shown.
                                publishProgress((int) ((num / (float) totalSize) * 100));
                            }
                        });

                // Adding file data to http body
                if (car_photo1!=null && car_photo1.length()>0) {
                    // Each photo is downsized through getFileBody before it is attached; an
                    // IOException there ends in the IOException branch below, like a network
                    // failure.
                    entity.addPart("adv_photo1", new FileBody(getFileBody(car_photo1)));
                }
                if (car_photo2!=null && car_photo2.length()>0) {
                    entity.addPart("adv_photo2", new FileBody(getFileBody(car_photo2)));
                }
                entity.addPart("app_ver", new StringBody(String.valueOf(TApplication.app_ver)));
                entity.addPart("uid", new StringBody(TApplication.usrInfo.uid));

                // Measured only after all parts are added, so the percentage is based on the full
                // body length.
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
                    // A non-200 reply or a protocol error gives plain text rather than JSON.
                    // onPostExecute then ends in the JSONException branch, which shows the
                    // network-error message.
                    responseString = "Error occurred! Http Status Code: "+ statusCode;
                }

            } catch (ClientProtocolException e) {
                responseString = e.toString();
            } catch (IOException e) {
                // Sets SaveProfile's own err_log and posts a toast through the Handler made when
                // the task was built. Returning null makes onPostExecute also show the
                // network-error dialog, so the user sees both.
                err_log = context.getString(R.string.net_error);
                handler.post(doUpdateGUI);
                responseString = null;
            }
            return responseString;
        }

        private String err_log=null;

        private Runnable doUpdateGUI = new Runnable() {
            public void run() {
                Toast.makeText(context, err_log, Toast.LENGTH_SHORT).show();
            }
        };

        @Override
        protected void onPostExecute(String result) {
            pdialog.dismiss();
            if (result!=null) {
                try {
                    JSONObject jObject = new JSONObject(result);
                    String res = jObject.getString("res");
                    String descr = jObject.getString("descr");
                    if (res.equals("OK")) {

                        // A successful save shows tabs 0 to 2, hides tabs 3 and 4, switches to tab
                        // 0 and reloads that tab's profile; this needs the tab widget to have at
                        // least five children.
                        TProfile.mTabHost.getTabWidget().getChildAt(0).setVisibility(View.VISIBLE);
                        TProfile.mTabHost.getTabWidget().getChildAt(1).setVisibility(View.VISIBLE);
                        TProfile.mTabHost.getTabWidget().getChildAt(2).setVisibility(View.VISIBLE);
                        TProfile.mTabHost.getTabWidget().getChildAt(3).setVisibility(View.GONE);
                        TProfile.mTabHost.getTabWidget().getChildAt(4).setVisibility(View.GONE);
                        TProfile.mTabHost.setCurrentTab(0);
                        TPtab1_OLD.refreshProfile();

                    }else{
                        TApplication.showmessage(context,"",descr);
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                    TApplication.showmessage(context,"",context.getString(R.string.net_error));
                }
            }else{
                TApplication.showmessage(context,"",context.getString(R.string.net_error));
            }
            super.onPostExecute(result);

        }

        @Override
        protected void onProgressUpdate(Integer... progress) {
        }

    }

}
