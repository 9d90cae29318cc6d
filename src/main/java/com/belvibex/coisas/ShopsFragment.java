/*
 * Loads the shop categories from the server and shows them in a grid; tapping one opens
 * ShopsCategoryFragment with that category's JSON. The GetJSONResults callback builds
 * categoriesList, sets the adapter and only then attaches the click listener, so showCategoryShops
 * is never reached before the list exists. Shop and ShopsCategory are holders filled from JSON
 * that keep their defaults for missing keys. ShopsCategory keeps the raw JSON string so it can
 * travel in a Bundle and be parsed again on the other side. The pending request is cancelled in
 * onStop.
 */
package com.belvibex.coisas;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ShopsFragment extends BaseFragment {

	GridView shopsGrid;
	/**
	 * Null until the first non-empty successful reply.
	 */
	List<ShopsCategory> categoriesList;
	GetJSONResults shopsCategoriesTask;	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		pageTitle = getString(R.string.fragment_shops_title);
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_shops, container, false);		
		return rootView;
	}
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		shopsGrid = (GridView) view.findViewById(R.id.shops_grid);
		loadShopsCategories();
	}
	
	@Override
	public void onStop() {
		super.onStop();
		if(shopsCategoriesTask != null) shopsCategoriesTask.cancel(true);
	}
	
	private void showCategoryShops(int position) {
		// Bounds check against the list that was built when the adapter was set.
		if(position >= 0 && position < categoriesList.size()) {
			Bundle args = new Bundle();
			// The categories here come from the JSONObject constructor, so jsonObjectString holds
			// their full JSON, shops included.
			args.putString(ShopsFragment.ShopsCategory.SHOPS_CATEGORY_JSON, categoriesList.get(position).jsonObjectString);
			fragmentCallback.callFragment(new ShopsCategoryFragment(), args, false);
		}
	}
	
	private void loadShopsCategories() {
		shopsCategoriesTask = new GetJSONResults(getActivity(), true, shopsCategoriesCallback, GetJSONResults.RESULTS_BUFFER_SIZE);
		shopsCategoriesTask.execute("action", "return_shop_categories");
	}
	
	private Callback shopsCategoriesCallback = new Callback() {
		
		@Override
		public void onTaskCompleted(String result, int errorMessage) {
			// An errorMessage of zero or below is treated as no error.
			if(errorMessage <= 0 && !Utils.isEmpty(result)) {
				try {
					JSONArray resultsArr = new JSONArray(result);
					// An empty array leaves categoriesList and the grid unchanged.
					if (!Utils.isEmpty(resultsArr)) {
						categoriesList = new ArrayList<ShopsFragment.ShopsCategory>();
						int l = resultsArr.length();
						for (int i = 0; i < l; i++) {
							// getJSONObject throws for an element that is not an object, and the
							// catch then skips the adapter and listener setup entirely.
							categoriesList.add(new ShopsCategory(resultsArr.getJSONObject(i)));
						}
												
						shopsGrid.setAdapter(new ShopsCategoriesAdapter(categoriesList));
						shopsGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
							@Override
							public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
								showCategoryShops(position);
							}
						});
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
	};
	
    public static class Shop {
        /**
         * Each opt call below falls back to the current field value, so these defaults survive
         * missing keys.
         */
        long userId = 0;
        String title = "", userName = "", imageURL = "";
        public Shop() {}
        public Shop(JSONObject obj) {
            if (!Utils.isEmpty(obj)) {
                userId = obj.optLong("user_id", userId);
                title = obj.optString("shop_title", title).toString();
                userName = obj.optString("name", userName).toString();
                imageURL = obj.optString("image_normal", imageURL).toString();
            }
        }
    }
    
    public static class ShopsCategory {
    	/**
    	 * Bundle key under which ShopsFragment passes a category's JSON to ShopsCategoryFragment.
    	 */
    	final static String SHOPS_CATEGORY_JSON = "category_shops_json";
    	String id = "";
    	String name = "";
    	String imageURL = "";
    	List<Shop> shops = new ArrayList<ShopsFragment.Shop>();
		/**
		 * Set only by the JSONObject constructor; a category built from a String stays "" here.
		 */
		String jsonObjectString = "";
		
    	public ShopsCategory() {}
    	
    	public ShopsCategory(String jsonObjectString) throws JSONException {
    		JSONObject obj = new JSONObject(jsonObjectString);
    		fromJSONObject(obj);
    	}
    	
    	public ShopsCategory(JSONObject obj) {
    		if(obj != null) {
    			jsonObjectString = obj.toString();
    			fromJSONObject(obj);
    		}
    	}
    	
    	private void fromJSONObject(JSONObject obj) {
    		if(obj != null) {
    			id = obj.optString("category_id", id);
    			// "name" is an object keyed by language; the entry for Utils.getLang() is used,
    			// and the previous name is kept if that entry is absent.
    			if (obj.optJSONObject("name") != null) {
    				name = obj.optJSONObject("name").optString(Utils.getLang(), name).toString();
    			}
    			imageURL = obj.optString("image_normal", imageURL).toString();
    			// Shops are appended to the existing list. A non-object element yields null from
    			// optJSONObject, which is then passed to the Shop constructor.
    			if(obj.optJSONArray("shops") != null) {
    				JSONArray shopsArr = obj.optJSONArray("shops");
    				int l = shopsArr.length();
    				for(int i = 0; i < l; i++) {
    					shops.add(new Shop(shopsArr.optJSONObject(i)));
    				}    				
    			}
    		}
    	}
    }

	private class ShopsCategoriesAdapter extends BaseAdapter {
		
		List<ShopsCategory> shopsCategoryList;
		LayoutInflater inflater;
		
		public ShopsCategoriesAdapter(List<ShopsCategory> list) {
			shopsCategoryList = list;
			inflater = getActivity().getLayoutInflater();
		}
		
		@Override
		public int getCount() {
			return shopsCategoryList.size();
		}

		@Override
		public ShopsCategory getItem(int position) {
			return shopsCategoryList.get(position);
		}

		@Override
		public long getItemId(int position) {
			// Every category reports id 0, so the click handler in the callback uses position
			// rather than id.
			return 0;
		}

		@Override
		public View getView(int position, View view, ViewGroup parent) {
			View row = inflater.inflate(R.layout.shops_list_item, parent, false);
			ShopsCategory item = getItem(position);
			TextView text1 = (TextView) row.findViewById(R.id.text1);
			text1.setText(item.name);
			ImageView imageView = (ImageView) row.findViewById(R.id.image1);
			Bitmap bitmap = Utils.getImageBitmap(item.imageURL);
			if (bitmap == null) {
				Utils.loadImageBitmap(imageView, item.imageURL, getActivity());
			} else {
				imageView.setImageBitmap(bitmap);
			}
			return row;
		}

	}
}
