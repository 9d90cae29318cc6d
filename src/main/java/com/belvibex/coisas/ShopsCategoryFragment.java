/*
 * Shows the shops of one category in a grid and opens a results screen for a tapped shop. The
 * category arrives as a JSON string in the arguments under ShopsCategory.SHOPS_CATEGORY_JSON and
 * is rebuilt into a ShopsCategory in onCreate. onViewCreated binds its shops to ShopsAdapter,
 * whose item ids are the shops' user ids, and the click handler passes that id to showShopResults.
 */
package com.belvibex.coisas;

import android.content.Context;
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

import java.util.List;

import org.json.JSONException;

public class ShopsCategoryFragment extends BaseFragment {

	ShopsFragment.ShopsCategory shopsCategory = new ShopsFragment.ShopsCategory();
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		pageTitle = getString(R.string.fragment_shops_category_title);
		super.onCreate(savedInstanceState);
		if(getArguments().containsKey(ShopsFragment.ShopsCategory.SHOPS_CATEGORY_JSON)) {
			try {
				// If parsing fails, the empty default category stays, and the check below then
				// pops back.
				shopsCategory = new ShopsFragment.ShopsCategory(getArguments().getString(ShopsFragment.ShopsCategory.SHOPS_CATEGORY_JSON));
				pageSubtitle = shopsCategory.name;
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		// return to shops if category is invalid
		if(Utils.isEmpty(shopsCategory.id)) {
			// Popping does not stop this method, so the view is still built later with the
			// default, empty shops list.
			getFragmentManager().popBackStack();
		}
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
		GridView shopsGrid = (GridView) view.findViewById(R.id.shops_grid);
		shopsGrid.setAdapter(new ShopsAdapter(getActivity(), shopsCategory.shops));
		shopsGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// id comes from ShopsAdapter.getItemId, which is the shop's userId.
				showShopResults(id);
			}
		});
	}
	
	private void showShopResults(long id) {
		// 0 is the Shop default for a missing user_id or an out-of-range position, so such rows do
		// nothing when tapped.
		if(id > 0) {
			ResultsFragment.SearchOptions options = new ResultsFragment.SearchOptions();
			// userId is a long and is narrowed to int here.
			options.action = "other_items"; options.userId = (int) id;
			Bundle args = new Bundle();
			args.putBundle("search_options", options.toBundle());
			fragmentCallback.callFragment(new ResultsFragment(), args, false);
		}
	}
	
	private class ShopsAdapter extends BaseAdapter {
		List<ShopsFragment.Shop> list;
		LayoutInflater inflater;
		Context context;
		
		public ShopsAdapter(Context context, List<ShopsFragment.Shop> shopList) {
			list = shopList;
			inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			this.context = context;
		}
		
		@Override
		public int getCount() {
			return list.size();
		}

		@Override
		public ShopsFragment.Shop getItem(int position) {
			// For an out-of-range position this returns a blank Shop instead of throwing, giving
			// title "" and userId 0.
			ShopsFragment.Shop item = new ShopsFragment.Shop();
			if(getCount() > 0 && position >= 0 && position < getCount()) {
				item = list.get(position);
			}
			return item;
		}

		@Override
		public long getItemId(int position) {
			return getItem(position).userId;
		}

		@Override
		public View getView(int position, View view, ViewGroup parent) {
			View row = inflater.inflate(R.layout.shops_list_item, parent, false);
			ShopsFragment.Shop item = getItem(position);
			TextView text1 = (TextView) row.findViewById(R.id.text1);
			text1.setText(item.title);
			ImageView imageView = (ImageView) row.findViewById(R.id.image1);
			// A cached bitmap is used directly; otherwise Utils.loadImageBitmap is handed the view
			// together with the URL.
			Bitmap bitmap = Utils.getImageBitmap(item.imageURL);
			if (bitmap == null) {
				Utils.loadImageBitmap(imageView, item.imageURL, context);
			} else {
				imageView.setImageBitmap(bitmap);
			}
			return row;
		}
		
	}

}
