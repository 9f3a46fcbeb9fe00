/*
 * Shows the photos attached to the current order in a grid, lets the user remove them, and sends
 * the changed set back to the API. LoadPhotos fetches the server list into the static imageUrls,
 * which ImageAdapter renders. Removal taps shrink that list, record server URLs in old_files, and
 * enable the next button. That button splits imageUrls into local file paths and joins old_files
 * into one string, then UploadFileToServer downsizes large local images and posts them with the
 * removed URLs as one multipart request. The static fields are shared by all of these, so
 * onCreateView must run before LoadPhotos or any handler touches them.
 */
package ru.brivatec.ui.order;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.SimpleAdapter;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.myhexaville.smartimagepicker.ImagePicker;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingProgressListener;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.pnikosis.materialishprogress.ProgressWheel;

import info.androidhive.camerafileupload.AndroidMultiPartEntity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.brivatec.ImagePager;
import ru.brivatec.MyAlertDialog;
import ru.brivatec.NetFunc3;
import ru.brivatec.R;
import ru.brivatec.TApplication;

/**
 * Most state is static, so it outlives one inflated view and is shared by every instance;
 * onCreateView empties the two lists and replaces the view references each time it runs.
 */
public class TOrderPhotoEdit extends Fragment {

    static Context context;
    private ArrayList<String> mData;
    static View view;
    static ImagePicker imagePicker;

    static ArrayList<String> imageUrls = new ArrayList<String>();
    /**
     * URLs of server photos removed since the last onCreateView, which clears it.
     */
    static ArrayList<String> old_files = new ArrayList<String>();
    DisplayImageOptions options;
    AbsListView listView;
    static ImageAdapter iAdapter;
    static SimpleAdapter adapter;
    static Map<String, Object> hm;
    static HashMap<String, Object> m;
    static ProgressWheel progress;
    static ImageButton add_bt;
    static Button edit3_next_bt;
    static ProgressDialog pdialog;
    static String p_id = "";
    static MyAlertDialog alertDialog, alertDialog0;
    /**
     * Request codes passed to startActivityForResult for the camera and the gallery picks.
     */
    final private static int CAMERA_REQUEST = 1888;
    final private static int GALLERY_REQUEST = 1889;
    /**
     * Target of the last camera capture set by startCamera; the add button resets it to null.
     */
    public static Uri mImageCaptureUri;
    /**
     * Filesystem paths to upload, rebuilt from imageUrls on each tap of the next button.
     */
    static ArrayList<String> filesList;
    /**
     * Removed server URLs joined by '|', rebuilt on each tap of the next button and sent as the
     * old_files field.
     */
    static String oldfiles;
    /**
     * Byte length of the multipart body, set just before the request is sent and used as the
     * denominator of the upload percentage.
     */
    long totalSize = 0;

    private static final int NOTIFY_ID = 101;
    /**
     * Last fetch task, kept so LoadPhotos can tell whether one is still running.
     */
    static NetFunc3 NetFuncTask;

    private static final int RESULT_LOAD_IMAGE = 1;
    private static final int CROP_FROM_CAMERA = 2;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.post_edit_tb2, container, false);

        context = view.getContext();

        // The picker is bound to both the host activity and this fragment.
        imagePicker = new ImagePicker((Activity) context, this, null);

        // The static lists still hold data from an earlier view, so they are emptied before the
        // new grid binds to them.
        old_files.clear();
        imageUrls.clear();
        filesList = new ArrayList<String>();

        listView = (GridView) view.findViewById(R.id.grid);
        iAdapter = new ImageAdapter();
        iAdapter.notifyDataSetChanged();
        ((GridView) listView).setAdapter(iAdapter);
        progress = (ProgressWheel) view.findViewById(R.id.progress);

        add_bt = (ImageButton) view.findViewById(R.id.add_bt);
        add_bt.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                // The URI is reset here because this button opens the picker (gallery or camera)
                // and never calls startCamera().
                mImageCaptureUri = null;
                imagePicker.choosePicture(true);

            }
        });


        // Dialog offering the camera (positive button) or the gallery (neutral button).
        alertDialog = new MyAlertDialog(context);
        alertDialog.setTitle(getString(R.string.profile_txt4));
        alertDialog.setMessage(getString(R.string.profile_txt5));
        alertDialog.setPositiveButton(getString(R.string.profile_txt6),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        startCamera();
                    }
                });
        alertDialog.setNeutralButton(getString(R.string.profile_txt7),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // ACTION_PICK on the external images URI opens a gallery chooser whose
                        // result comes back with GALLERY_REQUEST.
                        Intent i = new Intent(
                                Intent.ACTION_PICK,
                                android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                        startActivityForResult(i, GALLERY_REQUEST);
                    }
                });

        edit3_next_bt = (Button) view.findViewById(R.id.edit3_next_bt);
        // The button starts disabled with grey text; only a removal in the grid enables it and
        // turns the text white.
        edit3_next_bt.setEnabled(false);
        edit3_next_bt.setTextColor(Color.parseColor("#969696"));
        edit3_next_bt.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                String tmp;

                filesList.clear();
                oldfiles = "";
                for (int i = 0; i < imageUrls.size(); i++) {
                    tmp = imageUrls.get(i);
                    if (tmp.indexOf("file://") > -1) {
                        tmp = tmp.replace("file://", "");
                        filesList.add(tmp);
                    }
                }

                // Every removed URL is followed by '|', so URLs a and b give "a|b|"; with nothing
                // removed oldfiles stays empty.
                for (int i = 0; i < old_files.size(); i++) {
                    tmp = old_files.get(i);
                    oldfiles += tmp + "|";

                }

                new UploadFileToServer().execute();


            }
        });

        // Grid thumbnails show stub, empty and error drawables for those states, are cached in
        // memory and on disk, follow EXIF orientation and decode as RGB_565.
        options = new DisplayImageOptions.Builder()
                .showImageOnLoading(R.drawable.ic_stub)
                .showImageForEmptyUri(R.drawable.ic_empty)
                .showImageOnFail(R.drawable.ic_error).cacheInMemory(true)
                .cacheOnDisk(true).considerExifParams(true)
                .bitmapConfig(Bitmap.Config.RGB_565).build();

        LoadPhotos();

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    static void getPhotos() {
    }

    /**
     * Builds a unique target file in the external storage root and asks a camera app to write the
     * full-size photo there, keeping the URI in mImageCaptureUri.
     */
    public void startCamera() {
        // The millisecond timestamp keeps names distinct between captures.
        String fileName = "tmp_taxi27_" + String.valueOf(System.currentTimeMillis()) + ".jpg";
        String imagePath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/" + fileName;

        mImageCaptureUri = Uri.fromFile(new File(imagePath));

        Intent intent = new Intent(android.provider.MediaStore.ACTION_IMAGE_CAPTURE);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, mImageCaptureUri);
        startActivityForResult(intent, CAMERA_REQUEST);
    }

    /**
     * Fetches the order's photo list from the API and replaces imageUrls with it, refreshing the
     * grid when done.
     */
    public static void LoadPhotos() {


        // A new fetch starts only when none exists or the last one has finished; calls made while
        // one is running are ignored.
        if (NetFuncTask == null || NetFuncTask.getStatus() == AsyncTask.Status.FINISHED) {
            // The task runs with the orders/getphotos action, the user id and the order id from
            // TOrderView.oid as parameters.
            NetFuncTask = (NetFunc3) new NetFunc3(context) {
                @Override
                protected void onPreExecute() {
                    super.onPreExecute();
                    // While loading, the spinner shows and the add button is hidden.
                    progress.setVisibility(View.VISIBLE);
                    add_bt.setVisibility(View.GONE);
                }

                @Override
                protected void onPostExecute(String output) {
                    // The list is cleared before parsing, so an error response, a non-OK result or
                    // bad JSON leaves the grid empty.
                    imageUrls.clear();
                    String res = null, descr = null;

                    progress.setVisibility(View.GONE);
                    add_bt.setVisibility(View.VISIBLE);

                    // Parsing happens only when the task logged no error and returned text; the
                    // reply must carry res and descr strings.
                    if ((err_log == null) && (output.length() > 0)) {
                        JSONObject jObject;

                        try {
                            jObject = new JSONObject(output);
                            res = jObject.getString("res");
                            descr = jObject.getString("descr");
                            if (res.equals("OK")) {

                                // Each item holds its photo address under the key i in URL-encoded
                                // form.
                                JSONArray jsonArray = jObject.getJSONArray("items");
                                JSONObject post;
                                for (int i = 0; i < jsonArray.length(); i++) {
                                    post = jsonArray.getJSONObject(i);
                                    String st_i = post.getString("i");
                                    try {
                                        // Decoding turns sequences such as %2F back into "/",
                                        // giving a usable URL for the image loader.
                                        st_i = URLDecoder.decode(st_i, "UTF-8");
                                    } catch (UnsupportedEncodingException e) {
                                        e.printStackTrace();
                                    }
                                    imageUrls.add(st_i);
                                }


                            } else {
                                // Any res other than OK shows the server's descr text.
                                TApplication.showmessage(context, "", descr);
                            }

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                    iAdapter.notifyDataSetChanged();

                    super.onPostExecute(output);
                }
            }.execute("action=orders/getphotos", "uid=" + TApplication.usrInfo.uid, "oid=" + TOrderView.oid);
        }
    }

    /**
     * Grid adapter over imageUrls that loads each thumbnail, opens the full-screen pager on tap,
     * and removes an entry through its delete button.
     */
    public class ImageAdapter extends BaseAdapter {

        /**
         * The inflater comes from getActivity when the adapter is built, so the adapter must be
         * created while the fragment is attached.
         */
        private LayoutInflater inflater = LayoutInflater.from(getActivity());

        ImageAdapter() {
        }

        @Override
        public int getCount() {
            return imageUrls.size();
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            // Positions double as ids because entries carry no other key.
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {

            final ViewHolder holder;
            // Listeners are attached only when a view is first inflated; a recycled view reuses
            // its holder and listeners.
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.item_grid_image, parent, false);
                holder = new ViewHolder();
                holder.imageView = (ImageView) convertView.findViewById(R.id.image);
                holder.progressBar = (ProgressWheel) convertView.findViewById(R.id.progress);
                holder.bt = (Button) convertView.findViewById(R.id.igrid_bt_kill);

                holder.bt.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        Button bb = (Button) v;
                        String st_i;

                        // The position comes from the button tag set at the latest bind, not from
                        // the getView argument captured at creation.
                        int pos = (int) bb.getTag();

                        st_i = imageUrls.get(pos);
                        // server-side photos are remembered so the server can delete them
                        if (st_i.indexOf("http://") > -1) {
                            old_files.add(st_i);
                        }

                        // Removing an entry shifts later positions down, and the refresh rebinds
                        // every row with new tags.
                        imageUrls.remove(pos);
                        iAdapter.notifyDataSetChanged();
                        edit3_next_bt.setEnabled(true);
                        edit3_next_bt.setVisibility(View.VISIBLE);
                        edit3_next_bt.setTextColor(Color.parseColor("#ffffff"));

                    }
                });

                holder.imageView.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        Intent toFullScreen = new Intent(context, ImagePager.class);
                        // The full list is passed with the tapped position so the pager can open
                        // on that photo. The position is read from the button's tag, which is
                        // refreshed on every bind, as the remove handler does.
                        toFullScreen.putStringArrayListExtra("imageUrls", imageUrls);
                        toFullScreen.putExtra("pos", (int) holder.bt.getTag());
                        startActivity(toFullScreen);
                    }
                });
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            // A recycled view keeps the listeners made for its first row, so this tag is what
            // points them at the row now shown.
            holder.bt.setTag(position);
            convertView.setTag(holder);


            String imageUri = imageUrls.get(position);
            // The row's spinner is shown while the image loads and hidden on success or failure.
            ImageLoader.getInstance().displayImage(imageUri, holder.imageView, options, new SimpleImageLoadingListener() {
                @Override
                public void onLoadingStarted(String imageUri, View view) {
                    holder.progressBar.setVisibility(View.VISIBLE);
                }

                @Override
                public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                    holder.progressBar.setVisibility(View.GONE);
                }

                @Override
                public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                    holder.progressBar.setVisibility(View.GONE);
                }

            }, new ImageLoadingProgressListener() {
                @Override
                public void onProgressUpdate(String imageUri, View view, int current, int total) {
                }
            }

            );
            return convertView;
        }
    }

    /**
     * Holds one grid cell's views so recycled cells skip the findViewById lookups.
     */
    static class ViewHolder {
        Button bt;
        ImageView imageView;
        ProgressWheel progressBar;
        int pos;
    }

    /**
     * Sends the local images and the list of removed server photos to the orders/setphotos
     * endpoint, showing a progress dialog until the server answers.
     */
    private class UploadFileToServer extends AsyncTask<Void, Integer, String> {

        /**
         * Created when the task is built on the main thread, so posts from doInBackground run on
         * the main thread.
         */
        Handler handler = new Handler();
        String err_log = null;
        /**
         * Target width in pixels for images larger than this in either dimension.
         */
        int maxSizeW = 1024;

        @Override
        protected void onPreExecute() {

            // The indeterminate dialog starts at 0% and is updated from onProgressUpdate.
            pdialog = ProgressDialog.show(context, context.getString(R.string.post_process), "Обработка 0%", true);
            super.onPreExecute();

        }

        /**
         * Shows err_log as a toast; uploadFile posts it through the handler because a toast cannot
         * be shown from the background thread.
         */
        private Runnable doUpdateGUI = new Runnable() {
            public void run() {
                Toast.makeText(context, err_log.toString(), Toast.LENGTH_SHORT).show();
            }


        };

        @Override
        protected void onProgressUpdate(Integer... progress) {
            pdialog.setMessage("Обработка " + progress[0] + "%");
        }


        @Override
        protected String doInBackground(Void... params) {
            return uploadFile();
        }

        /**
         * Builds the multipart body part by part, sends it, and returns the response text, an
         * error string, or null on an I/O failure.
         */
        private String uploadFile() {
            String responseString;

            HttpClient httpclient = new DefaultHttpClient();

            String API_URI;
            API_URI = TApplication.gv_url_api;

            HttpPost httppost = new HttpPost(API_URI + "/orders/setphotos");

            Charset chars = Charset.forName("UTF-8");

            try {
                AndroidMultiPartEntity entity = new AndroidMultiPartEntity(new AndroidMultiPartEntity.ProgressListener() {
                    @Override
                    public void transferred(long num) {
                        // Percentage of bytes written so far, e.g. 512000 of 1024000 gives 50.
                        publishProgress((int) ((num / (float) totalSize) * 100));
                    }
                });

                int i;
                for (i = 0; i < filesList.size(); i++) {
                    String filePath = filesList.get(i);

                    int maxSizeW1 = maxSizeW;
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    // The first decode reads only the image size without allocating pixels.
                    options.inJustDecodeBounds = true;
                    //Тут параметр путь к файлу
                    BitmapFactory.decodeFile(filePath, options);
                    float scale = 1;
                    int w = options.outWidth, h = options.outHeight;

                    // oversized images are downsampled and rescaled into a temporary JPEG
                    if (w > maxSizeW || h > maxSizeW) {
                        // If the width is already under 1024 (a tall, narrow image) the target
                        // becomes that width, giving sample 1 and scale 1, so the file is only
                        // re-encoded.
                        if (maxSizeW1>w){
                            maxSizeW1 = w;
                        }
                        int sample = 1;
                        // Halves the size until a further halving would drop below the target; for
                        // 4000x3000 the loop stops at 2000x1500 with sample 2.
                        while ((w / 2) > maxSizeW1) {
                            w /= 2;
                            h /= 2;
                            sample *= 2;
                        }

                        // Continuing the example, 1024/2000 gives 0.512, so the result is about
                        // 1024x768; the target applies to the width, and height follows the aspect
                        // ratio.
                        scale = (float) maxSizeW1 / (float) w;


                        options.inJustDecodeBounds = false;
                        options.inDither = false;
                        // The sample size makes the decoder skip pixels, so the full-resolution
                        // bitmap is never held in memory.
                        options.inSampleSize = sample;
                        options.inScaled = false;
                        options.inPreferredConfig = Bitmap.Config.ARGB_8888;
                        Bitmap sourceBitmap = BitmapFactory.decodeFile(filePath, options);
                        Matrix m = new Matrix();
                        m.postScale(scale, scale);
                        // Applies the fractional scale that power-of-two sampling cannot reach,
                        // with filtering.
                        Bitmap scaledBitmap = Bitmap.createBitmap(sourceBitmap, 0, 0, sourceBitmap.getWidth(), sourceBitmap.getHeight(), m, true);

                        // The resized copy is written next to the source at quality 100 and
                        // uploaded in place of the original.
                        String tmp_filename = "tmp_taxi27_" + String.valueOf(System.currentTimeMillis()) + ".jpg";
                        File f = new File(filePath);
                        String out_filename = f.getParent()+"/"+tmp_filename;

                        FileOutputStream fOut = new FileOutputStream(out_filename);
                        scaledBitmap.compress(Bitmap.CompressFormat.JPEG, 100, fOut);
                        fOut.close();

                        filePath=out_filename;
                    }

                    File file = new File(filePath);
                    // Parts are named _image_0 up to _image_ followed by count minus one, matching
                    // the fcount field.
                    entity.addPart("_image_" + i, new FileBody(file));
                }

                entity.addPart("app_token", new StringBody(TApplication.app_token));
                entity.addPart("app_ver", new StringBody(String.valueOf(TApplication.app_ver)));
                entity.addPart("oid", new StringBody(TOrderView.oid));
                entity.addPart("uid", new StringBody(TApplication.usrInfo.uid));

                entity.addPart("fcount", new StringBody(String.valueOf(filesList.size())));

                entity.addPart("old_files", new StringBody(oldfiles));

                // The length is read after every part is added, so the percentages cover the whole
                // body.
                totalSize = entity.getContentLength();
                httppost.setEntity(entity);

                // Making server call
                HttpResponse response = httpclient.execute(httppost);
                HttpEntity r_entity = response.getEntity();

                int statusCode = response.getStatusLine().getStatusCode();


                // Any other status yields plain text rather than JSON, so onPostExecute reports
                // it as an error.
                if (statusCode == 200) {
                    // Server response
                    responseString = EntityUtils.toString(r_entity);
                } else {
                    responseString = "Error occurred! Http Status Code: " + statusCode;
                }

            } catch (ClientProtocolException e) {
                responseString = e.toString();
            } catch (IOException e) {
                // On network failure the toast is posted and null is returned, which onPostExecute
                // also reports with the same net_error text.
                err_log = context.getString(R.string.net_error);
                handler.post(doUpdateGUI);
                responseString = null;
            }

            return responseString;

        }

        @Override
        protected void onPostExecute(String result) {
            // The dialog is dismissed first so every outcome below is shown without it.
            pdialog.dismiss();

            String res = "", descr = "";
            // A non-200 reply or protocol failure arrives as plain text, so JSON parsing fails and
            // the generic error message is shown.
            if (result != null) {
                JSONObject jObject;
                try {
                    jObject = new JSONObject(result);
                    res = jObject.getString("res");
                    descr = jObject.getString("descr");
                    // Only res equal to OK counts as success; any other value shows the server's
                    // descr text.
                    if (res.equals("OK")) {
                        TApplication.showmessage(context, "", "Фото обновлены!");
                    } else {
                        TApplication.showmessage(context, "", descr);
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                    TApplication.showmessage(context, "", "Ошибка!");
                }
            } else TApplication.showmessage(context, "", context.getString(R.string.net_error));

            super.onPostExecute(result);
        }

    }
}
