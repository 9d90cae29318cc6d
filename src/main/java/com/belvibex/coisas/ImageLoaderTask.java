package com.belvibex.coisas;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.widget.ImageView;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Downloads one image off the UI thread, keeps it in the memory cache under its URL and shows it
 * in the image view; an image already in the cache is shown from there. A failed download leaves
 * the view as it was.
 */
public class ImageLoaderTask extends AsyncTask<String, Void, Bitmap> {
	
	private ImageView imageView;
	private Resources resources;
	
	public ImageLoaderTask(ImageView imageView, Resources resources) {
		this.imageView = imageView;
		this.resources = resources;
	}
	
	@Override
	protected Bitmap doInBackground(String... params) {
		String imageURL = params[0];
		Bitmap cached = Utils.getImageBitmap(imageURL);
		if (cached != null) {
			return cached;
		}
		try {
			HttpURLConnection connection = (HttpURLConnection) new URL(imageURL).openConnection();
			connection.setConnectTimeout(10000);
			connection.setReadTimeout(10000);
			InputStream input = connection.getInputStream();
			Bitmap bitmap = BitmapFactory.decodeStream(input);
			input.close();
			connection.disconnect();
			
			if (bitmap != null) {
				Utils.addImageBitmap(imageURL, bitmap);
			}
			return bitmap;
		} catch (Exception e) {
			Utils.LogError("image load", imageURL + " " + e.getMessage());
			return null;
		}
	}
	
	@Override
	protected void onPostExecute(Bitmap bitmap) {
		if (bitmap != null) {
			imageView.setImageDrawable(new BitmapDrawable(resources, bitmap));
		}
	}
}
