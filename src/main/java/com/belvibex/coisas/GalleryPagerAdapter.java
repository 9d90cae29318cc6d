/*
 * Pages through the small image URLs with one GalleryItemFragment each. Every fragment gets its
 * own URL plus the whole big-image list under "images_gal". Null lists become empty ones, which
 * gives a count of zero.
 */
package com.belvibex.coisas;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import java.util.ArrayList;
import java.util.List;

public class GalleryPagerAdapter extends FragmentStatePagerAdapter {
	
	List<String> galleryList = new ArrayList<String>();
	List<String> galleryListBig = new ArrayList<String>();
	
	public GalleryPagerAdapter(FragmentManager fm, List<String> smallImages, List<String> bigImages) {
		super(fm);
		if(smallImages != null)
			galleryList = smallImages;
		
		if(bigImages !=null)
			galleryListBig = bigImages;
	}

	@Override
	public Fragment getItem(int position) {
		Fragment fragment = new GalleryItemFragment();
		
		Bundle args = new Bundle();
		args.putString("image_url", galleryList.get(position));
		// The big list is cast to ArrayList for the Bundle, so callers must pass an ArrayList or
		// null.
		args.putStringArrayList("images_gal", (ArrayList<String>) galleryListBig);
		fragment.setArguments(args);
		
		return fragment;
	}

	@Override
	public int getCount() {
		return galleryList.size();
	}
}
