/*
 * Full-screen image gallery: the "images" URL list from the launching intent feeds a ViewPager,
 * and OfferGalleryAdapter builds one OfferGalleryFragment per URL. Each fragment gets its URL as
 * the "image_url" argument and shows the cached bitmap or starts a load. Its close button finishes
 * the whole activity.
 */
package com.belvibex.coisas;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import java.util.ArrayList;

public class GalleryActivity extends FragmentActivity {
	@SuppressLint("NewApi")
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.offer_gallery);
		// getActionBar needs API 11, which the NewApi suppression covers; hiding the bar leaves
		// the pager full screen.
		getActionBar().hide();
		
		Bundle extras = getIntent().getExtras();
		
		// Without an "images" extra no adapter is set, and the pager stays empty.
		if(extras != null && extras.containsKey("images")) {
			ArrayList<String> images = extras.getStringArrayList("images");
			Utils.LogDebug("extras images", images+"");
			OfferGalleryAdapter galleryAdapter = new OfferGalleryAdapter(getSupportFragmentManager(), images);
			ViewPager imagesPager = (ViewPager) findViewById(R.id.offer_gallery);
			imagesPager.setAdapter(galleryAdapter);
		}
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		
		Utils.LogInfo("DESTROY", "AND GARBAGE COLLECT!");
		// Only asks the VM to collect garbage when the gallery closes; it frees nothing by itself.
		System.gc();
		
		Utils.LogInfo("destroy activity", getLocalClassName());
	}
	
	/*
	 * Gallery pager adapter that holds offer images
	 */
	public class OfferGalleryAdapter extends FragmentPagerAdapter {

		ArrayList<String> gallery;

		public OfferGalleryAdapter(FragmentManager fm, ArrayList<String> images) {
			super(fm);
			gallery = images;
		}

		@Override
		public Fragment getItem(int position) {
			// A new fragment is made each time the pager asks for a position it has not built, and
			// the URL at that index travels in its arguments.
			Fragment fragment = new OfferGalleryFragment();
			Bundle args = new Bundle();
			args.putString("image_url", gallery.get(position));
			Utils.LogDebug("slide pos", gallery.get(position) + "");
			fragment.setArguments(args);
			return fragment;
		}

		@Override
		public int getCount() {
			return gallery.size();
		}
	}
	
	public static class OfferGalleryFragment extends Fragment {
		
		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container,
				Bundle savedInstanceState) {
			View rootView = inflater.inflate(R.layout.business_gallery, container, false);
			
			String imageURL = "";
			
			Bundle args = getArguments();
			if (args.containsKey("image_url")) {
				imageURL = args.getString("image_url");
			}
			
			ImageView imageView = (ImageView) rootView.findViewById(R.id.image_gal);
			Bitmap bitmap = Utils.getImageBitmap(imageURL);
			// getImageBitmap gives null when the image is not cached; a load is then started for
			// this view, and the view is given null in the meantime.
			if (bitmap == null) {
				//images not loaded, start a task
				Utils.loadImageBitmap(imageView, imageURL, getActivity());
			}
			imageView.setImageBitmap(bitmap);
			
			ImageView ImgCloseButton = (ImageView) rootView.findViewById(R.id.close_button);
			ImgCloseButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					try {
						// Closes the gallery from any page; an exception while finishing is only
						// logged.
						getActivity().finish();
					} catch (Exception ex) {
						ex.printStackTrace();
					}
				}
			});
			
			return rootView;
		}
	}
}
