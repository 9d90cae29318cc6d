/*
 * Shows the signed-in user's personal details as read-only text and two disabled checkboxes,
 * fetched from the server each time the fragment starts. onViewCreated binds and disables the
 * checkboxes, onStart launches a GetJSONResults request whose reply goes to getPersDataCallback,
 * and onStop cancels the last request if one was made. The callback parses the JSON reply and
 * fills the views found under getView(), or shows the localized reason as a toast when the status
 * is not "ok".
 */
package com.belvibex.coisas;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;
import android.widget.Toast;

import org.json.JSONException;
import org.json.JSONObject;

public class PersonalDataFragment extends BaseFragment
{
	CheckBox newsletter;
	CheckBox marketing;
	
	/**
	 * Holds the latest request so onStop can cancel it; it is replaced on every start.
	 */
	GetJSONResults personalDetailsTask;
	
	/**
	 * Receives the raw reply; an empty result leaves the screen as it was, and a JSONException is
	 * only printed, so a malformed reply also changes nothing.
	 */
	private Callback getPersDataCallback = new Callback()
	{
		@Override
		public void onTaskCompleted(String result, int errorMessage)
		{
			if (!Utils.isEmpty(result))
			{
				try
				{
					JSONObject json = new JSONObject(result);
					String status = json.optString("status", "");
					if (status.equals("ok"))
					{
						JSONObject personalData = json.optJSONObject("details");
						// A reply with status "ok" but no "details" object updates nothing.
						if(personalData != null)
						{
							View root = getView();
							TextView registered_as = (TextView) root.findViewById(R.id.personal_seller_type);
							TextView name = (TextView) root.findViewById(R.id.personal_set_name);
							TextView surname = (TextView) root.findViewById(R.id.personal_set_surname);
							TextView address = (TextView) root.findViewById(R.id.personal_set_address);
							TextView postal_code = (TextView) root.findViewById(R.id.personal_set_postal_code);
							TextView locality = (TextView) root.findViewById(R.id.personal_set_locality);
							TextView country = (TextView) root.findViewById(R.id.personal_set_country);
							TextView phone = (TextView) root.findViewById(R.id.personal_set_phone);
							TextView phone2 = (TextView) root.findViewById(R.id.personal_set_phone2);
							TextView tax_number = (TextView) root.findViewById(R.id.personal_set_tax_number);
							TextView email = (TextView) root.findViewById(R.id.personal_set_email);
							
							// set personal data values
							JSONObject registeredAs = personalData.optJSONObject("registered_as");
							// registered_as is an object keyed by language code; the value under
							// Utils.getLang() is appended after the label, or nothing when the
							// object or that key is missing.
							registered_as.setText(getResources().getString(R.string.registered_as) + " " + (registeredAs != null ? registeredAs.optString(Utils.getLang(), "") : ""));
							name.setText(personalData.optString("name", ""));
							surname.setText(personalData.optString("surname", ""));
							address.setText(personalData.optString("address", ""));
							// Two parts are joined with a dash, e.g. "1000" and "001" give "1000 -
							// 001"; if both are missing the view shows " - ".
							postal_code.setText(personalData.optString("postal_code1", "") + " - " + personalData.optString("postal_code2", ""));
							locality.setText(personalData.optString("city", ""));
							country.setText(personalData.optString("country_name", ""));
							phone.setText(personalData.optString("phone", ""));
							String phone2Txt = personalData.optString("phone2", "");
							// The second phone row is hidden when the field is missing or empty
							// and made visible again otherwise, so a later refresh that brings a
							// value shows it.
							if(phone2Txt.equals(""))
								phone2.setVisibility(View.GONE);
							else
							{
								phone2.setVisibility(View.VISIBLE);
								phone2.setText(phone2Txt);
							}
							tax_number.setText(personalData.optString("tax_reg_number", ""));
							email.setText(personalData.optString("email", ""));
							//set values of newsletter and marketing subscriptions
							newsletter.setChecked(personalData.optInt("newsletter", 0) == 1);
							
							// A flag counts as on only when it equals 1; 0, any other number or a
							// missing key leaves the box unchecked.
							marketing.setChecked(personalData.optInt("marketing", 0) == 1);
						}
					}
					else
					{
						// getJSONObject throws when "reason" is missing, so the catch below takes
						// over and no toast appears.
						JSONObject reason = json.getJSONObject("reason");
						String fixedReason = reason.optString(Utils.getLang(), "");
						
						Utils.showToastTop(fixedReason, getActivity(), Toast.LENGTH_LONG);
					}
				}
				catch (JSONException e)
				{
					e.printStackTrace();
				}
			}
		}
	};
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		// pageTitle is set before super.onCreate so it already holds the title while the base
		// class's onCreate runs.
		pageTitle = getString(R.string.fragment_personal_data_title);
		
		super.onCreate(savedInstanceState);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View rootView = inflater.inflate(R.layout.fragment_personal_data, container, false);
		
		return rootView;
	}
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState)
	{
		super.onViewCreated(view, savedInstanceState);
		newsletter = (CheckBox) view.findViewById(R.id.ask_newlletter);
		marketing = (CheckBox) view.findViewById(R.id.ask_marketing);
		
		// The boxes only mirror the server's subscription flags; the user cannot toggle them here.
		newsletter.setEnabled(false);
		marketing.setEnabled(false);
	}
	
	@Override
	public void onStart()
	{
		super.onStart();
		
		// Runs on every start, so returning to the fragment fetches the data again.
		getPersonalData();
	}
	
	@Override
	public void onStop()
	{
		super.onStop();
		
		// Null until the first onStart; cancel(true) asks the pending task to stop.
		if (personalDetailsTask != null)
			personalDetailsTask.cancel(true);
	}
	
	private void getPersonalData()
	{
		personalDetailsTask = new GetJSONResults(getActivity(), true, getPersDataCallback, GetJSONResults.SMALL_BUFFER_SIZE);
		// Flat key/value pairs: the action name, then "c" carrying the user's key.
		String data[] = { "action", "personal_details", "c", user.key };
		personalDetailsTask.execute(data);
	}
}
