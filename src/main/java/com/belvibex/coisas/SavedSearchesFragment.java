/*
 * Lists the user's saved searches page by page and lets them run one again or delete it.
 * onViewCreated resets paging, wires a scroll listener and a click dialog, then calls getSearches;
 * getSearchesCallback parses the bare JSON array into ResultsItem objects, extends the list and
 * updates the count text. Deleting removes the row from the list at once and then sends the delete
 * request, and deleteSearchCallback only shows the server's reason when the response has a status.
 * Running a search turns the record's saved values into ResultsFragment.SearchOptions. onStop
 * cancels both request tasks.
 */
package com.belvibex.coisas;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SavedSearchesFragment extends BaseFragment {
	
	ListView resultsListView;
	/**
	 * Both tasks are kept so onStop can cancel whichever is pending.
	 */
	GetJSONResults deleteSearchTask, returnSavedSearchesTask;
	myAdapter adapter;
	List<ResultsItem> resultsList = new ArrayList<ResultsItem>();
	/**
	 * Server total, summed from the total_results of each page's first record; it limits the
	 * scroll listener and is the count shown on screen.
	 */
	int totalResults = 0;
	/**
	 * Number of records in the most recent response; zero ends the paging.
	 */
	int totalSearches = 0;
	boolean isLoadingResults= false;
	TextView searches_total;
	public int page = 1;	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		pageTitle = getString(R.string.fragment_saved_searches_title);
		super.onCreate(savedInstanceState);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_saved_searches, container, false);
		return rootView;
	}
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		
		// The fragment outlives its view on the back stack, so a view made again starts from page 1.
		page = 1;
		totalResults = 0;
		// A new list is made before the adapter so a view made again shows no old rows.
		resultsList = new ArrayList<ResultsItem>();
		
		resultsListView = (ListView) view.findViewById(R.id.searches_list);
		resultsListView.setOnScrollListener(new AbsListView.OnScrollListener() {
	        public void onScrollStateChanged(AbsListView arg0, int arg1) {
	        }
	        
	        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
	            // Same rule as the feedback list: the next page is fetched only when the last row
	            // is visible, no load is running, and fewer rows than totalResults are shown.
	            if(!isLoadingResults && ((firstVisibleItem+visibleItemCount)== totalItemCount) && (totalItemCount<totalResults) ){
					page++;
					loadResultsList();
	            }
	        }
		});
		
		//Listen for clicks on the list items
		resultsListView.setOnItemClickListener(new AdapterView.OnItemClickListener()  {
			public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
				final ResultsItem item = (ResultsItem) parent.getItemAtPosition(position);
				// The position is passed on so a delete can remove that row from the adapter's
				// list.
				showEditSearch(item, position);
			}
		});
		
	    adapter = new myAdapter(getActivity(), 0, resultsList);
	    resultsListView.setAdapter(adapter);
	    
	    getSearches();
	}

	@Override
	public void onStop() {
		super.onStop();
		if(deleteSearchTask != null) deleteSearchTask.cancel(true);
		if(returnSavedSearchesTask != null) returnSavedSearchesTask.cancel(true);
	}
	
	private void showEditSearch(final ResultsItem item, final int pos) {
		// The order of these entries matches the switch cases: 0 runs the search, 1 removes it, 2
		// only closes.
		final CharSequence[] items = {getResources().getString(R.string.search),getResources().getString(R.string.remove), getResources().getString(R.string.cancel)};

		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle(getResources().getString(R.string.edit_search))
		.setCancelable(true)
		.setItems(items, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
					case 0: 
						gotoSearch(item);
						break;
		            case 1:
		            	deleteSearch(item.search_id, pos);
		            	break;
					case 2:
						break;
				}
		    }
		}).create().show();
	}
	
	private void gotoSearch(ResultsItem item) {
		// Copies the saved search into search options and opens ResultsFragment with them.
		ResultsFragment.SearchOptions options = new ResultsFragment.SearchOptions();
		// category_id is a string kept from the JSON, "0" (all categories) when the record has none.
		// Integer.valueOf throws NumberFormatException on non-numeric text.
		options.categoryId = Integer.valueOf(item.category_id);
		options.keywords = item.keywords;
        options.priceMin = item.filter_from;
        options.priceMax = item.filter_to;
        // Attribute values were copied as strings from the record's attribute_values.
        options.attributes = item.attrs;
        
        Bundle args = new Bundle();
		args.putBundle("search_options", options.toBundle());
		fragmentCallback.callFragment(new ResultsFragment(), args, false);
	}
	
	/**
	 * The row goes from the list before the server answers, and totalResults drops by one so the
	 * scroll limit matches the rows shown.
	 */
	private void deleteSearch(String searchid, int pos) {
		isLoadingResults = true; 
		totalResults--;
		adapter.list.remove(pos);
		adapter.notifyDataSetChanged();
		isLoadingResults = false; 
		
		deleteSearchTask = new GetJSONResults(getActivity(), true, deleteSearchCallback, GetJSONResults.SMALL_BUFFER_SIZE);
		// The search is named by its user_searchid; the callback reports only a failure.
		deleteSearchTask.execute("action","delete_search","c",user.key, "user_searchid", searchid);
	}

	private Callback deleteSearchCallback = new Callback() { 
        public void onTaskCompleted(String result, int errorMessage) { 
        	if(!Utils.isEmpty(result)) {
	        	try {
					JSONObject resultObj = new JSONObject(result);
					
					if(resultObj.has("status")) { //implies error
						// The reason object holds messages keyed by language code; a missing
						// reason or language key throws and is caught below.
						Utils.showToastTop(resultObj.getJSONObject("reason").getString(Utils.getLang()), getActivity(), Toast.LENGTH_LONG);
					}
					
				} catch (JSONException e) {
					e.printStackTrace();
				}
        	}
        }
    };
	
	/**
	 * Sets the loading flag before the request, which getSearches alone does not do.
	 */
	private void loadResultsList() {
		isLoadingResults=true;
		getSearches();
	}
	
	private void getSearches() {
		// Key and value pairs for the request: action, user key and page.
		String[] params = {"action", "return_saved_searches", "c", user.key, "goto", Integer.toString(page)};
		
		returnSavedSearchesTask = new GetJSONResults(getActivity(), true, getSearchesCallback, GetJSONResults.SMALL_BUFFER_SIZE);
		returnSavedSearchesTask.execute(params);
	}
	
	private Callback getSearchesCallback = new Callback() { 
        public void onTaskCompleted(String result, int errorMessage) { 
        	if(!Utils.isEmpty(result)) {
	        	try {
					// A response that is not a JSON array throws and is caught below, where page
					// is stepped back.
					JSONArray resultObj = new JSONArray(result);
					// The response is a bare array, so this counts only the searches on this page.
					// The count shown below is totalResults, the server's total.
					totalSearches = resultObj.length();
					List<ResultsItem> thisItems = new ArrayList<ResultsItem>();

		   			if(page == 0) {
		   				resultsList = new ArrayList<ResultsItem>();
		   				totalResults = 0;
		   			}
	        		
					JSONArray jsonAds = resultObj;
					
		   			if(jsonAds != null) {
		   				int l = jsonAds.length();
		   				
		   				for (int i = 0; i < l; i++) {
		   					JSONObject obj = jsonAds.optJSONObject(i);
		   					if(obj != null) {
		   						thisItems.add(new ResultsItem(obj, false));
		   					}
		   					// total_results is read only from the first record of each page.
		   					if (i == 0) {//Só vêm no primeiro registo 
		   						totalResults += obj.optInt("total_results",0);
		   					}
		   				}
		   			}
		   			
		   			// An empty page ends the paging. Only with nothing shown is the screen closed;
		   			// this does not return, so the adapter and the count text below are still updated.
		   			if (totalSearches == 0){
		   				// The total falls to the rows already shown, so the scroll listener asks
		   				// for no more.
		   				totalResults = resultsList.size();
		   				if (resultsList.isEmpty()) {
		   					Utils.showToastTop(getResources().getString(R.string.alert_no_results), getActivity(), Toast.LENGTH_LONG);
		   					getFragmentManager().popBackStack();
		   				}
		   			}
		   			
		   			if (page > 0){
		   				// This page's records are added after those already shown.
		   				resultsList.addAll(thisItems);
		   			} else {
		   				resultsList = thisItems;
		   			}
		   			
	   				// The adapter gets the current list object, then the count text is refreshed
	   				// from totalResults.
	   				adapter.list = resultsList;
	    			adapter.notifyDataSetChanged();
	    			
	    			TextView total_saved = (TextView)getView().findViewById(R.id.total_searches);
	    			total_saved.setText(getResources().getString(R.string.results) + ": "+ totalResults);
				} catch (JSONException e) {
					e.printStackTrace();
					// After a parse failure the same page is asked for on the next scroll.
					if (page > 1) page--;
				}
        	} else if (page > 1) {
        		page--;
        	}
        	// Cleared on every path. After a failure page is back on the page that failed, so the
        	// next scroll asks for it again.
        	isLoadingResults = false;
        }
    };
	
	/**
	 * One saved search, built from a JSON object; missing keys keep the defaults below, so
	 * category_id stays "0".
	 */
	private class ResultsItem {
		
		public int id = 0;
		public String search_id = "";
		public String search_name = "";
		public String added = "";
		public String keywords = "";
		public String extra_info = "";
		public String receive_email = "";
		public String category_id = "0";
		public double filter_from = 0.;
		public double filter_to = 0.;
		public Bundle attrs = new Bundle();

		public ResultsItem(JSONObject obj, boolean isCategory) {
			if(!Utils.isEmpty(obj)) {
				try {
					if(obj.has("user_searchid")) {
						search_id = obj.optString("user_searchid", search_id).toString();	
					}
					
					if(obj.has("added")) {
						added = obj.optString("added", added).toString();
					}
					
					if(obj.has("receive_email")) {
						receive_email = obj.optString("receive_email", receive_email).toString();
					}
					
					if(obj.has("keywords")) {
						keywords = obj.optString("keywords", keywords).toString();
					}
					
					if(obj.has("category_id")) {
						category_id = obj.optString("category_id", category_id).toString();
					}
					
					// Replaced by display text: a prefix and "yes" when the value was "1", "no"
					// for anything else or a missing key.
					receive_email = getResources().getString(R.string.fav_ask_emails) + " " + (receive_email.equals("1") ? getResources().getString(R.string.yes) : getResources().getString(R.string.no));
					
					// Reads extra_info under the current language code. A missing language key
					// leaves it empty.
					extra_info = obj.has("extra_info") ? obj.getJSONObject("extra_info").optString(Utils.getLang()) : "";

					// A missing or empty name falls back to the keywords.
					search_name = obj.has("name") && !obj.optString("name").equals("") ? obj.optString("name").toString() : keywords;
					
			        // The price range comes from query_values; a missing bound keeps 0.
			        if(obj.has("query_values")) {
			        	JSONObject objQvalues = obj.getJSONObject("query_values");
			        	filter_from = objQvalues.has("filter_from") ? objQvalues.optDouble("filter_from") : filter_from;
			        	filter_to = objQvalues.has("filter_to") ? objQvalues.optDouble("filter_to") : filter_to;
			        	
				    }
			        // Each attribute key and value is copied as a string into attrs, which
			        // gotoSearch passes to the search.
			        if(obj.has("attribute_values") && !obj.isNull("attribute_values")) {
			        	JSONObject objAttr = obj.getJSONObject("attribute_values");
			        	Iterator<?> iter = objAttr.keys();
				        while( iter.hasNext() ){
				            String key = (String)iter.next();
				            String value = objAttr.getString( key );
				            attrs.putString(key, value);
				        }
			        }
				} catch (JSONException e) {
					// A JSONException stops parsing; fields read before it keep their values.
					e.printStackTrace();
				}
				
			}
		}
	}
	
	/**
	 * Like the feedback adapter, it reads its own list field, which the callback reassigns after
	 * each page.
	 */
	private class myAdapter extends ArrayAdapter<ResultsItem> {
		LayoutInflater inflater;
		List<ResultsItem> list;

		public myAdapter(Context context, int resource, List<ResultsItem> objects) {
			super(context, resource, objects);
			inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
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
			return list.get(position).id;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ResultsItem item;

			
			item = getItem(position);
			// A new row is inflated on each call; convertView is not reused.
			convertView = inflater.inflate(R.layout.saved_searches_list_item, null);
			
			TextView s_name = ((TextView) convertView.findViewById(R.id.s_name));
			TextView extra_info = ((TextView) convertView.findViewById(R.id.extra_info));
			TextView receive_email = ((TextView) convertView.findViewById(R.id.receive_email));
			TextView added = ((TextView) convertView.findViewById(R.id.added));
			
			s_name.setText(item.search_name);
			extra_info.setText(item.extra_info);
			receive_email.setText(item.receive_email);
			added.setText(item.added);
			
			return convertView;
		}
	}
	
}
