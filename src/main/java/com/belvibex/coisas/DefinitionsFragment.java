/*
 * Shows a screen of notification checkboxes and one spinner, loads their current values from the
 * server each time the fragment starts, and sends one update request per user change. Each
 * checkbox click sends its field name with "1" or "0", and the spinner sends the key found at the
 * chosen index of a second string array. The load callback writes server values into the widgets
 * with setChecked and setSelection, which do not trigger the click listeners. It also records the
 * loaded spinner index in watch_time_selected so the spinner listener stays quiet. onStop cancels
 * the load request if one was started.
 */
package com.belvibex.coisas;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.Spinner;

import org.json.JSONException;
import org.json.JSONObject;

public class DefinitionsFragment extends BaseFragment{

	/**
	 * One box per server setting, and each box's click listener and the load callback must use the
	 * same field name: for example, outbid maps to pref_outbid in both places.
	 */
	CheckBox receive_notifications, with_sound, custom_sound, sound_at_night, watched_item_ending,
	outbid, item_sold, item_shipped, bid_received, item_won, search_alerts, email_message_received;
	
	Spinner watch_item_time;
	ArrayAdapter<String> watchTimeAdapter;
	/**
	 * These are parallel arrays: the adapter displays watchTimeValues, while updates send
	 * watchTimeKeys at the same index, so both resources need the same length and order.
	 */
	String[] watchTimeKeys, watchTimeValues;
	/**
	 * Holds the last position the spinner has reported, with -1 meaning none yet, and lets the
	 * listener tell user choices apart from selections made by the adapter or the load callback.
	 */
	int watch_time_selected = -1;
	
	/**
	 * Only the load request is kept for cancelling in onStop; update requests are created and
	 * dropped inside updateDefinitions.
	 */
	GetJSONResults definitionsTask;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Assigned before super.onCreate so the title is already set while the base class runs its
		// onCreate.
		pageTitle = getString(R.string.fragment_definitions_title);
		super.onCreate(savedInstanceState);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_definitions, container, false);
		
		return rootView;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		
		receive_notifications = (CheckBox) view.findViewById(R.id.receive_notifications);
		receive_notifications.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// onClick runs after the box has toggled, so isChecked gives the new state;
				// setChecked from the load callback does not fire this listener.
				if(receive_notifications.isChecked()){
					updateDefinitions("pref_receive_notifications", "1");
				}else{
					updateDefinitions("pref_receive_notifications", "0");
				}				
			}
		});
		
		with_sound = (CheckBox) view.findViewById(R.id.with_sound);
		with_sound.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if(with_sound.isChecked()){
					updateDefinitions("with_sound", "1");
				}else{
					updateDefinitions("with_sound", "0");
				}				
			}
		});
		
		custom_sound = (CheckBox) view.findViewById(R.id.custom_sound);
		custom_sound.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if(custom_sound.isChecked()){
					updateDefinitions("custom_sound", "1");
				}else{
					updateDefinitions("custom_sound", "0");
				}				
			}
		});
		
		sound_at_night = (CheckBox) view.findViewById(R.id.sound_at_night);
		sound_at_night.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if(sound_at_night.isChecked()){
					updateDefinitions("sound_at_night", "1");
				}else{
					updateDefinitions("sound_at_night", "0");
				}				
			}
		});
		
		
		watched_item_ending = (CheckBox) view.findViewById(R.id.watched_item_ending);
		watched_item_ending.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if(watched_item_ending.isChecked()){
					updateDefinitions("pref_watched_item_ending", "1");
				}else{
					updateDefinitions("pref_watched_item_ending", "0");
				}				
			}
		});
		
		outbid = (CheckBox) view.findViewById(R.id.outbid);
		outbid.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if(outbid.isChecked()){
					updateDefinitions("pref_outbid", "1");
				}else{
					updateDefinitions("pref_outbid", "0");
				}				
			}
		});
		
		item_sold = (CheckBox) view.findViewById(R.id.item_sold);
		item_sold.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if(item_sold.isChecked()){
					updateDefinitions("pref_item_sold", "1");
				}else{
					updateDefinitions("pref_item_sold", "0");
				}				
			}
		});
		
		item_shipped = (CheckBox) view.findViewById(R.id.item_shipped);
		item_shipped.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if(item_shipped.isChecked()){
					updateDefinitions("pref_item_shipped", "1");
				}else{
					updateDefinitions("pref_item_shipped", "0");
				}				
			}
		});
		
		bid_received = (CheckBox) view.findViewById(R.id.bid_received);
		bid_received.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if(bid_received.isChecked()){
					updateDefinitions("pref_bid_received", "1");
				}else{
					updateDefinitions("pref_bid_received", "0");
				}				
			}
		});
		
		item_won = (CheckBox) view.findViewById(R.id.item_won);
		item_won.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if(item_won.isChecked()){
					updateDefinitions("pref_item_won", "1");
				}else{
					updateDefinitions("pref_item_won", "0");
				}				
			}
		});
		
		search_alerts = (CheckBox) view.findViewById(R.id.search_alerts);
		search_alerts.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if(search_alerts.isChecked()){
					updateDefinitions("pref_search_alerts", "1");
				}else{
					updateDefinitions("pref_search_alerts", "0");
				}				
			}
		});
		
		email_message_received = (CheckBox) view.findViewById(R.id.email_message_received);
		email_message_received.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if(email_message_received.isChecked()){
					updateDefinitions("pref_email_message_received", "1");
				}else{
					updateDefinitions("pref_email_message_received", "0");
				}				
			}
		});
		
		watch_item_time = (Spinner) view.findViewById(R.id.watch_item_time);
		watchTimeKeys = getResources().getStringArray(R.array.watch_time_keys);
		watchTimeValues = getResources().getStringArray(R.array.watch_time_values);
		
		watchTimeAdapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_item, watchTimeValues);
				
		watchTimeAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		// Once it has an adapter, the spinner reports an initial selection of position 0 to the
		// listener below, and the -1 check there absorbs that report.
		watch_item_time.setAdapter(watchTimeAdapter);
		
		watch_item_time.setOnItemSelectedListener(new OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				// Sends only when an earlier position is known and differs from the new one.
				// Example: the first report is 0 while watch_time_selected is -1, so nothing is
				// sent and the state becomes 0; the callback then selects 2 and stores 2, so the
				// report of 2 sends nothing; the user picks 3 and watchTimeKeys[3] is sent.
				if(watch_time_selected != -1 && watch_time_selected != position){
					updateDefinitions("watch_item_ending_time", watchTimeKeys[position]);
				}
				
				watch_time_selected = position;
				
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {			
			}
		});
	}
	
	@Override
	public void onStart() {
		super.onStart();
		
		// Reloads on every start, so the widgets are refreshed whenever the screen comes back.
		getDefinitions();
	}
	
	@Override
	public void onStop() {
		super.onStop();
		
		if(definitionsTask != null){
			definitionsTask.cancel(true);
		}
	}

	/**
	 * Boxes change only when their value is "1", and then only to checked; any other value leaves
	 * a box as it is. getString throws when a key is absent, and the catch below then skips every
	 * later step, the spinner included.
	 */
	private Callback getDefinitionsCallback = new Callback() {
		
		@Override
		public void onTaskCompleted(String result, int errorMessage) {
			if(!Utils.isEmpty(result)){
				try {
					JSONObject obj = new JSONObject(result);
					
					if(obj.getString("status").equals("ok")){
						JSONObject setts = obj.getJSONObject("settings");
						
						if(setts.getString("pref_receive_notifications").equals("1")){
							receive_notifications.setChecked(true);
						}
						
						if(setts.getString("with_sound").equals("1")){
							with_sound.setChecked(true);
						}
						
						if(setts.getString("custom_sound").equals("1")){
							custom_sound.setChecked(true);
						}
						
						if(setts.getString("sound_at_night").equals("1")){
							sound_at_night.setChecked(true);
						}
						
						if(setts.getString("pref_watched_item_ending").equals("1")){
							watched_item_ending.setChecked(true);
						}
						
						if(setts.getString("pref_outbid").equals("1")){
							outbid.setChecked(true);
						}
						
						if(setts.getString("pref_item_sold").equals("1")){
							item_sold.setChecked(true);
						}
						
						if(setts.getString("pref_item_shipped").equals("1")){
							item_shipped.setChecked(true);
						}
						
						if(setts.getString("pref_bid_received").equals("1")){
							bid_received.setChecked(true);
						}
						
						if(setts.getString("pref_item_won").equals("1")){
							item_won.setChecked(true);
						}
						
						if(setts.getString("pref_search_alerts").equals("1")){
							search_alerts.setChecked(true);
						}
						
						if(setts.getString("pref_email_message_received").equals("1")){
							email_message_received.setChecked(true);
						}
						
						// Read from the top-level reply, not from settings; if no key matches, the
						// spinner and watch_time_selected keep their current values.
						String hours = obj.getString("watch_item_ending_time");

						for(int i=0; i<watchTimeKeys.length; i++){
							if(watchTimeKeys[i].equals(hours)){
								watch_item_time.setSelection(i);
								// Stored alongside setSelection so that when the spinner reports
								// this index, the listener sees an equal position and sends
								// nothing.
								watch_time_selected = i;
								break;
							}
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
	};
	
	private void getDefinitions(){
		definitionsTask = new GetJSONResults(getActivity(), true, getDefinitionsCallback, GetJSONResults.SMALL_BUFFER_SIZE);
		definitionsTask.execute("action", "notification_settings",
				"c", user.key);
	}
	
	private void updateDefinitions(String field, String value){
		try{
			// No callback is passed, so the reply to an update is not read and the widgets are not
			// adjusted from it.
			GetJSONResults defTask = new GetJSONResults(getActivity(), false, null, GetJSONResults.RESULTS_BUFFER_SIZE);
			defTask.execute("action", "update_notification",
					"c", user.key,
					"field", field,
					"value", value);
				
			
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	
}
