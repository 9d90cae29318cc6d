package com.belvibex.coisas;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ResultsFragment extends BaseFragment {

	// Fragment Search options
	public static final String SEARCH_OPTIONS	= "search_options";
	public static final String SEARCH_FILTERS	= "search_filters";
	
	// JSON Objects
	private static final String RESULTS_INFO = "results_info";
	private static final String RESULTS_CATEGORIES_TOTALS = "categories_totals";
	private static final String RESULTS_RESULTS = "results";
	private static final String RESULTS_FILTER_DETAILS = "filter_details";
	
	// Helper Objects
	private ArrayList<String> businessIdsList;
	// Search options
	private SearchOptions searchOptions = new SearchOptions();
	private String searchFilters = "";
	// Results list
	private List<ResultsItem> resultsItemsList = new ArrayList<ResultsItem>();
	private List<ResultsItem> resultsCategoriesList = new ArrayList<ResultsItem>();

	// UI Elements
	private TextView resultsTotalsView;
	private ListView resultsListView;
	// Adapter
	private ResultsAdapter adapter;
	// Lists
	private int totalListItems = 0;
	// Results
	private int totalResults = 0;
	private int loadedBusinessItems = 0;
	// Async tasks
	private GetJSONResults getResultsTask;
	private GetJSONResults saveSearchTask;
	// Flag for pending load
	private boolean isLoadingResults = false;
	// Category parent id
	private int categoryParentId = 0;
	// Search options
	private SearchOptions previousSearchOptions;
	private SearchOptions searchSaved = new SearchOptions();
	// Menu items
	private MenuItem saveSearchAction;
	
	private Callback saveSearchCallback = new Callback() {
		@Override
		public void onTaskCompleted(String output, int error) {
			// Parse error response
			if (!Utils.isEmpty(output)) {
				try {
					// Convert to Array
					JSONObject JSONOutput = new JSONObject(output);

					// Update saved status, only when the server saved it. A copy, so that a later
					// change of searchOptions in place (parent category) is not taken as saved.
					if (JSONOutput.optString("status", "").equals("ok")) {
						searchSaved = new SearchOptions(searchOptions.toBundle());
					}
					updateFavouriteSearchActionButton();
					
					// Show toast message
					if (JSONOutput.optString("status", "").toString().equals("ok") && JSONOutput.optJSONObject("reason") != null) {
						// The reason object holds one message per language, keyed by
						// Utils.getLang().
						Utils.showToastTop(JSONOutput.optJSONObject("reason").optString(Utils.getLang(),"").toString(), getActivity(), Toast.LENGTH_LONG);	
					}
					
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
	};

	private Callback loadResultsCallback = new Callback() {
		@Override
		public void onTaskCompleted(String output, int error) {
			// Set once a response is read, so that a failed later page is asked for again.
			boolean loaded = false;
			// Parse error response
			if (error > 0) {
				// When error is set, output is not parsed.
				showErrorMessage(error, null);
			} else {
				if (!Utils.isEmpty(output)) {
					try {
						// Convert to Array
						JSONObject JSONOutput = new JSONObject(output);
						JSONObject JSONResultsInfo = null;
						JSONArray JSONCategoriesTotal;
						JSONArray JSONResults;
						// Result lists
						List<ResultsItem> categoriesList = new ArrayList<ResultsFragment.ResultsItem>();
						List<ResultsItem> resultsList = new ArrayList<ResultsFragment.ResultsItem>();

						// Initialize list for 1st page to avoid repeated items
						if (searchOptions.page == 1) {
							resultsItemsList = new ArrayList<ResultsFragment.ResultsItem>();
							businessIdsList = new ArrayList<String>();
							totalResults = 0;
							loadedBusinessItems = 0;
						}

						// Get results info set values
						if (JSONOutput.has(RESULTS_INFO)) {
							JSONResultsInfo = JSONOutput.optJSONObject(RESULTS_INFO);
							// Load results info
							if (JSONResultsInfo != null) {
								Utils.LogDebug("results info", JSONResultsInfo.toString());
								
								// Get total results
								if (JSONResultsInfo.has("total_results"))
								totalResults = JSONResultsInfo.optInt("total_results", 0);

								// Set page subtitle
								pageSubtitle = null;
								// Seller name
								if (hasValidNotEmptyStringOrThrows(JSONResultsInfo, "seller_name")) {
									// Category name
									if (searchOptions.categoryId > 0) {
										String categoryName = "";
										if (hasValidNotEmptyStringOrThrows(JSONResultsInfo, "category_name")) {
											categoryName = JSONResultsInfo.getString("category_name");
										}
										pageSubtitle = String.format(
												getString(R.string.seller_category_business),
												categoryName, 
												JSONResultsInfo.getString("seller_name"));
									} else {
										pageSubtitle = String.format(
												getString(R.string.seller_business), 
												JSONResultsInfo.getString("seller_name"));
									}
								// Search keywords
								} else if (hasValidNotEmptyStringOrThrows(JSONResultsInfo, "keywords")) {
									pageSubtitle = JSONResultsInfo.getString("keywords");
								// Category name
								} else if (hasValidNotEmptyStringOrThrows(JSONResultsInfo, "category_name")) {
									pageSubtitle = JSONResultsInfo.getString("category_name");
								}
								setSubtitle(pageSubtitle);
								// Category parent id
								categoryParentId =  JSONResultsInfo.optInt("category_parent_id", 0);
								// Track results view
								gaTracker.sendView(new String[] { 
										pageTitle, 
										pageSubtitle, 
										String.valueOf(searchOptions.page) });
							}
						}

						// Get categories totals
						if (JSONOutput.has(RESULTS_CATEGORIES_TOTALS)) {
							JSONCategoriesTotal = JSONOutput.optJSONArray(RESULTS_CATEGORIES_TOTALS);
							// Get Categories
							if (JSONCategoriesTotal != null) {
								for (int j = 0, len = JSONCategoriesTotal.length(); j < len; j++) {
									JSONObject resultObject = JSONCategoriesTotal.optJSONObject(j);
									if (resultObject != null) {
										// Add item
										categoriesList.add(new ResultsItem(resultObject, true));
									}
								}
							}
						}

						// Get business results
						if (JSONOutput.has(RESULTS_RESULTS)) {
							JSONResults = JSONOutput.optJSONArray(RESULTS_RESULTS);
							// Load results
							if (!Utils.isEmpty(JSONResults)) {
								for (int j = 0, len = JSONResults.length(); j < len; j++) {
									JSONObject resultObject = JSONResults.optJSONObject(j);
									if (resultObject != null) {
										// Add item
										ResultsItem item = new ResultsItem(resultObject, false);
										resultsList.add(item);
										// Kept in the same order as the business items, with no
										// placeholder, so that list positions minus the category
										// count index into it.
										businessIdsList.add(item.id);
									}
								}
							}
						}

						// Update loaded business items
						if (totalResults > 0) {
							// Get filter details
							if (JSONOutput.has(RESULTS_FILTER_DETAILS)) {
								searchFilters = JSONOutput.optString(RESULTS_FILTER_DETAILS, "");
							}
							// Increase loaded items
							loadedBusinessItems += resultsList.size();
							
							// Add dummy item for views
							// Add loading item if there are pending items to load
							if (loadedBusinessItems < totalResults) {
								// The placeholder is built from null, so its id stays empty and
								// getView draws it as a bare View. Seeing it at the end of the
								// list is what makes onScroll request the next page.
								resultsList.add(new ResultsItem(null, false));
							}
							
							// Replace loading item for more results
							if (searchOptions.page > 1) {
								// Only pages after the first get here, and a next page is only
								// requested while loadedBusinessItems < totalResults, so the last
								// element is always the loading placeholder from the previous
								// page. It is dropped before the new items (and any new
								// placeholder) are appended.
								resultsItemsList.remove(resultsItemsList.size()-1);
								resultsItemsList.addAll(resultsList);
							// Set as initial list
							} else {
								resultsItemsList = resultsList;
							}
							// Set categories
							resultsCategoriesList = categoriesList;
							// Notify adapter
							adapter.list = getFullList();
							adapter.notifyDataSetChanged();
							// This includes categories and the placeholder, so it can be larger
							// than loadedBusinessItems.
							totalListItems = adapter.getCount();
							// Update total view
							resultsTotalsView.setText(String.format(getString(R.string.total_results), 
									loadedBusinessItems, 
									totalResults));
							
							// Set adapter on page 1
							if (searchOptions.page == 1) {
								// Setting the adapter again on page 1 brings a new search back to
								// the top of the list. Later pages only notify the adapter, so the
								// scroll position is kept.
								resultsListView.setAdapter(adapter);
								// Save recent search
								saveRecentSearch(JSONResultsInfo);
							}

							// Save last search options
							previousSearchOptions = searchOptions;
							
							// Debug totals
							Utils.LogDebug("totals", "list: " + totalListItems + ", results: " + totalResults);
						} else {
							// With no results, the options go back to those saved last (after a
							// search with results, or before an edit). After a first search with
							// no results none are saved, and the search just made keeps its own.
							if (previousSearchOptions != null) {
								searchOptions = previousSearchOptions;
							}
							// Show message no results
							showNoResultsDialog();
						}
						loaded = true;
					} catch (JSONException e) {
						e.printStackTrace();
						showErrorMessage(R.string.generic_error_message, null);
					}
				}
			}
			if (!loaded && searchOptions.page > 1) {
				searchOptions.page--;
			}
			// Cleared on every path, including server errors and parse failures, so that scrolling
			// can request a page again.
			isLoadingResults = false;
			
			// Show saved search action state
			updateFavouriteSearchActionButton();
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Set default values
		pageTitle = getString(R.string.fragment_results_title);

		super.onCreate(savedInstanceState);

		// Handle rotation changes
		this.setRetainInstance(true);
		
		// Disable auto start GA Tracker
		autoStartGATracker = false;

		// Load search options from arguments
		if (getArguments().containsKey(SEARCH_OPTIONS)) {
			// getArguments() must not be null here.
			searchOptions = new SearchOptions(getArguments().getBundle(SEARCH_OPTIONS));
		}
		
		Utils.LogWarn("search options sort", searchOptions.sort + "");
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Load layout
		View rootView = inflater.inflate(R.layout.fragment_results, container, false);

		return rootView;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// Load results totals
		resultsTotalsView = (TextView) view.findViewById(R.id.results_totals);
		
		// Load results list
		resultsListView = (ListView) view.findViewById(R.id.results_list);
		resultsListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Get results item
				ResultsItem resultsItem = (ResultsItem) parent.getItemAtPosition(position);
				// A category tap opens a new ResultsFragment with a bundle copy of the options.
				if (resultsItem.isCategory) {
					// Go to subcategories results
					SearchOptions categoryOptions = new SearchOptions(searchOptions.toBundle());
					categoryOptions.categoryId = resultsItem.categoryId;
					categoryOptions.page = 1;
					Bundle arguments = new Bundle();
					arguments.putBundle(SEARCH_OPTIONS, categoryOptions.toBundle());
					fragmentCallback.callFragment(new ResultsFragment(), arguments, false);
				} else {
					// Load business page
					loadBusiness(position);
				}
			}
		});
		// Prepare list adapter
		adapter = new ResultsAdapter(getFullList());
		resultsListView.setAdapter(adapter);
		resultsListView.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				// Not used
			}
			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
				// Load next set of items when reaching the end of the list and if there are items pending
				if (!isLoadingResults && ((firstVisibleItem+visibleItemCount) == totalItemCount) && (loadedBusinessItems < totalResults)) {
					// Add next page and reload results
					searchOptions.page++;
					loadResultsList();
				}
			}
		});

		// Load page if there are no results
		if (resultsItemsList.size() == 0) {
			// Load results list
			loadResultsList();
		} else {
			// Update total view
			resultsTotalsView.setText("Resultados: " + loadedBusinessItems + "/" + totalResults);
		}
	}
	
	
	@Override
	public void onStop() {
		super.onStop();
		
		// Cancel load task
		if (getResultsTask != null) {
			getResultsTask.cancel(true);
		}
		
		// Cancel save search task
		if (saveSearchTask != null) {
			saveSearchTask.cancel(false);
		}
	}
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// Add the menu items
		inflater.inflate(R.menu.menu_results_actions, menu);
		
		super.onCreateOptionsMenu(menu, inflater);
	}
	
	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		// Get favourite action item
		MenuItem itemFavourite = menu.findItem(R.id.action_results_favourite);
		// Set values
		itemFavourite.setIcon((searchSaved.isSaved((searchOptions)) ? R.drawable.ic_action_important : R.drawable.ic_action_not_important));
		// Show action only when a search is made
		itemFavourite.setVisible(searchOptions.keywords.length() > 0);
		// Show search options option when list is not watched items
		menu.findItem(R.id.action_results_sort).setVisible(!searchOptions.action.equals(SearchOptions.ACTION_WATCHED_ITEMS));
		
		super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Action item selected
		switch (item.getItemId()) {
			case R.id.action_results_favourite:
				// Kept so that updateFavouriteSearchActionButton can refresh this icon after each
				// results load and save.
				saveSearchAction = item;
				addSearchToFavourite();
				break;
			case R.id.action_results_sort:
				showSearchOptions();
				break;
			default:
				// Any other item goes to the parent category when the last response named one.
				// Otherwise it is left to the base class.
				if (!loadParentCategoryResults()) {
					return super.onOptionsItemSelected(item);
				}
				break;
		}

		return true;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		Utils.LogWarn("on activity result", "...");
		
		// Result OK
		if (resultCode == Activity.RESULT_OK) {
			switch (requestCode) {
				// Load modified search options
				case Constants.REQUEST_RESULTS_FILTER:
					if (data != null && data.hasExtra(SEARCH_OPTIONS)) {
						// Restart pagination
						previousSearchOptions = searchOptions;
						searchOptions = new SearchOptions(data.getBundleExtra(SEARCH_OPTIONS));
						searchOptions.page = 1;
						// Load results
						loadResultsList();
					}
					break;

			}

		}
	}

	/**
	 * Categories first, then results. loadBusiness relies on this order to map a list position to
	 * an index in businessIdsList.
	 */
	private List<ResultsItem> getFullList() {
		List<ResultsItem> fullList = new ArrayList<ResultsFragment.ResultsItem>();
		fullList.addAll(resultsCategoriesList);
		fullList.addAll(resultsItemsList);
		return fullList;
	}
	
	private boolean loadParentCategoryResults() {
		boolean isLoaded = true;
		if (categoryParentId > 0) {
			// Switch search to the parent category
			searchOptions.categoryId = categoryParentId;
			searchOptions.page = 1;
			// Reload page
			loadResultsList();
		} else {
			isLoaded = false;
		}
		return isLoaded;
	}
	
	public void addSearchToFavourite() {
		// Only when search is not already added
		if (!searchSaved.isSaved((searchOptions))) {
			// Load custom dialog
			View saveSearchDialog = getActivity().getLayoutInflater().inflate(R.layout.save_search_dialog, null);

			// Load emails checkbox
			final CheckBox saveSearchEmailChecbox = ((CheckBox)saveSearchDialog.findViewById(R.id.search_emails));
			
			// Load search name input
			final EditText saveSearchNameInput = ((EditText)saveSearchDialog.findViewById(R.id.search_name));
			saveSearchNameInput.setText(searchOptions.keywords);

			// Set alert dialog
			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			builder.setTitle(R.string.save_search);
			builder.setView(saveSearchDialog)
				.setCancelable(false)
				.setPositiveButton(R.string.save, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						// Save search
						saveSearch(saveSearchNameInput.getText().toString(), saveSearchEmailChecbox.isChecked());
					}
				}).setNegativeButton(R.string.cancel, null);
			AlertDialog alert = builder.create();

			// Show dialog
			alert.show();
		}
	}
	
	private void saveSearch(String saveSearchName, boolean saveSearchEmail) {
		saveSearchTask = new GetJSONResults(getActivity(), true, saveSearchCallback, GetJSONResults.RESULTS_BUFFER_SIZE);
		saveSearchTask.execute(searchOptions.SavedSearchToParams(saveSearchName, saveSearchEmail));
	}
	
	private void showSearchOptions() {
		// Search options
		Intent intent = new Intent(getActivity(), SearchOptionsActivity.class);
		intent.putExtra(SEARCH_OPTIONS, searchOptions.toBundle());
		intent.putExtra(SEARCH_FILTERS, searchFilters);
		startActivityForResult(intent, Constants.REQUEST_RESULTS_FILTER);
	}

	private void loadBusiness(int position) {
		// Load business page fragment
		Bundle arguments = new Bundle();
		// Add business ids
		arguments.putStringArrayList("business_ids_list", businessIdsList);
		// Add position
		arguments.putInt("business_ids_list_position", position - resultsCategoriesList.size());
		fragmentCallback.callFragment(new BusinessFragment(), arguments, false);

	}

	private void loadResultsList() {
		
		// Disable on scroll load
		isLoadingResults = true;
		
		// Load results task
		getResultsTask = new GetJSONResults(getActivity(), true, loadResultsCallback, GetJSONResults.RESULTS_BUFFER_SIZE);
		getResultsTask.execute(searchOptions.toParams(false));
	}
	
	
	/**
	 * The same check as hasValidNotEmptyStringOrThrows, but a JSONException yields false.
	 */
	private boolean hasValidNotEmptyString(JSONObject jsonObject, String key) {
		boolean isNonEmptyString = false;
		try {
			isNonEmptyString = hasValidNotEmptyStringOrThrows(jsonObject, key);
		} catch (JSONException e) {
			/* ignoring exception */
		}
		return isNonEmptyString;
	}

	private boolean hasValidNotEmptyStringOrThrows(JSONObject jsonObject, String key) throws JSONException {
		// The isNull check comes before getString, so a JSON null is not treated as a non-empty
		// string.
		return jsonObject.has(key) && !jsonObject.isNull(key) && jsonObject.getString(key).length() > 0;
	}
	
	// Show saved search icon
	private void updateFavouriteSearchActionButton() {
		if (saveSearchAction != null) {
			saveSearchAction.setIcon(searchSaved.isSaved((searchOptions)) ? R.drawable.star_1 : R.drawable.star_0);
		}
	}
	
	private void saveRecentSearch(JSONObject resultsInfo) {
		// Save recent search keywords
		if (hasValidNotEmptyString(resultsInfo, "keywords")) {
			db.addRecentSearch(resultsInfo.optString("keywords"), resultsInfo.optInt("category_id", 0));
		}
	}
	
	// Show message no results
	private void showNoResultsDialog() {
		MessageDialog dialog = new MessageDialog(getActivity(), R.string.no_results);
		dialog.setTitle(R.string.search_results);
		// The refine button opens the options that loadResultsCallback kept.
		if (searchOptions != null) {
			dialog.setButtonOK(R.string.refine_search, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface arg0, int arg1) {
					showSearchOptions();
				}
			});
		}
		dialog.setButtonCancel(R.string.cancel, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface arg0, int arg1) {
				if (totalResults == 0) {
					getFragmentManager().popBackStack();
				}
			}
		});
		dialog.show();
	}

	// Adapter class for business list
	private class ResultsAdapter extends BaseAdapter {
		List<ResultsFragment.ResultsItem> list;
		Context context = getActivity();
		LayoutInflater inflater = getActivity().getLayoutInflater();

		public ResultsAdapter(List<ResultsFragment.ResultsItem> list) {
			this.list = list;
		}

		@Override
		public int getCount() {
			return list.size();
		}

		@Override
		public ResultsFragment.ResultsItem getItem(int position) {
			// An out-of-range position returns a blank item. Its empty id makes getView draw it as
			// an empty view.
			ResultsFragment.ResultsItem item = new ResultsItem();
			if (getCount() > 0 && position >= 0 && position < getCount()) {
				item = list.get(position);
			}
			return item;
		}

		@Override
		public long getItemId(int position) {
			// Every row reports id 0.
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Get item
			ResultsItem item = getItem(position);

			// Load category item
			if (item.isCategory) {
				convertView = inflater.inflate(R.layout.results_list_category_item, parent, false);
				// Category name
				((TextView) convertView.findViewById(R.id.text1)).setText(item.categoryName);
				// Category total
				((TextView) convertView.findViewById(R.id.text2)).setText(item.categoryTotal);

			} else {
				// Empty view
				if (item.id.length() == 0) {
					convertView = new View(context);
				// Business item
				} else {
					convertView = inflater.inflate(R.layout.results_list_item, parent, false);

					// Set business title
					((TextView) convertView.findViewById(R.id.title)).setText(item.title);
					
					// Price
					((TextView) convertView.findViewById(R.id.price)).setText(Utils.numberToCurrency(context, item.price));

					// Shipping costs
					TextView txtShippingCosts = (TextView) convertView.findViewById(R.id.shipping_costs);
					// Show postage free
					txtShippingCosts.setVisibility(item.postageFree ? View.VISIBLE : View.GONE);
					if (item.postageFree) {
						txtShippingCosts.setText(R.string.shipping_costs_free);
					}
					
					// Bids row
					convertView.findViewById(R.id.row_bids).setVisibility(item.isAuction ? View.VISIBLE : View.GONE);
					// Bids
					if (item.isAuction) {
						((TextView) convertView.findViewById(R.id.bids)).setText(item.bids != 1 ? String.format(context
								.getResources().getString(R.string.bids_plural), item.bids) : getString(R.string.bids_single));
					}
					
					// Time left
					((TextView) convertView.findViewById(R.id.time_left)).setText(item.isAuction ? item.timeLeft : "");
					
					
					// Image view
					ImageView imgItem = (ImageView) convertView.findViewById(R.id.image1);

					// Check if bitmap is stored in memory
					Bitmap imageBitmap = Utils.getImageBitmap(item.imageURL);
					
					// Set item image
					if (imageBitmap == null) {
						Utils.loadImageBitmap(imgItem, item.imageURL, context);
					} else {
						// Set image from image bitmap
						imgItem.setImageBitmap(imageBitmap);
					}
				}
			}
			
			return convertView;
		}
	}

	private class ResultsItem {

		public boolean 	isCategory	= false; 	// isCategory
		public String	categoryTotal	= "";	// category total
		public int		categoryId = 0;				// categoryId
		public String 	categoryName = "";			// category name
		
		public String	id			= "";		// item id
		public boolean 	isAuction	= false;	// is auction
		public String 	title		= "";		// title
		public String	timeLeft	= "";		// time left
		public String 	imageURL 	= "";		// imageURL
		public double	price		= 0;			// price
		public int		bids		= 0;			// bids
		public boolean	postageFree	= false;	// postage free
		
		public ResultsItem() { }
		
		/**
		 * One type covers category rows, business rows and the loading placeholder. A null or
		 * empty object keeps all defaults, giving the placeholder's empty id.
		 */
		public ResultsItem(JSONObject resultObject, boolean isCategory) {
			this.isCategory = isCategory;
			if (!Utils.isEmpty(resultObject)) {
				
				// Get device language
				final String lang = Utils.getLang();
				
				// Category options
				categoryTotal = resultObject.optString("total", categoryTotal);
				categoryId = resultObject.optInt("category_id", categoryId);
				if (resultObject.optJSONObject("name") != null)
					categoryName = resultObject.optJSONObject("name").optString(lang, categoryName).toString();

				// Business options
				id = resultObject.optString("auction_id", id).toString();
				// The server sends flags as integers. Only 1 counts as true.
				isAuction = resultObject.optInt("is_auction", 0) == 1;
				title = resultObject.optString("title", title).toString();
				imageURL = resultObject.optString("image", imageURL).toString();
				price = resultObject.optDouble("price", price);
				bids = resultObject.optInt("bids", bids);
				postageFree = resultObject.optInt("postage_free", 0) == 1;
				if (resultObject.optJSONObject("time_left") != null)
					timeLeft = resultObject.optJSONObject("time_left").optString(lang, "").toString();
			}
		}
	}

	/*
	 * Search Options
	 */
	public static class SearchOptions {

		// Keys
		public static final String SEARCH_OPTIONS_ACTION 		= "action";
		public static final String SEARCH_OPTIONS_SORT	 		= "sort";
		public static final String SEARCH_OPTIONS_KEYWORDS 		= "search";
		public static final String SEARCH_OPTIONS_CATEGORY_ID 	= "category_id";
		public static final String SEARCH_OPTIONS_USER_ID 		= "user_id";
		public static final String SEARCH_OPTIONS_PRICE_MIN 	= "filter_from";
		public static final String SEARCH_OPTIONS_PRICE_MAX 	= "filter_to";
		public static final String SEARCH_OPTIONS_ATTRIBUTES 	= "attrs[]";
		public static final String SEARCH_OPTIONS_PAGE 			= "goto";
		
		// Actions
		public static final String ACTION_RESULTS 		= "results";
		public static final String ACTION_WATCHED_ITEMS = "watched_items";
		
		// Options values
		public String	action;
		public String 	sort;
		public String 	keywords;
		public long 	categoryId;
		public int		userId;
		public int 		page;
		public double	priceMin;
		public double	priceMax;
		public Bundle	attributes;
		
		public SearchOptions() {
			// Set default values
			action 		= ACTION_RESULTS;
			sort 		= "9";
			keywords 	= "";
			categoryId 	= 0;
			userId 		= 0;
			page 		= 1;
			priceMin 	= 0;
			priceMax 	= 0;
			attributes	= new Bundle();
		}
		
		// Convert SearchOptions from bundle
		public SearchOptions(Bundle bundle) {
			this();
			// A null or empty bundle keeps the defaults from the no-argument constructor.
			if (bundle == null || bundle.size() == 0) return;

			// Action
			if (bundle.containsKey(SEARCH_OPTIONS_ACTION))
				action		= bundle.getString(SEARCH_OPTIONS_ACTION);
			// Sort
			if (bundle.containsKey(SEARCH_OPTIONS_SORT))
				sort		= bundle.getString(SEARCH_OPTIONS_SORT);
			// Keywords
			if (bundle.containsKey(SEARCH_OPTIONS_KEYWORDS))
				keywords	= bundle.getString(SEARCH_OPTIONS_KEYWORDS);
			// Category
			if (bundle.containsKey(SEARCH_OPTIONS_CATEGORY_ID))
				categoryId	= bundle.getLong(SEARCH_OPTIONS_CATEGORY_ID, categoryId);
			// User ID
			if (bundle.containsKey(SEARCH_OPTIONS_USER_ID))
				userId	= bundle.getInt(SEARCH_OPTIONS_USER_ID, userId);
			// Page
			if (bundle.containsKey(SEARCH_OPTIONS_PAGE))
				page		= bundle.getInt(SEARCH_OPTIONS_PAGE, page);
			// Price
			if (bundle.containsKey(SEARCH_OPTIONS_PRICE_MIN))
				priceMin	= bundle.getDouble(SEARCH_OPTIONS_PRICE_MIN, priceMin);
			if (bundle.containsKey(SEARCH_OPTIONS_PRICE_MAX))
				priceMax	= bundle.getDouble(SEARCH_OPTIONS_PRICE_MAX, priceMax);
			// Attributes
			if (bundle.containsKey(SEARCH_OPTIONS_ATTRIBUTES))
				attributes	= bundle.getBundle(SEARCH_OPTIONS_ATTRIBUTES);
		}

		// Save SearchOptions values as bundle
		public Bundle toBundle() {
			Bundle bundle = new Bundle();
			bundle.putString(SEARCH_OPTIONS_ACTION, action);
			bundle.putString(SEARCH_OPTIONS_SORT, sort);
			bundle.putString(SEARCH_OPTIONS_KEYWORDS, keywords);
			bundle.putLong(SEARCH_OPTIONS_CATEGORY_ID, categoryId);
			bundle.putInt(SEARCH_OPTIONS_USER_ID, userId);
			bundle.putInt(SEARCH_OPTIONS_PAGE, page);
			bundle.putDouble(SEARCH_OPTIONS_PRICE_MIN, priceMin);
			bundle.putDouble(SEARCH_OPTIONS_PRICE_MAX, priceMax);
			bundle.putBundle(SEARCH_OPTIONS_ATTRIBUTES, attributes);
			return bundle;
		}

		// Get SearchOptions values as string array
		public String[] toParams(boolean saveData) {
			List<String> params = new ArrayList<String>();
			
			// Check that all required values are valid
			// Action
			if (action.length() > 0) {
				params.add(SEARCH_OPTIONS_ACTION);
				params.add(action);
			}
			// Keywords
			if (keywords.length() > 0) {
				params.add(SEARCH_OPTIONS_KEYWORDS);
				params.add(keywords);
			}
			// Category
			if (categoryId > 0) {
				params.add(SEARCH_OPTIONS_CATEGORY_ID);
				params.add(String.valueOf(categoryId));
			}
			// User
			if (userId > 0) {
				params.add(SEARCH_OPTIONS_USER_ID);
				params.add(String.valueOf(userId));
			}
			// Price
			if (priceMin > 0) {
				params.add(SEARCH_OPTIONS_PRICE_MIN);
				params.add(String.valueOf(priceMin));
			}
			if (priceMax > 0) {
				params.add(SEARCH_OPTIONS_PRICE_MAX);
				params.add(String.valueOf(priceMax));
			}
			// Attributes
			if (attributes.size() > 0) {
				for (String key : attributes.keySet()) {
					// Check for valid attribute value
					if (!Utils.isEmpty(attributes.getString(key))) {
						params.add(SEARCH_OPTIONS_ATTRIBUTES);
						params.add(attributes.getString(key));
					}
				}
			}

			// Save only search data
			if (!saveData) {
				// Sort
				params.add(SEARCH_OPTIONS_SORT);
				params.add(sort);
				// Page
				params.add(SEARCH_OPTIONS_PAGE);
				params.add(String.valueOf(page));

				// User key
				params.add("c");
				params.add(BaseFragment.user.key);
			}
			
			String[] paramsArray = new String[params.size()];
			paramsArray = params.toArray(paramsArray);
			return paramsArray;
		}

		public boolean isSaved(SearchOptions optionsToCompare) {	
			
			// Compares the flat parameter arrays without sort, page and user key. Arrays.equals is
			// order-sensitive, so matching values in a different order count as different.
			return Arrays.equals(toParams(true), optionsToCompare.toParams(true));
		}
		
		// Get SearchOptions values as string array
		public String[] SavedSearchToParams(String saveSearchName, boolean saveSearchEmail) {
			List<String> params = new ArrayList<String>();
			
			// Save search parameters
			params.add("action");
			params.add("save_search");
			
			params.add("c");
			params.add(BaseFragment.user.key);
			
			params.add("name");
			// An empty name falls back to the search keywords.
			if (Utils.isEmpty(saveSearchName)) {
				params.add(keywords);
			} else {
				params.add(saveSearchName);
			}
			
			params.add("q_values[email_me]");
			params.add(saveSearchEmail ? "1" : "0");
			
			// Check that all required values are valid
			// Keywords
			if (keywords.length() > 0) {
				params.add("q_values[" + SEARCH_OPTIONS_KEYWORDS + "]");
				params.add(keywords);
			}
			// Category
			if (categoryId > 0) {
				params.add("q_values[" + SEARCH_OPTIONS_CATEGORY_ID + "]");
				params.add(String.valueOf(categoryId));
			}
			// User
			if (userId > 0) {
				params.add("q_values[" + SEARCH_OPTIONS_USER_ID + "]");
				params.add(String.valueOf(userId));
			}
			// Price
			if (priceMin > 0) {
				params.add("q_values[" + SEARCH_OPTIONS_PRICE_MIN + "]");
				params.add(String.valueOf(priceMin));
			}
			if (priceMax > 0) {
				params.add("q_values[" + SEARCH_OPTIONS_PRICE_MAX + "]");
				params.add(String.valueOf(priceMax));
			}
			// Attributes
			if (attributes.size() > 0) {
				for (String key : attributes.keySet()) {
					// Check for valid attribute value
					if (!Utils.isEmpty(attributes.getString(key))) {
						params.add("a_values[" + attributes.getString(key) + "]");
						params.add(attributes.getString(key));
					}
				}
			}
			
			// Sort
			params.add(SEARCH_OPTIONS_SORT);
			params.add(sort);
			// Page
			params.add(SEARCH_OPTIONS_PAGE);
			params.add(String.valueOf(page));
			
			String[] paramsArray = new String[params.size()];
			paramsArray = params.toArray(paramsArray);
			return paramsArray;
		}
		
		public static List<SortItem> getSortList(Context context) {
			List<SortItem> sortList = new ArrayList<SortItem>();
			// Load sort options arrays
			String[] sortValues = context.getResources().getStringArray(R.array.sort_value);
			// sort_label must have at least as many entries as sort_value, or indexing fails.
			if (sortValues.length > 0) {
				String[] sortLabels = context.getResources().getStringArray(R.array.sort_label);
				for (int i = 0, len = sortValues.length; i < len; i++) {
					sortList.add(new SortItem(sortValues[i], sortLabels[i]));
				}
			}
			
			return sortList;
		}
		
		public static class SortItem {
			public String id = "";
			public String name = "";
			public SortItem() { }
			public SortItem(final String id, final String name) {
				this.id = id;
				this.name = name;
			}
		}
	}
}
