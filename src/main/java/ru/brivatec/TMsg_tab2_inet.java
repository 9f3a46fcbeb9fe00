/*
 * Shows and sends the messages of one chat dialog on the second messenger tab. Opening a dialog
 * runs DBListLoad, which copies that dialog's stored rows into the shared mdata list and records
 * the highest message id. Only after a successful load does refreshMsg ask the server for newer
 * messages, store them in the local table and append them. Sending posts the text plus an optional
 * voice or photo file as one multipart request, then triggers the same refresh. Nearly all state
 * is static and shared by the fragment, its tasks and the other tabs that call the static methods;
 * attachments are downloaded once into external storage and then played or shown from there.
 */
package ru.brivatec;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.URLUtil;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;

import com.nostra13.universalimageloader.core.DisplayImageOptions;

import info.androidhive.camerafileupload.AndroidMultiPartEntity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.Charset;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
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
import org.json.JSONObject;

/**
 * Implements the swipe-refresh listener so that a pull on the list runs onRefresh.
 */
public class TMsg_tab2_inet extends Fragment implements mySwipeRefreshLayout.OnRefreshListener {

    /**
     * Root view inflated in onCreateView; sendMsg clears the message field through it after a
     * successful send.
     */
    View v;
    DisplayImageOptions options1;
    DisplayImageOptions options2;

    /**
     * The one download in flight. checkFile cancels a running one before replacing it, and
     * cancelling the progress dialog cancels it too.
     */
    static DownloadTask downloadTask;
    ProgressDialog mProgressDialog;

    /**
     * Fetch of new messages that is currently running; refreshMsg starts no second fetch until
     * this one has finished.
     */
    static NetFunc2 MsgTask;
    static NetFunc2 MSend_Task;
    static ProgressDialog pdialog;
    static EditText msg_content;
    static ListView list_msg;
    static LinearLayout bottom_write_bar;
    /**
     * Rows shown by the list. Each is a map with keys me, msg, dt, rpln, sid, msg_type, attach_url
     * and some display fillers. DBListLoad and ClearAll replace or empty it, and refreshMsg
     * appends to it.
     */
    static ArrayList<Map<String, Object>> mdata;
    static ImageButton bt_attach;
    static ImageButton bt_send;
    static ImageButton bt_rec;
    static AlertDialog dlg;
    static String ufrom;
    /**
     * Context of the inflated view, kept statically so the static loaders, refreshMsg and openFile
     * can open the database and start activities.
     */
    static Context c;
    static String rpln;
    /**
     * Id of the dialog shown. -2 marks a dialog that has no server id yet; sendMsg replaces it
     * with the id the server returns.
     */
    static int dlg_id;
    /**
     * Sender id of the dialog partner, sent with every new message.
     */
    static int rpl;

    static SimpleDateFormat formatter1 = new SimpleDateFormat("dd.MM.yyyy");
    /**
     * Formats message times as hour:minute from timestamps given in seconds.
     */
    static SimpleDateFormat formatter2 = new SimpleDateFormat("HH:mm");

    /**
     * Id of the newest message held for the current dialog. It is sent with each fetch as the
     * point to continue from, and 0 means starting from the first message.
     */
    static long im_last_id;
    /**
     * When set, a photo is waiting in outputFile; sendMsg then uploads that file as an image and
     * clears the flag.
     */
    static boolean photo_attach_ready=false;

    //recorder
    static private MediaRecorder myAudioRecorder;
    /**
     * Path of the file to upload: the voice recording by default, or the photo while
     * photo_attach_ready is set.
     */
    static String outputFile;
    /**
     * Set only just before a voice send so that sendMsg attaches the recording; sendMsg clears it
     * when the send ends.
     */
    static boolean voice_rec_ready;
    /**
     * True when microphone permission was missing at view creation; the record button then only
     * shows a toast.
     */
    static boolean no_media = false;
    static String msg_tp;

    //dialog
    static MyAlertDialog ad;
    static MyAlertDialog ad_disp;
    static MyAlertDialog ad_close;

    /**
     * Byte size of the multipart body, read by the upload progress listener.
     */
    long totalSize = 0;
    /**
     * True after the last DBListLoad succeeded. refreshMsg fetches from the server only then, so
     * server rows are appended only after the stored ones are in the list.
     */
    static boolean dbTask_ok;
    private static DBListLoad dbTask;

    static mySwipeRefreshLayout swipeLayout;
    static ScrollView sv;
    /**
     * True while DBListLoad runs. refreshMsg waits for it, and DBListLoad calls refreshMsg itself
     * when it ends.
     */
    static boolean db_loading=false;

    /**
     * Recording controls. A long press on send opens them, and sending or cancelling a recording
     * hides them again.
     */
    static RelativeLayout rec_panel;

    /**
     * Uploads the typed text and any pending voice or photo file to the server's im.php as one
     * multipart POST, with a progress dialog shown meanwhile.
     */
    private class sendMsg extends AsyncTask<Void, Integer, String> {
        int maxSizeW=128;
        Handler handler = new Handler();
        String err_log=null;

        @Override
        protected void onPreExecute() {
            pdialog = ProgressDialog.show(c, "", "Отправка сообщения...", true);
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(Void... arg0) {
            return uploadFile();
        }

        private String uploadFile() {
            String responseString = null;

            HttpClient httpclient = new DefaultHttpClient();
            HttpPost httppost = new HttpPost(TApplication.gv_url_path + "/im.php");
            Charset chars = Charset.forName("UTF-8");

            try {
                AndroidMultiPartEntity entity = new AndroidMultiPartEntity(new AndroidMultiPartEntity.ProgressListener() {

                    @Override
                    public void transferred(long num) {
                        // Turns the bytes written so far into a percentage of totalSize, e.g. 512
                        // of 2048 bytes gives 25.
                        publishProgress((int) ((num / (float) totalSize) * 100));
                    }
                });

                // Both attachment branches read outputFile, so the flags decide only which
                // attach_type label goes with the file.
                if (voice_rec_ready) {
                    File file = new File(outputFile);
                    entity.addPart("attach", new FileBody(file));
                    entity.addPart("attach_type", new StringBody("audio"));
                }

                if (photo_attach_ready) {
                    File file = new File(outputFile);
                    entity.addPart("attach", new FileBody(file));
                    entity.addPart("attach_type", new StringBody("image"));
                }

                String msg = msg_content.getText().toString();

                // The message body is encoded as UTF-8 so that non-Latin text is kept; the other
                // fields use StringBody's default charset.
                entity.addPart("msg", new StringBody(msg, chars));
                entity.addPart("dlg_id", new StringBody(String.valueOf(dlg_id)));
                entity.addPart("rpl", new StringBody(String.valueOf(rpl)));
                entity.addPart("action", new StringBody("MSG_NEW"));
                entity.addPart("did", new StringBody(TApplication.app_token));
                entity.addPart("uid", new StringBody(TApplication.usrInfo.uid));
                entity.addPart("mode", new StringBody(TApplication.auth_mode));

                // The length is read before execute so that the progress listener, which is called
                // while the body is written, divides by the real size.
                totalSize = entity.getContentLength();
                httppost.setEntity(entity);

                HttpResponse response = httpclient.execute(httppost);
                HttpEntity r_entity = response.getEntity();

                int statusCode = response.getStatusLine().getStatusCode();
                // A non-200 reply becomes plain text that does not parse as JSON, so onPostExecute
                // only prints the parse exception for it.
                if (statusCode == 200) {
                    //Server response
                    responseString = EntityUtils.toString(r_entity);
                } else {
                    responseString = "Error occurred! Http Status Code: "
                            + statusCode;
                }

            } catch (ClientProtocolException e) {
                responseString = e.toString();
            } catch (IOException e) {
                // After a network failure responseString stays null, and onPostExecute reports
                // that as a network error.
                err_log="Ошибка сети, попробуйте позже!";
                handler.post(doUpdateGUI);
            }

            return responseString;
        }

        private Runnable doUpdateGUI = new Runnable(){
            public void run() {
            }
        };

        @Override
        protected void onPostExecute(String result) {
            // Runs on the UI thread. It closes the dialog and resets both attachment flags
            // whatever the outcome, so a failed send does not attach the same file to the next
            // text.
            pdialog.dismiss();
            voice_rec_ready=false;
            photo_attach_ready=false;
            // outputFile held the photo; the next recording goes to its own file again
            outputFile = Environment.getExternalStorageDirectory().getAbsolutePath() +"/taxi27_rec.mp3";
            // A null or empty result means no reply was read, so a network error is shown.
            if(result!=null && result.length()>0) {
                try {
                    JSONObject json = new JSONObject(result);
                    String res = json.getString( "res" );
                    String descr = json.getString( "descr" );
                    if (res.equals("OK")) {
                        TApplication.hideSoftKeyboard((Activity)c);

                        EditText mEdit=(EditText)v.findViewById(R.id.msg_content);
                        mEdit.setText("");

                        // Adopts the dialog id from the reply. A first message sent with dlg_id -2
                        // thus leaves later requests using the real id.
                        dlg_id=Integer.parseInt(json.getString( "dlg_id" ));

                        // Asks the server for new messages so that the list catches up; refreshMsg
                        // does nothing unless a database load has succeeded.
                        TMsg_tab2_inet.refreshMsg(c);
                    } else {
                        TApplication.showmessage(c,"",descr);
                    }
                } catch (Exception e) { e.printStackTrace(); }
            } else {
                TApplication.showmessage(c,"","Ошибка сети, попробуйте позже!");
            }
            super.onPostExecute(result);
        }
    }

    /**
     * Builds the tab's widgets and wires the recording, sending and attachment controls. It also
     * stores the view's context in the static c that the static methods use.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        v=inflater.inflate(R.layout.msg_tb2, container, false);
        c=v.getContext();
        ufrom="0";
        rpln="";

        // One progress dialog serves every DownloadTask. It starts indeterminate and turns into a
        // 0 to 100 bar on the first progress update.
        mProgressDialog = new ProgressDialog(c);
        mProgressDialog.setMessage("Загрузка файла...");
        mProgressDialog.setIndeterminate(true);
        mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);

        mProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                // Cancelling the dialog stops the download, which returns at its next chunk and
                // never renames its partial file.
                if (downloadTask.getStatus() == AsyncTask.Status.RUNNING) {
                    downloadTask.cancel(true); //cancel the task
                }
            }
        });

        // Image options with red and blue user pictures as placeholders for missing or failed
        // images. They cache in memory and on disk, and RGB_565 uses half the bitmap memory of the
        // 32-bit format.
        options1 = new DisplayImageOptions.Builder()
                .showImageOnLoading(R.drawable.stub)
                .showImageForEmptyUri(R.drawable.user_red)
                .showImageOnFail(R.drawable.user_red)
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .considerExifParams(true)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .build();

        options2 = new DisplayImageOptions.Builder()
                .showImageOnLoading(R.drawable.stub)
                .showImageForEmptyUri(R.drawable.user_blue)
                .showImageOnFail(R.drawable.user_blue)
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .considerExifParams(true)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .build();

        bottom_write_bar=(LinearLayout) v.findViewById(R.id.bottom_write_bar);

        swipeLayout = (mySwipeRefreshLayout) v.findViewById(R.id.swipe_container);
        swipeLayout.setMoveDownMode(false);

        //изменяем расстояние срабатывания на 200 px
        try {
            // Errors are swallowed, so if the field is absent the layout keeps its default trigger
            // distance.
            Field mDistanceToTriggerSyncField = mySwipeRefreshLayout.class.getDeclaredField("mDistanceToTriggerSync");
            mDistanceToTriggerSyncField.setAccessible(true);
            mDistanceToTriggerSyncField.setFloat(swipeLayout, 200);
        } catch (Exception e) { }

        swipeLayout.setOnRefreshListener(this);
        swipeLayout.setColorScheme(android.R.color.holo_blue_light,
                android.R.color.holo_green_light,
                android.R.color.holo_orange_light,
                android.R.color.holo_red_light);

        list_msg=(ListView) v.findViewById(R.id.msg_list);

        TApplication.ReMetric();

        msg_content=(EditText) v.findViewById(R.id.msg_content);

        // Each recording is written to this same path and replaces the previous one.
        outputFile = Environment.getExternalStorageDirectory().getAbsolutePath() +"/taxi27_rec.mp3";

        // Permission is checked only here. Without it no recorder is made, and no_media blocks the
        // record button until the view is created again.
        if (ActivityCompat.checkSelfPermission(c, Manifest.permission.RECORD_AUDIO)!= PackageManager.PERMISSION_GRANTED) {
            no_media = true;

        } else {
            createmedia();

        }

        rec_panel=(RelativeLayout) v.findViewById(R.id.rec_panel);

        bt_rec = (ImageButton) v.findViewById(R.id.bt_rec);
        // The tag holds the record button's state: 0 idle, 1 recording, 2 recorded and ready to
        // send.
        bt_rec.setTag(Integer.valueOf(0));
        bt_rec.setOnClickListener(new View.OnClickListener() {
            public void onClick(View z) {
                if (no_media==true) {
                    Toast.makeText(c, "Аудиозапись не доступна! Необходимы разрешения", Toast.LENGTH_SHORT).show();
                } else {
                    // The recorder is released after every stop, so a new one is built before the
                    // next recording.
                    if (myAudioRecorder == null) {
                        createmedia();
                    }
                    int tag = (Integer) z.getTag();
                    if (tag==0) {
                        try {
                            // If prepare or start fails, the tag stays 0 and the button still
                            // looks idle, so the next tap tries again.
                            myAudioRecorder.prepare();
                            myAudioRecorder.start();
                            bt_rec.setTag(Integer.valueOf(1));
                            bt_rec.setBackgroundResource(R.drawable.button_round_presed);
                        } catch (IllegalStateException ise) {
                            Log.i("IOException", ise.getMessage());
                        } catch (java.io.IOException ioe) {
                            Log.i("IOException", ioe.getMessage());
                        }
                    } else if (tag==1) {
                        try {
                            // Stopping finishes the file. The button turns green with the send
                            // icon, so the next tap uploads the recording.
                            myAudioRecorder.stop();
                            bt_rec.setTag(Integer.valueOf(2));
                            bt_rec.setBackgroundResource(R.drawable.button_round_green);
                            bt_rec.setImageResource(R.drawable.msg_send);
                        } catch (RuntimeException re) {
                            // stop() throws when no audio was captured yet: nothing to send, back to idle
                            bt_rec.setTag(Integer.valueOf(0));
                            bt_rec.setBackgroundResource(R.drawable.button_round_normal);
                        }
                        // Released in both outcomes; the null makes the tag-0 branch build a fresh
                        // recorder.
                        myAudioRecorder.release();
                        myAudioRecorder = null;

                    } else {
                        // Tag 2: the file is complete, so the flag makes sendMsg attach it as
                        // audio. The controls return to idle at once while the upload runs.
                        voice_rec_ready=true;
                        new sendMsg().execute((Void[]) null);
                        bt_rec.setTag(Integer.valueOf(0));
                        bt_rec.setBackgroundResource(R.drawable.button_round_normal);
                        bt_rec.setImageResource(R.drawable.msg_voice);

                        rec_panel.setVisibility(View.GONE);
                        bt_send.setEnabled(true);

                    }
                }
            }
        });

        ImageButton bt_rec_cancel = (ImageButton) v.findViewById(R.id.bt_rec_cancel);
        bt_rec_cancel.setOnClickListener(new View.OnClickListener() {
            public void onClick(View z) {
                // Only a running recorder (tag 1) needs stopping. At tag 2 it was already
                // released, and the recorded file is simply not sent.
                if ((Integer) bt_rec.getTag()==1) {
                    // stop() throws when no audio was captured yet; the recording is dropped anyway
                    try { myAudioRecorder.stop(); } catch (RuntimeException re) { }
                    myAudioRecorder.release();
                    myAudioRecorder = null;
                }
                bt_rec.setTag(Integer.valueOf(0));
                bt_rec.setBackgroundResource(R.drawable.button_round_normal);
                bt_rec.setImageResource(R.drawable.msg_voice);

                rec_panel.setVisibility(View.GONE);
                bt_send.setEnabled(true);
            }});


        bt_attach=(ImageButton) v.findViewById(R.id.bt_attach);
        bt_attach.setOnClickListener(new View.OnClickListener() {
            public void onClick(View z) {
                // Hands the current draft text to the attachment screen as the msg extra.
                Intent intent = new Intent(c, TMessengerDialogInet.class);
                intent.putExtra("msg", TMsg_tab2_inet.msg_content.getText().toString());
                startActivity(intent);
            }});

        bt_send=(ImageButton) v.findViewById(R.id.bt_send);
        bt_send.setOnClickListener(new View.OnClickListener() {
            public void onClick(View z) {
                // Whitespace-only text with no photo sends nothing, while a photo alone may go
                // with empty text; voice messages are sent from the record button instead.
                if (TMsg_tab2_inet.msg_content.getText().toString().trim().length()>0 || photo_attach_ready) {
                    new sendMsg().execute((Void[]) null);
                }
            }});

        bt_send.setOnLongClickListener(new View.OnLongClickListener() {
            public boolean onLongClick(View z) {
                // Opens the recording panel with the record button reset to idle, and disables
                // send until the recording is sent or cancelled. Returning false leaves the long
                // press unconsumed.
                bt_rec.setTag(Integer.valueOf(0));
                bt_rec.setBackgroundResource(R.drawable.button_round_normal);
                bt_rec.setImageResource(R.drawable.msg_voice);

                rec_panel.setVisibility(View.VISIBLE);
                bt_send.setEnabled(false);

                return false;
            }});

        //создаем адаптер
        mdata = new ArrayList<Map<String, Object>>();

        // The same keys fill both the own-message and the reply views, and getView hides whichever
        // side does not match the row's me value; rpln fills the sender name.
        String[] fr=new String[]{"msg", "dt", "msg", "dt", "rpln"};
        int[] to=new int[]{R.id.msg_me, R.id.msg_dt_me, R.id.msg_answ, R.id.msg_answ_dt, R.id.msg_user};

        mAdapter=new MySimpleAdapter(c, mdata, R.layout.msg_item, fr, to);
        list_msg.setAdapter(mAdapter);

        // Single-choice selection applies only in the driver and ldr login modes.
        if (TApplication.auth_mode.equals("driver") || TApplication.auth_mode.equals("ldr")) {
            list_msg.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
            list_msg.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                }
            });
        }

        // Confirmation dialog whose tag must hold a list position. On Yes it switches this tab to
        // the dialog with that message's sender.
        ad = new MyAlertDialog(c);
        ad.setPositiveButton("Да", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {

                // Position of the chosen row; its sid is the sender id and its rpln the sender
                // name.
                int sp=(int) ad.getTag();
                int sid=Integer.parseInt(mdata.get(sp).get("sid").toString());
                String new_rpl=mdata.get(sp).get("rpln").toString();


                //обнаружили диалог
                int ndx = -1;
                int cp = 0;
                // Looks on the first tab for a dialog whose rpl equals the sender id; ndx stays -1
                // when there is none.
                Iterator iterator = TMsg_tab1_inet.mdata.iterator();
                while (iterator.hasNext()) {

                    int rpl_a = Integer.parseInt( ((Map) iterator.next()).get("rpl").toString() );

                    if (sid==rpl_a) {
                        ndx = cp;
                        break;
                    }

                    cp++;
                }

                // The list is emptied before the switch so that rows of the old dialog are not
                // shown under the new one.
                TMsg_tab2_inet.ClearAll();

                if (ndx > -1) { // ссобщение принадлежит диалогу на вкладке 1
                    dlg_id=Integer.parseInt(TMsg_tab1_inet.mdata.get(ndx).get("dlg_id").toString());
                    rpl=Integer.parseInt(TMsg_tab1_inet.mdata.get(ndx).get("rpl").toString());

                    // A known dialog is loaded from the database, and that load then fetches newer
                    // messages from the server.
                    TMsg_tab2_inet.DBLoad();
                } else  {

                    if (sid > 0) { //начало диалога или принадлежность диалогу на вкладке 2

                        // Example: sender 15 with no dialog on tab 1 gives dlg_id -2, while sid -3
                        // is used directly as dlg_id -3.
                        dlg_id=-2;
                    } else {
                        dlg_id=sid;
                    }
                    // no local rows are loaded for this dialog, so its fetch starts from the first message
                    im_last_id=0;

                }

                // Set in both branches. When a match was found, tab 1's rpl already equals sid, so
                // the value does not change.
                rpl=sid;

                //заменм тайтл вкладки
                View layout=TMessenger.mTabHost.getTabWidget().getChildAt(1);
                // The second tab's title becomes the sender's name.
                TextView tv=(TextView) layout.findViewById(android.R.id.title);
                tv.setText(new_rpl);
            }
        });
        ad.setNegativeButton("Нет", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            }
        });

        return(v);
    }



    /**
     * Builds a recorder that captures the microphone as AAC in an MPEG-4 container into
     * outputFile. The calls follow the order MediaRecorder requires, and prepare is left to the
     * record button. Calling it also clears no_media.
     */
    static void createmedia() {
        myAudioRecorder = new MediaRecorder();
        myAudioRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
        myAudioRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
        myAudioRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
        myAudioRecorder.setOutputFile(outputFile);

        no_media = false;

    }

    /**
     * SimpleAdapter that binds text by key. For each row it then picks the own or the reply layout
     * and shows a tappable label for image or audio attachments.
     */
    public class MySimpleAdapter extends SimpleAdapter {
        int dcount=0;

        public MySimpleAdapter(Context context, ArrayList<Map<String, Object>> data, int resource, String[] from,
                               int[] to) {
            super(context, data, resource, from, to);

            dcount=data.size();
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            // The base adapter binds msg, dt and rpln. The code below reads the same row from the
            // static mdata, which is the list this adapter was built on.
            View view = super.getView(position, convertView, parent);

            // A me value of 1 marks an own message; any other value shows the row as a reply.
            int me_field=Integer.parseInt(mdata.get(position).get("me").toString());

            String mt="";
            // msg_type and attach_url may be null. They default to empty, and then no label is
            // shown.
            if (mdata.get(position).get("msg_type")!=null)
                mt=mdata.get(position).get("msg_type").toString();

            String atu="";
            if (mdata.get(position).get("attach_url")!=null)
            atu=mdata.get(position).get("attach_url").toString();

            TextView tv_attache_me=(TextView) view.findViewById(R.id.msg_my_attach);
            TextView tv_attache_answ=(TextView) view.findViewById(R.id.msg_answ_attach);
            LinearLayout layout_me=(LinearLayout) view.findViewById(R.id.msg_my_item);
            LinearLayout layout_answ=(LinearLayout) view.findViewById(R.id.msg_answ_item);

            if (me_field==1) {
                layout_me.setVisibility(View.VISIBLE);
                layout_answ.setVisibility(View.GONE);
            } else {
                layout_me.setVisibility(View.GONE);
                layout_answ.setVisibility(View.VISIBLE);

            }

            // Both labels are hidden first because recycled row views keep the visibility of the
            // row they showed before.
            tv_attache_me.setVisibility(View.GONE);
            tv_attache_answ.setVisibility(View.GONE);

            // A label appears only for a known type with a non-empty attach_url. The tag carries
            // that path so the listener can build the URL when the label is tapped.
            if (mt.equals("image") && atu.length()>0 ) {
                if (me_field==1) {
                    tv_attache_me.setVisibility(View.VISIBLE);
                    tv_attache_me.setText("Фото");
                    tv_attache_me.setTag(atu);

                    tv_attache_me.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View z) {
                            String u = (String) z.getTag();
                            // For example, attach_url a.jpg becomes gv_url_path + /fs/im/a.jpg;
                            // checkFile opens a local copy of it or downloads it first.
                            String url = TApplication.gv_url_path + "/fs/im/" + u;
                            checkFile(url);
                        }
                    });
                } else {
                    tv_attache_answ.setVisibility(View.VISIBLE);
                    tv_attache_answ.setText("Фото");
                    tv_attache_answ.setTag(atu);

                    tv_attache_answ.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View z) {
                            String u = (String) z.getTag();
                            String url = TApplication.gv_url_path + "/fs/im/" + u;
                            checkFile(url);
                        }
                    });

                }
            }

            // Audio rows get the same handling under their own label; a type other than image or
            // audio shows no label.
            if (mt.equals("audio") && atu.length()>0 ) {
                if (me_field==1) {
                    tv_attache_me.setVisibility(View.VISIBLE);
                    tv_attache_me.setText("Аудио запись");
                    tv_attache_me.setTag(atu);

                    tv_attache_me.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View z) {
                            String u = (String) z.getTag();
                            String url = TApplication.gv_url_path + "/fs/im/" + u;
                            checkFile(url);
                        }
                    });
                } else {
                    tv_attache_answ.setVisibility(View.VISIBLE);
                    tv_attache_answ.setText("Аудио запись");
                    tv_attache_answ.setTag(atu);

                    tv_attache_answ.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View z) {
                            String u = (String) z.getTag();
                            String url = TApplication.gv_url_path + "/fs/im/" + u;
                            checkFile(url);
                        }
                    });

                }

            }
            return view;
        }
    }

    static MySimpleAdapter mAdapter;

    /**
     * Pull to refresh. The spinner stays until refreshMsg's request ends, or until refreshMsg
     * declines to start one.
     */
    @Override
    public void onRefresh() {
        TApplication.hideSoftKeyboard((Activity)c);
        swipeLayout.setRefreshing(true);
        refreshMsg(c);
    }


    /**
     * Loads every stored message of dlg_id from the login mode's local table, oldest first, and
     * then starts the server fetch.
     */
    static class DBListLoad extends AsyncTask<Integer, Void, String> {
        Handler handler = new Handler();
        String err_log=null;
        // Rows read in the background; they replace mdata in onPostExecute, on the UI thread where
        // the adapter reads mdata.
        ArrayList<Map<String, Object>> rows = new ArrayList<Map<String, Object>>();

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Blocks refreshMsg until the load has finished, so the server fetch cannot append
            // rows that the load would then clear.
            db_loading = true;
        }

        @Override
        protected String doInBackground(Integer... page) {

            String result=null;
            try {
                TDBH myHelper = new TDBH(c);
                SQLiteDatabase db = myHelper.getWritableDatabase();

                // Reset so that an empty dialog fetches from 0. Each row then overwrites it, which
                // leaves the id of the last row in m_id order.
                im_last_id=0;
                Cursor cursor;
                // Drivers and ldr users keep messages in msgs, other modes in msgs2; refreshMsg
                // inserts into the tables by the same rule.
                if (TApplication.auth_mode.equals("driver") || TApplication.auth_mode.equals("ldr")) {
                 cursor = db.rawQuery ("select * from msgs where grp_id=" + dlg_id + " order by m_id asc", null);
                } else {
                 cursor = db.rawQuery ("select * from msgs2 where grp_id=" + dlg_id + " order by m_id asc", null);
                }

                int am = cursor.getCount();

                while (cursor.moveToNext()) {
                    int iNum = cursor.getColumnIndex("created_at");
                    long ldt = cursor.getLong(iNum);
                    // created_at holds seconds, so 90 becomes 90000 ms before it is formatted.
                    String sdt = formatter2.format(new Date(ldt* 1000L));

                    iNum = cursor.getColumnIndex("m_id");
                    im_last_id = cursor.getLong(iNum);

                    iNum = cursor.getColumnIndex("sender_id");
                    int sid= cursor.getInt(iNum);


                    iNum = cursor.getColumnIndex("me");
                    int me= cursor.getInt(iNum);

                    iNum = cursor.getColumnIndex("msg");
                    String msg= cursor.getString(iNum);

                    iNum = cursor.getColumnIndex("sn");
                    String sn= cursor.getString(iNum);

                    iNum = cursor.getColumnIndex("attach_url");
                    String attach_url= cursor.getString(iNum);

                    iNum = cursor.getColumnIndex("msg_type");
                    String msg_type= cursor.getString(iNum);

                    Map<String, Object> m;

                    // Row maps use the same keys as those built in refreshMsg, so both sources
                    // render alike.
                    m = new HashMap<String, Object>();
                    m.put( "me", me );
                    m.put( "msg", msg );
                    m.put( "dt", sdt );
                    m.put( "rpln", sn );
                    m.put( "sid", sid );
                    m.put( "st", "" );
                    m.put("ava","");
                    m.put( "msg_type", msg_type );
                    m.put( "attach_url", attach_url );

                    m.put( "msg_my_ava", "" );
                    m.put( "msg_answ_dt", "" );
                    m.put( "msg_answ_ava", "" );


                    rows.add(m);


                }
                cursor.close();

                // The row count as text signals success. An exception leaves the result null, and
                // onPostExecute keeps the old list.
                result=String.valueOf(am);
                myHelper.close();
            } catch (Exception ex) {
                err_log="Ошибка данных!";
                handler.post(doUpdateGUI);
            }

            return result;
        }


        /**
         * On success the loaded rows replace mdata, dbTask_ok lets refreshMsg run, and tab 1 is
         * brought forward. On failure dbTask_ok stays false from DBLoad, so the refreshMsg call
         * below only stops the spinner.
         */
        protected void onPostExecute(final String am) {
            if (err_log == null && am != null)  {
                mdata.clear();
                mdata.addAll(rows);
                TMsg_tab2_inet.notifyAdapter();
                dbTask_ok = true;
                TMessenger.mTabHost.setCurrentTab(1);
            }
            super.onPostExecute(am);

            // db_loading must be cleared before refreshMsg, which refuses to run while it is set.
            db_loading = false;
            TMsg_tab2_inet.refreshMsg(c);
        }

        private Runnable doUpdateGUI = new Runnable(){
            public void run() {
            }
        };

    }


    /**
     * Starts a fresh load of the current dialog. dbTask_ok is cleared first so no server fetch
     * starts before the new rows are in place.
     */
    static void DBLoad() {
        dbTask_ok=false;
        dbTask = new DBListLoad();
        dbTask.execute();
    }

    /**
     * Requests the current dialog's messages after im_last_id, stores each new one in the local
     * table and appends it to the list. When a fetch is still running, the token is empty, no load
     * has succeeded or a load is under way, it starts nothing and only stops the spinner.
     */
    public static void refreshMsg(Context context) {
        boolean sw=true;

        if (MsgTask==null || MsgTask.getStatus() == AsyncTask.Status.FINISHED) {
        } else {
            sw=false;
        }

        if (TApplication.app_token.length()==0) {
            sw=false;
        }

        if (sw && dbTask_ok && !db_loading) {
            // Parameters go as key=value strings, and dlg_id and im_last_id take their values at
            // the moment execute is called.
            MsgTask=(NetFunc2) new NetFunc2(context) {
                // the dialog this request is made for
                int req_dlg=dlg_id;

                @Override
                protected void onPreExecute() {
                    super.onPreExecute();
                }

                @Override
                protected void onPostExecute(String result) {

                  // A reply that arrives while another tab is shown is dropped. im_last_id is not
                  // advanced, so the next fetch asks for the same messages again.
                  if (TMessenger.mTabHost.getCurrentTab()==1) {
                      if(result!=null && result.length()>0) {
                          try {
                              JSONObject json = new JSONObject(result);

                              String res=json.getString("res");
                              String descr=json.getString("descr");

                              if (res.equals("OK")) {

                                  ContentValues cv = new ContentValues();
                                  TDBH myHelper = new TDBH(c);
                                  SQLiteDatabase db = myHelper.getWritableDatabase();

                                  JSONArray msgs_array= json.getJSONArray( "msgs" );

                                  for (int i=0;i < msgs_array.length();i++) {
                                      JSONObject jmsg = msgs_array.getJSONObject(i);

                                      // dt is in seconds. It is formatted for display and stored
                                      // raw in created_at.
                                      long dt = jmsg.getInt("dt");
                                      String sdt = formatter2.format(new Date(dt * 1000L));

                                      int mid = jmsg.getInt("id");
                                      int sid = jmsg.getInt("sid");

                                      int me = jmsg.getInt("me");

                                      String msg = jmsg.getString("msg");
                                      String sn = jmsg.getString("sn");
                                      String attach_url = jmsg.getString("attach_url");
                                      String msg_type = jmsg.getString("msg_type");

                                      cv.clear();
                                      cv.put("m_id", String.valueOf(mid));
                                      cv.put("created_at", String.valueOf(dt));
                                      cv.put("sender_id", String.valueOf(sid));
                                      // The group is the dialog the request was made for, which
                                      // the user may have left meanwhile.
                                      cv.put("grp_id", String.valueOf(req_dlg));
                                      cv.put("me", String.valueOf(me));
                                      cv.put("msg", msg);
                                      cv.put("sn", sn);
                                      cv.put("msg_type", msg_type);
                                      cv.put("attach_url", attach_url);
                                      cv.put("attach_thumb", "");

                                      cv.put("guid", "");
                                      cv.put("deleted_at", "0");
                                      cv.put("status", "0");

                                      long insert_st=0;
                                      if (TApplication.auth_mode.equals("driver") || TApplication.auth_mode.equals("ldr")) {
                                        insert_st = db.insert("msgs", null, cv);
                                      } else {
                                        insert_st = db.insert("msgs2", null, cv);
                                      }
                                      // Only newly inserted rows of the dialog still shown are
                                      // appended. Fetching a message twice does not add it to the
                                      // list twice.
                                      if (insert_st != -1 && req_dlg == dlg_id) {

                                          // Advancing im_last_id with each appended row makes the
                                          // next fetch continue after the last message added.
                                          im_last_id=mid;

                                          Map<String, Object> m;

                                          m = new HashMap<String, Object>();
                                          m.put( "me", me );
                                          m.put( "msg", msg );
                                          m.put( "dt", sdt );
                                          m.put( "rpln", sn );
                                          m.put( "sid", sid );
                                          m.put( "st", "" );
                                          m.put("ava","");
                                          m.put( "msg_type", msg_type );
                                          m.put( "attach_url", attach_url );
                                          m.put( "msg_my_ava", "" );
                                          m.put( "msg_answ_dt", "" );
                                          m.put( "msg_answ_ava", "" );

                                          mdata.add(m);
                                      }

                                      //если уже есть (идентичное значение) будет равно -1
                                  }

                                  db.close();

                              } else {
                                  TApplication.showmessage(c,"",descr);
                              }
                          } catch (Exception e) {
                              e.printStackTrace();
                          }
                      }
                  }

                    // Runs whatever the result, so the spinner always stops and the list is
                    // redrawn after a fetch.
                    swipeLayout.setRefreshing(false);
                    super.onPostExecute(result);
                    notifyAdapter();
                }
            }.execute("action=APP_IM_MSG","mode="+TApplication.auth_mode, "did="+TApplication.app_token, "uid="+TApplication.usrInfo.uid, "dlg_id="+dlg_id, "im_last_id="+String.valueOf(im_last_id)  );

        } else {
            // No fetch was started, so the spinner that onRefresh turned on is stopped here.
            swipeLayout.setRefreshing(false);
        }
    }

    /**
     * Empties the shown list and resets ufrom; the dialog switch calls it before loading the next
     * dialog.
     */
    public static void ClearAll() {
        ufrom="0";
        mdata.clear();
        notifyAdapter();
    }

    /**
     * Opens an attachment from a local copy named after the URL's last path segment, and downloads
     * it first when no copy exists. For example, a URL ending in /fs/im/a.jpg is looked for as
     * a.jpg in the external storage root, so a later tap skips the download.
     */
    public void checkFile(String surl) {
        String fpath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/" + URLUtil.guessFileName(surl, null, null);

        File file = new File(fpath);
        if (file.exists()) {

            openFile(fpath);
        } else {

            // Only one download runs at a time, so a running one is cancelled and replaced by the
            // new request.
            if(downloadTask !=null && downloadTask.getStatus() == AsyncTask.Status.RUNNING) {
                downloadTask.cancel(true); //cancel the task
            }


            downloadTask = new DownloadTask(c);
            downloadTask.execute(surl);
        }
    }

    /**
     * Acts on the file by its extension. .3gp and .mp3 are played at once, and .png, .jpg and
     * .jpeg open in the image pager. Anything else is ignored, upper-case extensions included.
     */
    public static void openFile(String fullpath) {

        int fnpos = fullpath.lastIndexOf(".");
        // no extension (e.g. an HTTP error text) - nothing to open
        if (fnpos < 0) {
            return;
        }
        // The extension keeps its dot, e.g. /x/a.jpeg gives .jpeg.
        String fn=fullpath.substring(fnpos);

        if (fn.equals(".3gp") || fn.equals(".mp3")) {
            MediaPlayer mp = new MediaPlayer();

            try {
                mp.setDataSource(fullpath);
                mp.prepare();
                mp.start();
                Toast.makeText(c, "Воспроизведение аудио", Toast.LENGTH_SHORT).show();

            } catch (Exception e) {
                Log.v("AUDIOHTTPPLAYER", e.getMessage());
            }
        }

        if (fn.equals(".png") || fn.equals(".jpg") || fn.equals(".jpeg")) {
            Intent intent = new Intent(c, ImagePagerActivity.class);

            ArrayList<String> imgUrls = new ArrayList<String>();
            imgUrls.add("file://"+fullpath);

            intent.putStringArrayListExtra("data", imgUrls);
            intent.putExtra("pos", 0);
            c.startActivity(intent);
        }

    }

    /**
     * Downloads one URL into external storage under the name checkFile expects. It updates the
     * shared progress dialog and opens the file when the download ends.
     */
    class DownloadTask extends AsyncTask<String, Integer, String> {

        private Context context;
        public DownloadTask(Context context) {
            this.context = context;
        }

        @Override
        protected String doInBackground(String... sUrl) {
            InputStream input = null;
            OutputStream output = null;
            HttpURLConnection connection = null;
            try {
                URL url = new URL(sUrl[0]);
                connection = (HttpURLConnection) url.openConnection();
                connection.connect();

                // Any status other than 200 returns a description instead of a path, and no file
                // is written.
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    return "Server returned HTTP " + connection.getResponseCode()
                            + " " + connection.getResponseMessage();
                }

                // The length is -1 when the server does not send it; progress is then not
                // published and the dialog stays indeterminate.
                int fileLength = connection.getContentLength();

                String fpath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/" + URLUtil.guessFileName(sUrl[0], null, null);

                input = connection.getInputStream();
                // Written under a temporary name: a cancelled or failed download leaves no file that
                // checkFile would take for a finished one.
                output = new FileOutputStream(fpath + ".part");

                byte data[] = new byte[4096];
                long total = 0;
                int count;
                while ((count = input.read(data)) != -1) {
                    // A cancelled task returns null. AsyncTask then calls onCancelled instead of
                    // onPostExecute, so null never reaches openFile.
                    if (isCancelled()) {
                        input.close();
                        return null;
                    }
                    // Example: 4096 of 10000 bytes gives 40. The product is computed as a long, so
                    // large files do not overflow it.
                    total += count;
                    if (fileLength > 0)
                        publishProgress((int) (total * 100 / fileLength));
                    output.write(data, 0, count);
                }
                output.close();
                // Only a complete download is renamed to the final name that checkFile tests for.
                new File(fpath + ".part").renameTo(new File(fpath));
                return fpath;
            } catch (Exception e) {
            } finally {
                try {
                    if (output != null)
                        output.close();
                    if (input != null)
                        input.close();
                } catch (IOException ignored) {
                }
                if (connection != null)
                    connection.disconnect();
            }
            // Reached after any exception; onPostExecute treats -1 as a failed download.
            return "-1";
        }


        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            mProgressDialog.show();
        }

        @Override
        protected void onProgressUpdate(Integer... progress) {
            super.onProgressUpdate(progress);
            // The first update switches the dialog from indeterminate to a 0 to 100 bar.
            mProgressDialog.setIndeterminate(false);
            mProgressDialog.setMax(100);
            mProgressDialog.setProgress(progress[0]);
        }

        @Override
        protected void onPostExecute(String result) {
            mProgressDialog.dismiss();

            // The returned -1 and this one are the same interned literal, so the reference
            // comparison holds; every other result is passed to openFile.
            if (result=="-1") {
                Toast.makeText(context,"Ошибка загрузки!", Toast.LENGTH_LONG).show();
            } else {
                openFile(result);
            }
        }
    }


    /**
     * Refreshes the list from any thread by posting to the UI thread. It does nothing before the
     * adapter exists, and otherwise scrolls to the newest row.
     */
    private static void notifyAdapter(){
        TMessenger.form.runOnUiThread(new Runnable(){
            public void run() {
                if(mAdapter != null) {
                    mAdapter.notifyDataSetChanged();
                    if (mdata.size()>0) {
                        // The last position holds the most recently added row, since rows are only
                        // ever appended at the end.
                        list_msg.setSelection(list_msg.getCount() - 1);
                    }
                }
            }
        });
    }

}
