package ru.brivatec;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TMsg_tab1_inet extends Fragment implements
        mySwipeRefreshLayout.OnRefreshListener {

	static	Context c;
	
	static	mySwipeRefreshLayout swipeLayout;
	static ScrollView sv;
	
	static MySimpleAdapter mAdapter;
	static ArrayList<Map<String, Object>> mdata;
	static View v;
	static ProgressDialog pdialog;
	static NetFunc2 	MsgTask;
	static NetFunc2     MSend_Task;

	DisplayImageOptions options1,options2;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		v = inflater.inflate(R.layout.msg_tb1, container, false);
		
		c = v.getContext();
		
		this.setHasOptionsMenu(true);

        options1 = new DisplayImageOptions.Builder()
                .showImageOnLoading(R.drawable.stub)
                .showImageForEmptyUri(R.drawable.user_red)
                .showImageOnFail(R.drawable.user_red)
                .cacheInMemory(true).cacheOnDisk(true).considerExifParams(true)
                .bitmapConfig(Bitmap.Config.RGB_565).build();

        options2 = new DisplayImageOptions.Builder()
                .showImageOnLoading(R.drawable.stub)
                .showImageForEmptyUri(R.drawable.user_blue)
                .showImageOnFail(R.drawable.user_blue)
                .cacheInMemory(true).cacheOnDisk(true).considerExifParams(true)
                .bitmapConfig(Bitmap.Config.RGB_565).build();

		swipeLayout = (mySwipeRefreshLayout) v.findViewById(R.id.swipe_container);

	    swipeLayout.setMoveDownMode(false);		
		
// увеличим дистанцию срабатывания свайп рефрешера через рефлексию
		try {
			// Raises the pull distance needed to trigger a refresh to 200. The field is looked up
			// by name, so if it is renamed the exception is only printed and the default distance
			// stays.
			Field mmField = mySwipeRefreshLayout.class.getDeclaredField("mDistanceToTriggerSync");
			
			mmField.setAccessible(true);
			mmField.setFloat(swipeLayout, 200);

		} catch (Exception e) {
			e.printStackTrace();
		}
		
	    swipeLayout.setOnRefreshListener(this);
	 
	    swipeLayout.setColorScheme(android.R.color.holo_blue_light,
	            android.R.color.holo_green_light, android.R.color.holo_orange_light,
	            android.R.color.holo_red_light);
	    
	    final ListView ls_dialogs = (ListView) v.findViewById(R.id.msg_list);
	
	    // Shared static list behind the adapter. refreshMsg clears and refills it, and openMDialog
	    // and getView read rows from it by position.
	    mdata = new ArrayList<Map<String, Object>>();
	
	    // Keys and view ids pair by index: rpln, msg_dt and msg_msg fill msg_rpln, msg_dt and
	    // msg_msg in that order.
	    String[] sfrom 	= { "rpln","msg_dt","msg_msg" };
	    int[] 	sto 	= { R.id.msg_rpln, R.id.msg_dt, R.id.msg_msg };
	
	    mAdapter = new MySimpleAdapter(c, mdata,
	            R.layout.msg_dialog_item, 
	            sfrom, 
	            sto);
	    
	    ls_dialogs.setAdapter(mAdapter);
	    
	    ls_dialogs.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
	    
	    ls_dialogs.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View itemClicked,
					int position, long id) { 
				
				openMDialog(position);
				
			}
		});
	    
	    refreshMsg(c);
	
	    return v;

	}
	
	/**
	 * Position must index an existing row of mdata. Tab 2 is cleared before its dialog id and
	 * partner are set and loaded. A dlg_id of 0 hides the write bar, any other id shows it.
	 */
	public static	void openMDialog(int position){
		
		String		rpln;
		int			rpl,dlg_id;
		
		TMsg_tab2_inet.ClearAll();
		
		rpln	= mdata.get(position).get("rpln").toString();
		dlg_id	= Integer.parseInt(mdata.get(position).get("dlg_id").toString());
		rpl  	= Integer.parseInt(mdata.get(position).get("rpl").toString());

		TMsg_tab2_inet.rpl = rpl;
		TMsg_tab2_inet.dlg_id = dlg_id;
		
		TextView 	titleTextView = (TextView) (TMessenger.mTabHost.getTabWidget().getChildAt(1)).findViewById(android.R.id.title);  
		titleTextView.setText(rpln);
		
		TMsg_tab2_inet.DBLoad();
		
// отобразим диалог   		
		TMessenger.show_dialog_disp = 0;
		
		if (dlg_id==0){

			TMsg_tab2_inet.bottom_write_bar.setVisibility(View.GONE);
		
		}else{
		
			TMsg_tab2_inet.bottom_write_bar.setVisibility(View.VISIBLE);

		}
		
	}
	
	/**
	 * Starts a request only when no earlier task exists or it has finished, so two loads never
	 * refill mdata at once. With an empty app_token nothing is sent. When no request starts, the
	 * swipe indicator is stopped here.
	 */
	public static void refreshMsg(Context ctx){
		
		boolean tsk_ready=false;
		
		if (MsgTask==null){
			
			tsk_ready=true;
			
		}else{	
			if( MsgTask.getStatus() == AsyncTask.Status.FINISHED)
				tsk_ready=true;
		}
		
		if (TApplication.app_token.length()==0) tsk_ready=false;
		
		if (tsk_ready==true){
			
			MsgTask = (NetFunc2) new NetFunc2(ctx){

				@Override
				protected void onPreExecute() {

					super.onPreExecute();

// progress bar					
					if (TMessenger.first_progress == true){ 
						// The progress dialog appears only on the first load. The flag is cleared
						// right after, so later refreshes rely on the swipe indicator alone.
						pdialog = ProgressDialog.show(c, "", 
								"Загрузка...", true);
						pdialog.getWindow().setBackgroundDrawable(
								new ColorDrawable(android.graphics.Color.TRANSPARENT));
						pdialog.setContentView(R.layout.progress_bar);
					}
				        
					TMessenger.first_progress = false;
				}
				
				@Override
				protected void onPostExecute(String result) {

					JSONArray json_dlgs;
					JSONObject json_dlg;
					JSONObject json_root;

					String res,descr,dt,rpln,ava,msg;
					
					int j,dlg_id,rpl,new_msgs,tmp_nm;
					
					pdialog.dismiss();
					
					// The list is emptied before parsing. A null result therefore leaves it empty,
					// and a JSON error midway keeps only the rows parsed before it.
					mdata.clear();
					
					if ( result != null ) {

						try {
							
							json_root= new JSONObject(result);

		    				res = json_root.getString("res");
		    				descr = json_root.getString("descr");
		    				
		    				if (res.equals("OK")){		
		    					
		    					json_dlgs = json_root.getJSONArray("dlgs");
		    					
		    					for(j=0; j<json_dlgs.length(); j++){
		    					
		    						json_dlg 	= json_dlgs.getJSONObject(j);
		    						dlg_id		= json_dlg.getInt("id");
		    						dt			= json_dlg.getString("dt");
		    						rpl			= json_dlg.getInt("rpl");
		    						rpln	 	= json_dlg.getString("rpln");
		    						ava	 		= json_dlg.getString("ava");
		    						msg	 		= json_dlg.getString("msg");
		    						
									HashMap<String, Object> map = new HashMap<String, Object>();
									
									// These keys must match sfrom and the keys that openMDialog
									// and getView read. dlg_id and rpl are stored as Integer and
									// parsed back from their string form.
									map.put("dlg_id",	dlg_id);
									map.put("ava_my",	"");
									map.put("ava_answ",	ava);
									map.put("sid",		"");
									map.put("rpl",		rpl);
									map.put("rpln",		rpln);
									map.put("msg_msg",	msg);
									map.put("msg_dt",	dt);
		    						
									mdata.add(map);
		    					}	
		    					
// обновим счетчик новых сообщений		    					

								new_msgs = json_root.getInt("new_msgs");

								// tmp_nm ends as 1 only when the server count differs from the
								// stored one, for example 3 stored and 5 received. Only then are
								// the main adapter and options menu redrawn, but the count is
								// saved either way.
								if (new_msgs != TApplication.new_msgs) {
									tmp_nm = TApplication.new_msgs; 
									
									TApplication.new_msgs = new_msgs;
									tmp_nm = 1; 
								} else
									tmp_nm = 0; 
								
								TApplication.new_msgs = new_msgs;

// запишем счетчик в настройки								

								TApplication.SaveIPref(c, "new_msgs",
										TApplication.new_msgs);

								if (tmp_nm == 1) {
									MainActivity.adapter.notifyDataSetChanged();
									MainActivity.mFActivity.invalidateOptionsMenu();
								}

// откроем первый диалог
								if (TMessenger.show_dialog_disp == 1 && mdata.size() > 0){

									openMDialog(0);
									
								}
								
		    				}else{
								TApplication.showmessage(c, "", descr);
		    				}
							
						} catch (JSONException e) {
							e.printStackTrace();
						}
							
					}else{
						TApplication.showmessage(c, "", 
								c.getString(R.string.net_error));
					}

					super.onPostExecute(result);
					
// close swipe progress
					swipeLayout.setRefreshing(false);
					
					// Runs after success or failure alike, so the swipe indicator always stops and
					// the list shows whatever mdata now holds.
					mAdapter.notifyDataSetChanged();
					
				}

			}.execute(	"action=APP_IM_DIALOGS",
						"mode="+TApplication.auth_mode, 
						"uid=" + TApplication.usrInfo.uid,
						"did=" + TApplication.app_token
					);
			
		}else{
			swipeLayout.setRefreshing(false);
		}
		
	}
	
	@Override
	public void onRefresh() {

		TApplication.hideSoftKeyboard((Activity)c);
		swipeLayout.setRefreshing(true);
		
		refreshMsg(c);
		
	}	
	
	public class MySimpleAdapter extends SimpleAdapter {
		
		int dcount=0;
		
		public MySimpleAdapter(Context context, ArrayList<Map<String, Object>> data, int resource, String[] from,
				int[] to) {
			
			super(context, data, resource, from, to);

			// Size is captured once at construction and does not follow later changes to the list.
			this.dcount=data.size();

		}

// выбор аватара для строки диалога
		@Override
		public View getView(final int pos, View inView, ViewGroup parent) {

			// Avatar by row. dlg_id 0 gets the public chat icon and rpl -1 the support icon.
			// Otherwise the avatar URL is loaded with options1, or a placeholder is shown when the
			// URL is empty.
			View v = super.getView(pos, inView, parent);

			String str;
			ImageView img;

			img = (ImageView) v.findViewById(R.id.msg_answ_ava);
						
			int dlg_id	= Integer.parseInt(mdata.get(pos).get("dlg_id").toString());
			int rpl		= Integer.parseInt(mdata.get(pos).get("rpl").toString());
			
			if (dlg_id==0){
				
				img.setImageResource(R.drawable.chat_public);
				
			}else{
				
				if (rpl==-1){
				
					img.setImageResource(R.drawable.chat_support);

				}else{
					
					str = mdata.get(pos).get("ava_answ").toString();
					
					if (str.length() > 0) {
						ImageLoader.getInstance().displayImage(str, img, options1);
					} else {
						img.setImageResource(R.drawable.chat_unknown);
					}

				}
				
			}
			
			return v;
		}
	}
	
}
