/*
 * Builds the home screen from three parts: a category list, a strip of featured business images
 * and a strip of recently viewed business images. Categories come from the local database when it
 * has any; otherwise they are fetched from the server once when the view is created. Both image
 * strips come from a single server request that starts on every resume and is cancelled on stop.
 * The parsed business ids are kept in fields and sent to the business screen together with the
 * tapped image's position.
 */
package com.belvibex.coisas;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HomeFragment extends BaseFragment {

	/**
	 * Found in onViewCreated; every loader below needs these containers to be set first.
	 */
	LinearLayout featuredContainer,recentContainer;
	LinearLayout categoriesListView;
	List<Category> categoriesList;
	GetJSONResults featuredItemsTask;
	/**
	 * Replaced only by a response that has at least one featured item, so earlier ids stay valid
	 * for images still on screen.
	 */
	ArrayList<String> featuredBusinessIdsList;
	/**
	 * Replaced on every parsed response, even when it has no recently viewed items.
	 */
	ArrayList<String> recentViewedIdsList;

	@Override
	public void onCreate(Bundle savedInstanceState){
		pageTitle = getString(R.string.fragment_home_title);
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_home, container, false);

		return rootView;
	}

	@Override
	public void onViewCreated(final View view, Bundle savedInstanceState){
		super.onViewCreated(view, savedInstanceState);
		featuredContainer = (LinearLayout) view.findViewById(R.id.featured_container);
		recentContainer = (LinearLayout) view.findViewById(R.id.recent_container);
		categoriesListView = (LinearLayout) view.findViewById(R.id.categories_list);
		loadCategories();
	}

	@Override
	public void onResume(){
		super.onResume();
		// Runs on every resume, so returning to this screen refreshes both strips with the current
		// recent-viewed ids.
		loadFeaturedItems();	
	}

	@Override
	public void onStop(){
		super.onStop();
		// Null until the first onResume has started a request.
		if(featuredItemsTask != null){
			featuredItemsTask.cancel(true);
		}
	}

	private void loadFeaturedItems(){
		// ************ RUN ASYNC TASK ********************
		String [] params = {"action","home_gallery_items","recent_ids",db.getRecentViewed(),"c",user.key};
		featuredItemsTask = new GetJSONResults(getActivity(), false, featuredCallback, GetJSONResults.DEFAULT_BUFFER_SIZE);
		featuredItemsTask.execute(params);	

	}

	private Callback featuredCallback = new Callback() {

		@Override
		public void onTaskCompleted(String result, int errorMessage) {

			if (!Utils.isEmpty(result)){

				try {

					JSONObject featuredObj = new JSONObject(result);
					if (featuredObj != null) {

						// Fresh id lists for each response. The business screen receives these
						// lists together with a tapped position, so each item's position is its
						// index in its list.
						ArrayList<String> featuredIds = new ArrayList<String>();
						recentViewedIdsList = new ArrayList<String>();

						List<FeaturedItem> featuredList = new ArrayList<HomeFragment.FeaturedItem>();
						List<FeaturedItem> recentList = new ArrayList<HomeFragment.FeaturedItem>();

						if (featuredObj.has("featured_items")) {
							JSONArray featuredItems = featuredObj.optJSONArray("featured_items");
							if (featuredItems != null && featuredItems.length() > 0){
								int l = featuredItems.length();
								for (int i = 0; i < l; ++i) {
									JSONObject jsonItem = featuredItems.optJSONObject(i);
									// Empty entries are skipped without using up a position. With
									// entries A, empty, B, B gets position 1, matching its index
									// in the id list.
									if(!Utils.isEmpty(jsonItem)){
										FeaturedItem item = new FeaturedItem(jsonItem, featuredList.size());
										featuredList.add(item);
										featuredIds.add(item.id);
									}
								}
							}
						}
						// With no featured items, the views from an earlier response and their ids
						// are left untouched rather than cleared.
						if(featuredList.size() > 0){
							featuredBusinessIdsList = featuredIds;
							loadFeaturedImages(featuredList);
						}

						if (featuredObj.has("recently_viewed")) {
							JSONArray recentItems = featuredObj.optJSONArray("recently_viewed");
							if (recentItems != null && recentItems.length() > 0){
								int l = recentItems.length();
								for (int i = 0; i < l; ++i) {
									JSONObject jsonItem = recentItems.optJSONObject(i);
									if(!Utils.isEmpty(jsonItem)){
										FeaturedItem item = new FeaturedItem(jsonItem, recentList.size());
										recentList.add(item);
										recentViewedIdsList.add(item.id);
									}
								}
							}
						}
						// The whole recently viewed section is hidden when the response has none.
						getView().findViewById(R.id.recent_viewed).setVisibility(recentList.size() > 0 ? View.VISIBLE: View.GONE);
						if(recentList.size() > 0){
							loadRecentViewedImages(recentList);
						}

					}

				} catch (JSONException e) {
					e.printStackTrace();
				}

			}
		}
	};



	private void loadFeaturedImages(final List<FeaturedItem> itemList){
		if(itemList != null && itemList.size() != 0){
			// Each successful response replaces the strip instead of adding to it.
			featuredContainer.removeAllViews();
			LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			for (FeaturedItem item : itemList) {
				ImageView image = (ImageView) inflater.inflate(R.layout.featured_item, featuredContainer, false);
				// The tag holds the item's index in featuredBusinessIdsList, which the click
				// handler passes on as the list position.
				image.setTag(Integer.valueOf(item.position));
				image.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						showFeaturedBusiness((Integer)v.getTag());	
					}
				});
				featuredContainer.addView(image);
				Utils.loadImageBitmap(image,item.imageURL,getActivity());
			}
		}
	}

	private void loadRecentViewedImages(final List<FeaturedItem> itemList){
		if(itemList != null && itemList.size() != 0){
			recentContainer.removeAllViews();
			LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			for (FeaturedItem item : itemList) {
				ImageView image = (ImageView) inflater.inflate(R.layout.featured_item, recentContainer, false);
				image.setTag(Integer.valueOf(item.position));
				image.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						showRecentViewedBusiness((Integer)v.getTag());	
					}
				});
				recentContainer.addView(image);
				Utils.loadImageBitmap(image,item.imageURL,getActivity());
			}
		}
	}

	private void showFeaturedBusiness(Integer position){
		if(position != null){
			Bundle args = new Bundle();
			args.putString("page_subtitle", getString(R.string.featured_business));
			// The complete list goes along with the position, so the business screen can move
			// between every featured business, not only the tapped one.
			args.putStringArrayList("business_ids_list", featuredBusinessIdsList);
			args.putInt("business_ids_list_position", position.intValue());
			fragmentCallback.callFragment(new BusinessFragment(), args , false);
		}
	}

	private void showRecentViewedBusiness(Integer position){
		if(position != null){
			Bundle args = new Bundle();
			args.putString("page_subtitle", getString(R.string.recent_viewed));
			args.putStringArrayList("business_ids_list", recentViewedIdsList);
			args.putInt("business_ids_list_position", position.intValue());
			fragmentCallback.callFragment(new BusinessFragment(), args , false);
		}
	}

	/**
	 * Holds one image entry; id and imageURL stay empty strings when the JSON lacks auction_id or
	 * image.
	 */
	private class FeaturedItem {
		private String id = "";
		// position in images
		private int position = 0;
		private String imageURL = "";

		public FeaturedItem(final JSONObject obj, final int position){

			if(!Utils.isEmpty(obj)){
				// An empty object keeps position 0 as well, but the callbacks never build an item
				// from an empty object.
				this.position = position;

				if (obj.has("auction_id")) {
					this.id = obj.optString("auction_id", this.id);
				}

				if (obj.has("image")) {
					this.imageURL = obj.optString("image", this.imageURL);
				}

			}

		}
	}

	private void loadCategories(){

		// Local categories win; the server is asked only when the database returns null or an
		// empty list.
		categoriesList = db.getCategoriesHomeList();	
		if(categoriesList != null && categoriesList.size() != 0){
			showCategoriesList(categoriesList);
		}else{
			// ************ RUN ASYNC TASK ********************
			String [] params = {"action","return_main_categories"};
			new GetJSONResults(getActivity(), false, categoriesCallback, GetJSONResults.DEFAULT_BUFFER_SIZE).execute(params);	
		}
	}

	private Callback categoriesCallback = new Callback() {

		@Override
		public void onTaskCompleted(String result, int errorMessage) {

			if (!Utils.isEmpty(result)){
				Utils.LogDebug("categories result", result);
				try {
					JSONArray jsonArray = new JSONArray(result);
					// Reset before parsing, so a reply with no valid entries leaves the field as
					// an empty list and draws nothing.
					categoriesList = new ArrayList<Category>();
					if (jsonArray.length() > 0) {
						int l = jsonArray.length();
						for(int i = 0;i<l;++i){
							JSONObject obj = jsonArray.optJSONObject(i);
							// The Category is built before the check, but only ones made from
							// non-empty objects are kept.
							Category category = new Category(obj);		
							// valida result
							if (!Utils.isEmpty(obj)){
								categoriesList.add(category);
							}
						}
					}
					if(categoriesList.size() > 0){
						showCategoriesList(categoriesList);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}

			}
		}
	};

	private void showCategoriesList(final List<Category> categoriesList){
		if(categoriesList != null && categoriesList.size() != 0){	
			categoriesListView.removeAllViews();
			for(Category category : categoriesList){
				categoriesListView.addView(getCategoryView(category));
			}
			// A null category adds the closing "view all" row after the real categories.
			categoriesListView.addView(getCategoryView(null));
		}
	}

	private View getCategoryView(final Category category){
		LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View view = inflater.inflate(R.layout.simple_list_item, categoriesListView, false);
		TextView textView = (TextView) view.findViewById(R.id.text1);
		View.OnClickListener categoryListener;
		if(category != null){
			// The category id is stored as a Long tag so the shared click handler can read it
			// back.
			view.setTag(Long.valueOf(category.id));
			textView.setText(category.namePT);
			categoryListener = new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					long id = ((Long)v.getTag()).longValue();
					showCategoryResults(id);	
				}
			};
		}else{
			textView.setText(R.string.view_all_categories);
			// Dark gray marks the "view all" row apart from the category rows.
			textView.setTextColor(getResources().getColor(R.color.dark_gray));
			categoryListener = new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					showAllCategories();	
				}
			};
		}
		view.setOnClickListener(categoryListener);

		return view;
	}

	private void showCategoryResults(long categoryId){

		ResultsFragment.SearchOptions options = new ResultsFragment.SearchOptions();
		// Only the category is set; every other search option keeps its SearchOptions default.
		options.categoryId = categoryId;
		Bundle bundle = new Bundle();
		bundle.putBundle("search_options", options.toBundle());
		fragmentCallback.callFragment(new ResultsFragment(), bundle , false);

	}

	private void showAllCategories(){

		fragmentCallback.callFragment(new CategoriesFragment(), null , false);

	}
}
