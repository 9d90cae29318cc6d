/*
 * Shows a paged list of feedback entries for one user, fetched as JSON from the remote "feedback"
 * action and narrowed by a view key and a filter key. onViewCreated reads the user id and starting
 * keys from the arguments, wires the list and asks for page 0. Scrolling to the bottom raises the
 * page and asks again, and a result from the filter screen resets to page 0. The request callback
 * merges the "active" and "inactive" arrays into items, then either replaces or extends the shared
 * list and refreshes the adapter and the total label. isLoadingResults stops the scroll listener
 * from starting a second request while one is pending.
 */
package com.belvibex.coisas;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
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

public class SellerFeedbackFragment extends BaseFragment {
	/**
	 * Kept so onStop can cancel the pending request.
	 */
	private GetJSONResults feedbackTask;
	private ListView resultsListView;
    private FeedbackAdapter adapter;
    /**
     * Shared with the adapter by reference; the callback may swap in a new list, so adapter.list
     * is re-pointed each time.
     */
    private List<ResultsItem> resultsList = new ArrayList<ResultsItem>();
	private String fdbck_userId = "";

    /**
     * Largest "total_results" seen since page 0; the scroll listener compares it with the row
     * count to decide whether more pages exist.
     */
    private int totalResults = 0;
    /**
     * Set by loadResultsList before the request starts and cleared by the callback.
     */
    private boolean isLoadingResults = false;
    /**
     * Sent as "goto"; 0 makes the callback replace the list, and any higher value makes it append.
     */
    private int page = 0;
	private int total_fdbck = 0;
	/**
	 * Keys sent to the server; the matching _txt fields hold the label text shown above the list.
	 */
	private String fdbck_view = "all";
	private String fdbck_view_txt = "";
	private String fdbck_filter = "all";
	private String fdbck_filter_txt = "";
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		pageTitle = getString(R.string.fragment_seller_feedback_title);
		// Retained fields such as the list and totals outlive the activity being recreated.
		setRetainInstance(true);
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.activity_seller_feedback, container, false);

		return rootView;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		
		// getArguments() must be non-null here, or this call throws.
		fdbck_userId = getArguments().getString("userid");
		// Relies on getView() already returning the inflated root, which changeLabelFilter writes
		// into.
		changeLabelFilter(getArguments().getString("view", fdbck_view), getArguments().getString("filter", fdbck_filter));
		
		resultsListView = (ListView) view.findViewById(R.id.feedback_list);

		resultsListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
				// Resolved through the adapter's getItem, so it reads the current resultsList.
				ResultsItem item = (ResultsItem)adapterView.getItemAtPosition(position);
				showAuction(item);
			}
		});

        adapter = new FeedbackAdapter(getActivity(), 0, resultsList);
        resultsListView.setAdapter(adapter);
        
		resultsListView.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

		    	Utils.LogDebug("list view scroll", "total: "+ totalItemCount+", visible total: "+ visibleItemCount+", firstVisible: "+ firstVisibleItem);

			    if(!isLoadingResults){
			        // Example: 20 rows loaded, firstVisible 12 plus 8 visible equals 20, and
			        // totalResults 45 is above 20, so the next page is fetched.
			        if ((firstVisibleItem + visibleItemCount == totalItemCount) && (totalItemCount < totalResults)) {

			        	page++;
			        	loadResultsList();
			        }
			    }
			}

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {}
		});

        // A view made again (rotation, or back from a business) loads from page 0, so no page is
        // appended twice.
        page = 0;
        loadResultsList();
	}
	
	@Override
	public void onStop() {
		super.onStop();
		// Asks the pending request to stop, because its callback touches this fragment's view.
		if(feedbackTask!=null)
			feedbackTask.cancel(true);
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.menu_seller_feedback_actions, menu);
		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		switch (item.getItemId()) {
		case R.id.action_seller_feedback_filter:
			showFeedbackFilter();
			handled = true;
			break;
		default:
			handled = super.onOptionsItemSelected(item);
			break;
		}
		return handled;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Results that are cancelled or come without data are ignored.
		if(resultCode == Activity.RESULT_OK && data!=null) {
			switch (requestCode) {
				case Constants.REQUEST_FILTER_FEEDBACK:
					fdbck_view = data.getStringExtra("view");
					fdbck_filter = data.getStringExtra("filter");
					changeLabelFilter(fdbck_view, fdbck_filter);
					// Back to page 0 so the callback replaces the list instead of appending rows
					// for the new filter.
					page = 0;
					loadResultsList();
					break;
			}
		}
	}
	
	/**
	 * Stores each key as given but maps unknown or null keys to the "all" label. For example,
	 * ("left", "negative") shows the left-feedback text, then ": ", then the negative text.
	 */
	public void changeLabelFilter(String strView, String strFilter) {
		// view
		if (strView != null) {
			fdbck_view = strView;
			if (fdbck_view.equals("from_buyers")) {
				fdbck_view_txt = getResources().getString(R.string.seller_from_buyers_feedback);
			} else if (fdbck_view.equals("from_sellers")) {
				fdbck_view_txt = getResources().getString(R.string.seller_from_sellers_feedback);
			} else if (fdbck_view.equals("left")) {
				fdbck_view_txt = getResources().getString(R.string.seller_left_feedback);
			} else {
				fdbck_view_txt = getResources().getString(R.string.seller_all_feedback);
			}
		} else {
			fdbck_view_txt = getResources().getString(R.string.seller_all_feedback);
		}

		// filter
		if (strFilter != null) {
			fdbck_filter = strFilter;
			if (fdbck_filter.equals("positive")) {
				fdbck_filter_txt = getResources().getString(R.string.positive_feedback);
			} else if (fdbck_filter.equals("negative")) {
				fdbck_filter_txt = getResources().getString(R.string.negative_feedback);
			} else if (fdbck_filter.equals("neutral")) {
				fdbck_filter_txt = getResources().getString(R.string.neutral_feedback);
			} else {
				fdbck_filter_txt = getResources().getString(R.string.all_feedback);
			}
		} else {
			fdbck_filter_txt = getResources().getString(R.string.all_feedback);
		}
	
		// Needs the fragment's view to exist, so it can only run after onCreateView.
		TextView feedback_filter_text = (TextView) getView().findViewById(R.id.feedback_filters);
		feedback_filter_text.setText(fdbck_view_txt + ": " + fdbck_filter_txt);
	}

	private void showFeedbackFilter() {
		Intent intent = new Intent(getActivity(), FeedbackFilterActivity.class);
		intent.putExtra("view", fdbck_view);
		intent.putExtra("filter", fdbck_filter);
		// The chosen keys come back through onActivityResult under REQUEST_FILTER_FEEDBACK.
		startActivityForResult(intent, Constants.REQUEST_FILTER_FEEDBACK);
    }

	private void showAuction(ResultsItem item) {
		// Rows for auctions that are not active do nothing when tapped.
		if (item.auction_active) {
			Bundle args = new Bundle();
			args.putString("auction_id", item.fdb_auction_id);
			fragmentCallback.callFragment(new BusinessFragment(), args, false);
		}
	}
	

	/**
	 * One feedback row; any key missing from the JSON keeps the default. id is never assigned, so
	 * it stays 0.
	 */
	private class ResultsItem {
		public int id = 0;
		public String rate_type = "";
		public String fdb_username = "";
		public String fdb_date = "";
		public String fdb_auction_id = "";
		public String fdb_msg = "";
		public boolean auction_active = false;

		public ResultsItem(JSONObject obj, boolean isCategory) {
			if (!Utils.isEmpty(obj)) {
				rate_type = obj.optString("rate_type", rate_type).toString();
				fdb_username = obj.optString("from_user_score", fdb_username).toString();
				fdb_date = obj.optString("date", fdb_date).toString();
				fdb_auction_id = obj.optString("auction_id", fdb_auction_id).toString();
				fdb_msg = obj.optString("comment", fdb_msg).toString();
				// True only when the value is exactly 1; a missing key or any other number gives
				// false.
				auction_active = (obj.optInt("auction_active", 0)==1 ? true : false);
			}
		}
	}

	private void loadResultsList() {
		// Set before the request so scroll events arriving in the meantime do not queue another
		// page.
		isLoadingResults = true;
		getFeedback();
	}

	private Callback getFeedbackCallback = new Callback() {
		@Override
		public void onTaskCompleted(String result, int errorMessage) {
			if (!Utils.isEmpty(result)) {
				try {
					JSONObject json = new JSONObject(result);
					
					List<ResultsItem> items = new ArrayList<ResultsItem>();
					
					// Resetting here lets a new filter with a smaller total replace the old
					// maximum.
					if (page == 0) {
						resultsList = new ArrayList<ResultsItem>();
						totalResults = 0;
					}
					
					JSONArray resultsItems_active = null;
					JSONArray resultsItems_inactive = null;
					if (json.has("active")) {
						resultsItems_active = json.optJSONArray("active");
					}
					if (json.has("inactive")) {
						resultsItems_inactive = json.optJSONArray("inactive");
					}

					// Active entries come before inactive ones in the merged array.
					JSONArray resultsItems = Utils.mergeJSONArray(resultsItems_active, resultsItems_inactive);

					// With no array, items stays empty, so page 0 ends with an empty list.
					if (resultsItems != null) {
						int l = resultsItems.length();
						for (int i = 0; i < l; i++) {
							JSONObject obj = resultsItems.optJSONObject(i);
							if (obj != null) {
								items.add(new ResultsItem(obj, false));
								// The running total is read only from the first object of each
								// response; it is the overall total, so the largest one is kept
								// rather than added up. The displayed count takes the value from
								// the last object read.
								if (i == 0) {
									totalResults = Math.max(totalResults, obj.optInt("total_results", 0));
								}

								total_fdbck = obj.optInt("total_results", 0);
							}
						}
					} 
					// Later pages add their rows to the end of the rows already shown.
					if (page>0)
						resultsList.addAll(items);
					else
						resultsList = items;

                    // The adapter reads only its own list field, so it must follow any replacement
                    // of resultsList.
                    adapter.list = resultsList;
					adapter.notifyDataSetChanged();
					
					((TextView)getView().findViewById(R.id.feedback_total)).setText(String.valueOf(total_fdbck));
					
				} catch (JSONException e) {
					// Malformed JSON shows a toast and pops this fragment off the back stack.
					Utils.showToastTop(getResources().getString(R.string.alert_no_results), getActivity(), Toast.LENGTH_LONG);
					e.printStackTrace();
					getFragmentManager().popBackStack();
				}
				// Cleared so the next scroll to the bottom can load another page.
				isLoadingResults = false;
			} else if (page > 0) {
				// Empty data (a failed request): the same page is asked for on the next scroll.
				page--;
				isLoadingResults = false;
			}
		}
	};

	private void getFeedback() {
		if (!Utils.isEmpty(fdbck_userId)) {
			// Stored in feedbackTask so onStop can cancel it.
			feedbackTask = new GetJSONResults(getActivity(), true, getFeedbackCallback, GetJSONResults.SMALL_BUFFER_SIZE);
			// Arguments go as alternating key and value strings; the page number travels as
			// "goto".
			feedbackTask.execute("action", "feedback",
					"user_id", fdbck_userId,
					"filter", fdbck_filter,
					"view", fdbck_view,
					"goto", String.valueOf(page));
		}
	}

    /**
     * Serves rows from its own list field; getCount and getItem both read it.
     */
    private class FeedbackAdapter extends ArrayAdapter<ResultsItem> {
        List<ResultsItem> list;
        LayoutInflater inflater;

        public FeedbackAdapter(Context context, int resource, List<ResultsItem> objects) {
            super(context, resource, objects);
            inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            list = objects;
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
            // Always 0, since ResultsItem never sets id.
            return list.get(position).id;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            final ResultsItem item = getItem(position);
            View view = inflater.inflate(R.layout.feedback_list_item, null);

            TextView fdb_username = (TextView) view.findViewById(R.id.fdb_username);
            TextView fdb_date = (TextView) view.findViewById(R.id.fdb_date);
            TextView fdb_auction_id = (TextView) view.findViewById(R.id.fdb_auction_id);
            TextView fdb_msg = (TextView) view.findViewById(R.id.fdb_msg);
            ImageView rateIcon = (ImageView) view.findViewById(R.id.fdb_icon);

            // "positive" and "negative" get their own icons; any other rate_type, including empty,
            // shows the neutral icon.
            if (item.rate_type.equals("positive")) {
                rateIcon.setImageResource(R.drawable.fdb_positive);
                rateIcon.setContentDescription(getResources().getString(R.string.no_text));
            } else if (item.rate_type.equals("negative")) {
                rateIcon.setImageResource(R.drawable.fdb_negative);
                rateIcon.setContentDescription(getResources().getString(R.string.no_text));
            } else {
                rateIcon.setImageResource(R.drawable.fdb_neutral);
                rateIcon.setContentDescription(getResources().getString(R.string.no_text));
            }

            fdb_username.setText(item.fdb_username);
            fdb_date.setText(item.fdb_date);
            // The auction id is prefixed with the message_auction_id label and a space.
            fdb_auction_id.setText(getResources().getString(R.string.message_auction_id) + " " + item.fdb_auction_id);
            fdb_msg.setText(item.fdb_msg);

            return view;
        }
    }
}
