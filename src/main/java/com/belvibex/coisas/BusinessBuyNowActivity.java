/*
 * Runs the buy-now checkout for a single business item. On each resume it loads the item's terms
 * for the logged-in user, or sends the user to log in first, then loads their shipping addresses.
 * It fills three spinners: quantity, payment method and shipping address. Leaving for the address
 * screen saves the chosen spinner positions and the new address id, and the refetch on return
 * restores them. A confirmed purchase hides the form and shows PayPal, MB or PS payment
 * instructions from the server's reply.
 */
package com.belvibex.coisas;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BusinessBuyNowActivity extends BaseActivity {

	/**
	 * The form and the progress bar are swapped by getBusiness and showBusiness, so only one of
	 * them is visible while a fetch runs.
	 */
	private View businessBuyNowView, progressBar;
	private Spinner quantitySpinner, paymentMethodSpinner, shippingAddressSpinner;
	private Business business;
	/**
	 * Each stays null until its request is first started; onStop checks for that.
	 */
	private GetJSONResults getBusinessTask, buyNowTask, getShippingAdressesTask;
	/**
	 * Id of the address just added on the address screen, or 0 for none. loadShippingAddresses
	 * uses it to preselect that row.
	 */
	private long newAddressId = 0;
	/**
	 * Empty until a successful purchase sets it; payWithPayPal does nothing while it is empty.
	 */
	private String winnerId = "";
	/**
	 * Spinner positions saved by addNewShippingAddress so the refetch on return can restore them.
	 */
	private int selectedQuantityPosition = 0, selectedPaymentMethodPosition = 0;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_business_buy_now);
		// Set false here; showBusiness sends its own page view with the business id once it has
		// loaded.
		autoStartGATracker = false;

		businessBuyNowView = findViewById(R.id.business_buy_now_view);
		progressBar = findViewById(R.id.progress_bar);

		business = new Business();
		business.id = getIntent().getStringExtra("auction_id");
		if (Utils.isEmpty(business.id)) {
			// finish() does not return, so the spinner lookups below still run.
			finish();
		}
		
		quantitySpinner = (Spinner) findViewById(R.id.quantity);
		paymentMethodSpinner = (Spinner) findViewById(R.id.payment_method);
		shippingAddressSpinner = (Spinner) findViewById(R.id.shipping_address);
	}

	@Override
	public void onResume() {
		super.onResume();
		// Every resume refetches, including returns from the login and address screens. That is
		// how a new address and the saved selections get applied. Once bought, the payment
		// instructions stay as they are, e.g. on return from the PayPal page.
		if (findViewById(R.id.winner_container).getVisibility() != View.VISIBLE) getBusiness();
	}

	@Override
	public void onStop() {
		super.onStop();
		// The null checks cover tasks that were never started, for example while the login screen
		// is showing.
		if (getBusinessTask != null) getBusinessTask.cancel(false);
		if (buyNowTask != null) buyNowTask.cancel(false);
		if (getShippingAdressesTask != null) getShippingAdressesTask.cancel(false);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		switch (requestCode) {
		case Constants.REQUEST_LOGIN:
			// A cancelled login leaves nothing to show, so the screen closes.
			if (resultCode == RESULT_CANCELED) {
				finish();
			} else if (!user.isAuthenticated()) {
				// onResume runs after this result, so getBusiness then sees the updated user.
				user = autoLogin();
			}
			break;
		case Constants.REQUEST_SHIPPING_ADDRESS:
			if (resultCode == RESULT_OK && data.hasExtra("address_id")) {
				// Only stored here; the refetch in onResume picks it up through
				// loadShippingAddresses.
				newAddressId = data.getLongExtra("address_id", 0);
			}
			break;
		}
	}

	/**
	 * Either opens the login screen or starts the item request. The request arguments are
	 * key/value pairs, with the user's key sent under "c". The reply goes to getBusinessCallback.
	 */
	private void getBusiness() {
		if (!user.isAuthenticated()) {
			// Request user login
			Utils.LogWarn("business buy now", "get business: request login");
			Intent intent = new Intent(this, LoginActivity.class);
			startActivityForResult(intent, Constants.REQUEST_LOGIN);
		} else {
			// Hides the form until showBusiness reveals it again.
			progressBar.setVisibility(View.VISIBLE);
			businessBuyNowView.setVisibility(View.GONE);
			getBusinessTask = new GetJSONResults(this, false, getBusinessCallback);
			getBusinessTask.execute(new String[] { "action", "buy_now_item_conditions", "auction_id", business.id, "c", user.key });
		}
	}

	/**
	 * Called from getBusinessCallback only after the item has passed its checks. The reply goes to
	 * getShippingAddressesCallback.
	 */
	private void getShippingAddresses() {
		getShippingAdressesTask = new GetJSONResults(this, false, getShippingAddressesCallback);
		getShippingAdressesTask.execute(new String[] { "action", "shipping_addresses", "c", user.key });
	}

	/**
	 * Fills the form from the freshly parsed business and reveals it. A cached thumbnail is shown
	 * at once; otherwise it is loaded into the view.
	 */
	private void showBusiness() {
		// Image thumbnail
		ImageView imageView = (ImageView) findViewById(R.id.image);
		Bitmap bitmap = Utils.getImageBitmap(business.thumbnail);
		if (bitmap == null) {
			Utils.loadImageBitmap(imageView, business.thumbnail, this);
		} else {
			imageView.setImageBitmap(bitmap);
		}

		// Title
		((TextView) findViewById(R.id.title)).setText(business.title);

		// Price
		((TextView) findViewById(R.id.price)).setText(Utils.numberToCurrency(this, business.priceBuyout));

		// Shipping costs
		((TextView) findViewById(R.id.shipping_costs)).setText(business.shippingFree ? getString(R.string.shipping_costs_free) : Utils.numberToCurrency(this, business.shippingValue));

		// Total price
		((TextView) findViewById(R.id.total_costs)).setText(Utils.numberToCurrency(this, business.priceBuyout + business.shippingValue));

		// Quantity
		quantitySpinner.setAdapter(new QuantityAdapter(this, business.quantity));
		// The quantity adapter's item id is the quantity itself, so the id can be passed straight
		// to updateTotalPrice.
		quantitySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {
				updateTotalPrice(id); 
			}
			@Override
			public void onNothingSelected(AdapterView<?> parentView) { }
		});
		// With a single unit there is nothing to choose. QuantityAdapter also drops the arrow
		// drawable in that case.
		if (business.quantity == 1) {
			quantitySpinner.setClickable(false);
		}
		// The saved position is restored only if it still fits the current stock, e.g. a saved
		// position 4 is ignored when the quantity has dropped to 3.
		if (business.quantity > 0 && selectedQuantityPosition >= 0 && selectedQuantityPosition < business.quantity) {
			quantitySpinner.setSelection(selectedQuantityPosition);
		}

		progressBar.setVisibility(View.GONE);
		businessBuyNowView.setVisibility(View.VISIBLE);

		// GA Tracker
		gaTracker.sendView(new String[] { pageTitle, business.id });
	}

	/**
	 * Also called from confirmBuyNow with a null view when no address is chosen. The saved
	 * positions are restored by the refetch when this screen resumes.
	 */
	public void addNewShippingAddress(View v) {
		selectedQuantityPosition = quantitySpinner.getSelectedItemPosition();
		selectedPaymentMethodPosition = paymentMethodSpinner.getSelectedItemPosition();
		// Cleared first so that an add that is cancelled leaves the first address row selected.
		newAddressId = 0;
		Intent intent = new Intent(this, AddNewAddressActivity.class);
		startActivityForResult(intent, Constants.REQUEST_SHIPPING_ADDRESS);
	}

	/**
	 * Unit price times quantity, plus shipping counted once. For example, a price of 10, quantity
	 * 3 and shipping 5 give 10*3+5 = 35.
	 */
	private void updateTotalPrice(long quantity) {
		((TextView) findViewById(R.id.total_costs)).setText(Utils.numberToCurrency(this, (business.priceBuyout * (int) quantity) + business.shippingValue));
	}

	/**
	 * The checks run in order: a payment id of "0" opens the payment spinner, then an address id
	 * of "0" opens the add-address screen, and only then is the purchase sent. The quantity sent
	 * is the selected item id, which is the unit count.
	 */
	public void confirmBuyNow(View v) {
		String qty = String.valueOf(quantitySpinner.getSelectedItemId());
		String paymentId = String.valueOf(paymentMethodSpinner.getSelectedItemId());
		// Without an adapter (addresses not loaded yet, or their request failed) no address is chosen.
		String addressId = String.valueOf(shippingAddressSpinner.getAdapter() == null ? 0 : shippingAddressSpinner.getSelectedItemId());

		if (paymentId.equals("0")) {
			paymentMethodSpinner.performClick();
		} else if (addressId.equals("0")) {
			addNewShippingAddress(null);
		} else {
			// Reply goes to buyNowCallback.
			buyNowTask = new GetJSONResults(this, true, buyNowCallback);
			buyNowTask.execute(new String[] { "action", "buy_now_confirm", "auction_id", business.id, "qty", qty, "payment_id", paymentId, "address_selected", addressId, "c", user.key });
		}
	}

	/**
	 * Opens the PayPal page with the winner id appended to the API URL, with JavaScript allowed.
	 */
	public void payWithPayPal(View v) {
		if (!Utils.isEmpty(winnerId)) {
			Intent intent = new Intent(this, WebActivity.class);
			intent.putExtra("web_url", Constants.getPayPalApiUrl() + winnerId + "&and=1");
			intent.putExtra("allow_js", true);
			intent.putExtra("page_title", pageTitle);
			intent.putExtra("page_subtitle", getString(R.string.pay_with_paypal));
			startActivity(intent);
		}
	}

	public void closeScreen(View v) {
		this.finish();
	}

	/**
	 * Handles the purchase reply. A "failed" status shows the reason in the current language. "ok"
	 * swaps the form for the winner panel, which also stops onResume from refetching. Any other
	 * status ends the screen.
	 */
	private com.belvibex.coisas.Callback buyNowCallback = new com.belvibex.coisas.Callback() {
		@Override
		public void onTaskCompleted(String response, int errorMsg) {
			if (errorMsg > 0) {
				showErrorMessage(errorMsg, null);
				return;
			}
			try {
				JSONObject jsonResult = new JSONObject(response);
				if (jsonResult != null) {
					String status = jsonResult.optString("status", "").toString();
					String message = "";
					if (jsonResult.optJSONObject("reason") != null) {
						message = jsonResult.optJSONObject("reason").optString(Utils.getLang(), "").toString();
					}

					if (status.equals("failed")) {
						showErrorMessage(message, null);
					} else if (status.equals("ok")) {
						
						if (jsonResult.optJSONObject("ok_message") != null) {
							((TextView) findViewById(R.id.ok_message)).setText(jsonResult.optJSONObject("ok_message").optString(Utils.getLang(), "").toString());
						}
						
						winnerId = jsonResult.optString("winner_id", "").toString();

						findViewById(R.id.buy_now_container).setVisibility(View.GONE);
						findViewById(R.id.winner_container).setVisibility(View.VISIBLE);

						// Only the first flag found equal to 1 is used, checked in the order
						// PayPal, MB, PS. The MB and PS panels stay hidden if "mb_ps_codes" is
						// missing.
						if (jsonResult.optInt("use_paypal", 0) == 1) {
							findViewById(R.id.payment_paypal).setVisibility(View.VISIBLE);
						} else if (jsonResult.optInt("use_mb_instructions", 0) == 1) {
							JSONObject referenceData = jsonResult.optJSONObject("mb_ps_codes");
							if (referenceData != null) {
								((TextView) findViewById(R.id.mb_entity)).setText(referenceData.optString("entity", "").toString());
								((TextView) findViewById(R.id.mb_reference)).setText(referenceData.optString("reference", "").toString());
								((TextView) findViewById(R.id.mb_value)).setText(Utils.numberToCurrency(BusinessBuyNowActivity.this, referenceData.optDouble("value", 0)));
								findViewById(R.id.payment_mb).setVisibility(View.VISIBLE);
							}
						} else if (jsonResult.optInt("use_ps_instructions", 0) == 1) {
							JSONObject referenceData = jsonResult.optJSONObject("mb_ps_codes");
							if (referenceData != null) {
								((TextView) findViewById(R.id.ps_reference)).setText(referenceData.optString("reference", "").toString());
								((TextView) findViewById(R.id.ps_value)).setText(Utils.numberToCurrency(BusinessBuyNowActivity.this, referenceData.optDouble("value", 0)));

								JSONObject instructionsObj = jsonResult.optJSONObject("instructions");
								if (instructionsObj != null) {
									((TextView) findViewById(R.id.ps_instructions)).setText(instructionsObj.optString(Utils.getLang(), "").toString());
								}
								findViewById(R.id.payment_ps).setVisibility(View.VISIBLE);
							}
						}
					} else {
						showEndDialog(R.string.unable_to_read_business_data);
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	};

	/**
	 * Parses the item conditions and decides whether the checkout can go on. The business is reset
	 * before parsing, so a parse failure leaves its id empty and ends in the "unable to see"
	 * dialog.
	 */
	private com.belvibex.coisas.Callback getBusinessCallback = new com.belvibex.coisas.Callback() {
		@Override
		public void onTaskCompleted(String response, int errorMsg) {
			if (errorMsg > 0) {
				showErrorMessage(errorMsg, null);
			} else {
				business = new Business();
				try {
					JSONObject jsonResult = new JSONObject(response);
					if (jsonResult != null) {
						String status = jsonResult.optString("status", "").toString();
						if (status.equals("failed")) {
							JSONObject reason = jsonResult.optJSONObject("reason");
							// Uses the server's reason in the current language, or the generic
							// text when the reason or that language is missing.
							showEndDialog(reason == null ? getString(R.string.unable_to_see_business) : reason.optString(Utils.getLang(), getString(R.string.unable_to_see_business)).toString());
							return;
						}
						JSONObject itemObj = jsonResult.optJSONObject("item");
						if (itemObj != null) {
							business = new Business(itemObj, false);

							if (itemObj.has("payments")) {
								// Payment methods are filled in while parsing, before the item
								// checks below.
								loadPaymentMethods(itemObj.optJSONObject("payments"));
							}
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}

				if (Utils.isEmpty(business.id)) {
					showEndDialog(R.string.unable_to_see_business);
				} else if (!business.isActive || business.quantity < 1) {
					showEndDialog(R.string.message_business_closed);
				} else {
					// Addresses are requested before the form is shown; their spinner is filled in
					// later when the reply arrives.
					getShippingAddresses();
					showBusiness();
				}
			}
		}
	};	

	/**
	 * On a parse error the address spinner keeps whatever adapter it had. If none was ever set,
	 * confirmBuyNow treats the address as 0.
	 */
	private com.belvibex.coisas.Callback getShippingAddressesCallback = new com.belvibex.coisas.Callback() {
		@Override
		public void onTaskCompleted(String response, int errorMsg) {
			if (errorMsg > 0) {
				showErrorMessage(errorMsg, null);
			} else  {
				try {
					JSONObject jsonResult = new JSONObject(response);
					loadShippingAddresses(jsonResult);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
	};

	/**
	 * Builds the address list with the default address first, then the shipping addresses. For
	 * example, a default address plus shipping ids 7 and 12 with newAddressId 12 gives the rows
	 * [default, 7, 12] and selects position 2.
	 */
	private void loadShippingAddresses(JSONObject shippingAddressesObj) {
		if (shippingAddressesObj != null) {
			List<Address> shippingAddresses = new ArrayList<Address>();
			// Stays 0 (the first row) unless a shipping entry matches a newly added newAddressId.
			// With several matches the last one wins.
			int selected = 0;

			JSONArray defaultArr = shippingAddressesObj.optJSONArray("default");
			if (!Utils.isEmpty(defaultArr) && !Utils.isEmpty(defaultArr.optJSONObject(0))) {
				// Without an "id_address" the default address gets id -1, so it still counts as a
				// chosen address in confirmBuyNow.
				shippingAddresses.add(new Address(defaultArr.optJSONObject(0), -1));	
			}

			JSONArray shippingArr = shippingAddressesObj.optJSONArray("shipping");
			if (!Utils.isEmpty(shippingArr)) {
				for (int i = 0, l = shippingArr.length(); i < l; i++) {
					// A shipping entry without an "id_address" gets id 0. It is then drawn as a
					// name-only row, and confirmBuyNow treats it as no address.
					Address addressObj = new Address(shippingArr.optJSONObject(i), 0);
					shippingAddresses.add(addressObj);
					if (newAddressId != 0 && addressObj.id == newAddressId) {
						selected = (shippingAddresses.size() - 1);
					}
				}
			}

			// Place spinner or button
			if (shippingAddresses.size() == 0) {
				// With no addresses, only the add-address button is shown. The empty adapter is
				// still set below.
				shippingAddressSpinner.setVisibility(View.GONE);
				findViewById(R.id.add_new_address).setVisibility(View.GONE);
				findViewById(R.id.button_shipping_address).setVisibility(View.VISIBLE);
			} else {
				findViewById(R.id.button_shipping_address).setVisibility(View.GONE);
				shippingAddressSpinner.setVisibility(View.VISIBLE);
				findViewById(R.id.add_new_address).setVisibility(View.VISIBLE);
			}

			// Show shipping addresses
			shippingAddressSpinner.setAdapter(new ShippingAddressAdapter(this, shippingAddresses));
			shippingAddressSpinner.setSelection(selected);
		}
	}

	/**
	 * Fields start empty, and any key missing from the JSON keeps that empty value.
	 */
	private class Address {
		long id = 0;
		String name = "", address = "", city = "", state = "", countryName = "", postalCode = "";

		public Address() {
			// Empty address
		}

		public Address(JSONObject obj, long defaultId) {
			if (obj != null) {
				id = obj.optLong("id_address", defaultId);
				name = obj.optString("name", name).toString();
				address = obj.optString("address", address).toString();
				city = obj.optString("city", city).toString();
				state = obj.optString("state", state).toString();
				countryName = obj.optString("country_name", countryName).toString();
				postalCode = obj.optString("postal_code", postalCode).toString();
			}
		}
	}

	/**
	 * getView draws the closed spinner as a label plus the name and street lines, hiding empty
	 * ones. getDropDownView draws the full address.
	 */
	private class ShippingAddressAdapter extends BaseAdapter {
		List<Address> list;
		LayoutInflater inflater;

		public ShippingAddressAdapter(Context context, List<Address> list) {
			this.list = new ArrayList<Address>();
			inflater = getLayoutInflater();
			// The list passed in replaces the empty one made above; no copy is kept.
			this.list = list;
		}

		@Override
		public int getCount() {
			return list.size();
		}

		@Override
		public Address getItem(int position) {
			// Out of range positions give an empty address with id 0, so getItemId returns 0 for
			// them.
			Address item = new Address();
			if (getCount() > 0 && position >= 0 && position < getCount()) {
				item = list.get(position);
			}
			return item;
		}

		@Override
		public long getItemId(int position) {
			return getItem(position).id;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View item = inflater.inflate(R.layout.spinner_3line_item, null);

			((TextView) item.findViewById(R.id.text1)).setText(R.string.label_select_shipping_address);
			
			Address itemObj = getItem(position);
			TextView itemName = ((TextView) item.findViewById(R.id.text2));
			itemName.setVisibility(itemObj.name.length() > 0 ? View.VISIBLE : View.GONE);
			itemName.setText(itemObj.name);
			TextView itemAddress = ((TextView) item.findViewById(R.id.text3));
			itemAddress.setVisibility(itemObj.address.length() > 0 ? View.VISIBLE : View.GONE);
			itemAddress.setText(itemObj.address);

			return item;
		}

		@Override
		public View getDropDownView(int position, View convertView, ViewGroup parent) {
			View item;
			Address itemObj = getItem(position);

			// Rows with id 0 show only their name in the simple layout.
			if (itemObj.id == 0) {
				item = inflater.inflate(R.layout.simple_dropdown_item, parent, false);
				((TextView) item.findViewById(R.id.text1)).setText(itemObj.name);
			} else {
				item = inflater.inflate(R.layout.address_item, parent, false);
				((TextView) item.findViewById(R.id.name)).setText(itemObj.name);
				((TextView) item.findViewById(R.id.address)).setText(itemObj.address);
				((TextView) item.findViewById(R.id.postal_code)).setText(itemObj.postalCode + " " + itemObj.city);
				((TextView) item.findViewById(R.id.state)).setText(itemObj.state);
				((TextView) item.findViewById(R.id.country)).setText(itemObj.countryName);
			}

			return item;
		}
	}

	/**
	 * Row 0 is a prompt entry built from the empty constructor. Server methods follow in the order
	 * the JSON object returns its keys, with each array's entries in order. Methods marked fake
	 * are left out.
	 */
	private void loadPaymentMethods(JSONObject paymentsObj) {
		if (paymentsObj != null) {
			List<PaymentMethod> paymentMethods = new ArrayList<PaymentMethod>();
			PaymentMethod paymentMethod = new PaymentMethod();
			paymentMethod.name = getString(R.string.select_payment_method);
			paymentMethods.add(paymentMethod);

			PaymentMethod paymentObj;
			for (@SuppressWarnings("rawtypes") Iterator iter = paymentsObj.keys(); iter.hasNext();) {
				JSONArray typeArr = paymentsObj.optJSONArray((String) iter.next());
				if (typeArr != null) {
					for (int i = 0, l = typeArr.length(); i < l; i++) {
						paymentObj = new PaymentMethod(typeArr.optJSONObject(i));
						if (!paymentObj.isFake) {
							Utils.LogDebug("payment method added", paymentObj.name);
							paymentMethods.add(paymentObj);
						}
					}
				}
			}

			paymentMethodSpinner.setAdapter(new PaymentMethodAdapter(this, paymentMethods));
			// Restores the position saved before leaving for the address screen, when it still
			// exists in the new list.
			if (paymentMethods.size() > 0 && selectedPaymentMethodPosition >= 0 && selectedPaymentMethodPosition < paymentMethods.size()) {
				paymentMethodSpinner.setSelection(selectedPaymentMethodPosition);
			}
		}
	}

	private class PaymentMethodAdapter extends BaseAdapter {
		Context context;
		List<PaymentMethod> list = new ArrayList<PaymentMethod>();
		LayoutInflater inflater = getLayoutInflater();

		public PaymentMethodAdapter(Context context, List<PaymentMethod> list) {
			this.context = context;
			this.list = list;
		}

		@Override
		public int getCount() {
			return list.size();
		}

		@Override
		public PaymentMethod getItem(int position) {
			// Out of range positions give an empty payment method.
			PaymentMethod item = new PaymentMethod();
			if (getCount() > 0 && position >= 0 && position < getCount()) {
				item = list.get(position);
			}
			return item;
		}

		@Override
		public long getItemId(int position) {
			return getItem(position).id;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// The closed spinner shows a fixed label over the chosen method's name; the name line
			// is hidden when it is empty.
			View item = inflater.inflate(R.layout.spinner_2line_item, null);

			((TextView) item.findViewById(R.id.text1)).setText(R.string.label_select_payment_method);

			PaymentMethod itemObj = getItem(position);
			TextView selected =  ((TextView) item.findViewById(R.id.text2));
			selected.setVisibility(itemObj.name.length() > 0 ? View.VISIBLE : View.GONE);
			selected.setText(itemObj.name);

			return item;
		}

		@Override
		public View getDropDownView(int position, View convertView, ViewGroup parent) {
			View item = inflater.inflate(R.layout.payment_item, parent, false);

			PaymentMethod itemObj = getItem(position);

			ImageView image = (ImageView) item.findViewById(R.id.image);
			// The logo is loaded into the row's image view with the context given to the adapter.
			Utils.loadImageBitmap(image, itemObj.logo, context);

			((TextView) item.findViewById(R.id.label)).setText(itemObj.name);
			((TextView) item.findViewById(R.id.value)).setText(itemObj.description);

			return item;
		}
	}

	/**
	 * Offers the quantities 1 to qty. For example, qty 3 gives [1, 2, 3]. Each item id is the
	 * quantity itself, so position 2 has id 3, and an out of range position gives 0. A qty below 1
	 * leaves the list empty.
	 */
	private class QuantityAdapter extends BaseAdapter {
		List<Long> list = new ArrayList<Long>();
		LayoutInflater inflater = getLayoutInflater();
		int quantity = 0;

		public QuantityAdapter(Context context, int qty) {
			quantity = qty;
			if (quantity >= 1) {
				for (int i = 0; i < quantity; i++) {
					list.add((long) i + 1);
				}
			}
		}

		@Override
		public int getCount() {
			return list.size();
		}

		@Override
		public Long getItem(int position) {
			Long item = (long) 0;
			if (getCount() > 0 && position >= 0 && position < getCount()) {
				item = list.get(position);
			}
			return item;
		}

		@Override
		public long getItemId(int position) {
			return getItem(position);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View item = inflater.inflate(R.layout.simple_spinner_item, parent, false);

			// Remove drawable if there is only 1 available
			if (quantity < 2) ((TextView) item).setCompoundDrawables(null, null, null, null);

			((TextView) item).setText("x " + String.valueOf(getItem(position).longValue()));

			return item;
		}

		@Override
		public View getDropDownView(int position, View convertView, ViewGroup parent) {
			// Uses the platform's single-choice dialog row for each quantity.
			View item = inflater.inflate(android.R.layout.select_dialog_singlechoice, parent, false);
			((TextView) item.findViewById(android.R.id.text1)).setText(String.valueOf(getItem(position).longValue()));
			return item;
		}
	}	

}
