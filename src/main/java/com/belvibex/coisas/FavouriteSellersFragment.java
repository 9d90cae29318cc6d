/*
 * Shows the saved sellers returned for user.key in a list that loads more pages as the user
 * scrolls. onViewCreated sets up the list, resets page to 1 and calls getSellers. getSellers marks
 * a load as running and starts a GetJSONResults request. getSellersCallback turns the returned
 * JSON array into ResultsItem rows, replaces or extends resultsList, points the adapter at it and
 * updates the results label. The scroll listener and the callback share page, isLoadingResults and
 * totalResults. A new page is asked for only while no load is running and the list holds fewer
 * rows than the server's total.
 */
package com.belvibex.coisas;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FavouriteSellersFragment extends BaseFragment{
	/**
	 * Built in onViewCreated over resultsList; the callback later swaps its list field for the
	 * newest resultsList.
	 */
	myAdapter adapter;
	List<ResultsItem> resultsList = new ArrayList<ResultsItem>();
	ListView resultsListView;
	
	GetJSONResults returnSavedSellersTask;
	
	TextView feedback_total;
	/**
	 * Overall count reported by the server; the scroll listener stops asking for pages once the
	 * list holds this many rows.
	 */
	int totalResults = 0;
	int pageSellers = 0;
	
	/**
	 * True from getSellers until the callback finishes a page, so scroll events during a request
	 * start no second one.
	 */
	boolean isLoadingResults = false;
    /**
     * 1-based page number sent with each request; the scroll listener raises it, and an empty
     * response for a later page lowers it again.
     */
    int page = 1;
	
    @Override
	public void onCreate(Bundle savedInstanceState) {
    	// pageTitle is set before super.onCreate, so it already holds the title while the base
    	// class's onCreate runs.
    	pageTitle = getString(R.string.fragment_favourite_sellers_title);
        super.onCreate(savedInstanceState);
	}
	
	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
        Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_favourite_sellers, container, false);
        
        return rootView;
    }
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
	    super.onViewCreated(view, savedInstanceState);
	    	    
    	resultsListView = (ListView) view.findViewById(R.id.fav_sellers_list);		
    	
    	resultsListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {			
			@Override
			public void onItemClick(AdapterView<?> adapter, View view, int position, long id) {
				// Rows are ResultsItem objects, and their seller_id string is passed on to the
				// seller screen.
				ResultsItem item = (ResultsItem) adapter.getItemAtPosition(position);
				showEditSeller(item.seller_id);
			}
		});
    	
    	adapter = new myAdapter(getActivity(), 0, resultsList);
    	
    	resultsListView.setAdapter(adapter);
    	
    	resultsListView.setOnScrollListener(new AbsListView.OnScrollListener() {
			
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				
			}
			
			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
				Utils.LogDebug("list view scroll", "total("+totalItemCount+") = visible total("+visibleItemCount+") + firstVisible("+firstVisibleItem+")" +
						" < totalResults("+totalResults+")");
				// load the next page once the end of the list is reached
				if(isLoadingResults==false && totalItemCount == firstVisibleItem+visibleItemCount && totalItemCount < totalResults){
					// Example: with 20 rows loaded, firstVisibleItem 12 and 8 visible rows, 12+8 =
					// 20, so the last row is on screen; with totalResults 45, page goes from 1 to
					// 2 before the request.
					page++;
					getSellers();
				}
			}
		});
    	// A view made again (back from a seller) loads from page 1, so no page is appended twice.
    	page = 1;
    	getSellers();
	}
	
	@Override
	public void onStop (){
		super.onStop();
		if(returnSavedSellersTask != null){
			// Only the most recently started request is held here, so only that one is cancelled
			// when the fragment stops.
			returnSavedSellersTask.cancel(false);
		}
	}
	
	private void showEditSeller(String userId){
		Bundle args = new Bundle();
		// The seller id goes under the "userid" key, and false is passed as the fromMainMenu flag
		// of FragmentCallback.
		args.putString("userid", userId);
		
		fragmentCallback.callFragment(new FavouriteSellerFragment(), args, false);
	}
	
	private void getSellers(){
		// Set before the request starts, so onScroll cannot queue the same page twice.
		isLoadingResults = true;
		returnSavedSellersTask = new GetJSONResults(getActivity(), true, getSellersCallback, GetJSONResults.SMALL_BUFFER_SIZE);
		// Sends the current page number as "goto", so callers must advance page before calling for
		// the next page.
		returnSavedSellersTask.execute("action","return_saved_sellers", "c", user.key, "goto", String.valueOf(page));
	}
	
	/**
	 * One saved-seller row built from a JSON object; each string field defaults to empty, and an
	 * empty object leaves every default in place.
	 */
	private class ResultsItem {
		public int id = 0;

		public String seller_id = "";
		public String added = "";
		public String receive_email = "";
		public String receive_shop_email = "";
		public String has_note = "";
		public String has_active_shop = "";
		
		public String user_name = "";
		public String user_rep_score = "";
		public String user_shop_title = "";
		public String user_icon = "";
		
		public ResultsItem(JSONObject obj, boolean isCategory) {

			if (Utils.isEmpty(obj)) {
				return;
			}
			
			seller_id = obj.optString("seller_id", seller_id).toString();
			// "1" becomes the localized yes string; any other value, or a missing key, becomes the
			// localized no string.
			receive_email = obj.optString("receive_email", receive_email).toString().equals("1")?getResources().getString(R.string.yes):getResources().getString(R.string.no);
			receive_shop_email = obj.optString("receive_shop_email", receive_shop_email).toString().equals("1")?getResources().getString(R.string.yes):getResources().getString(R.string.no);
			added = obj.optString("added", added).toString();
			// When has_note is "1" this field holds the note text itself, otherwise the localized
			// no string, and the row shows it as is.
			has_note = obj.optString("has_note", has_note).toString().equals("1")?obj.optString("note", "").toString():getResources().getString(R.string.no);
			
			// Seller details sit in a nested "user" object; without it the user fields keep their
			// empty defaults.
			JSONObject arrUser = obj.optJSONObject("user");
			if(arrUser != null){
				user_name = arrUser.optString("name", "");
				user_rep_score = arrUser.optString("rep_score", "");
				user_shop_title = arrUser.optString("shop_title", "");
				user_icon = arrUser.optString("icon", "");
				has_active_shop =  arrUser.optString("has_active_shop", "");
			}
		}
	}
	
	/**
	 * Row adapter whose own list field, not the list given to ArrayAdapter, decides the count and
	 * the items, so replacing that field changes what is shown.
	 */
	private class myAdapter extends ArrayAdapter<ResultsItem> {
		LayoutInflater inflater;
		List<ResultsItem> list;
		
		public myAdapter(Context context, int resource, List<ResultsItem> objects) {
			super(context, resource, objects);
			inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			list = objects;
		}

		public int getCount() {
			return list.size();
		}

		public ResultsItem getItem(int position) {
			return list.get(position);
		}
		
		public long getItemId(int position) {
			// id is never set from JSON, so this returns 0 for every row.
			return list.get(position).id;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			ResultsItem item = getItem(position);

			// Each call inflates a fresh row, so the optional parts below keep their layout
			// defaults unless the item has data for them.
			View view = inflater.inflate(R.layout.favourite_seller_list_item, null);
			
			TextView seller_name = (TextView) view.findViewById(R.id.name);
			TextView shop_title = (TextView) view.findViewById(R.id.shop_title);
			TextView receive_email = (TextView) view.findViewById(R.id.receive_email);
			TextView receive_shop_email = (TextView) view.findViewById(R.id.receive_shop_email);
			TextView seller_added = (TextView) view.findViewById(R.id.added);
			TextView note = (TextView) view.findViewById(R.id.note);
			
			// The rep icon is looked up by name: an icon value of "3" selects drawable user_rep_3,
			// and a name with no matching drawable gives id 0.
			int resId = getResources().getIdentifier("user_rep_"+item.user_icon, "drawable", getActivity().getPackageName());
			ImageView userStar = (ImageView) view.findViewById(R.id.user_icon);
			userStar.setImageResource(resId);
			
			// Any non-empty has_active_shop value shows the shop image.
			if(!item.has_active_shop.equals("")){
				ImageView userShop = (ImageView) view.findViewById(R.id.user_shop);
				userShop.setImageResource(R.drawable.shop);
			}
						
			seller_name.setText(item.user_name+" ("+item.user_rep_score+")");
			if(!item.user_shop_title.equals("")){
				LinearLayout shop_exist = (LinearLayout) view.findViewById(R.id.shop_exist);
				shop_exist.setVisibility(View.VISIBLE);
				shop_title.setText(item.user_shop_title);
			}
			
			receive_email.setText(item.receive_email);
			receive_shop_email.setText(item.receive_shop_email);
			seller_added.setText(item.added);
			note.setText(item.has_note);
						
			return view;
		}
	}
	
	private Callback getSellersCallback = new Callback() {		
		@Override
		public void onTaskCompleted(String data, int errorMessage) {
			if(!Utils.isEmpty(data)){
				try {
					JSONArray jsonArr = new JSONArray(data);
					
					List<ResultsItem> items = new ArrayList<ResultsItem>();
					
					// Page 1 is a fresh load, so the total is cleared before this page's total is
					// read.
					if(page == 1){
						resultsList = new ArrayList<ResultsItem>();
						totalResults = 0;
					}
					
					if (jsonArr != null) {
						int length = jsonArr.length();
						
						for (int i = 0; i < length; i++) {
							JSONObject obj = jsonArr.optJSONObject(i);

							if (obj != null) {
								items.add(new ResultsItem(obj, false));
							}
							
							// The total is read from the first element of each page. It is the
							// overall total, so the largest one is kept rather than added up; only
							// page 1 resets it.
							if(i == 0){
								totalResults = Math.max(totalResults, obj.optInt("total_results", 0));
							}
						}
					}
					
					// This is the size of the current page only; the results label shows the total.
					pageSellers = jsonArr.length();
					
					// A page with no entries, whatever its number, shows the no-results toast and
					// leaves this screen by popping the back stack.
					if(pageSellers==0){
						Utils.showToastTop(getResources().getString(R.string.alert_no_results), getActivity(), Toast.LENGTH_LONG);
						getFragmentManager().popBackStack();
						return;
					}
					
					// Page 1 replaces the rows outright; for example, page 2 with 10 items on top
					// of 10 existing rows leaves 20 rows.
					if (page > 1) {
						resultsList.addAll(items);
					} else {
						resultsList = items;
					}
					
					// resultsList may be a new list object here, so the adapter is pointed at it
					// before being told to redraw.
					adapter.list=resultsList;
					adapter.notifyDataSetChanged();
					
					TextView total_fav_sellers = (TextView) getView().findViewById(R.id.total_fav_sellers);
					total_fav_sellers.setText(getResources().getString(R.string.results)+": "+totalResults);
				} catch (JSONException e) {
		            e.printStackTrace();
		            Utils.showToastTop(getResources().getString(R.string.generic_error_message), getActivity(), Toast.LENGTH_LONG);
		        }
				
				// Reached after a parsed page or a JSON error, but not after the early returns
				// above.
				isLoadingResults = false;
			} else if (page > 1) {
				// Empty data (a failed request): the same page is asked for on the next scroll.
				page--;
				isLoadingResults = false;
			}
		}
	};
}
