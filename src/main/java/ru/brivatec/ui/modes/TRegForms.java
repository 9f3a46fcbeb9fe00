/*
 * Registration screen where the current user applies in one of three modes, each on its own panel,
 * chosen from a start panel or from the for_open intent extra: a detailed form with several
 * photos, a short form with two photos, and a text-only form. onCreate builds the panels, adds one
 * photo button per server-supplied form field, fills the city and type spinners, and wires every
 * button. Each photo button records its target in udp_img_idx and opens the image picker;
 * onActivityResult then resolves the picked image to a file path and shows it on that target.
 * Field text, spinner choices and picked photo uris live in static fields shared by the listeners.
 * Each submit button checks its panel before UploadFileToServer turns the visible panel's values
 * into a request sent on a worker thread, and the JSON reply decides whether the screen closes or
 * shows the reported error.
 */
package ru.brivatec.ui.modes;

import android.Manifest;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SimpleAdapter;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.myhexaville.smartimagepicker.ImagePicker;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingProgressListener;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.pnikosis.materialishprogress.ProgressWheel;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import ru.brivatec.MainActivity;
import ru.brivatec.MyAlertDialog;
import ru.brivatec.R;
import ru.brivatec.TApplication;
import ru.brivatec.Utils;
import ru.brivatec.utils.NetClient;

/**
 * Activity whose state lives mostly in static fields, so click listeners, image loader callbacks,
 * onActivityResult and the upload callback all read the same values. onCreate resets the photo
 * values and the generated field lists each time it runs, which keeps picks from an earlier visit
 * out of validation and upload.
 */
public class TRegForms extends Activity {

    /**
     * Display options for the picked photos, built once in onCreate and passed to every
     * displayImage call in onActivityResult.
     */
    DisplayImageOptions options;

    private static final int CROP_FROM_CAMERA = 2;
    private static final int CAMERA_REQUEST = 1888;
    private static final int RESULT_LOAD_IMAGE = 1;
    private static final int GALLERY_REQUEST = 1889;
    private static final int NOTIFY_ID = 101;

    private static final int PERMISSION_REQUEST = 1;

    ImageButton bt_f1;
    ImageButton bt_f3;

    ImageButton bt2_f1;
    ImageButton bt2_f2;

    long totalSize = 0;
    /**
     * Cleared before every pick. onActivityResult reads it only when the result is not the
     * request-200 data result, and resolves it to a file path through the content resolver or its
     * own path.
     */
    public static Uri mImageCaptureUri;

    /**
     * Set to the running instance at the start of onCreate. Adapters, message dialogs, the
     * permission check and the upload callback all use it as their context, so it must be assigned
     * before any of them run.
     */
    static Context c;

    /**
     * Phone numbers from each panel after removing plus signs, spaces, dashes and brackets. They
     * only gate the submit step here and are not added to the upload parameters.
     */
    static String phone1;
    static String phone2;
    static String phone3;

    static String passport_photo;
    static String drv_photo;
    static String d_car_photo;

    /**
     * Panel 0 is the mode chooser and panels 1 to 3 are the forms. openPanel makes one form
     * visible, and UploadFileToServer picks the request mode from whichever of them is visible.
     */
    static LinearLayout reg_panel0;
    static LinearLayout reg_panel1;
    static LinearLayout reg_panel2;
    static LinearLayout reg_panel3;

    // Target of the picked image: negative values mean the fixed photo buttons,
    // positive values are view ids of the generated form field buttons
    public static int udp_img_idx = 0;
    /**
     * One map per server-defined photo field, filled in onCreate. id is the server field id, vid
     * is the generated view id as a string, ibt is the ImageButton and form is the form name.
     * Every entry is registered, but only entries whose form is driver are shown, required and
     * uploaded.
     */
    public static ArrayList<Map<String,Object>> regform_flds = new ArrayList<Map<String,Object>>();
    /**
     * Picked image uri for each vid, seeded with "" for every registered field so that validation
     * and upload can call length() on any lookup. An empty value means no photo has loaded yet for
     * that field.
     */
    public static Map<String,String> regform_flds_links = new HashMap<String,String>();

    /**
     * Checked by checkPermissions. Only the ones not yet granted are requested, and they keep this
     * order in the request, which decides which result onRequestPermissionsResult inspects.
     */
    String[] permissions = {
            Manifest.permission.CAMERA,
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE
    };

    static ProgressWheel progress;
    static TextView info_txt;
    static EditText reg_fld1_1;
    static EditText reg_fld1_2;
    static EditText reg_fld1_3;
    static EditText reg_fld1_4;
    static EditText reg_fld1_5;
    static Spinner f_select1;
    static EditText reg_fld1_7;
    static EditText reg_fld1_8;
    static Spinner f_select1_2;
    static Spinner reg_fld1_10;
    static EditText reg_fld1_11;
    static EditText reg_fld1_12;
    static Switch reg_fld1_0;

    static Spinner f_select2;
    static EditText reg_fld2_1;

    static Spinner f_select3;
    static EditText reg_fld3_1;
    static EditText reg_fld3_2;
    static EditText reg_fld3_3;
    static EditText reg_fld3_4;
    static EditText reg_fld3_5;
    static EditText reg_fld3_7;
    static EditText reg_fld3_8;
    static EditText reg_fld3_9;
    static EditText reg_fld3_10;
    static EditText reg_fld3_11;

    /**
     * Values of panel 1. The text fields are copied on submit. fld1_6, fld1_9 and fld1_10 are
     * written by spinner selection listeners and fld1_0 by the switch, so those hold whatever the
     * last selection event delivered.
     */
    static String fld1_0;
    static String fld1_2;
    static String fld1_3;
    static String fld1_4;
    static String fld1_5;
    static String fld1_6;
    static String fld1_7;
    static String fld1_8;
    static String fld1_9;
    static String fld1_10;
    static String fld1_11;
    static String fld1_12;

    /**
     * City id chosen on panel 2, written by the f_select2 listener and sent as ci_id.
     */
    static String fld2_6;

    /**
     * Values of panel 3, copied from the text fields on submit. fld3_6 comes from the f_select3
     * listener and is sent as ci_id.
     */
    static String fld3_2;
    static String fld3_3;
    static String fld3_4;
    static String fld3_5;
    static String fld3_6;
    static String fld3_7;
    static String fld3_8;
    static String fld3_9;
    static String fld3_10;
    static String fld3_11;

    /**
     * True while a request is in flight. UploadFileToServer starts no second request until the
     * UI-thread callback clears it, so repeated taps during an upload are dropped.
     */
    static boolean uploadtask = false;
    /**
     * Raw reply of the last request. It is written on the worker thread and read in the UI
     * callback; null is treated as a network error.
     */
    static String uploadtaskres = null;
    static ProgressDialog pdialog;
    /**
     * Shared picker. Every photo button calls choosePicture(true), and onActivityResult hands each
     * result to it before doing its own path lookup.
     */
    static ImagePicker imagePicker;

    /**
     * Builds the whole screen: resets shared state, renders the info texts, creates the generated
     * photo cards, binds the views, wires the chooser, back and submit buttons, fills the
     * spinners, then applies the for_open and pass_photo extras and asks for missing permissions.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        c = this;
        imagePicker = new ImagePicker(this, null, null);

        getActionBar().setHomeButtonEnabled(true);
        getActionBar().setDisplayHomeAsUpEnabled(true);

        // Clearing both static collections first keeps buttons and links from an earlier instance
        // out of the validation loop and the upload parameters.
        regform_flds.clear();
        regform_flds_links.clear();

        // Photos start empty and the switch value starts at "0", so each visit is checked from
        // scratch. The pass_photo extra handled at the end may refill passport_photo.
        passport_photo = "";
        drv_photo = "";
        fld1_0 = "0";

        d_car_photo = "";

        setContentView(R.layout.regforms);

        info_txt = (TextView) findViewById(R.id.info_txt);
        String ttxt = "";
        // The reg_info system parameter is rendered as HTML with clickable links. When it is
        // missing or empty, the text view is left untouched.
        if (TApplication.sys_params.containsKey("reg_info")) ttxt = TApplication.sys_params.get("reg_info").toString();
        if (ttxt.length() > 0) {
            // The two-argument fromHtml with FROM_HTML_MODE_LEGACY exists from API 24 (N); older
            // systems use the one-argument form.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                info_txt.setText(Html.fromHtml(ttxt, Html.FROM_HTML_MODE_LEGACY));
            } else {
                info_txt.setText(Html.fromHtml(ttxt));
            }

            // LinkMovementMethod makes the links inside the HTML respond to taps; without it they
            // would render but not open.
            info_txt.setMovementMethod(LinkMovementMethod.getInstance());
        }

        TextView info_txt2 = (TextView) findViewById(R.id.info_txt2);
        ttxt = "";
        // Same handling as reg_info, but this second view is made visible only when reg_info2 has
        // text.
        if (TApplication.sys_params.containsKey("reg_info2")) ttxt = TApplication.sys_params.get("reg_info2").toString();
        if (ttxt.length() > 0) {
            info_txt2.setVisibility(View.VISIBLE);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                info_txt2.setText(Html.fromHtml(ttxt, Html.FROM_HTML_MODE_LEGACY));
            } else {
                info_txt2.setText(Html.fromHtml(ttxt));
            }

            info_txt2.setMovementMethod(LinkMovementMethod.getInstance());
        }

        reg_panel0 = (LinearLayout) findViewById(R.id.reg_panel0);
        reg_panel1 = (LinearLayout) findViewById(R.id.reg_panel1);
        reg_panel2 = (LinearLayout) findViewById(R.id.reg_panel2);
        reg_panel3 = (LinearLayout) findViewById(R.id.reg_panel3);
        // Only the chooser panel starts visible; the three form panels appear through openPanel.
        reg_panel0.setVisibility(View.VISIBLE);
        reg_panel1.setVisibility(View.GONE);
        reg_panel2.setVisibility(View.GONE);
        reg_panel3.setVisibility(View.GONE);

        final RelativeLayout pass_photo_layout1 = (RelativeLayout) findViewById(R.id.pass_photo_layout1);
        final RelativeLayout pass_photo_layout2 = (RelativeLayout) findViewById(R.id.pass_photo_layout2);

        LinearLayout fld_container1 = (LinearLayout) findViewById(R.id.fld_container1);
        String fl_id;
        String fl_name;
        String fl_form;

        // Builds one card per regforms entry: a bold title above a 100dp transparent ImageButton
        // with a generated id. Every card is registered in regform_flds and regform_flds_links,
        // but only cards whose form is driver are added to fld_container1.
        for (Map<String, Object> lfld: TApplication.regforms) {
            fl_id = (String)lfld.get("id");
            fl_name = (String)lfld.get("name");
            fl_form = (String)lfld.get("form");

            RelativeLayout rl_lyt = new RelativeLayout(this);
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);

            // Card margins are 20dp at the sides and 10dp at the top and bottom, converted to
            // pixels for the screen density by dpToPx.
            layoutParams.setMargins(TApplication.dpToPx(this, 20), TApplication.dpToPx(this, 10), TApplication.dpToPx(this, 20), TApplication.dpToPx(this, 10));
            rl_lyt.setLayoutParams(layoutParams);

            LinearLayout ll_cont = new LinearLayout(this);
            LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);
            ll_cont.setOrientation(LinearLayout.VERTICAL);

            llp.setMargins(0,0,TApplication.dpToPx(this, 10),0);
            ll_cont.setLayoutParams(llp);

            TextView fld_name = new TextView(this);
            LinearLayout.LayoutParams fld_params = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);

            fld_name.setText(fl_name);
            fld_name.setTypeface(fld_name.getTypeface(), Typeface.BOLD);

            RelativeLayout rl_lyt2 = new RelativeLayout(this);
            LinearLayout.LayoutParams layoutParams2 = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);
            layoutParams.setMargins(0, TApplication.dpToPx(this, 5), 0, 0);
            rl_lyt2.setLayoutParams(layoutParams2);

            ImageButton ibt = new ImageButton(this);
            RelativeLayout.LayoutParams ibp = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.MATCH_PARENT,
                    RelativeLayout.LayoutParams.WRAP_CONTENT);

            // A generated id lets the click handler report which field asked for a photo through
            // v.getId(). onActivityResult later finds the same card by comparing that id with the
            // stored vid string.
            int bt_id = Utils.genViewId();
            ibt.setId(bt_id);
            ibp.width = TApplication.dpToPx(this, 100);
            ibp.height = TApplication.dpToPx(this, 100);
            ibp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
            ibp.addRule(RelativeLayout.CENTER_HORIZONTAL);
            ibt.setBackgroundColor(Color.parseColor("#00000000"));
            ibt.setScaleType(ImageView.ScaleType.FIT_CENTER);
            ibt.setImageResource(R.drawable.add_photo);
            ibt.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mImageCaptureUri = null;
                    // The button's own id becomes the positive target that onActivityResult
                    // matches against the vid of each regform_flds entry.
                    udp_img_idx = v.getId();
                    imagePicker.choosePicture(true);
                }
            });

            ibt.setLayoutParams(ibp);

            Map<String,Object> addfld = new HashMap<String,Object>();
            addfld.put("id", fl_id);
            addfld.put("vid", String.valueOf(bt_id));
            addfld.put("ibt", ibt);
            addfld.put("form", fl_form);

            regform_flds.add(addfld);
            // Seeded with "" so that the submit check treats this field as not picked rather than
            // failing on a missing key.
            regform_flds_links.put(String.valueOf(bt_id), "");

            rl_lyt2.addView(ibt);
            ll_cont.addView(fld_name);
            ll_cont.addView(rl_lyt2);
            rl_lyt.addView(ll_cont);

            if (fl_form.equals("driver")) fld_container1.addView(rl_lyt);
        }

        reg_fld1_1 = (EditText)findViewById(R.id.reg_fld1_1);
        reg_fld1_2 = (EditText)findViewById(R.id.reg_fld1_2);
        reg_fld1_3 = (EditText)findViewById(R.id.reg_fld1_3);
        reg_fld1_4 = (EditText)findViewById(R.id.reg_fld1_4);
        reg_fld1_5 = (EditText)findViewById(R.id.reg_fld1_5);
        reg_fld1_7 = (EditText)findViewById(R.id.reg_fld1_7);
        reg_fld1_8 = (EditText)findViewById(R.id.reg_fld1_8);
        reg_fld1_10 = (Spinner) findViewById(R.id.reg_fld1_10);
        reg_fld1_11 = (EditText)findViewById(R.id.reg_fld1_11);
        reg_fld1_12 = (EditText)findViewById(R.id.reg_fld1_12);

        reg_fld1_0 = (Switch) findViewById(R.id.reg_fld1_0);
        reg_fld1_0.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    // The switch only stores "1" or "0" in fld1_0, which is sent unchanged as
                    // fld1_0.
                    fld1_0 = "1";
                } else {
                    fld1_0 = "0";
                }
            }
        });

        reg_fld2_1 = (EditText)findViewById(R.id.reg_fld2_1);

        reg_fld3_1 = (EditText)findViewById(R.id.reg_fld3_1);
        reg_fld3_2 = (EditText)findViewById(R.id.reg_fld3_2);
        reg_fld3_3 = (EditText)findViewById(R.id.reg_fld3_3);
        reg_fld3_4 = (EditText)findViewById(R.id.reg_fld3_4);
        reg_fld3_5 = (EditText)findViewById(R.id.reg_fld3_5);
        reg_fld3_7 = (EditText)findViewById(R.id.reg_fld3_7);
        reg_fld3_8 = (EditText)findViewById(R.id.reg_fld3_8);
        reg_fld3_9 = (EditText)findViewById(R.id.reg_fld3_9);
        reg_fld3_10 = (EditText)findViewById(R.id.reg_fld3_10);
        reg_fld3_11 = (EditText)findViewById(R.id.reg_fld3_11);

        // All three phone inputs start with the user's stored phone, so a user who keeps it only
        // has to pass the format check.
        reg_fld1_1.setText(TApplication.usrInfo.phone);
        reg_fld3_1.setText(TApplication.usrInfo.phone);
        reg_fld2_1.setText(TApplication.usrInfo.phone);

        Button bt_r1 = (Button)findViewById(R.id.bt_r1);
        bt_r1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                // The three chooser buttons only switch panels; no data is read until a submit
                // button is pressed.
                openPanel("isdrv");
            }
        });

        Button bt_r2 = (Button)findViewById(R.id.bt_r2);
        bt_r2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                openPanel("isldr");
            }
        });

        Button bt_r3 = (Button)findViewById(R.id.bt_r3);
        bt_r3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                openPanel("isurl");
            }
        });

        Button bt_back1 = (Button)findViewById(R.id.bt_back1);
        bt_back1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                // Each back button closes the screen, and whatever was typed or picked is not
                // kept.
                finish();
            }
        });

        Button bt_auth1 = (Button)findViewById(R.id.bt_auth1);
        bt_auth1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                // Text is read at click time into the static fields that UploadFileToServer sends
                // afterwards.
                fld1_2 = reg_fld1_2.getText().toString();
                fld1_3 = reg_fld1_3.getText().toString();
                fld1_4 = reg_fld1_4.getText().toString();
                fld1_5 = reg_fld1_5.getText().toString();
                fld1_7 = reg_fld1_7.getText().toString();
                fld1_8 = reg_fld1_8.getText().toString();
                fld1_11 = reg_fld1_11.getText().toString();
                fld1_12 = reg_fld1_12.getText().toString();

                String vid;
                String ff_form;
                String imgUrl;

                boolean frm_ok = true;
                // Every driver field must have a loaded photo; a single empty link fails the whole
                // form.
                for (Map<String, Object> ffld:regform_flds) {
                    vid = ffld.get("vid").toString();
                    ff_form = ffld.get("form").toString();
                    imgUrl = regform_flds_links.get(vid);

                    if(ff_form.equals("driver") && imgUrl.length() == 0) frm_ok = false;
                }

                // Panel 1 also needs the passport and car photos and every text field except
                // fld1_8, plus the fld1_10 value set by the reg_fld1_10 spinner.
                if (passport_photo.length() == 0 || d_car_photo.length() == 0) frm_ok = false;
                if (fld1_2.length() == 0) frm_ok = false;
                if (fld1_3.length() == 0) frm_ok = false;
                if (fld1_4.length() == 0) frm_ok = false;
                if (fld1_5.length() == 0) frm_ok = false;
                if (fld1_7.length() == 0) frm_ok = false;
                if (fld1_10.length() == 0) frm_ok = false;
                if (fld1_11.length() == 0) frm_ok = false;
                if (fld1_12.length() == 0) frm_ok = false;

                if(frm_ok) {
                    // Strips plus signs, spaces, dashes and brackets. For example "+7 (912)
                    // 345-67-89" becomes "79123456789".
                    phone1 = reg_fld1_1.getText().toString().replace("+","").replace(" ","").replace("-","").replace(")","").replace("(","");
                    if (phone1.length() > 0) {
                        // Accepted only as 11 characters starting with 7. "79123456789" passes and
                        // starts the upload, while "8 912 345-67-89" becomes "89123456789" and
                        // gets the phone error.
                        if (phone1.substring(0, 1).equals("7") && phone1.length() == 11) {
                            UploadFileToServer();
                        } else {
                            TApplication.showmessage(c, "","Проверьте правильность телефона!");
                        }
                    } else {
                        TApplication.showmessage(c, "","Проверьте правильность телефона!");
                    }
                } else {
                    // Any missing field or photo gives the same all-fields message, which does not
                    // say which one is missing.
                    TApplication.showmessage(c, "","Все поля обязательны для заполнения!");
                }
            }
        });

        Button bt_back2 = (Button)findViewById(R.id.bt_back2);
        bt_back2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                finish();
            }
        });

        Button bt_auth2 = (Button)findViewById(R.id.bt_auth2);
        bt_auth2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                // Panel 2 asks only for the passport and driver photos plus a valid phone; it has
                // no text fields to check.
                if (passport_photo.length() != 0 && drv_photo.length() != 0) {

                    phone2 = reg_fld2_1.getText().toString().replace("+","").replace(" ","").replace("-","").replace(")","").replace("(","");
                    if (phone2.length() > 0) {
                        if (phone2.substring(0, 1).equals("7") && phone2.length() == 11) {
                            UploadFileToServer();
                        } else {
                            TApplication.showmessage(c, "","Проверьте правильность телефона!");
                        }
                    } else {
                        TApplication.showmessage(c, "","Проверьте правильность телефона!");
                    }

                } else {
                    TApplication.showmessage(c, "","Проверьте добавление фото!");
                }
            }
        });

        Button bt_back3 = (Button)findViewById(R.id.bt_back3);
        bt_back3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                finish();
            }
        });

        Button bt_auth3 = (Button)findViewById(R.id.bt_auth3);
        bt_auth3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                // Panel 3 is text only. The nine fields below must all be non-empty, and
                // reg_fld3_1 supplies the phone that is checked next.
                fld3_2 = reg_fld3_2.getText().toString();
                fld3_3 = reg_fld3_3.getText().toString();
                fld3_4 = reg_fld3_4.getText().toString();
                fld3_5 = reg_fld3_5.getText().toString();
                fld3_7 = reg_fld3_7.getText().toString();
                fld3_8 = reg_fld3_8.getText().toString();
                fld3_9 = reg_fld3_9.getText().toString();
                fld3_10 = reg_fld3_10.getText().toString();
                fld3_11 = reg_fld3_11.getText().toString();

                boolean frm_ok = true;
                if (fld3_2.length() == 0) frm_ok = false;
                if (fld3_3.length() == 0) frm_ok = false;
                if (fld3_4.length() == 0) frm_ok = false;
                if (fld3_5.length() == 0) frm_ok = false;
                if (fld3_7.length() == 0) frm_ok = false;
                if (fld3_8.length() == 0) frm_ok = false;
                if (fld3_9.length() == 0) frm_ok = false;
                if (fld3_10.length() == 0) frm_ok = false;
                if (fld3_11.length() == 0) frm_ok = false;

                if(frm_ok) {
                    // Same normalisation and 11-digit, leading-7 rule as panel 1.
                    phone3 = reg_fld3_1.getText().toString().replace("+","").replace(" ","").replace("-","").replace(")","").replace("(","");
                    if (phone3.length() > 0) {
                        if (phone3.substring(0, 1).equals("7") && phone3.length() == 11) {
                            UploadFileToServer();
                        } else {
                            TApplication.showmessage(c, "","Проверьте правильность телефона!");
                        }
                    } else {
                        TApplication.showmessage(c, "","Проверьте правильность телефона!");
                    }

                } else {
                    TApplication.showmessage(c, "","Все поля обязательны для заполнения!");
                }
            }
        });

        f_select1 = (Spinner) findViewById(R.id.f_select1);
        f_select2 = (Spinner) findViewById(R.id.f_select2);
        f_select3 = (Spinner) findViewById(R.id.f_select3);

        // Finds the index of the city whose c_id equals TApplication.f_city_id. The loop stops at
        // the first match, and st stays -1 when no city matches.
        int st = -1;
        int idx = -1;
        for (Map<String, Object> fili: TApplication.gcities) {
            idx = idx + 1;
            String c_id = fili.get("c_id").toString();
            String c_name = fili.get("c_name").toString();
            if (c_id.equals(TApplication.f_city_id)) {
                st = idx;
                break;
            }
        }

        String[] from = new String[]{"c_name"};
        int[] to = new int[] {android.R.id.text1};
        // One adapter over TApplication.gcities shows c_name and is shared by all three city
        // spinners, which all start at the same index st.
        SimpleAdapter adapter = new SimpleAdapter(c, TApplication.gcities, android.R.layout.simple_spinner_item, from, to);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        f_select1.setAdapter(adapter);
        f_select1.setSelection(st);
        f_select1.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            public void onItemSelected(AdapterView<?> parent, View v, int position, long id) {
                // The position indexes gcities directly, which holds because the adapter is built
                // over that same list. Each spinner writes its c_id to its own panel's field.
                fld1_6 = TApplication.gcities.get(position).get("c_id").toString();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        f_select2.setAdapter(adapter);
        f_select2.setSelection(st);
        f_select2.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            public void onItemSelected(AdapterView<?> parent, View v, int position, long id) {
                fld2_6 = TApplication.gcities.get(position).get("c_id").toString();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        f_select3.setAdapter(adapter);
        f_select3.setSelection(st);
        f_select3.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            public void onItemSelected(AdapterView<?> parent, View v, int position, long id) {
                fld3_6 = TApplication.gcities.get(position).get("c_id").toString();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        String[] from2 = new String[]{"name"};
        int[] to2 = new int[] {android.R.id.text1};
        // Vehicle types come from auto_types_for_drv: the name is shown and the selected entry's
        // key becomes fld1_9, which is sent as auto_type.
        SimpleAdapter adapter2 = new SimpleAdapter(c, TApplication.auto_types_for_drv, android.R.layout.simple_spinner_item, from2, to2);
        adapter2.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        f_select1_2 = (Spinner) findViewById(R.id.f_select1_2);
        f_select1_2.setAdapter(adapter2);
        f_select1_2.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            public void onItemSelected(AdapterView<?> parent, View v, int position, long id) {
                fld1_9 = TApplication.auto_types_for_drv.get(position).get("key").toString();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        String[] from3 = new String[]{"cmTitle"};
        int[] to3 = new int[] {android.R.id.text1};
        // Shows cmTitle. The selection handler calls TAppMode.getCmarks() again and reads cmName
        // at the same position, so both calls must list the marks in the same order.
        SimpleAdapter adapter3 = new SimpleAdapter(c, TAppMode.getCmarks(), android.R.layout.simple_spinner_item, from3, to3);
        adapter2.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        reg_fld1_10.setAdapter(adapter3);
        reg_fld1_10.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            public void onItemSelected(AdapterView<?> parent, View v, int position, long id) {
                fld1_10 = TAppMode.getCmarks().get(position).get("cmName").toString();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        progress = (ProgressWheel) findViewById(R.id.progress);
        TApplication.hideSoftKeyboard(this);

        bt_f1 = (ImageButton)findViewById(R.id.bt_f1);
        // Fixed photo buttons use negative targets: bt_f1 is -1 and bt_f3 is -3 on panel 1; bt2_f1
        // is -4 and bt2_f2 is -5 on panel 2. onActivityResult maps each target to one photo field.
        bt_f1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mImageCaptureUri = null;
                udp_img_idx = -1;
                imagePicker.choosePicture(true);
            }
        });

        bt_f3 = (ImageButton)findViewById(R.id.bt_f3);
        bt_f3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mImageCaptureUri = null;
                udp_img_idx = -3;
                imagePicker.choosePicture(true);
            }
        });

        bt2_f1 = (ImageButton)findViewById(R.id.bt2_f1);
        bt2_f1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mImageCaptureUri = null;
                udp_img_idx = -4;
                imagePicker.choosePicture(true);
            }
        });

        bt2_f2 = (ImageButton)findViewById(R.id.bt2_f2);
        bt2_f2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mImageCaptureUri = null;
                udp_img_idx = -5;
                imagePicker.choosePicture(true);
            }
        });

        // Stub, empty and error images cover loading and failure. Caching keeps reloads cheap,
        // considerExifParams applies the photo's orientation, and RGB_565 uses two bytes per pixel
        // instead of four.
        options = new DisplayImageOptions.Builder()
                .showImageOnLoading(R.drawable.ic_stub)
                .showImageForEmptyUri(R.drawable.ic_empty)
                .showImageOnFail(R.drawable.ic_error)
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .considerExifParams(true)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .build();

        // The for_open extra opens a form directly, using the same isdrv, isldr and isurl keys as
        // the chooser buttons.
        if (this.getIntent().hasExtra("for_open")) {
            openPanel(this.getIntent().getStringExtra("for_open"));
        }

        // A non-empty pass_photo extra presets passport_photo and hides both passport photo
        // blocks, so the passport checks on panels 1 and 2 pass without a pick. An empty extra
        // shows both blocks and leaves passport_photo empty.
        if (this.getIntent().hasExtra("pass_photo")) {
            passport_photo = this.getIntent().getStringExtra("pass_photo");
            if (passport_photo.length() > 0) {
                pass_photo_layout1.setVisibility(View.GONE);
                pass_photo_layout2.setVisibility(View.GONE);
            } else {
                pass_photo_layout1.setVisibility(View.VISIBLE);
                pass_photo_layout2.setVisibility(View.VISIBLE);
            }
        }

        // Runtime permission requests exist from API 23 (M); the boolean that checkPermissions
        // returns is not used here.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            checkPermissions();
        }
    }

    /**
     * Shows the panel for a mode key: isdrv shows panel 1, isldr panel 2 and isurl panel 3.
     * info_txt is hidden first and shown again only for isdrv. An unknown key only hides info_txt
     * and leaves the panels as they were.
     */
    public void openPanel(String s) {

        info_txt.setVisibility(View.GONE);

        if (s.equals("isdrv")) {
            reg_panel0.setVisibility(View.GONE);
            reg_panel1.setVisibility(View.VISIBLE);
            reg_panel2.setVisibility(View.GONE);
            reg_panel3.setVisibility(View.GONE);

            info_txt.setVisibility(View.VISIBLE);
        }

        if (s.equals("isldr")) {
            reg_panel0.setVisibility(View.GONE);
            reg_panel1.setVisibility(View.GONE);
            reg_panel2.setVisibility(View.VISIBLE);
            reg_panel3.setVisibility(View.GONE);
        }

        if (s.equals("isurl")) {
            reg_panel0.setVisibility(View.GONE);
            reg_panel1.setVisibility(View.GONE);
            reg_panel2.setVisibility(View.GONE);
            reg_panel3.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onBackPressed() {
        finish();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itd = item.getItemId();
        // The action bar home arrow, enabled in onCreate, closes the screen as well.
        if (itd == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Collects the permissions from the list that are not yet granted and requests them with
     * request code 100. It returns false when a request was made and true when all were already
     * granted.
     */
    private boolean checkPermissions() {
        int result;
        List<String> listPermissionsNeeded = new ArrayList<>();

        for (String p : permissions) {
            result = ContextCompat.checkSelfPermission(c, p);
            if (result != PackageManager.PERMISSION_GRANTED) {
                listPermissionsNeeded.add(p);
            }
        }
        if (!listPermissionsNeeded.isEmpty()) {
            ActivityCompat.requestPermissions((Activity) c, listPermissionsNeeded.toArray(new String[listPermissionsNeeded.size()]), 100);
            return false;
        }
        return true;
    }

    /**
     * Handles only request code 100. When the first inspected result is a denial on API above 26,
     * it offers a dialog that opens this app's settings page; cancelling just closes the dialog.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        if(requestCode == 100) {
            if (grantResults.length > 0) {
                // Only grantResults[0] is looked at, which is the first permission that was still
                // missing in the order camera, read storage, write storage. For example, with the
                // camera already granted it is the read-storage result.
                int result = grantResults[0];

                if (result == PackageManager.PERMISSION_DENIED && Build.VERSION.SDK_INT > 26) {
                    MyAlertDialog mdg = new MyAlertDialog(this);
                    mdg.setTitle("Возможно необходимые разрешения запрещены ранее");
                    mdg.setMessage("Нажмите «ОК», чтобы перейти к настройкам приложений и разрешить их использование.");
                    mdg.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            Intent intent = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                            // A package: uri built from this app's package name makes the settings
                            // intent open this app's own details page.
                            intent.setData(Uri.fromParts("package", getPackageName(), null));
                            startActivity(intent);
                        }
                    });
                    mdg.setNegativeButton("Отмена", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.dismiss();
                        }
                    });
                    mdg.show();
                }
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // The picker sees every result first, whatever the request code, before this method does
        // its own path lookup.
        imagePicker.handleActivityResult(requestCode, resultCode, data);

        String selectedImagePath = null;

        // Request code 200 with a data uri is handled by asking the content resolver for the
        // MediaStore DATA path of that uri.
        if (requestCode == 200 && resultCode == RESULT_OK && null != data && data.getData() != null) {

            Uri selectedImage = data.getData();
            String[] filePathColumn = { MediaStore.Images.Media.DATA };

            Cursor cursor = getContentResolver().query(selectedImage,	filePathColumn, null, null, null);
            if (cursor != null) {
                int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
                // The path is read only when a row exists and the provider reports the DATA
                // column; otherwise it stays null and the copy below is used.
                if (cursor.moveToFirst() && columnIndex > -1) selectedImagePath = cursor.getString(columnIndex);
                cursor.close();
            }

            // No DATA path (a content uri with no file behind it, or a provider without that
            // column or row). The image is decoded and re-encoded as JPEG quality 100 into a
            // timestamped file on external storage, and that path is then used like any picked
            // file.
            if (selectedImagePath == null) {

                getContentResolver().getType(selectedImage);

                Cursor returnCursor =
                        getContentResolver().query(selectedImage, null, null, null, null);

                if (returnCursor != null) returnCursor.moveToFirst();

                Bitmap bitmap = null;

                // No file path: copy the picked image into a temporary file. Content that does not
                // decode as a picture gets no copy, and the path stays null.
                try {
                    // The whole image is decoded into memory. Running out of memory is caught
                    // below and leaves the path null, so such a pick is ignored.
                    bitmap = BitmapFactory.decodeStream(getContentResolver().openInputStream(selectedImage));
                    if (bitmap != null) {
                        // The temporary name uses the current time in milliseconds so that
                        // successive picks do not overwrite one another.
                        String filename = "tmp_taxi27_"+String.valueOf(System.currentTimeMillis())+".jpg";
                        selectedImagePath = new File(Environment.getExternalStorageDirectory(), filename).getPath();

                        try {
                            FileOutputStream out = new FileOutputStream(selectedImagePath);
                            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
                            out.close();
                        } catch (IOException e) {
                            // ignored, the temporary path is used as is
                        } catch (OutOfMemoryError e) {
                            // ignored, the temporary path is used as is
                        }
                    }

                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                } catch (OutOfMemoryError e) {
                    // ignored, the image is not used
                }
            }

        } else {

            // Any other result uses mImageCaptureUri, and only when it is set. Every photo button
            // clears it before picking, so this branch only works once something has set it after
            // that.
            if (mImageCaptureUri!=null) {
                Cursor cursor = getContentResolver().query(mImageCaptureUri, null, null, null, null);

                if (cursor == null) {
                    // No cursor is returned for uris with no provider behind them, such as file
                    // uris, so the uri's own path is used directly.
                    selectedImagePath = mImageCaptureUri.getPath();

                } else {
                    cursor.moveToFirst();
                    int idx = cursor.getColumnIndex(MediaStore.Images.ImageColumns.DATA);
                    // With a cursor, the DATA column supplies the path; a provider without that
                    // column leaves the path null and nothing is shown.
                    if (idx>-1) selectedImagePath = cursor.getString(idx);
                    cursor.close();
                }
            }

        }

        if (selectedImagePath != null) {
            String imageUri = "file://"+selectedImagePath;

            if (udp_img_idx>0) {
                // Positive targets are generated view ids. The loop finds the registered field
                // whose vid matches and loads the image into that field's button.
                for (Map<String, Object> ffld:regform_flds) {
                    String vid = ffld.get("vid").toString();
                    final ImageButton ibt = (ImageButton)ffld.get("ibt");

                    if (vid.equals(String.valueOf(udp_img_idx))) {
                        if (ibt != null) {
                            // The uri is stored only once the loader reports success, so a failed
                            // load leaves the previous value. That is "" when nothing was picked
                            // yet, and validation still blocks it. It is stored under the vid of
                            // the field that asked for it, even when another field is picked
                            // before the loading completes.
                            ImageLoader.getInstance().displayImage(imageUri, ibt, options, new SimpleImageLoadingListener() {
                                @Override
                                public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                                    regform_flds_links.remove(vid);
                                    regform_flds_links.put(vid, imageUri);
                                }
                                @Override
                                public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                                    super.onLoadingFailed(imageUri, view, failReason);
                                    Log.d("*** ImageLoader ***", failReason.toString());
                                }
                            }, new ImageLoadingProgressListener() {
                                @Override
                                public void onProgressUpdate(String imageUri, View view, int current, int total) {

                                }
                            });
                            // Stops after the first matching field, since each generated id
                            // belongs to one card.
                            break;
                        }
                    }
                }
            }

            if (udp_img_idx == -1) {
                // Target -1 is bt_f1 on panel 1. Its uri is stored in passport_photo only once
                // loading succeeds; a failure is logged and the old value stays.
                ImageLoader.getInstance().displayImage(imageUri, bt_f1, options, new SimpleImageLoadingListener() {
                    @Override
                    public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                        passport_photo = imageUri;
                    }
                    @Override
                    public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                        super.onLoadingFailed(imageUri, view, failReason);
                        Log.d("*** ImageLoader ***", failReason.toString());
                    }
                }, new ImageLoadingProgressListener() {
                    @Override
                    public void onProgressUpdate(String imageUri, View view, int current, int total) {

                    }
                });
            }

            if (udp_img_idx == -3) {
                // Target -3 is bt_f3, whose loaded uri becomes d_car_photo, which panel 1
                // requires.
                ImageLoader.getInstance().displayImage(imageUri, bt_f3, options, new SimpleImageLoadingListener() {
                    @Override
                    public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                        d_car_photo = imageUri;
                    }
                    @Override
                    public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                        super.onLoadingFailed(imageUri, view, failReason);
                        Log.d("*** ImageLoader ***", failReason.toString());
                    }
                }, new ImageLoadingProgressListener() {
                    @Override
                    public void onProgressUpdate(String imageUri, View view, int current, int total) {

                    }
                });
            }

            if (udp_img_idx == -4) {
                // Target -4 also writes passport_photo, so a passport picked on panel 2 satisfies
                // panel 1 as well during the same visit, and the reverse holds too.
                ImageLoader.getInstance().displayImage(imageUri, bt2_f1, options, new SimpleImageLoadingListener() {
                    @Override
                    public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                        passport_photo = imageUri;
                    }
                    @Override
                    public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                        super.onLoadingFailed(imageUri, view, failReason);
                        Log.d("*** ImageLoader ***", failReason.toString());
                    }
                }, new ImageLoadingProgressListener() {
                    @Override
                    public void onProgressUpdate(String imageUri, View view, int current, int total) {

                    }
                });
            }

            if (udp_img_idx == -5) {
                // Target -5 is bt2_f2, whose loaded uri becomes drv_photo, which panel 2 requires.
                ImageLoader.getInstance().displayImage(imageUri, bt2_f2, options, new SimpleImageLoadingListener() {
                    @Override
                    public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                        drv_photo = imageUri;
                    }
                    @Override
                    public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                        super.onLoadingFailed(imageUri, view, failReason);
                        Log.d("*** ImageLoader ***", failReason.toString());
                    }
                }, new ImageLoadingProgressListener() {
                    @Override
                    public void onProgressUpdate(String imageUri, View view, int current, int total) {

                    }
                });
            }
        }
    }

    /**
     * Each of these four helpers compares the uri authority with a fixed provider name. A null
     * authority gives false, because equals is called on the constant.
     */
    public static boolean isExternalStorageDocument(Uri uri) {
        return "com.android.externalstorage.documents".equals(uri.getAuthority());
    }

    public static boolean isDownloadsDocument(Uri uri) {
        return "com.android.providers.downloads.documents".equals(uri.getAuthority());
    }

    public static boolean isMediaDocument(Uri uri) {
        return "com.android.providers.media.documents".equals(uri.getAuthority());
    }

    public static boolean isGooglePhotosUri(Uri uri) {
        return "com.google.android.apps.photos.content".equals(uri.getAuthority());
    }

    /**
     * Maps a document or content uri to a file system path by provider: external-storage documents
     * are rebuilt from their document id, downloads and plain content uris are read from the _data
     * column, and other document uris are looked up in the media store by id. The result may be
     * "", null or a path.
     */
    public static String getRealPathFromURI_API19(Context c, Uri uri){
        String filePath = "";
        if (isExternalStorageDocument(uri)) {
            String wholeID = DocumentsContract.getDocumentId(uri);
            // A document id such as "primary:DCIM/a.jpg" splits into the volume name "primary" and
            // the relative path "DCIM/a.jpg", which is appended to the primary external storage
            // directory.
            String filePathParts[] = wholeID.split(":");

            if ("primary".equalsIgnoreCase(filePathParts[0])) {
                return Environment.getExternalStorageDirectory() + "/" + filePathParts[1];
            }

            // For another volume, the second external media directory is cut just before its
            // "Android" segment to get that volume's root, and the relative path is appended. With
            // fewer than two such directories, the final return gives "".
            File[] filePathFiles = c.getExternalMediaDirs();
            if (filePathFiles.length > 1) {
                String tmp = filePathFiles[1].getAbsolutePath();
                int endIndex = tmp.indexOf("Android");
                tmp = tmp.substring(0, endIndex);
                return tmp + filePathParts[1];
            }
        } else if (isDownloadsDocument(uri)) {
            Cursor cursor = null;
            String column = "_data";
            String id = DocumentsContract.getDocumentId(uri);
            String[] projection = {
                    column
            };
            try {
                cursor = c.getContentResolver().query(uri, projection, null, null, null);
                // Downloads are read straight from the _data column of the uri itself. No row
                // gives null, and the cursor is closed in every case by the finally block.
                if (cursor != null && cursor.moveToFirst()) {
                    int column_index = cursor.getColumnIndexOrThrow(column);
                    return cursor.getString(column_index);
                }
            } finally {
                if (cursor != null)
                    cursor.close();
            }
            return null;
        } else if (DocumentsContract.isDocumentUri(c, uri))
        {
            Uri contentUri = null;
            final String docId = DocumentsContract.getDocumentId(uri);
            // A media document id such as "image:1234" gives type "image" and id "1234". An id
            // without a colon is used whole as both type and id.
            final String split[] = docId.split(":");
            final String type = split[0];
            final String id;

            if (split.length>1){
                id = split[1];
            }else {
                id = split[0];
            }

            // The type chooses the images, video or audio table. Any other type leaves contentUri
            // null for the query below.
            if ("image".equals(type)) {
                contentUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
            } else if ("video".equals(type)) {
                contentUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
            } else if ("audio".equals(type)) {
                contentUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
            }
            // The row is looked up by _ID, and its DATA column gives the path. No row leaves
            // filePath as "".
            String selection = MediaStore.Images.Media._ID + "=?";
            String[] selectionArgs = new String[]{
                    id
            };

            String column = MediaStore.Images.Media.DATA;
            String[] projection = { column };
            Cursor cursor = c.getContentResolver().query(contentUri, projection, selection, selectionArgs, null);
            if (cursor != null) {
                int column_index = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
                if (cursor.moveToFirst()) {
                    filePath = cursor.getString(column_index);
                }
                cursor.close();
            }
            return filePath;
        }else{
            // Any other uri is queried for the DATA column directly. getColumnIndexOrThrow throws
            // when the provider lacks that column, instead of returning a bad index.
            String dataColumn = MediaStore.Images.Media.DATA;
            String[] projection2 = { dataColumn };
            Cursor cursor2 = c.getContentResolver().query(uri, projection2, null, null, null);
            if (cursor2 != null) {
                int column_index2 = cursor2.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
                if (cursor2.moveToFirst()) {
                    filePath = cursor2.getString(column_index2);
                }
                cursor2.close();
            }
            return filePath;
        }

        return filePath;
    }

    public File getFileBody(String sPath) throws FileNotFoundException {
        if (sPath.indexOf("file://")>-1) sPath = sPath.replace("file://","");
        final int IMAGE_MAX_SIZE = 1024;

        BitmapFactory.Options options = new BitmapFactory.Options();
        // With inJustDecodeBounds set, only the dimensions are read into options; no pixels are
        // allocated.
        options.inJustDecodeBounds = true;

        BitmapFactory.decodeFile(sPath, options);

        int width = options.outWidth;
        int height = options.outHeight;
        float scale = 1;

        if (width > IMAGE_MAX_SIZE || height > IMAGE_MAX_SIZE) {

            // The target is 1024 or the width when that is smaller. So a tall image such as
            // 800x3000 gets target 800, scale 1, and is only re-encoded, not reduced.
            float smaller = IMAGE_MAX_SIZE;
            if (smaller > width) {
                smaller = width;
            }

            int sampleSize = 1;
            // Halves the tracked size while half the width is still above the target, doubling
            // inSampleSize each time. For 4000x3000 this runs once: width 2000, height 1500,
            // sampleSize 2.
            while (width / 2 > smaller) {
                width /= 2;
                height /= 2;
                sampleSize *= 2;
            }

            // The remaining factor maps the sampled width onto the target; for the 4000x3000 case
            // it is 1024 / 2000 = 0.512, giving about 1024x768.
            scale = smaller / width;

            options.inJustDecodeBounds = false;
            options.inDither = false;
            options.inSampleSize = sampleSize;
            options.inScaled = false;
            options.inPreferredConfig = Bitmap.Config.ARGB_8888;
            Bitmap sampledSrcBitmap = BitmapFactory.decodeFile(sPath, options);
            Matrix matrix = new Matrix();
            matrix.postScale(scale, scale);
            Bitmap scaledBitmap = Bitmap.createBitmap(sampledSrcBitmap, 0, 0, sampledSrcBitmap.getWidth(), sampledSrcBitmap.getHeight(), matrix, true);

            String filename = "tmp_taxi27_"+String.valueOf(System.currentTimeMillis())+".jpg";
            // The resized copy goes into the source file's own directory under a time-based name,
            // so the source file itself is never overwritten.
            sPath = new File(sPath).getParent()+"/"+filename;
            FileOutputStream out = new FileOutputStream(sPath);
            scaledBitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
        }
        return new File(sPath);
    }

    /**
     * Builds key=value request parameters for whichever form panel is visible, then sends them
     * once on a background thread through NetClient.netFileRequest. On an OK reply it shows the
     * returned info, reloads the app status and closes the screen; otherwise it shows the server's
     * description or a network error.
     */
    private void UploadFileToServer() {
        ArrayList<String> reqPars = new ArrayList<String>();
        // Every request carries the action and the user's uid. When no form panel is visible,
        // these two are the only parameters.
        reqPars.add("action=app/anketa");
        reqPars.add("uid="+TApplication.usrInfo.uid);

        // The request mode is taken from panel visibility, tested in the order 1, 2, 3, so it
        // always matches the panel whose submit button called this method.
        if (reg_panel1.getVisibility() == View.VISIBLE) {
            String vid;
            String ff_id;
            String ff_form;
            String imgUrl;

            for (Map<String, Object> ffld:regform_flds) {
                vid = ffld.get("vid").toString();
                ff_id = ffld.get("id").toString();
                ff_form = ffld.get("form").toString();
                imgUrl = regform_flds_links.get(vid);

                if (ff_form.equals("driver")) {
                    if (imgUrl.length() > 0) {
                        reqPars.add("[f]formfld_"+ff_id+"="+imgUrl);
                    }
                }
            }

            // A passport value containing "http", such as one supplied through the pass_photo
            // extra, is not sent as a file parameter.
            if (passport_photo.length() > 0 && !passport_photo.contains("http")) reqPars.add("[f]passport_photo="+passport_photo);
            if (d_car_photo.length() > 0) reqPars.add("[f]d_car_photo="+d_car_photo);

            reqPars.add("fld1_2="+fld1_2);
            reqPars.add("fld1_3="+fld1_3);
            reqPars.add("fld1_4="+fld1_4);
            reqPars.add("fld1_5="+fld1_5);
            // The city spinner's value is sent under ci_id and the vehicle type under auto_type,
            // while the text fields keep their fld1_ names.
            reqPars.add("ci_id="+fld1_6);
            reqPars.add("fld1_7="+fld1_7);
            reqPars.add("fld1_8="+fld1_8);
            reqPars.add("auto_type="+fld1_9);
            reqPars.add("fld1_10="+fld1_10);
            reqPars.add("fld1_11="+fld1_11);
            reqPars.add("fld1_12="+fld1_12);

            reqPars.add("fld1_0="+fld1_0);
            reqPars.add("reg_mode=isdrv");
        } else if (reg_panel2.getVisibility() == View.VISIBLE) {
            // Panel 2 sends only its two photos and its city, with mode isldr.
            if (passport_photo.length() > 0 && !passport_photo.contains("http")) reqPars.add("[f]passport_photo="+passport_photo);
            if (drv_photo.length() > 0) reqPars.add("[f]drv_photo="+drv_photo);

            reqPars.add("ci_id="+fld2_6);
            reqPars.add("reg_mode=isldr");
        } else if (reg_panel3.getVisibility() == View.VISIBLE) {
            // Panel 3 sends only text fields and its city, with mode isurl; no file parameters are
            // added.
            reqPars.add("fld3_2="+fld3_2);
            reqPars.add("fld3_3="+fld3_3);
            reqPars.add("fld3_4="+fld3_4);
            reqPars.add("fld3_5="+fld3_5);
            reqPars.add("ci_id="+fld3_6);
            reqPars.add("fld3_7="+fld3_7);
            reqPars.add("fld3_8="+fld3_8);
            reqPars.add("fld3_9="+fld3_9);
            reqPars.add("fld3_10="+fld3_10);
            reqPars.add("fld3_11="+fld3_11);

            reqPars.add("reg_mode=isurl");
        }

        // The parameters are built on every call, but while a request is in flight they are simply
        // dropped.
        if (!uploadtask) {
            uploadtask = true;

            TApplication.showLoader(c);
            new Thread(() -> {
                // The network call runs off the main thread, and its reply is parked in the static
                // uploadtaskres for the callback.
                NetClient nc = new NetClient();
                uploadtaskres = nc.netFileRequest(reqPars);

                // Results are handled on the main thread through MainActivity.mFActivity, because
                // they show dialogs, change the loader and may finish this activity.
                MainActivity.mFActivity.runOnUiThread(() -> {
                    if (uploadtaskres != null) {
                        try {
                            JSONObject obj = new JSONObject(uploadtaskres);
                            // getString throws when a key is missing, and this lands in the catch
                            // below: the trace is printed, no message is shown and the screen
                            // stays open.
                            String res = obj.getString("res");
                            String descr = obj.getString("descr");
                            if (res.equals("OK")) {
                                String info = obj.getString("info");

                                TApplication.showmessage(c, "", info);
                                // After a successful submit the app status is reloaded before this
                                // screen closes.
                                TAppMode.reLoadStatus();

                                finish();
                            } else {
                                TApplication.showmessage(c, "", descr);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    } else {
                        TApplication.showmessage(c, "", c.getString(R.string.net_error));
                    }

                    // The flag and the loader are reset after every outcome, including a reply
                    // that fails to parse, so the user can submit again.
                    uploadtask = false;
                    TApplication.hideLoader();
                });
            }).start();
        }
    }
}
