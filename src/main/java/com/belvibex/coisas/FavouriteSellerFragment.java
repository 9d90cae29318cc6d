/*
 * Edits one saved seller: it loads the seller's name, score, reputation icon, shop flag, note and
 * e-mail choices, lets the user change the note and the two e-mail boxes, and saves or deletes the
 * entry through separate requests. The seller id comes from the "userid" argument and is sent with
 * every request, as well as with navigation to the seller's items or feedback. Load, save and
 * delete each keep their task in a field so onStop can cancel them. The save and delete callbacks
 * close the screen by popping the back stack.
 */
package com.belvibex.coisas;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.belvibex.coisas.ResultsFragment.SearchOptions;

import org.json.JSONException;
import org.json.JSONObject;

public class FavouriteSellerFragment extends BaseFragment {
	CheckBox emailCheck, emailShopCheck;
	EditText noteTxt;
	View showBusiness;
	
	String userId = "";
	String info_username = "", info_rep_score = "", info_user_star = "", info_has_shop = "";
	boolean has_shop = false;
	
	String note = "", sendEmail = "", sendShopEmail = "";
	
	GetJSONResults returnSavedSellersTask, deleteFavouriteSellerTask, updateFavouriteSellerTask;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		pageTitle = getString(R.string.fragment_favourite_seller_title);
		
		super.onCreate(savedInstanceState);
		
		autoStartGATracker = false;

		// getArguments must not be null here; without a "userid" entry, userId stays empty and
		// onViewCreated starts no load.
		if(getArguments().containsKey("userid")){
			userId = getArguments().getString("userid");
		}		
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.activity_edit_favourite_sellers, container, false);
		
		return rootView;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		
		// The load starts before the widget fields below are assigned, and its callback uses them,
		// so it relies on completing after this method has returned.
		if(!Utils.isEmpty(userId)){
			getFavouriteSeller();
		}
		
		emailCheck = (CheckBox) view.findViewById(R.id.ask_email);
		emailShopCheck = (CheckBox) view.findViewById(R.id.ask_shop_email);
		
		noteTxt = (EditText) view.findViewById(R.id.fav_note);
		
		showBusiness = view.findViewById(R.id.seller_menu1);
		showBusiness.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				showUserResults();
			}
		});
		
		view.findViewById(R.id.seller_menu2).setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				showSellerFeedback();				
			}
		});
		
		view.findViewById(R.id.btn_save_fav_seller).setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View view) {
				// The form is read only at click time: the trimmed note, plus "1" or "0" for each
				// box.
				note = noteTxt.getText().toString().trim();
				sendEmail = "0";
				sendShopEmail = "0";
				
				if(emailCheck.isChecked()){
					sendEmail = "1";
				}
				
				if(emailShopCheck.isChecked()){
					sendShopEmail = "1";
				}
				
				updateFavSeller(note, sendEmail, sendShopEmail);
			}
		});
		
		view.findViewById(R.id.btn_delete_fav_seller).setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View view) {
				// The dialog is not cancelable, so only its two buttons close it; Cancel has no
				// listener and simply dismisses.
				AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
				builder.setMessage(R.string.msg_remove_fav_seller)
				.setCancelable(false)
				.setPositiveButton(R.string.remove,
						new DialogInterface.OnClickListener() {
							public void onClick(
									DialogInterface dialog, int id) {
								removeSellerFromFavourites();
							}
						}).setNegativeButton(R.string.cancel,null);
				AlertDialog alert = builder.create();						
				alert.show();
			}
		});
		
		view.findViewById(R.id.btn_cancel_fav).setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View view) {
				getFragmentManager().popBackStack();
			}
		});
	}
	
	@Override
	public void onStop() {
		super.onStop();
		
		if(deleteFavouriteSellerTask != null){
			deleteFavouriteSellerTask.cancel(true);
		}
		
		if(updateFavouriteSellerTask != null){
			updateFavouriteSellerTask.cancel(true);
		}
		
		if(returnSavedSellersTask != null){
			returnSavedSellersTask.cancel(true);
		}
	}
	
	private void showUserResults(){
		SearchOptions options = new SearchOptions();
		// Integer.valueOf throws NumberFormatException when userId is empty or not a number.
		options.userId = Integer.valueOf(userId);
		options.action = "other_items";
		
		Bundle args = new Bundle();
		args.putBundle("search_options", options.toBundle());
		
		fragmentCallback.callFragment(new ResultsFragment(), args, false);
	}
	
	private void showSellerFeedback(){
		Bundle args = new Bundle();
		args.putString("userid", userId);

		fragmentCallback.callFragment(new SellerFragment(), args, false);
	}
	
	/**
	 * Fills the header and form only from a reply whose status is "ok"; any other status leaves
	 * them untouched.
	 */
	private Callback getFavSellerCallback = new Callback() {
		
		@Override
		public void onTaskCompleted(String result, int errorMessage) {
			if(!Utils.isEmpty(result)){
				try {
					JSONObject json = new JSONObject(result);
					
					if(json.optString("status", "").equals("ok")){
						View root = getView();
						
						TextView userName = (TextView) root.findViewById(R.id.user_name);
						ImageView userStar = (ImageView) root.findViewById(R.id.user_star);
						ImageView userShop = (ImageView) root.findViewById(R.id.user_shop);
						
						if(json.has("favourite")){
							// From here json points at the favourite object, so receive_email,
							// note and total_results below are read from it. Without a favourite
							// they come from the top-level reply, and the name line shows only "
							// ()" because the info fields stay empty.
							json = json.getJSONObject("favourite");
							info_username = json.getJSONObject("user").getString("name");
							info_rep_score = json.getJSONObject("user").getString("rep_score");
							info_user_star = json.getJSONObject("user").getString("icon");
							
							info_has_shop = json.getJSONObject("user").getString("has_active_shop");
							
							// The shop box is made visible only here, and its saved value is
							// applied only when has_shop is true.
							if(info_has_shop.equals("1")){
								has_shop = true;
								emailShopCheck.setVisibility(View.VISIBLE);
								userShop.setImageResource(R.drawable.shop);
							}
							
							// An icon value outside this list leaves the star image unchanged.
							if(info_user_star.equals("blue")){
								userStar.setImageResource(R.drawable.user_rep_blue);
								
							}else if(info_user_star.equals("gold")){
								userStar.setImageResource(R.drawable.user_rep_gold);
								
							}else if(info_user_star.equals("green")){
								userStar.setImageResource(R.drawable.user_rep_green);
								
							}else if(info_user_star.equals("red")){
								userStar.setImageResource(R.drawable.user_rep_red);
								
							}else if(info_user_star.equals("turkey")){
								userStar.setImageResource(R.drawable.user_rep_turkey);
								
							}else if(info_user_star.equals("violett")){
								userStar.setImageResource(R.drawable.user_rep_violett);
								
							}else if(info_user_star.equals("yellow")){
								userStar.setImageResource(R.drawable.user_rep_yellow);
								
							}
						}
						
						userName.setText(info_username+" ("+info_rep_score+")");
						
						if(json.has("receive_email") && json.getString("receive_email").equals("1")){
							emailCheck.setChecked(true);
						}
						
						if(has_shop){
							if(json.has("receive_shop_email") && json.getString("receive_shop_email").equals("1")){
								emailShopCheck.setChecked(true);
							}
						}
						
						if(json.has("note")){
							note = json.getString("note");
							noteTxt.setText(note);
						}
						
						// A missing total_results counts as 0, which hides the link to the
						// seller's other items.
						if(json.optInt("total_results", 0) == 0){
							showBusiness.setVisibility(View.GONE);
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
				
			}
		}
	};
	
	private Callback updateFavSellerCallback = new Callback() {
		
		@Override
		public void onTaskCompleted(String result, int errorMessage) {
			if(!Utils.isEmpty(result)){
				try {
					JSONObject json = new JSONObject(result);
					
					// Only "ok" closes the screen. Otherwise the reason is shown and the edits stay.
					if(json.optString("status", "").equals("ok")){
						getFragmentManager().popBackStack();
					} else if(json.optJSONObject("reason") != null){
						// The reason object holds one text per language; the key comes from
						// Utils.getLang, and a missing entry yields an empty string.
						Utils.showToastTop(json.optJSONObject("reason").optString(Utils.getLang(), ""), getActivity(), Toast.LENGTH_LONG);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}				
			}
		}
	};
	
	/**
	 * Shows the reason and closes the screen whatever the status. If reason is absent, the null it
	 * returns is dereferenced, the catch swallows the exception, and the screen stays open.
	 */
	private Callback removeSellerFromFavouritesCallback = new Callback() {
		
		@Override
		public void onTaskCompleted(String result, int errorMessage) {
			try {
				if(!Utils.isEmpty(result)){
					JSONObject json = new JSONObject(result);
					
					Utils.showToastTop(json.optJSONObject("reason").optString(Utils.getLang(), ""), getActivity(), Toast.LENGTH_LONG);
					getFragmentManager().popBackStack();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};
	
	private void getFavouriteSeller(){
		returnSavedSellersTask = new GetJSONResults(getActivity(), true, getFavSellerCallback, GetJSONResults.SMALL_BUFFER_SIZE);
		returnSavedSellersTask.execute("action", "return_saved_sellers",
				"c", user.key,
				"seller_id", userId);
	}
	
	private void updateFavSeller(String note, String sendEmail, String sendShopEmail){
		// Each save sends the note and both flags together, whether or not they changed.
		updateFavouriteSellerTask = new GetJSONResults(getActivity(), true, updateFavSellerCallback, GetJSONResults.SMALL_BUFFER_SIZE);
		updateFavouriteSellerTask.execute("action", "update_favourite_seller",
				"c", user.key,
				"seller_id", userId,
				"note", note, 
				"receive_email", sendEmail,
				"receive_shop_email", sendShopEmail );
	}
	
	private void removeSellerFromFavourites(){
		deleteFavouriteSellerTask = new GetJSONResults(getActivity(), true, removeSellerFromFavouritesCallback, GetJSONResults.SMALL_BUFFER_SIZE);
		deleteFavouriteSellerTask.execute("action", "delete_favourite_seller",
				"c", user.key,
				"seller_id", userId);
	}
	
}
