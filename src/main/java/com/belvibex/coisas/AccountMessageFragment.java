/*
 * Shows one message thread about an auction and lets the user open the auction or the other party,
 * reply, see sale details or delete the thread. onCreate reads the fragment arguments and
 * onViewCreated binds the views, header texts and click handlers. onStart sends a read_message
 * request whose callback fills in the other user, days remaining, the optional winner-info link
 * and the conversation rows. That callback also records receiverId and winnerId, which reply and
 * seller navigation use later. Delete goes through a confirmation dialog and a delete_message
 * request, and onStop cancels both requests.
 */
package com.belvibex.coisas;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AccountMessageFragment extends BaseFragment{
	
	TextView msgHandleText;
	TextView msgAuctionName;
	TextView msgAuctionId;
	
	TextView msgUserName;
	TextView msgUserSince;
	
	TextView msg_days_remaining;
	
	/**
	 * Thread identifiers and flags taken from the arguments. onCreate turns msgHandle from a code
	 * into display text, and that text rather than the code is what the delete request sends as
	 * msg_handle.
	 */
	String topicId = "";
	String isReceiver = "";
	String isRead = "";
	String msgHandle = "";
	String auctionName = "";
	String auctionId = "";
	/**
	 * Both stay empty until a read_message response sets them, so reply or seller actions started
	 * before then pass empty ids.
	 */
	String receiverId = "";
	String winnerId = "";
	
	/**
	 * Raw JSON strings from the winner info, handed unparsed to AccountMessageSaleInfoActivity,
	 * which does the parsing.
	 */
	String contact_info = "";
	String payment_info = "";
	String address_info = "";
	
	Button deleteButton;
	Button respondButton;
	
	LinearLayout msg_auction;
	LinearLayout msg_user;
	LinearLayout msg_more_info;
	
	LinearLayout conversationsListView ;
	
	/**
	 * Holds the last parsed conversation and is replaced wholesale by each response that has a
	 * messages key.
	 */
	List<ResultsItem> resultsList = new ArrayList<ResultsItem>();
	
	/**
	 * An empty result is ignored. On "ok" the fragment pops itself off the back stack. Otherwise
	 * the server's reason, if any, is shown in the current language. Parse errors are only logged.
	 */
	private Callback deleteMsgCallback = new Callback(){
		@Override 
		public void onTaskCompleted(String result, int code) { 
			if (!Utils.isEmpty(result)) {							
				Utils.LogDebug("json result", result);
				JSONObject json;						
				try {
					json = new JSONObject(result);
					if (json.optString("status","").equals("ok")) {	
						gaTracker.sendEvent("delete message", "success");
						getFragmentManager().popBackStack();
					}else{						
						gaTracker.sendEvent("delete message", "failed");	
						if (json.optJSONObject("reason") != null){
							Utils.showToastTop(json.optJSONObject("reason").optString(Utils.getLang(), ""), getActivity(), Toast.LENGTH_LONG);				
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}										
			}
		}
	};
	
	/**
	 * Handles the read_message response. Each section runs only when its key exists, but a missing
	 * nested key makes getJSONObject or getString throw, and the catch then skips every later
	 * section. A non-ok status shows the server's reason as a toast.
	 */
	private Callback getMsgCallback = new Callback(){
		@Override 
		public void onTaskCompleted(String result, int code) { 
			if (!Utils.isEmpty(result)) {							
				Utils.LogDebug("json result", result);
				JSONObject json;						
				try {
					json = new JSONObject(result);
					if (json.optString("status","").equals("ok")) {				
						
						if (json.has("from_user_details")){
							receiverId = json.getJSONObject("from_user_details").getString("user_id");
							msgUserName.setText(json.getJSONObject("from_user_details").getString("username"));
							msgUserSince.setText(json.getJSONObject("from_user_details").getJSONObject("registered_since").getString(Utils.getLang()));
						}
						
						if (json.has("days_remaining")){
							msg_days_remaining.setText(json.getJSONObject("days_remaining").getString(Utils.getLang()));
						}

						// Both conditions must hold: winner_info must exist and has_winner_info
						// must be the string "1". The localized sub-object is picked by the
						// current language code.
						if (json.has("winner_info") && json.getString("has_winner_info").equals("1")){
							msg_more_info.setVisibility(View.VISIBLE);
							
							// Each of the three fields is overwritten only when its key is
							// present, so a value from an earlier response stays otherwise.
							JSONObject jsonTmp = json.getJSONObject("winner_info").getJSONObject(Utils.getLang());
							if(jsonTmp.has("contact_info"))contact_info = json.getJSONObject("winner_info").getJSONObject(Utils.getLang()).getString("contact_info").toString();
							if(jsonTmp.has("payment_selected"))payment_info = json.getJSONObject("winner_info").getJSONObject(Utils.getLang()).getString("payment_selected").toString();
							if(jsonTmp.has("address"))address_info = json.getJSONObject("winner_info").getJSONObject(Utils.getLang()).getString("address").toString();
							
							// The listener reads the fields when clicked, so it passes whatever
							// values the latest response left there.
							msg_more_info.setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									showMoreInfo(contact_info, payment_info, address_info);
								}
							});
						}						
						
						JSONArray resultsItems;
						List<ResultsItem> items = new ArrayList<ResultsItem>();
						if (json.has("messages")) {
							resultsItems = json.optJSONArray("messages");
							if (resultsItems != null) {
								int l = resultsItems.length();
									for ( int i = 0; i < l; i++) {
										final JSONObject obj = resultsItems.optJSONObject(i);
										if (obj != null)
											items.add(new ResultsItem(obj, false));
										// The first message with a non-empty winner_id sets
										// winnerId; once set it is never changed, even when
										// onStart reloads the thread.
										if(winnerId.equals("") && obj != null)winnerId = obj.optString("winner_id").toString();
									}
							}
							// A messages key whose value is not an array yields an empty list,
							// which clears the displayed conversation.
							resultsList = items; 
							showConversations(resultsList);
						}					
					}else{
						if (json.optJSONObject("reason") != null){
			            	Utils.showToastTop(json.optJSONObject("reason").optString(Utils.getLang(), ""), getActivity(), Toast.LENGTH_LONG);
			            }
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}										
			}
		}
	};
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
                pageTitle = getString(R.string.fragment_account_message_title);
                super.onCreate(savedInstanceState);
        
		// With no arguments the empty defaults remain; a Bundle without one of these keys yields
		// null for it instead.
		Bundle extras = getArguments();
		if(extras != null){
			topicId = extras.getString("topicId");
			isReceiver = extras.getString("isReceiver");
			isRead = extras.getString("isRead");
			msgHandle = extras.getString("msgHandle");
			auctionName = extras.getString("auctionName");
			auctionId = extras.getString("auctionId");
		}
		// Codes "1" to "4" map to localized handle strings; for example, "2" becomes the
		// message_handle2 text. Any other value is shown and sent unchanged.
		if (msgHandle.equals("1")){
			msgHandle = getResources().getString(R.string.message_handle1);
		}else if (msgHandle.equals("2")){
			msgHandle = getResources().getString(R.string.message_handle2);
		}else if (msgHandle.equals("3")){
			msgHandle = getResources().getString(R.string.message_handle3);
		}else if (msgHandle.equals("4")){
			msgHandle = getResources().getString(R.string.message_handle4);
		}
	}

	@Override
	public void onStart() {
		super.onStart();
		// Reading on every start refreshes the thread, for example after returning from
		// SendMessageActivity.
		getMessage();
	}
	
	@Override
	public void onStop() {
		super.onStop();
		// Pending requests are cancelled when the fragment stops; the next onStart issues a fresh
		// read.
		if(readMessageTask != null) readMessageTask.cancel(true);
		if (deleteMessageTask != null) deleteMessageTask.cancel(true);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		// attachToRoot is false because the fragment manager attaches the returned view itself.
		View rootView = inflater.inflate(R.layout.activity_message, container,
				false);
		return rootView;
	}
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState){
	
		super.onViewCreated(view, savedInstanceState);
		
		msgHandleText = (TextView) view.findViewById(R.id.msg_handle);
		msgAuctionName = (TextView) view.findViewById(R.id.msg_auction_name);
		msgAuctionId = (TextView) view.findViewById(R.id.msg_auction_id);
		msgUserName = (TextView) view.findViewById(R.id.msg_user_name);
		msgUserSince = (TextView) view.findViewById(R.id.msg_user_since);
		msg_days_remaining = (TextView) view.findViewById(R.id.msg_days_remaining);
		msg_more_info = (LinearLayout) view.findViewById(R.id.msg_more_info);
		
		// These header texts come only from the arguments; the read response never updates them.
		msgHandleText.setText(msgHandle);
		msgAuctionName.setText(auctionName);
		msgAuctionId.setText(auctionId);
	
		msg_auction = (LinearLayout) view.findViewById(R.id.msg_auction);
		msg_auction.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showAuction();
			}
		});
		
		msg_user = (LinearLayout) view.findViewById(R.id.msg_user);
		msg_user.setOnClickListener(new View.OnClickListener() { 
			@Override
			public void onClick(View v) {
				showSeller();
			}
		});
		
		respondButton = (Button) view.findViewById(R.id.msg_respond);
		respondButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				respondMessage();
			}
		});
		
		deleteButton = (Button) view.findViewById(R.id.msg_delete);
		deleteButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				askToDelete();
			}
		});
		
		// showConversations fills this container. onStart runs after onViewCreated, so the
		// container is bound before any read request is sent.
		conversationsListView = (LinearLayout) view.findViewById(R.id.conversations_list);
		
	}
	
	private void showAuction(){
		Bundle args = new Bundle();
		args.putString("auction_id", auctionId);
		// Opens the auction through the host's fragment callback.
		fragmentCallback.callFragment(new BusinessFragment(), args, false);
	}
	
	private void showSeller(){
		Bundle args = new Bundle();
		// receiverId is the from_user_details user_id from the last read response, or empty if
		// none has arrived.
		args.putString("userid", receiverId);
		fragmentCallback.callFragment(new SellerFragment(), args, false);
	}
	
	/**
	 * Passes the thread context to SendMessageActivity so the reply is attached to this topic and
	 * auction.
	 */
	private void respondMessage(){		
		Intent intent = new Intent(getActivity(), SendMessageActivity.class);				
		intent.putExtra("topicId", topicId);
		intent.putExtra("auctionId", auctionId);
		intent.putExtra("receiverId", receiverId);
		intent.putExtra("winnerId", winnerId);
		startActivity(intent);	
	}
	
	/**
	 * Only OK triggers the delete request, and setCancelable(false) means the dialog closes only
	 * through one of its two buttons.
	 */
	private void askToDelete(){
	
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setMessage(R.string.msg_delete)
		.setCancelable(false)
		.setPositiveButton("OK", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				deleteMessage();
			}
		})
		.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {					
			}
		});
		AlertDialog alert = builder.create();
		alert.show();
	}
	
	GetJSONResults deleteMessageTask;
	private void deleteMessage() {	
		deleteMessageTask = new GetJSONResults(getActivity(), true, deleteMsgCallback, GetJSONResults.SMALL_BUFFER_SIZE);
		// Sends the user key, topic id, the receiver and read flags, and the converted handle
		// text.
		deleteMessageTask.execute(new String[] { "action", "delete_message", "c", user.key, "topic_id", topicId, "is_receiver", isReceiver, "is_read", isRead, "msg_handle", msgHandle});
	}
	
	/**
	 * The parameters share the fields' names, and the click listener passes those same fields.
	 */
	private void showMoreInfo(String contact_info, String payment_info, String address_info){
		Intent intent = new Intent(getActivity(), AccountMessageSaleInfoActivity.class);				
		intent.putExtra("contact_info", contact_info);
		intent.putExtra("payment_info", payment_info);
		intent.putExtra("address_info", address_info);
		startActivity(intent);
	}
	
	GetJSONResults readMessageTask;
	private void getMessage() {	
		readMessageTask = new GetJSONResults(getActivity(), true, getMsgCallback, GetJSONResults.SMALL_BUFFER_SIZE);
		// The request carries only the user key and topic id; getMsgCallback applies the response.
		readMessageTask.execute(new String[] { "action", "read_message", "c", user.key, "topic_id", topicId });
	}
	
	/**
	 * Rebuilds the list from scratch: it removes the old rows, inflates one row per item in list
	 * order, then scrolls to the bottom. The scroll is posted because the new rows are laid out
	 * only after this method returns, so scrolling at once would stop short of the added rows.
	 */
	private void showConversations(List<ResultsItem> resultsList){
		final LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		conversationsListView.removeAllViews();
		for (final ResultsItem ritem : resultsList) {
			
			View view = inflater.inflate(R.layout.message_conversation_list_item, null);
			((TextView) view.findViewById(R.id.author)).setText(ritem.author);
			((TextView) view.findViewById(R.id.sent_day)).setText(ritem.sent_day);
			((TextView) view.findViewById(R.id.message)).setText(ritem.message);
			((TextView) view.findViewById(R.id.sent_day_time)).setText(getResources().getString(R.string.conversation_date) + " " + ritem.sent_day_time);
			
			conversationsListView.addView(view);
		}		
		
		final ScrollView scrollview = ((ScrollView) getView().findViewById(R.id.msg_scrollview));
		scrollview.post(new Runnable() {        
			@Override
			public void run() {
			 scrollview.fullScroll(ScrollView.FOCUS_DOWN);
			}
		});
	}

	/**
	 * One conversation row. Fields default to empty strings and are overwritten only by keys
	 * present in the object.
	 */
	private class ResultsItem {
		
		public String author = "";
		public String sent_day = "";
		public String message = "";
		public String sent_day_time = "";
		
		
		public ResultsItem(JSONObject obj, boolean isCategory) {			
			if (!Utils.isEmpty(obj)) {
				if (obj.has("author")) author = obj.optString("author",author).toString();
				if (obj.has("sent_day")) sent_day = obj.optString("sent_day",sent_day).toString();
				if (obj.has("message")) message = obj.optString("message",message).toString();
				if (obj.has("sent_day_time")) sent_day_time = obj.optString("sent_day_time",sent_day_time).toString();				
			}
		}
	}
}
