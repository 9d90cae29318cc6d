package com.belvibex.coisas;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

abstract class Utils {
	
	private static String fixLogMessage(String msg) {
		if (msg == null)
			msg = "<null>";
		else if (msg.length() == 0)
			msg = "<empty>";
		return msg;
	}
	
	public static void LogVerbose(String tag, String msg) {
	}
	
	public static void LogDebug(String tag, String msg) {
	}
	
	public static void LogInfo(String tag, String msg) {
	}
	
	public static void LogWarn(String tag, String msg) {
	}
	
	public static void LogError(String tag, String msg) {
	}
	
	/**
	 * Checks if the given string is either null or empty.
	 * 
	 * @param text
	 * @return
	 */
	public static boolean isEmpty(String text) {
		return text == null || text.length() == 0;
	}

    /**
     * Checks if the given String array is either null or empty.
     * 
     * @param array
     * @return
     */
    public static boolean isEmpty(String[] array) {
        return array == null || array.length == 0;
    }

	/**
	 * Checks if the given JSONObject is either null or empty.
	 * 
	 * @param object
	 * @return
	 */
	public static boolean isEmpty(JSONObject object) {
		return object == null || object.length() == 0;
	}

	/**
	 * Checks if the given JSONArray is either null or empty.
	 * 
	 * @param array
	 * @return
	 */
	public static boolean isEmpty(JSONArray array) {
		return array == null || array.length() == 0;
	}

	/**
	 * Check if the current device is a tablet or a phone.
	 * 
	 * @param context
	 * @return
	 */
	public static boolean isTablet(Context context) {
		boolean isTablet = false;

		try {
			// Falls back to false (phone) when the resource is missing.
			isTablet = context.getResources().getBoolean(R.bool.is_tablet);
		} catch (Resources.NotFoundException nfe) {
		}

		return isTablet;
	}

	/**
	 * returns default lang as a lowercase string
	 * 
	 * @return
	 */
	public static String getLang() {
		// Always "pt", whatever the device locale.
		return "pt";
	}

	
	/**
	 * Tries wifi, then mobile, then the active network. Any exception, including a missing
	 * service, gives false.
	 */
	public static boolean isOnline(Context context) {
		boolean isOnline = false;
		
		try {
			ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
			
			NetworkInfo netInfo = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
			if (netInfo != null && netInfo.isConnected()) {
				isOnline = true;
			}
			else {
				netInfo = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
				if (netInfo != null && netInfo.isConnected()) {
					isOnline = true;
				}
				else {
					netInfo = cm.getActiveNetworkInfo();
					if (netInfo != null && netInfo.isConnected()) {
						isOnline = true;
					}
				}
			}
		} catch (Exception e) {
			isOnline = false;
			e.printStackTrace();
		}
		
		return isOnline;
	}
	
	/**
	 * Shows a toast message aligned with the top with the given text.
	 * 
	 * @param text
	 * @param ctx
	 * @param time
	 */
	public static void showToastTop(String text, Context ctx, int time) {
	    // ctx must be an Activity; any other Context fails this cast. The same holds for the
	    // middle and bottom variants.
	    LayoutInflater inflater = ((Activity) ctx).getLayoutInflater();
	    
	    View layout = inflater.inflate(R.layout.toast_layout, (ViewGroup)((Activity) ctx).findViewById(R.id.toast_layout_root));
	    
        TextView textMsg  = (TextView) layout.findViewById(R.id.text);
        textMsg.setText(text);
        
        Toast t = Toast.makeText(ctx, text, time);
	    t.setGravity(Gravity.TOP, 0, 0);
	    t.setView(layout);
	    t.show();
	}
	
	/**
	 * Shows a toast message aligned vertically centered on the screen with the given text.
	 * 
	 * @param text
	 * @param ctx
	 * @param time
	 */
	public static void showToastMiddle(String text, Context ctx, int time) {
	    LayoutInflater inflater = ((Activity) ctx).getLayoutInflater();
	    
	    View layout = inflater.inflate(R.layout.toast_layout, (ViewGroup)((Activity) ctx).findViewById(R.id.toast_layout_root));
	    
        TextView textMsg  = (TextView) layout.findViewById(R.id.text);
        textMsg.setText(text);
        
	    Toast t = Toast.makeText(ctx, text, time);
	    t.setGravity(Gravity.CENTER, 0, 0);
	    t.setView(layout);
	    t.show();
	}
	
	/**
	 * Shows a toast message aligned with the bottom of the screen with the given text.
	 * 
	 * @param text
	 * @param ctx
	 * @param time
	 */
	public static void showToastBottom(String text, Context ctx, int time) {
	    LayoutInflater inflater = ((Activity) ctx).getLayoutInflater();
	    
	    View layout = inflater.inflate(R.layout.toast_layout, (ViewGroup)((Activity) ctx).findViewById(R.id.toast_layout_root));
	    
        TextView textMsg  = (TextView) layout.findViewById(R.id.text);
        textMsg.setText(text);
        
        Toast t = Toast.makeText(ctx, text, time);
	    t.setGravity(Gravity.BOTTOM, 0, 0);
	    t.setView(layout);
	    t.show();
	}
	
	static public MemCache memCache = new MemCache();
	
	/**
	 * Loads an image to the given image view.
	 * 
	 * @param imageView ImageView to display the image to.
	 * @param imageURL Image URL
	 * @param context Context
	 */
	public static void loadImageBitmap(ImageView imageView, String imageURL, Context context) {
		ImageLoaderTask imageTask = new ImageLoaderTask(imageView, context.getResources());
		imageTask.execute(imageURL);
	}
	
	public static Bitmap getImageBitmap(String imageURL) {
		return memCache.getBitmap(imageURL);
	}
	
	public static void addImageBitmap(String key, Bitmap bitmap) {
		memCache.addBitmap(key, bitmap);
	}
	
	/**
	 * Empty entries are skipped and never produce a doubled divider. For example ["a", "", "b"]
	 * with ", " gives "a, b". A null array gives "".
	 */
	public static String fromJSONStringArrayToString(JSONArray jsonArray, CharSequence divider) {
		String text = "";
		
		if (jsonArray != null) {
			String tmpText;
			int l = jsonArray.length();
			for (int i = 0; i < l; i++) {
				tmpText = jsonArray.optString(i, "");
				if (text.length() > 0 && tmpText.length() > 0) {
					text += divider;
				}
				if (tmpText.length() > 0) {
					text += tmpText;
				}
			}
		}
		
		return text;
	}
	
	/**
	 * Unlike the string join, empty entries are kept as "", so the list size always equals the
	 * array length.
	 */
	public static List<String> fromStringJSONArrayToList(JSONArray jsonArray) {
		List<String> list = new ArrayList<String>();
		
		if (jsonArray != null) {
			int l = jsonArray.length();
			for (int i = 0; i < l; i++) {
				list.add(jsonArray.optString(i, "").toString());
			}
		}
		
		return list;
	}
	
	/**
	 * The separators are set explicitly, so the output does not depend on the locale. For example
	 * 1234.5 becomes "1.234,50" and 0.5 becomes "0,50"; the result is then put into the
	 * currency_euro string. DecimalFormat rounds half-even by default.
	 */
	public static String numberToCurrency(Context context, double number) {
		DecimalFormatSymbols dfs = new DecimalFormatSymbols(new Locale("pt_PT"));
		dfs.setDecimalSeparator(',');
		dfs.setGroupingSeparator('.');
		DecimalFormat df = new DecimalFormat("###,##0.00", dfs);
		
		return String.format(context.getString(R.string.currency_euro), df.format(number));
	}
	
	/**
	 * Joins an array of strings using the given prefix string.
	 * 
	 * @param prefix The separator to use when joining strings.
	 * @param strings Array of strings to join.
	 * @return A string representing the joined array if the array contains items or an empty string if no strings were passed.
	 */
	public static String implode(String prefix, String[] strings) {
		// prefix is placed between items, not in front of them. Null and empty items are skipped:
		// ", " with {"a", null, "b"} gives "a, b".
		String result = "";
		
		if (!isEmpty(strings)) {
			for (String string : strings) {
				if (!isEmpty(string)) {
					if (result.length() > 0) {
						result += prefix;
					}
					
					result += string;
				}
			}
		}
		
		return result;
	}
	
	/**
	 * Copies each array's items into a single array and returns it.
	 * 
	 * @param arr1
	 * @param arr2
	 * @return
	 * @throws JSONException 
	 */
	public static JSONArray mergeJSONArray(JSONArray arr1, JSONArray arr2) throws JSONException {
		// Returns null when both are null. When only one is null, that same other instance is
		// returned, not a copy. Only when both are given is a new array built, with arr1's items
		// first.
		JSONArray arrMerged = null;
		
		if (arr1 != null || arr2 != null) {
			int i;
			
			if (arr1 == null) {
				arrMerged = arr2;
			}
			else {
				if (arr2 == null) {
					arrMerged = arr1;
				}
				else {
					arrMerged = new JSONArray();
					
					// Copy data from the first array
					for (i = 0; i < arr1.length(); i++) {
						arrMerged.put(arr1.get(i));
					}
					
					// Copy data from the second array
					for (i = 0; i < arr2.length(); i++) {
						arrMerged.put(arr2.get(i));
					}
				}
			}
		}
		
		return arrMerged;
	}
	
	public static String getDeviceName() {
		  String deviceName = "";
		  try {
		      String manufacturer = Build.MANUFACTURER;
		      String model = Build.MODEL;
		      // Avoids repeating the manufacturer when the model already starts with it, for
		      // example "X" and "X 1" give "X 1". The check is case-sensitive. Any exception gives
		      // "".
		      if (model.startsWith(manufacturer)) {
		          deviceName = model;
		      } else {
		          deviceName = manufacturer + " " + model;
		      }
		  }
		  catch(Exception e) {
			  e.printStackTrace();
		  }
		  
	      return deviceName;
	}
	
	/**
	 * Same wifi, mobile, active-network order as isOnline, but on a given manager. An exception
	 * gives false.
	 */
	public static boolean IsInternetOn(ConnectivityManager connec) {
		try {
			NetworkInfo netInfo = connec.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
			
			if (netInfo != null && netInfo.isConnected()) {
				return true;
			}
			else {
				netInfo = connec.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
				if (netInfo != null && netInfo.isConnected()) {
					return true;
				}
				else {
					netInfo = connec.getActiveNetworkInfo();
					if (netInfo != null && netInfo.isConnected()) {
						return true;
					}
				}
			}
		} catch (Exception e) {
			LogVerbose("CONNECT", connec.toString());
			return false;
		}
		return false;
	}
}
