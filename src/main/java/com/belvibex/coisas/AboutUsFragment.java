/*
 * Shows the about text with tappable links and, under it, a list of other apps fetched as JSON.
 * onViewCreated finds the row container and starts the request. The callback turns the returned
 * JSON array into AppItem objects and hands them to populateLinearLayout, which inflates one row
 * per item with the app's image, title and description. Tapping a row sends a tracking event and
 * opens the item's store URL with ACTION_VIEW. The inflater saved in onCreateView is reused when
 * the rows are built, so onCreateView must run before the callback fires.
 */
package com.belvibex.coisas;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.text.method.LinkMovementMethod;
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

public class AboutUsFragment extends BaseFragment {
	
	List<AppItem> appsList = new ArrayList<AppItem>();
	
	LinearLayout aboutUs;
	
	GetJSONResults appsTask;
	
	LayoutInflater layoutInflater;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
        // Assigned before super.onCreate so the title is already set while the base class's
        // onCreate runs.
        pageTitle = getString(R.string.fragment_about_us_title);
		super.onCreate(savedInstanceState);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_about_us, container, false);
		// Kept because rows are inflated later in populateLinearLayout, outside onCreateView.
		layoutInflater = inflater;
        
        return rootView;
	}
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		((TextView) view.findViewById(R.id.about_us_text_view)).setMovementMethod(LinkMovementMethod.getInstance());
		
		aboutUs = (LinearLayout) view.findViewById(R.id.about_us_other_apps);
		
		getAppsList();
	}
	
	private void populateLinearLayout() {
		for (final AppItem appItem : appsList) {
			// attachToRoot is false so the row gets aboutUs's layout params but is only attached
			// by the explicit addView at the end of the loop.
			ViewGroup appRow = (ViewGroup) layoutInflater.inflate(R.layout.about_us_app_list_item, aboutUs, false);
			
			ImageView imageView = (ImageView)appRow.findViewById(R.id.about_us_app_row_image);
			Bitmap bitmap = Utils.getImageBitmap(appItem.appImageUrl);
			// A null bitmap means none is available yet, so the view and URL are handed to
			// loadImageBitmap to fill in.
			if (bitmap == null) {
				Utils.loadImageBitmap(imageView, appItem.appImageUrl, getActivity());
			}else{
				imageView.setImageBitmap(bitmap);			
			}
			
			TextView appTitle = (TextView) appRow.findViewById(R.id.about_us_app_row_title);
			appTitle.setText(appItem.appName);
			
			TextView appDescription = (TextView) appRow.findViewById(R.id.about_us_app_row_description);
			appDescription.setText(appItem.appDescription);
			
			appRow.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					gaTracker.sendEvent("Coisas About Us", appItem.appName);
					Intent i = new Intent(Intent.ACTION_VIEW);
					i.setData(Uri.parse(appItem.appStoreUrl));
					startActivity(i);
				}
			});
			
			// Existing children of aboutUs are never removed, so each run appends its rows after
			// any already there.
			aboutUs.addView(appRow);
		}
	}
	
	private class AppItem {
		String appName;
		String appDescription;
		String appImageUrl;
		String appStoreUrl;
		
		public AppItem(JSONObject jsonObject) {
			// When Utils.isEmpty reports the object empty, all four fields stay null; otherwise a
			// missing key yields "".
			if (!Utils.isEmpty(jsonObject)) {
				appName = jsonObject.optString("app_name", "").toString();	
				appDescription = jsonObject.optString("app_description", "").toString();
				appImageUrl = jsonObject.optString("app_image_url", "").toString();
				appStoreUrl = jsonObject.optString("app_android_store_url", "").toString();
			}
		}
	}
	
	private Callback appsListCallback = new Callback() {
		@Override
		public void onTaskCompleted(String result, int errorMessage) {
			// Only zero or negative values are treated as success; any positive error code leaves
			// the list untouched.
			if (errorMessage <= 0) {
				if (!Utils.isEmpty(result)) {
					try {
						JSONArray resultsArr = new JSONArray(result);
						if (!Utils.isEmpty(resultsArr)) {
							// A fresh list replaces the previous one before items are added.
							appsList = new ArrayList<AboutUsFragment.AppItem>();
							int l = resultsArr.length();
							for (int i = 0; i < l; i++){
								// getJSONObject throws JSONException when an element is not an
								// object; the catch below then skips populateLinearLayout, so no
								// rows are shown.
								appsList.add(new AppItem(resultsArr.getJSONObject(i)));
							}
							populateLinearLayout();
						}				
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}
		}
	};
	
	private void getAppsList() {
		appsTask = new GetJSONResults(getActivity(), true, appsListCallback, GetJSONResults.SMALL_BUFFER_SIZE);
		appsTask.execute("action", "other_apps");
	}
	
}
