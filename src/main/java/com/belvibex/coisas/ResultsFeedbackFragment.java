/*
 * Shows a paged list of purchase, bid or feedback records fetched from the API, each row with
 * status icons, and offers a dialog of actions per record. onViewCreated reads the action type,
 * wires a scroll listener that asks for the next page once the last row is visible and fewer rows
 * than the server total are loaded, then calls getData. getDataCallback parses each page and
 * either replaces or extends resultsList before handing it to the adapter. showFdbOptions stores
 * the tapped record's auction and reputation ids in fields that showAuction, showGiveFeedback and
 * contactSeller read once an option is chosen, and onStop cancels any pending request.
 */
package com.belvibex.coisas;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ResultsFeedbackFragment extends BaseFragment {
	private ListView resultsListView;
	private FdbResAdapter adapter;
	private List<ResultsItem> resultsList = new ArrayList<ResultsItem>();
	
	private int totalResults = 0;
	/**
	 * Set by getData and cleared by the callback; while true the scroll listener asks for no
	 * further page, so one fast scroll cannot send the same request twice.
	 */
	private boolean isLoadingResults = false;
	/**
	 * Page number sent as "goto", starting at 1; the scroll listener raises it before getData, and
	 * an empty response on a later page lowers it again.
	 */
	private int page = 1;
	private GetJSONResults actionTypeTask;
	/**
	 * Ids of the record tapped last, written in showFdbOptions and read by the action methods
	 * after the dialog closes.
	 */
	private String thisAuctionId,reputationId;
	/**
	 * API action sent with each request; the "actionType" argument can replace it, and "bid_items"
	 * also hides the give-feedback option.
	 */
	private String actionType = "feedback2give";
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Set before super.onCreate so the value is already in place when BaseFragment.onCreate
		// runs.
		pageTitle = getString(R.string.fragment_results_feedback_title);
		super.onCreate(savedInstanceState);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.activity_results_feedback, container, false);
		return rootView;
	}
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		// Only a non-null argument replaces the default action.
		if (getArguments().getString("actionType") != null) {
			actionType = getArguments().getString("actionType");
		}
		// Only these two action types get their own title; any other keeps pageTitle.
		if (actionType.equals("bid_items")) {
			setTitle(getString(R.string.bids_title));
		} else if (actionType.equals("purchased_items")){
			setTitle(getString(R.string.screen_purchases_title));
		}

		resultsListView = (ListView) view.findViewById(R.id.results_list);

		// A view made again (back from a business) loads from page 1, so no page is appended
		// twice. The old total goes first: setting the scroll listener calls onScroll at once.
		page = 1;
		totalResults = 0;
		resultsListView.setOnScrollListener(new AbsListView.OnScrollListener() {
	        public void onScrollStateChanged(AbsListView arg0, int arg1) {

	        }
	        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
	            // Example: with 20 rows loaded, first visible 15 plus 5 visible equals 20, and a
	            // server total of 45, page goes from 1 to 2 and that page is fetched.
	            if(!isLoadingResults && ((firstVisibleItem+visibleItemCount)== totalItemCount) && (totalItemCount<totalResults) ){
					page++;
					getData();
	            }
	        }
		});
		
		//Listen for clicks on the list items
		resultsListView.setOnItemClickListener(new AdapterView.OnItemClickListener()  {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The adapter's getItem returns the ResultsItem at this position.
				ResultsItem item = (ResultsItem) parent.getItemAtPosition(position);
				showFdbOptions(item);
			}
		});
		
	    // Resource 0 is never used, because getView inflates its own row layout.
	    adapter = new FdbResAdapter(getActivity(), 0, resultsList);
	    resultsListView.setAdapter(adapter);
		
		//get the list of results from the API
		getData();
	}
	
	@Override
	public void onStop() {
		super.onStop();
		// Cancels the request so its callback does not run against a stopped fragment.
		if(actionTypeTask != null) actionTypeTask.cancel(true);
	}

	/**
	 * One record of the list, built from a JSON object; keys that are missing keep the default
	 * values below.
	 */
	private class ResultsItem {
		private int id = 0;
		private String auctionTitle = "";
		private double auctionPrice = 0.;
		private String auctionUsername = "";
		private String auctionDate = "";
		private String auctionId = "";
		private String reputationId = "";
		private String imageURL = "";
		private boolean ma_status_paid = false, ma_status_posted = false, ma_status_feedback_given = false, ma_status_feedback_received = false;

		public ResultsItem(JSONObject obj, boolean isCategory) {
			if(!Utils.isEmpty(obj)) {
				auctionTitle = obj.optString("name", auctionTitle).toString();
				auctionPrice = obj.optDouble("price", auctionPrice);
				auctionUsername = obj.optString("username", auctionUsername).toString();
				auctionDate = obj.optString("the_purchase_date", auctionDate).toString();
				auctionId = obj.optString("auction_id", auctionId).toString();
				reputationId = obj.optString("reputation_id", reputationId).toString();
				// A status is true only when its key holds the integer 1; any other value or a
				// missing key gives false.
				ma_status_paid = obj.optInt("paid", 0) == 1;
				ma_status_posted = obj.optInt("posted", 0) == 1;
				ma_status_feedback_given = obj.optInt("feedback_given", 0) == 1;
				ma_status_feedback_received = obj.optInt("feedback_received", 0) == 1;
				if(obj.has("image")) {
					imageURL = obj.optString("image", imageURL).toString();
				}
			}
		}
	}

	/**
	 * Keeps its own list reference, which the callback reassigns, and getCount, getItem and
	 * getItemId all read that list.
	 */
	private class FdbResAdapter extends ArrayAdapter<ResultsItem> {
		LayoutInflater inflater;
		List<ResultsItem> list;
		Context context;


		public FdbResAdapter(Context context, int resource, List<ResultsItem> objects) {
			super(context, resource, objects);
			inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			list = objects;
			this.context = context;

		}
		@Override
		public int getCount() {
			return list.size();
		}

		@Override
		public ResultsItem getItem(int position) {
			return list.get(position);
		}

		@Override
		public long getItemId(int position) {
			// Returns the record's id field, which ResultsItem leaves at 0.
			return list.get(position).id;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			ResultsItem item;

			item = getItem(position);
			// A new row is inflated on each call; convertView is not reused.
			convertView = inflater.inflate(R.layout.feedback_to_give_list_item, null);

			((TextView) convertView.findViewById(R.id.auction_title)).setText(item.auctionTitle);
			((TextView)convertView.findViewById(R.id.auction_price)).setText(Utils.numberToCurrency(getContext(), item.auctionPrice));
			((TextView)convertView.findViewById(R.id.auction_username)).setText(item.auctionUsername);
			((TextView)convertView.findViewById(R.id.auction_date)).setText(item.auctionDate);
			((TextView)convertView.findViewById(R.id.auction_id)).setText(getString(R.string.myid) + " " + item.auctionId);
			((ImageView)convertView.findViewById(R.id.ma_status3)).setImageResource(item.ma_status_paid ? R.drawable.ma_status_3 : R.drawable.ma_status_3_1);
			((ImageView)convertView.findViewById(R.id.ma_status4)).setImageResource(item.ma_status_posted ? R.drawable.ma_status_4 : R.drawable.ma_status_4_1);
			((ImageView)convertView.findViewById(R.id.ma_status5)).setImageResource(item.ma_status_feedback_given ? R.drawable.ma_status_5 : R.drawable.ma_status_5_1);
			((ImageView)convertView.findViewById(R.id.ma_status6)).setImageResource(item.ma_status_feedback_received ? R.drawable.ma_status_6 : R.drawable.ma_status_6_1);
			// A bitmap that Utils.getImageBitmap already holds is set at once; otherwise
			// Utils.loadImageBitmap fetches it into the view.
			ImageView imageView = (ImageView)convertView.findViewById(R.id.image1);
			Bitmap bitmap = Utils.getImageBitmap(item.imageURL);
			
			if (bitmap == null){
				Utils.loadImageBitmap(imageView,item.imageURL,context);
			} else {
				imageView.setImageBitmap(bitmap);
		   	}
			
			return convertView;
		}
	}

	/**
	 * Builds the option list from the record: "give feedback" only when no feedback was given and
	 * the list is not of bids.
	 */
	private void showFdbOptions(ResultsItem item) {
		thisAuctionId = item.auctionId;
		reputationId = item.reputationId;
		
		List<String> listItems = new ArrayList<String>();
		
		if(!item.ma_status_feedback_given && !actionType.equals("bid_items")) {// Acções que dependem se deu ou não FDB
			listItems.add(getString(R.string.give_feedback));
		}
		
		listItems.add(getString(R.string.business_see));
		
		listItems.add(getString(R.string.action_contact_seller));
		
		
		listItems.add(getString(R.string.cancel));
		
		// The dialog takes a CharSequence array, so the list is copied into one of the same size.
		CharSequence[] items = listItems.toArray(new CharSequence[listItems.size()]);

		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle(getString(R.string.options_text));
		builder.setCancelable(true);
		builder.setItems(items, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				
				// Cases map by position in listItems. Without "give feedback", 0 is see and 1 is contact.
				// Cancel is always last, matches no case and only closes the dialog.
				if (actionType.equals("bid_items") || item.ma_status_feedback_given){
					switch (which) {
						case 0: showAuction();
								break;
						case 1: contactSeller();
								break;
					}
				} else {
					switch (which) {
						case 0: showGiveFeedback();
								break;
						case 1: showAuction();
								break;
						case 2: contactSeller();
								break;
						}
				}
			}
		});

		AlertDialog alert = builder.create();
		alert.show();
	}
	
	/**
	 * Opens BusinessFragment for the auction chosen in showFdbOptions.
	 */
	private void showAuction() {
		Bundle args = new Bundle();
		args.putString("auction_id", thisAuctionId);
		fragmentCallback.callFragment(new BusinessFragment(), args, false);
	}
	
	/**
	 * Starts GiveFeedbackActivity with the chosen record's reputation id.
	 */
	private void showGiveFeedback() {
		Intent intent = new Intent(getActivity(), GiveFeedbackActivity.class);
		intent.putExtra("reputation_id", reputationId);
		startActivity(intent);
	}
	
	/**
	 * Does nothing on an empty auction id; a user not signed in is sent to login instead of the
	 * message screen.
	 */
	private void contactSeller() {
		if(!Utils.isEmpty(thisAuctionId)) {
			if(user.isAuthenticated()) {
				Intent intent = new Intent(getActivity(), SendMessageActivity.class);
				intent.putExtra("page_title", getString(R.string.screen_contact_seller_title));
				intent.putExtra("type", "ask_seller");
				intent.putExtra("auctionId", thisAuctionId);
				startActivity(intent);
			} else {
				showLoginActivity();
			}
		}
	}
	
	/**
	 * Receives each page requested by getData and merges it into the list.
	 */
	private Callback getDataCallback = new Callback() { 
        public void onTaskCompleted(String result, int errorMessage) { 
        	if(!Utils.isEmpty(result)) { 
	        	try {
					// Malformed JSON throws here and is caught below, leaving the list unchanged.
					JSONObject resultObj = new JSONObject(result);
					List<ResultsItem> thisItems = new ArrayList<ResultsItem>();
	        		
		   			// Page 1 starts a fresh list and total, so a reload does not keep old rows.
		   			if(page == 1) {
		   				resultsList = new ArrayList<ResultsItem>();
		   				totalResults = 0;
		   			}
	        		
					// optJSONArray gives null when "results" is missing or not an array, and then
					// no records are added.
					JSONArray jsonAds = resultObj.optJSONArray("results");
					
		   			if(jsonAds != null) {
		   				int l = jsonAds.length();
		   				
		   				for (int i = 0; i < l; i++) {
		   					JSONObject obj = jsonAds.optJSONObject(i);
		   					if(obj != null) {
		   						thisItems.add(new ResultsItem(obj, false));
		   						if (i == 0) {//Só vêm no primeiro registo 
		   							// total_results is sent only on the first record. On page 1
		   							// totalResults was just zeroed, so it takes that record's
		   							// value; it is the overall total, so later pages keep the
		   							// largest one rather than adding it up.
		   							totalResults = Math.max(totalResults, obj.optInt("total_results",0));
		   						}
		   					}
		   				}
		   			}
		   			
		   			// Zero means no record has yet carried a positive total_results, so the screen
		   			// shows a toast and closes.
		   			if (totalResults == 0){
		   				Utils.showToastTop(getString(R.string.alert_no_results), getActivity(), Toast.LENGTH_LONG);
		   				getFragmentManager().popBackStack();
		   				return;
		   			}
		   				
	   				// An empty later page ends the paging: totalResults becomes the number loaded,
	   				// so totalItemCount<totalResults fails. Example: 40 loaded, total 45, empty
	   				// page 3 gives totalResults 40 and no more requests.
	   				if(page > 1) {
	   					if(thisItems.size() == 0) {
	   						totalResults = resultsList.size();
	   						return;
	   					}
	   					resultsList.addAll(thisItems);
	   				} else {
	   					resultsList = thisItems;
	   				}
		   			
	   				
	   				// The adapter gets the current list, since page 1 may have put a new list
	   				// object in resultsList.
	   				adapter.list = resultsList;
	    			adapter.notifyDataSetChanged();
					
				} catch (JSONException e) {
					e.printStackTrace();
				}
	   			
	   			isLoadingResults = false;
        	} else if (page > 1) {
        		// Empty data (a failed request): the same page is asked for on the next scroll.
        		page--;
        		isLoadingResults = false;
        	}
        }
    };
	
	/**
	 * Marks loading before the request starts, then sends key and value pairs: action type, user
	 * key and page.
	 */
	private void getData() {
		isLoadingResults = true;
		actionTypeTask = new GetJSONResults(getActivity(), true, getDataCallback, GetJSONResults.SMALL_BUFFER_SIZE);
		actionTypeTask.execute("action", actionType, "c", user.key, "goto", String.valueOf(page));
	}
	
}
