/*
 * Shows a seller's profile screen. The fragment reads a seller id from its arguments and requests
 * that user's profile from the server on every resume. It then fills the name, feedback,
 * registration date, location, rating bars and feedback table from the JSON reply. A star item in
 * the options menu toggles the seller as a favourite: adding needs a logged-in user and, on
 * success, opens FavouriteSellerFragment, while removing first asks for confirmation. Three menu
 * rows open the seller's other items, an about-me page and the feedback list, and each request is
 * kept in a field so onStop can cancel it.
 */
package com.belvibex.coisas;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SellerFragment extends BaseFragment {
	
	/**
	 * Star item from the options menu; the profile and removal callbacks switch its icon between
	 * star_0 and star_1, so it must be set in onCreateOptionsMenu before they run.
	 */
	MenuItem favButton;
	
	/**
	 * Text taken from the last profile reply; each starts empty so the labels built from them
	 * still concatenate when a key is missing.
	 */
	String info_username = "";
	String info_rep_score = "";
	String info_user_star = "";
	String info_feedback = "";
	String info_registered = "";
	String info_location = "";
	/**
	 * Page content for the about-me screen, passed to WebActivity; it stays empty when the reply
	 * has none, and the about-me row is then hidden.
	 */
	String aboutme_content = "";
	
	TextView seller_info_username;
	TextView seller_info_feedback;
	TextView seller_info_registered;
	TextView seller_info_location;
	
	/**
	 * Favourite state as last reported by the server; it decides whether the star asks to remove
	 * the seller or saves it.
	 */
	boolean is_favourite = false;
	/**
	 * Seller id from the "userid" argument; it is sent with every request and parsed as an integer
	 * for the items search.
	 */
	String userId;
	
	GetJSONResults saveFavouriteSellerTask;
	GetJSONResults deleteFavouriteSeller;
	GetJSONResults userProfileTask;
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The title is assigned before the base onCreate runs, so any use of pageTitle there
        // already sees the seller title.
        pageTitle = getString(R.string.fragment_seller_title);
    	super.onCreate(savedInstanceState);
    	
    	// Automatic tracking is off because getSellerCallback sends the page view itself, with the
    	// seller id, once the profile has loaded.
    	autoStartGATracker = false;
    	userId = getArguments().getString("userid");
    }
    
    @Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {		
		View rootView = inflater.inflate(R.layout.fragment_seller, container, false);
      	return rootView;
	}
    
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
    	super.onViewCreated(view, savedInstanceState);
    	
        // The labels are kept in fields because getSellerCallback fills them after the
        // asynchronous profile request returns.
        seller_info_username = (TextView) view.findViewById(R.id.seller_info_username);
        seller_info_feedback = (TextView) view.findViewById(R.id.seller_info_feedback);
        seller_info_registered = (TextView) view.findViewById(R.id.seller_info_registered);
        seller_info_location = (TextView) view.findViewById(R.id.seller_info_location);
        
        // This row opens the seller's other items; getSellerCallback hides it when total_items is
        // 0.
        view.findViewById(R.id.seller_menu1).setOnClickListener(new View.OnClickListener() {
    		@Override
    		public void onClick(View v) {
    			showUserResults();
    		}    		
    	});
        
        view.findViewById(R.id.seller_menu2).setOnClickListener(new View.OnClickListener() {
        	@Override
        	public void onClick(View v) {
        		showAboutSeller();
        	}
        });
              
        view.findViewById(R.id.seller_menu3).setOnClickListener(new View.OnClickListener() {
        	@Override
        	public void onClick(View v) {
        		showSellerFeedback();
        	}
        });
    }
    
    @Override
	public void onResume() {		
    	super.onResume();
    	
		// The profile is reloaded on every resume, so coming back from the favourite or feedback
		// screens refreshes the star icon and the counts.
		getSeller();			
	}
    
    @Override
    public void onStop() {
        super.onStop();
    	
    	// Cancelling in onStop stops callbacks from running after the fragment leaves the screen;
    	// onResume starts a fresh profile request when it comes back.
    	if (saveFavouriteSellerTask != null) saveFavouriteSellerTask.cancel(true);
        if (deleteFavouriteSeller != null) deleteFavouriteSeller.cancel(true);
        if (userProfileTask != null) userProfileTask.cancel(true);
    }
    
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater menuInflater) {
    	menuInflater.inflate(R.menu.menu_seller_actions, menu);
    	
    	// Kept so the callbacks can change its icon.
    	favButton = menu.findItem(R.id.action_seller_favourite);
    	
    	super.onCreateOptionsMenu(menu, menuInflater);
    }  
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
    	// Only the favourite item is handled here; every other id goes to the base class, whose
    	// result is returned.
    	boolean result = true;
    	
    	switch (item.getItemId()) {
    		case R.id.action_seller_favourite:
    			toggleFavouriteSeller();
    			break;
    		default: 
    			result = super.onOptionsItemSelected(item);
    	}
    	
    	return result;
    }
    
    /**
     * Removal goes through a confirmation dialog whose OK button calls removeSellerFromFavourites.
     * Adding skips the dialog but needs an authenticated user; otherwise the login activity opens
     * and nothing is saved.
     */
    private void toggleFavouriteSeller() {
    	if (is_favourite) {
    		MessageDialog dialog = new MessageDialog(getActivity(), R.string.msg_remove_fav_seller);
    		dialog.setButtonOK(R.string.remove, new DialogInterface.OnClickListener() {
    	         @Override
    	         public void onClick(DialogInterface arg0, int arg1) { removeSellerFromFavourites(); }
    	    });
    	    dialog.setButtonCancel(R.string.cancel, null);
    		dialog.show();
    		
    	} else {
    		if (user.isAuthenticated()) save_fav_seller();
    		else showLoginActivity();    		    		
    	}  	
    }
    
    /**
     * Opens FavouriteSellerFragment for the same seller; it is called only after the server
     * confirms the save.
     */
    private void editSeller() {
		Bundle args = new Bundle();
		args.putString("userid", userId);
		
		fragmentCallback.callFragment(new FavouriteSellerFragment(), args, false);  
    }
    
	/* ------------------------------------------------------------------------------------------------------ */
    /* -- ACTIONS */
    /* ------------------------------------------------------------------------------------------------------ */
    
    private void save_fav_seller() {
    	// The reply goes to saveFavSellerCallback, and the user key is sent as parameter "c".
    	saveFavouriteSellerTask = new GetJSONResults(getActivity(), true, saveFavSellerCallback, GetJSONResults.SMALL_BUFFER_SIZE);
    	saveFavouriteSellerTask.execute("action", "save_favourite_seller", "c", user.key,
    									"seller_id", userId);
    } 
    
    
    private void removeSellerFromFavourites() {   	
    	deleteFavouriteSeller = new GetJSONResults(getActivity(), true, removeSellerFromFavouritesCallback, GetJSONResults.SMALL_BUFFER_SIZE);
        deleteFavouriteSeller.execute("action", "delete_favourite_seller", "c", user.key,
        							  "seller_id", userId);
    }
    
    
    /**
     * Without a seller id there is nothing to load, so the fragment pops itself off the back stack
     * instead of sending a request.
     */
    private void getSeller() {   	
    	if (Utils.isEmpty(userId)) {
    		getFragmentManager().popBackStack();
    	
    	} else {
    		userProfileTask = new GetJSONResults(getActivity(), true, getSellerCallback);
    		userProfileTask.execute("action", "user_profile", "c", user.key,
    								"user_id", userId);
    	}
    }
    
    
    /* ------------------------------------------------------------------------------------------------------ */
    /* -- VIEWS */
    /* ------------------------------------------------------------------------------------------------------ */
    
    private void showUserResults() {
    	ResultsFragment.SearchOptions options = new ResultsFragment.SearchOptions();    		
        // Integer.valueOf throws NumberFormatException for a non-numeric id; an empty id never
        // gets this far, because getSeller already popped the fragment.
        options.userId = Integer.valueOf(userId);
        options.action = "other_items";
		
		Bundle args = new Bundle();
		args.putBundle("search_options", options.toBundle());
		
		fragmentCallback.callFragment(new ResultsFragment(), args, false);
    }
    
    
    private void showAboutSeller() {
    	// The about-me content from the last profile reply is handed to WebActivity with the
    	// fragment title, an about-me subtitle and zoom enabled.
    	Intent intent = new Intent(getActivity(), WebActivity.class);   
        intent.putExtra("page_title", pageTitle);
        intent.putExtra("page_subtitle", getString(R.string.about_me_title));
        intent.putExtra("web_data", aboutme_content);
        intent.putExtra("allow_zoom", true);
        startActivity(intent);
    }
    
    
    private void showSellerFeedback() {
    	Bundle args = new Bundle();
		args.putString("userid", userId);
		
		fragmentCallback.callFragment(new SellerFeedbackFragment(), args, false);
    }
    
    
    /* ------------------------------------------------------------------------------------------------------ */
    /* -- CALLBACKS */
    /* ------------------------------------------------------------------------------------------------------ */
    
    private Callback saveFavSellerCallback = new Callback() {
    	// On status "ok" this moves on to FavouriteSellerFragment without changing is_favourite;
    	// the next reload in onResume reports the new state. Any other reply shows the localized
    	// reason, if one is present. Unparsable JSON is only logged.
    	@Override
    	public void onTaskCompleted(String result, int errorMessage) {
    		
    		if (!Utils.isEmpty(result)) {    	
    	    	try {    	    		
    	    		JSONObject json = new JSONObject(result);
    	    		
    		      	/* --> Response Object */    		  
    	    		if (json.has("status") && json.optString("status", "").equals("ok")) {
    	    			editSeller();
    	    		} else if (json.optJSONObject("reason") != null) Utils.showToastTop(json.optJSONObject("reason").optString(Utils.getLang(), ""), getActivity(), Toast.LENGTH_LONG);            		      
    	    	
    	    	} catch (JSONException e) { e.printStackTrace(); }
    		}
    	}
    };
    
    
    private Callback removeSellerFromFavouritesCallback = new Callback() {
    	// A successful removal updates is_favourite and the star icon in place. The reason text is
    	// shown whether or not the status is ok, and any exception is caught and logged.
    	@Override
    	public void onTaskCompleted(String result, int errorMessage) {
    		
    		if (!Utils.isEmpty(result)) { 
    	    	try {
    	    		JSONObject json = new JSONObject(result);
    	    		
    	    		if (json.optString("status", "").equals("ok")) {
    	    			is_favourite = false;
    	    			favButton.setIcon(R.drawable.star_0);
    	    		}
    	    		
    	    		Utils.showToastTop(json.optJSONObject("reason").optString(Utils.getLang()), getActivity(), Toast.LENGTH_LONG);            		      
    	    	
    	    	} catch (Exception e) { e.printStackTrace(); }
    		}
    	}
    };
    

    private Callback getSellerCallback = new Callback() {
    	// Fills the whole screen from the profile reply. Nothing is updated unless the status is
    	// "ok"; otherwise the reason in the current language is shown as a toast.
    	@Override
    	public void onTaskCompleted(String result, int errorMessage) {
    		
    		if (!Utils.isEmpty(result)) {    			
    			try {
    		    	JSONObject json = new JSONObject(result);   		    	
    		    	    		    	           		            	
    		      	/* --> Response Object */
    		    	if (json.optString("status", "").equals("ok")) {    		    		
    		    		
    		    		// Boolean
    		    		if (json.optInt("is_favourite", 0) == 1) {
    		    			// A missing is_favourite key, or any value other than 1, counts as not
    		    			// favourite.
    		    			is_favourite = true;
    	    	    		favButton.setIcon(R.drawable.star_1);
    		    		} else {
    		    			is_favourite = false;
    	    	    		favButton.setIcon(R.drawable.star_0);
    		    		}
    		    		
    		    		// Strings
    		    		info_username = json.optString("username", "");
    		    		
    		    		// registered_since and country are objects keyed by language code, and
    		    		// Utils.getLang() picks the entry. A missing language key throws
    		    		// JSONException, which skips the rest of the update.
    		    		if (json.has("registered_since"))  info_registered = json.getJSONObject("registered_since").getString(Utils.getLang());
    		    		if (json.has("percentage")) info_feedback = json.getString("percentage");
    		    		if (json.has("country")) info_location = json.getJSONObject("country").getString(Utils.getLang());
    		    		
    
    		    		if (json.has("user")) {
    		    			info_rep_score = json.optJSONObject("user").optString("rep_score", "");
    		    			info_user_star = json.optJSONObject("user").optString("icon", "");
    		    		
    			    		// The icon value names a drawable: an icon of "3" looks up user_rep_3.
    			    		// getIdentifier returns 0 when no such drawable exists, and the
    			    		// username then gets no right-hand drawable.
    			    		int userStar = getResources().getIdentifier("user_rep_" + info_user_star, "drawable", getActivity().getPackageName());
    			    		seller_info_username.setCompoundDrawablesWithIntrinsicBounds(0, 0, userStar, 0);
    		    		}
    		    						    		    				    			
    
    		    		/* Seller Information */
    		    		seller_info_username.setText(info_username + " (" + info_rep_score + ")");
    			    	// Each label gets a localized caption prefix; a percentage of 98 shows as
    			    	// the seller_positive_feedback string, a space, then 98.
    			    	seller_info_feedback.setText(getResources().getString(R.string.seller_positive_feedback) + " " + info_feedback);
    			        seller_info_registered.setText(info_registered);
    			        seller_info_location.setText(getResources().getString(R.string.seller_location) + " " + info_location); 
    			        
    			             
    		    		/* Seller Views */
    			        View root = getView();
    		    		    		    			    				        
    			        // About me
    		    		if (!Utils.isEmpty(json.optString("aboutme_page_content", ""))) {
    		    			// A non-empty aboutme_page_content is kept for showAboutSeller; an
    		    			// empty or missing one hides the about-me row instead.
    		    			aboutme_content = json.optString("aboutme_page_content");
    		    		} else root.findViewById(R.id.seller_menu2).setVisibility(View.GONE);
    			        
    			        // Items
    			        if (json.optInt("total_items", 0) == 0) root.findViewById(R.id.seller_menu1).setVisibility(View.GONE);
    			        
			        			    			        			        		    			        
    					/* Feedback Stars */
    			        if (json.optInt("show_advance_rep", 0) == 1) {
    			        	// When show_advance_rep is 1, each of the first four entries of
    			        	// advance_reputation gives an average_score string. That string is
    			        	// shown as text and parsed as a float for its rating bar, so "4.5"
    			        	// sets a rating of 4.5. Any other value hides the star table and shows
    			        	// the no-feedback notice.
    			        	JSONArray arrStars = json.optJSONArray("advance_reputation");
        			        if(arrStars != null) {
        			        	String rating1 = arrStars.optJSONObject(0).getString("average_score");
        			        	String rating2 = arrStars.optJSONObject(1).getString("average_score");
        			        	String rating3 = arrStars.optJSONObject(2).getString("average_score");
        			        	String rating4 = arrStars.optJSONObject(3).getString("average_score");
        			        	
        						((TextView) root.findViewById(R.id.ratingtext1)).setText(rating1);
        						((TextView) root.findViewById(R.id.ratingtext2)).setText(rating2);
        						((TextView) root.findViewById(R.id.ratingtext3)).setText(rating3);
        						((TextView) root.findViewById(R.id.ratingtext4)).setText(rating4);
        						
        						((RatingBar) root.findViewById(R.id.ratingbar1)).setRating(Float.valueOf(rating1));
        						((RatingBar) root.findViewById(R.id.ratingbar2)).setRating(Float.valueOf(rating2));
        						((RatingBar) root.findViewById(R.id.ratingbar3)).setRating(Float.valueOf(rating3));
        						((RatingBar) root.findViewById(R.id.ratingbar4)).setRating(Float.valueOf(rating4));
        			        }
    			        
    			        } else {
    			        	root.findViewById(R.id.table_stars_content).setVisibility(View.GONE);
    			        	root.findViewById(R.id.no_fdb_alert).setVisibility(View.VISIBLE);
    			        }        			         			        
    			
    		    		  
    			        
    					/* Feedback Table */
			        	if (json.optJSONObject("feedback") != null) {    				        
    			        
    						// The positive, neutral and negative rows are each filled only when
    						// their object exists. The fourth row holds the one-, six- and
    						// twelve-month percentages and has no total column.
    						JSONObject arrPositive = json.optJSONObject("feedback").optJSONObject("positive");
    				        if (arrPositive != null) {    				        	
    							((TextView) root.findViewById(R.id.fdb_1_1)).setText(arrPositive.optString("one_month", ""));
    							((TextView) root.findViewById(R.id.fdb_1_2)).setText(arrPositive.optString("six_months", ""));
    							((TextView) root.findViewById(R.id.fdb_1_3)).setText(arrPositive.optString("twelve_months", ""));
    							((TextView) root.findViewById(R.id.fdb_1_4)).setText(arrPositive.optString("total_positive", ""));
    				        }
    				        
    				        
    						JSONObject arrNeutral = json.optJSONObject("feedback").optJSONObject("neutral");
    				        if (arrNeutral != null) {
    							((TextView) root.findViewById(R.id.fdb_2_1)).setText(arrNeutral.optString("one_month", ""));
    							((TextView) root.findViewById(R.id.fdb_2_2)).setText(arrNeutral.optString("six_months", ""));
    							((TextView) root.findViewById(R.id.fdb_2_3)).setText(arrNeutral.optString("twelve_months", ""));
    							((TextView) root.findViewById(R.id.fdb_2_4)).setText(arrNeutral.optString("total_neutral", ""));
    				        }
    				        
    				        
    						JSONObject arrNegative = json.optJSONObject("feedback").optJSONObject("negative");
    				        if (arrNegative != null) {
    				        	((TextView) root.findViewById(R.id.fdb_3_1)).setText(arrNegative.optString("one_month", ""));
    							((TextView) root.findViewById(R.id.fdb_3_2)).setText(arrNegative.optString("six_months", ""));
    							((TextView) root.findViewById(R.id.fdb_3_3)).setText(arrNegative.optString("twelve_months", ""));
    							((TextView) root.findViewById(R.id.fdb_3_4)).setText(arrNegative.optString("total_negative", ""));
    				        }
    				        
    				        						
    						((TextView) root.findViewById(R.id.fdb_4_1)).setText(json.optJSONObject("feedback").optString("percentage_one_month", ""));
    						((TextView) root.findViewById(R.id.fdb_4_2)).setText(json.optJSONObject("feedback").optString("percentage_six_months", ""));
    					    ((TextView) root.findViewById(R.id.fdb_4_3)).setText(json.optJSONObject("feedback").optString("percentage_twelve_months", ""));
			        	}
    
    			        // The page view is sent only after a successful load, with the title and
    			        // the seller id.
    			        gaTracker.sendView(new String[] {pageTitle, userId});
    		      	}  else Utils.showToastTop(json.optJSONObject("reason").optString(Utils.getLang(), "").toString(), getActivity(), Toast.LENGTH_LONG);	
    		    } catch (JSONException e) { e.printStackTrace(); } catch (Exception e) { e.printStackTrace(); }
    		}
    	}
    };
}
