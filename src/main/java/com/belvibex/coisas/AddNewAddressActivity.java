/*
 * Shows a form for adding or editing a shipping address and sends it to the server. An address id
 * above zero in the launching intent switches to edit mode. In that mode getAddress loads the
 * saved address and its callback fills the form. The save button copies the trimmed field values
 * into the underscore fields, then saveOrUpdateAddress sends them with the user key. Its callback
 * shows the server's message and, after a successful save, finishes with the address id as the
 * result. The country spinner decides which postal code layout is visible.
 */
package com.belvibex.coisas;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import org.json.JSONException;
import org.json.JSONObject;

public class AddNewAddressActivity extends BaseActivity {

	/**
	 * Key of the result extra set by closeAndReturnAddressId; the incoming id is read under a
	 * different key, "addressId".
	 */
	public static final String ADDRESS_ID = "address_id";

	TextView firstname;
	TextView surname;
	TextView address;
	TextView postalcode1;
	TextView postalcode2;
	TextView postalcode3;
	TextView city;
	TextView state;
	LinearLayout pcodePT;
	LinearLayout pcodeNotPT;

	Button button_save;

	/**
	 * Zero means a new address; after each save it is replaced by any id the server returns.
	 */
	long addressId = 0;
	String _firstname;
	String _lastname;
	String _name;
	String _address;
	String _postalcode1;
	String _postalcode2;
	String _postalcode;
	String _location;
	/**
	 * These defaults are used until the spinner reports a selection; _countryId "2033" is the only
	 * value that shows the two-part postal code layout.
	 */
	String _country = "Portugal";
	String _countryId = "2033";
	String _state;

	boolean editMode = false;

	private Spinner spinner;
	/**
	 * These are parallel arrays: the name at a spinner position pairs with the id at the same
	 * index, which onItemSelected relies on.
	 */
	private String[] countriesNames;
	private String[] countriesId;
	ArrayAdapter<String> countriesAdapter;

	GetJSONResults getShippingAddressTask;
	GetJSONResults saveShippingAddressTask;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_add_new_address);

		firstname = (TextView) findViewById(R.id.firstname);
		surname = (TextView) findViewById(R.id.surname);
		address = (TextView) findViewById(R.id.address);
		postalcode1 = (TextView) findViewById(R.id.pcode1);
		postalcode2 = (TextView) findViewById(R.id.pcode2);
		postalcode3 = (TextView) findViewById(R.id.pcode1a);
		city = (TextView) findViewById(R.id.city);
		state = (TextView) findViewById(R.id.state);
		pcodePT = (LinearLayout) findViewById(R.id.pcodePT);
		pcodeNotPT = (LinearLayout) findViewById(R.id.pcodeNOTPT);

		addressId = getIntent().getLongExtra("addressId", 0);

		spinner = (Spinner) findViewById(R.id.country_spinner);
		countriesNames = getResources().getStringArray(R.array.countries_list);
		countriesId = getResources().getStringArray(R.array.countries_list_id);
		countriesAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, countriesNames);
		countriesAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinner.setAdapter(countriesAdapter);
		spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
				_country = spinner.getSelectedItem().toString();
				_countryId = countriesId[pos];

				// Any id other than "2033" hides the two-part fields and shows the single field
				// postalcode3.
				if (_countryId.equals("2033")) {
					pcodePT.setVisibility(View.VISIBLE);
					pcodeNotPT.setVisibility(View.GONE);
				} else {
					pcodePT.setVisibility(View.GONE);
					pcodeNotPT.setVisibility(View.VISIBLE);
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {

			}
		});

		button_save = (Button) findViewById(R.id.button_save);
		button_save.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				_firstname = firstname.getText().toString().trim();
				_lastname = surname.getText().toString().trim();
				// Both names must be non-empty to build a full name, e.g. "x" and "y" give "x y",
				// while "x" and "" give "".
				_name = (!_firstname.equals("") && !_lastname.equals("")) ? (_firstname + " " + _lastname) : "";
				_address = address.getText().toString().trim();
				_postalcode1 = postalcode1.getText().toString().trim();
				_postalcode2 = postalcode2.getText().toString().trim();
				// A two-part code is kept only when the first part has at least four characters
				// and the second at least three. For example, "1000" and "100" give "1000-100",
				// while "100" and "100" give "", which is still sent.
				_postalcode = (!_postalcode1.equals("") && !_postalcode2.equals("") && _postalcode1.length() >= 4 && _postalcode2.length() >= 3) ? (_postalcode1 + "-" + _postalcode2) : "";
				_location = city.getText().toString().trim();
				_state = state.getText().toString().trim();
				_country = spinner.getSelectedItem().toString();

				// When the selected country is not the first list entry, the single field
				// postalcode3 replaces the two-part code, even if both parts were filled.
				if (countriesAdapter.getPosition(_country) != 0) {
					_postalcode = postalcode3.getText().toString().trim();
				}

				saveOrUpdateAddress();

			}

		});

		// With no id in the intent the form starts empty, and a save sends id_address "0".
		if (addressId > 0) {
			editMode = true;
			// BaseActivity.onStart shows pageTitle.
			pageTitle = getResources().getString(R.string.edit_address);
			getAddress();
		}
	}

	@Override
	protected void onStop() {

		super.onStop();

		// Both requests are cancelled whenever the activity stops, including a save still in
		// progress. A load not yet finished starts again in onRestart.
		if (getShippingAddressTask != null && getShippingAddressTask.getStatus() != AsyncTask.Status.FINISHED) {
			getShippingAddressTask.cancel(true);
		}

		if (saveShippingAddressTask != null) {
			saveShippingAddressTask.cancel(true);
		}

	}

	@Override
	protected void onRestart() {
		super.onRestart();
		if (getShippingAddressTask != null && getShippingAddressTask.isCancelled()) {
			getAddress();
		}
	}

	private void saveOrUpdateAddress() {
		// The params are a flat list of alternating names and values; "country" carries the id
		// from countriesId and "country_name" the shown name.
		String[] params = { "action", "save_shipping_address", "c", user.key, "id_address", String.valueOf(addressId), "name", _name, "firstname", _firstname, "lastname", _lastname,
				"address", _address, "postal_code", _postalcode, "location", _location, "state", _state, "country", _countryId, "country_name", _country, };

		// The task is kept in a field so that onStop can cancel it.
		saveShippingAddressTask = new GetJSONResults(this, true, saveOrUpdateCallback, GetJSONResults.SMALL_BUFFER_SIZE);
		saveShippingAddressTask.execute(params);
	}

	private Callback saveOrUpdateCallback = new Callback() {

		@Override
		public void onTaskCompleted(String result, int errorCode) {
			// An empty reply is ignored, leaving the form open with no message.
			if (!Utils.isEmpty(result)) {

				String savedMsg = "";

				try {
					JSONObject json = new JSONObject(result);

					if (json.optJSONObject("reason") != null) {
						// The message is looked up in the reason object by the current language
						// code; it stays empty if either is missing.
						savedMsg = json.optJSONObject("reason").optString(Utils.getLang(), "").toString();
					}

					if (json.optString("status", "").equals("ok")) {

						if (addressId > 0) {
							gaTracker.sendEvent("edit address", "success");
						} else {
							gaTracker.sendEvent("add new address", "success");
						}

						AlertDialog.Builder builder = new AlertDialog.Builder(AddNewAddressActivity.this);
						// The dialog can't be cancelled, so this path closes the activity only
						// through OK.
						builder.setMessage(savedMsg).setCancelable(false).setPositiveButton("OK", new DialogInterface.OnClickListener() {
							public void onClick(@SuppressWarnings("unused") final DialogInterface dialog, @SuppressWarnings("unused") final int id) {
								closeAndReturnAddressId();
							}
						});
						AlertDialog alert = builder.create();
						alert.show();
					} else {

						if (addressId > 0) {
							gaTracker.sendEvent("edit address", "failed");
						} else {
							gaTracker.sendEvent("add new address", "failed");
						}

						Utils.showToastTop(savedMsg, AddNewAddressActivity.this, Toast.LENGTH_LONG);
					}

					// Runs on success and failure alike, after the dialog is shown but before OK
					// is tapped. closeAndReturnAddressId therefore sees the server's id, or the
					// one it had if none came back, so a retry still updates the edited address.
					addressId = json.optLong("address_id", addressId);
				} catch (JSONException e) {
					e.printStackTrace();
					Utils.showToastTop(getString(R.string.generic_error_message), AddNewAddressActivity.this, Toast.LENGTH_LONG);
				}
			}
		}
	};

	private void closeAndReturnAddressId() {
		// With no id the activity finishes without setting a result, so the caller gets the
		// default cancelled result.
		if (addressId > 0) {
			Intent intent = new Intent();
			intent.putExtra(ADDRESS_ID, addressId);
			setResult(Activity.RESULT_OK, intent);
		}

		finish();
	}

	private void getAddress() {
		String[] params = { "action", "shipping_address", "c", user.key, "id", String.valueOf(addressId) };

		// The load task is kept in a field so that onStop can cancel it and onRestart can check
		// whether it was cancelled.
		getShippingAddressTask = new GetJSONResults(this, true, getAddrDataCallback, GetJSONResults.SMALL_BUFFER_SIZE);
		getShippingAddressTask.execute(params);
	}

	private Callback getAddrDataCallback = new Callback() {

		@Override
		public void onTaskCompleted(String result, int errorMessage) {
			if (!Utils.isEmpty(result)) {
				try {
					JSONObject json = new JSONObject(result);
					if (json.has("status") && json.getString("status").equals("ok")) {
						if (json.has("address")) {
							JSONObject ArrAddress = json.getJSONObject("address");

							firstname.setText(ArrAddress.optString("firstname").toString());
							surname.setText(ArrAddress.optString("surname").toString());
							address.setText(ArrAddress.optString("address").toString());
							postalcode1.setText(ArrAddress.optString("postal_code1").toString());
							postalcode2.setText(ArrAddress.optString("postal_code2").toString());
							city.setText(ArrAddress.optString("city").toString());
							state.setText(ArrAddress.optString("state").toString());

							String country = ArrAddress.optString("country_name").toString();
							// An address with no country name keeps the current country, which is
							// the default until the spinner reports a selection.
							if (country.equals("")) {
								country = _country;
							}

							int spinnerPosition = countriesAdapter.getPosition(country);
							spinner.setSelection(spinnerPosition);

							// Any country but the first list entry uses the single postal code
							// field, filled from postal_code rather than from the two parts.
							if (spinnerPosition != 0) {
								pcodePT.setVisibility(View.GONE);
								pcodeNotPT.setVisibility(View.VISIBLE);

								postalcode3.setText(ArrAddress.optString("postal_code").toString());
							}

						}
					} else {
						// Here reason and the language key are required; if either is missing, the
						// JSONException is only printed and no message is shown.
						Utils.showToastTop(json.getJSONObject("reason").getString(Utils.getLang()), AddNewAddressActivity.this, Toast.LENGTH_LONG);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}

	};
}
