/*
 * Holds one marketplace listing read from a JSON object, covering ids, prices, bid counts, flags,
 * seller details and labels that depend on the language. The JSON constructor copies each key it
 * finds into a package-visible field and keeps the field's default when the key is absent, so a
 * partial object still gives a usable instance. The full flag chooses between detail data (images,
 * attributes, seller) and the small thumbnail. Text keyed by language is picked with
 * Utils.getLang().
 */
package com.belvibex.coisas;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class Business {
	
	/**
	 * Text fields start as empty strings, not null, so callers can pass them to setText or compare
	 * them without a null check.
	 */
	String id = "", title = "", quantityLabel = "", timeLeft = "", shippingLocation = "", description = "", status = "", catPath = "",
			shippingConditions = "", paymentMethodsObject = "", sellerId = "", sellerName = "", sellerScore = "", sellerIcon = "", 
			paymentMethods = "", shippingMethod = "", thumbnail = "", attributes = "", winnerId = "";
	int bids = 0, quantity = 0;
	/**
	 * Prices stay 0 when absent, and optDouble also keeps the current value when a present value
	 * cannot be read as a number.
	 */
	double priceBuyout = 0, priceBidStart = 0, priceBidMin = 0, priceBidMax = 0, shippingValue = 0;
	boolean isActive = false, isAuction = false, isBuyNow = false, isWatched = false, shippingFree = false;
	List<String> imagesMedium = new ArrayList<String>(), imagesLarge = new ArrayList<String>();
	
	/**
	 * Leaves every field at its default; BusinessBidActivity uses it and then sets only id.
	 */
	public Business() {}
	
	/**
	 * full is true for detail data and false for summary data; keys read outside the full branch
	 * are read in both cases.
	 */
	public Business(JSONObject businessJSON, boolean full) throws JSONException {
		
		// An empty or missing object leaves all defaults in place.
		if (!Utils.isEmpty(businessJSON)) {
			
			if (businessJSON.has("auction_id")) id = businessJSON.optString("auction_id", id).toString();
			
			if (businessJSON.has("winner_id")) winnerId = businessJSON.optString("winner_id", winnerId).toString();
			
			if (businessJSON.has("bids")) bids = businessJSON.optInt("bids", bids);
			
			if (businessJSON.has("qty")) quantity = businessJSON.optInt("qty", quantity);
			
			if (businessJSON.has("title")) title = businessJSON.optString("title", title).toString();

			// location is an array of lines, joined with a newline into one string.
			if (businessJSON.has("location")) shippingLocation = Utils.fromJSONStringArrayToString(businessJSON.optJSONArray("location"), "\n");
			
			if (businessJSON.has("description")) description = businessJSON.optString("description", description).toString();

			if (businessJSON.has("buyout_price")) priceBuyout = businessJSON.optDouble("buyout_price", priceBuyout);

			if (businessJSON.has("start_price")) priceBidStart = businessJSON.optDouble("start_price", priceBidStart);

			if (businessJSON.has("max_bid")) priceBidMax = businessJSON.optDouble("max_bid", priceBidMax);

			if (businessJSON.has("minimum_bid_amount")) priceBidMin = businessJSON.optDouble("minimum_bid_amount", priceBidMin);

			if (businessJSON.has("postage_amount")) shippingValue = businessJSON.optDouble("postage_amount", shippingValue);

			// Flags arrive as numbers. Only a value read as 1 gives true, so 0, 2, a missing key
			// or a non-number (default 0) give false.
			if (businessJSON.has("is_active")) isActive = businessJSON.optInt("is_active", 0) == 1;
			
			if (businessJSON.has("is_auction")) isAuction = businessJSON.optInt("is_auction", 0) == 1;
			
			if (businessJSON.has("is_buynow")) isBuyNow = businessJSON.optInt("is_buynow", 0) == 1;
			
			if (businessJSON.has("watched")) isWatched = businessJSON.optInt("watched", 0) == 1;

			if (businessJSON.has("postage_free")) shippingFree = businessJSON.optInt("postage_free", 0) == 1;
			
			if (full) {
				
				// medium and large each become a list of strings; an images value that is not an
				// object is skipped.
				if (businessJSON.has("images")) {
					
					JSONObject objImages = businessJSON.optJSONObject("images");
					
					if (objImages != null) {
						
						if (objImages.has("medium")) imagesMedium = Utils.fromStringJSONArrayToList(objImages.optJSONArray("medium"));
							
						if (objImages.has("large")) imagesLarge = Utils.fromStringJSONArrayToList(objImages.optJSONArray("large"));
					}
				}
				
				if (businessJSON.has("attributes")) {
					
					// Kept only when attributes is an array, and then stored as that array's JSON
					// text, not parsed further.
					if (businessJSON.optJSONArray("attributes") != null)
						attributes = businessJSON.optString("attributes", attributes).toString();
				}
				
				if (businessJSON.has("user")) {
					
					JSONObject objUser = businessJSON.optJSONObject("user");

					if (objUser != null) {
						
						if (objUser.has("user_id")) sellerId = objUser.optString("user_id", sellerId);
						
						if (objUser.has("username")) sellerName = objUser.optString("username", sellerName);
						
						if (objUser.has("rep_score")) sellerScore = objUser.optString("rep_score", sellerScore);
						
						if (objUser.has("icon")) sellerIcon = objUser.optString("icon", sellerIcon);
					}
				}
				
			} else {
				
				// Summary responses carry only image_small; BusinessBidActivity builds with full
				// false and shows this thumbnail.
				if (businessJSON.has("image_small")) thumbnail = businessJSON.optString("image_small", thumbnail).toString();
			}
			
			if (businessJSON.has("payments")) paymentMethodsObject = businessJSON.optString("payments", paymentMethodsObject).toString();
			
			// Each object below holds one entry per language code, and only the entry for the
			// current language is taken. For example {"en": "New"} under condition gives status
			// "New" when getLang() returns "en"; any other language leaves status empty.
			String lang = Utils.getLang();
			
			if (businessJSON.has("payment_methods")) {
				
				JSONObject objPaymentMethods = businessJSON.optJSONObject("payment_methods");
				
				// Per language this is an array, joined with newlines like location.
				if (objPaymentMethods != null && objPaymentMethods.has(lang))
					paymentMethods = Utils.fromJSONStringArrayToString(objPaymentMethods.optJSONArray(lang), "\n");
			}
			
			if (businessJSON.has("quantity_label")) {
				
				JSONObject objQuantityLabel = businessJSON.optJSONObject("quantity_label");

				if (objQuantityLabel != null && objQuantityLabel.has(lang))
					quantityLabel = objQuantityLabel.optString(lang, quantityLabel).toString();
			}
			
			if (businessJSON.has("time_left")) {
				
				JSONObject objTimeLeft = businessJSON.optJSONObject("time_left");
				
				if (objTimeLeft != null && objTimeLeft.has(lang))
					timeLeft = objTimeLeft.optString(lang, timeLeft).toString();
			}
			
			if (businessJSON.has("shipping_conditions")) {
				
				JSONObject objShippingMethod = businessJSON.optJSONObject("shipping_conditions");
				
				if (objShippingMethod != null && objShippingMethod.has(lang))
					shippingMethod = objShippingMethod.optString(lang, shippingMethod).toString();
			}
			
			if (businessJSON.has("condition")) {

				JSONObject objStatus = businessJSON.optJSONObject("condition");

				if (objStatus != null && objStatus.has(lang))
					status = objStatus.optString(lang).toString();
			}
			
			if (businessJSON.has("shipping")) {
				
				JSONObject objShipping = businessJSON.optJSONObject("shipping");
				
				if (objShipping != null && objShipping.has(lang)) 
					shippingConditions = objShipping.optString(lang, shippingConditions).toString();
			}
			
			if (businessJSON.has("categories")) {
				
				JSONObject catsLabel = businessJSON.optJSONObject("categories");
				
				if (catsLabel != null && catsLabel.has(lang))
					catPath = catsLabel.optString(lang, catPath).toString();
			}
		}
	}
}
