/*
 * Edits the car profile: a type spinner filled from TApplication.auto_types, a photo, and one
 * labelled text field per car parameter, all sent to the API on save. onCreateView builds the
 * views and stores them in static fields. setCarParams and setAtype are static so other code can
 * fill those views; both work only after onCreateView has run, though setAtype still records the
 * key before then. On bt_ok, SaveProfile joins the text fields into one encoded string, posts it
 * with the chosen type as multipart form data, and reports the server's JSON verdict in a dialog.
 */
package ru.brivatec.ui.profile;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SimpleAdapter;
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
import java.util.ArrayList;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

import ru.brivatec.MyAlertDialog;
import ru.brivatec.R;
import ru.brivatec.TApplication;

public class TPtab2 extends Fragment {
    private final static int CROP_FROM_CAMERA=2;
    private static final int  RESULT_LOAD_IMAGE = 1;
    private final static int NOTIFY_ID = 101;
    private static final int CAMERA_REQUEST = 1888;
    /**
     * Key of the chosen car type, sent as d_atype; it starts as "0" and changes through the
     * spinner listener or setAtype.
     */
    static String atype="0";
    static Context c;
    static ImageButton bt_ava;
    static Spinner datype;
    static MyAlertDialog ad ;
    static MyAlertDialog ad0 ;
    public static DisplayImageOptions options;
    static ProgressWheel progressBar;
    static ProgressDialog pdialog;
    /**
     * Image URI that setCarParams displays in d_car_photo.
     */
    public static String car_photo;
    /**
     * Parameter rows, each a map with id, name and value, that setCarParams turns into label and
     * field pairs.
     */
    public static ArrayList<Map<String, Object>> carsparams = new ArrayList<>();
    View v;
    long totalSize = 0;
    protected ImageLoader imageLoader = ImageLoader.getInstance();
    static LinearLayout ditems;

    static ImageView d_car_photo;
    String ava_path = "";
    boolean ava_exists=false;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        v = inflater.inflate(R.layout.profile_tb2, container, false);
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

        d_car_photo = (ImageView) v.findViewById(R.id.d_car_photo);

        TApplication.ReMetric();

        String[] from = { "name" };
        int[] to = { android.R.id.text1 };

        // The adapter reports one item fewer than auto_types, so spinner positions equal
        // auto_types indexes while the last entry stays out of the dropdown.
        MySimpleAdapter typeAdapter = new MySimpleAdapter(c, TApplication.auto_types, android.R.layout.simple_spinner_item, from, to);
        typeAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        datype = (Spinner) v.findViewById(R.id.datype);

        datype.setAdapter(typeAdapter);
        // добавляем обработчик нажатия
        datype.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> parent, View selectedView, int selectedItemPosition, long id) {
                // Because positions equal auto_types indexes, the key is read straight from the
                // list backing the adapter.
                if (selectedItemPosition>=0)
                    atype = TApplication.auto_types.get(selectedItemPosition).get("key").toString();
            }

            public void onNothingSelected(AdapterView<?> parent) { }
        });

        // With four auto_types entries getCount is 3, so index 3 points at the hidden fourth
        // entry.
        datype.setSelection(datype.getCount()); //set the hint the default selection so it appears on launch.




        ditems = (LinearLayout) v.findViewById(R.id.ditems);

        Button bt_ok = (Button) v.findViewById(R.id.bt_ok);
        bt_ok.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) { // Отправка данных на сервер
                // No check runs first; a form with no fields posts an empty cparams string.
                new  SaveProfile().execute();

            }
        });


        return v;
    }



/**
 * Shows car_photo and rebuilds the fields from carsparams. onCreateView must have run first, since ditems and c are
 * only set there. Each entry needs non-null "id", "name" and "value".
 */
static public void setCarParams() {
    ImageLoader.getInstance().displayImage(car_photo, d_car_photo, options);
    // Clearing first stops repeated calls from stacking a second set of fields.
    ditems.removeAllViews();
    for ( Map<String, Object> item : carsparams ) {
        String param_id = item.get("id").toString();
        String param_name = item.get("name").toString();
        String param_value = item.get("value").toString();


        // Each entry adds a bold label and then an EditText tagged with the parameter id;
        // uploadFile later reads only the EditText children and pairs each tag with its text.
        TextView tv = new TextView(c);
        tv.setText(param_name);
        tv.setTypeface(null, Typeface.BOLD);
        tv.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT));

        ditems.addView(tv);

        EditText et = new EditText(c);
        et.setText(param_value);
        et.setTag(param_id);

        et.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT));

        ditems.addView(et);

    }

}


/**
 * Stores the key and, once the spinner exists, selects the first auto_types entry with that key.
 * The selection is left as it was when no key matches, or when the match is the hidden last entry,
 * whose index equals the spinner count. For example, with keys 1, 2, 3, 9, setAtype("2") selects
 * index 1 and setAtype("9") changes nothing.
 */
static public void setAtype(String atype_val) {
atype = atype_val;
if (datype ==null)
    return;

    // Starts at -1 because it is incremented before the key test, so the first entry is index 0.
    int selindex = -1;
    for ( Map<String, Object> item : TApplication.auto_types ) {

        selindex++;
        String key = item.get("key").toString();

        if (key.equals(atype) ==false) continue;
        if (selindex < datype.getCount())
            datype.setSelection(selindex);//from 0 to the length of the names
        break;
    }

}





    /**
     * Shows a progress dialog, sends the form from uploadFile on a worker thread, then dismisses
     * the dialog and shows a message on the UI thread. The result is the body on HTTP 200, an
     * error text on another status or a protocol error, and null on an I/O error.
     */
    private class SaveProfile extends AsyncTask<Void, Integer, String> {
        /**
         * Created with the task on the UI thread, so doUpdateGUI posted from the worker thread
         * shows its Toast on the UI thread.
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
            // Stored in the static pdialog and dismissed in onPostExecute for every outcome.
            pdialog = ProgressDialog.show(c, "", "Сохранение профиля авто...", true);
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
            String app_token = TApplication.app_token;


            HttpClient httpclient = new DefaultHttpClient();
            HttpPost httppost = new HttpPost(TApplication.gv_url_api + "/app/profilecar");
            Charset chars = Charset.forName("UTF-8");



            try {
                AndroidMultiPartEntity entity = new AndroidMultiPartEntity(
                        new AndroidMultiPartEntity.ProgressListener() {

                            @Override
                            public void transferred(long num) {
                                // Percentage of the body sent, using totalSize set just before the
                                // request; 51200 of 204800 bytes gives 25.
                                publishProgress((int) ((num / (float) totalSize) * 100));
                            }
                        });

                String car_params = "";

                // Joins every EditText child in layout order as cp<id>@<value>|; ids 3 and 7
                // holding Ford and red give cp3@Ford|cp7@red|. Label TextViews are skipped by the
                // instanceof test, and each EditText needs a tag, which setCarParams sets.
                for (int ii = 0; ii < ditems.getChildCount(); ii++) {

                            View v = ditems.getChildAt(ii);
                            if (!(v instanceof EditText)) continue;
                            String item_id = v.getTag().toString();
                            String item_val = ((EditText) v).getText().toString();
                            car_params += "cp" + item_id +"@"+ item_val +"|";

                }



                // Extra parameters if you want to pass to server
                entity.addPart("app_token", new StringBody(app_token));
                // Only this part is encoded with an explicit UTF-8 charset, which matters for
                // typed non-ASCII values.
                entity.addPart("cparams", new StringBody(car_params, chars));
                entity.addPart("app_ver", new StringBody(String.valueOf(TApplication.app_ver)));
                // fcount is sent as 0 and no file part is added to this request.
                entity.addPart("fcount", new StringBody(String.valueOf(0)));
                entity.addPart("uid", new StringBody(TApplication.usrInfo.uid));
                entity.addPart("d_atype", new StringBody(atype));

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
                    // This text is not JSON, so onPostExecute ends in its catch and shows the
                    // network-error message.
                    responseString = "Error occurred! Http Status Code: "
                            + statusCode;
                }

            } catch (ClientProtocolException e) {
                responseString = e.toString();
            } catch (IOException e) {
                // responseString stays null, so a toast appears now and onPostExecute then shows
                // the network-error dialog too.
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
                    // Needs "res" and "descr" in a JSON body. Otherwise the catch prints the stack
                    // trace and shows the network-error message, as a failed request does.
                    JSONObject json = new JSONObject(result);
                    res = json.getString("res");
                    String descr = json.getString("descr");
                    if (res.equals("OK")) {
                        // Success only confirms with a dialog; the fields keep their current
                        // values.
                        TApplication.showmessage(c, "", "Сохранено!");
                    } else
                        TApplication.showmessage(c, "", descr);

                } catch (JSONException e) {
                    e.printStackTrace();
                    TApplication.showmessage(c, "", c.getString(R.string.net_error));
                }
            }
            else
                TApplication.showmessage(c, "", c.getString(R.string.net_error));
            super.onPostExecute(result);
        }



    }


    /**
     * Returns the original file when both sides are at most 1024 pixels. Otherwise it decodes with
     * a power-of-two sample size and scales uniformly so the width becomes the smaller of 1024 and
     * the original width. It writes the result as a new JPEG beside the source and returns that
     * file. A write failure throws IOException.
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
        // Only outWidth and outHeight are filled by this decode; no pixels are allocated.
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

            // Example: for 3000x5000, one halving gives width 1500 and scale 2, since 750 is not
            // above 1024. scaleWidth is 1024/1500, about 0.683, so the result is about 1024x1707,
            // and the height may stay above 1024.
            float scaleWidth = mx/(float)width;

            bitopt.inJustDecodeBounds = false;
            bitopt.inDither = false;
            bitopt.inSampleSize = scale;
            bitopt.inScaled = false;
            bitopt.inPreferredConfig = Bitmap.Config.ARGB_8888;
            Bitmap sourceBitmap = BitmapFactory.decodeFile(imgPath, bitopt);


            Matrix matrix = new Matrix();
            // One factor for both axes keeps the aspect ratio.
            matrix.postScale(scaleWidth, scaleWidth);

            resizedBitmap = Bitmap.createBitmap(
                    sourceBitmap, 0, 0, sourceBitmap.getWidth(), sourceBitmap.getHeight(), matrix, true);

            // Named with the current milliseconds and written beside the source, so that directory
            // must be writable.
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


    // MySimpleAdapter

    public class MySimpleAdapter extends SimpleAdapter {

        int dcount =0;

        public MySimpleAdapter(Context context, ArrayList<Map<String, Object>> data, int resource, String[] from, int[] to) {
            super(context, data, resource, from, to);
            dcount = data.size();

        }

        @Override
        public View getView(int position, View view, ViewGroup parent) {

            return super.getView(position, view, parent);
        }




        // the last item serves as the hint and is hidden from the list
        @Override
        public int getCount() {
            int n = super.getCount();
            // An empty list stays at 0 instead of going negative, and a single entry also gives 0,
            // leaving the dropdown empty.
            if (n>0) n--;
            return n;
        }

    }


}
