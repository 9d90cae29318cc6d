/*
 * Makes one gallery page as a single image view that shows the "image_url" argument's image and,
 * on a tap, opens GalleryActivity over the "images_gal" list.
 */
package com.belvibex.coisas;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

/**
 * One page of the business page's gallery: shows the "image_url" image, and a tap opens
 * GalleryActivity over the "images_gal" list of large images.
 */
public class GalleryItemFragment extends Fragment {
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		ImageView imageView = (ImageView) inflater.inflate(R.layout.featured_item, container, false);
		
		Bundle args = getArguments();
		String imageURL = args.getString("image_url");
		
		// A null here means no cached bitmap, and only then is loadImageBitmap asked to fill the
		// view.
		Bitmap bitmap = Utils.getImageBitmap(imageURL);
		if (bitmap == null) {
			Utils.loadImageBitmap(imageView, imageURL, getActivity());
		} else {
			imageView.setImageBitmap(bitmap);
		}
		
		imageView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(getActivity(), GalleryActivity.class);
				// The arguments are read at click time; a missing "images_gal" list passes a null
				// extra.
				intent.putStringArrayListExtra("images", getArguments().getStringArrayList("images_gal"));
				startActivity(intent);
			}
		});
		
		return imageView;
	}
}
