/*
 * Shows the winner's contact, payment and address details, which arrive as JSON strings in the
 * intent extras. Each extra is a JSON array whose elements are parsed again as arrays and turned
 * into bold-label HTML for the matching TextView. An empty payment or address hides its section,
 * while an empty contact leaves its view as laid out. A JSONException is only logged and stops
 * processing of the sections after it.
 */
package com.belvibex.coisas;

import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONException;

public class AccountMessageSaleInfoActivity extends BaseActivity {
	
	public static final String JSON_ARRAY = "json_array";

	String contact_info = "";
	String payment_info = "";
	String address_info = "";

	TextView contact_infoText;
	TextView payment_infoText;
	TextView address_infoText;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.message_more_info);
		
		Bundle extras = getIntent().getExtras();
		
		if(extras !=null)
		{
			try {
				contact_info = extras.getString("contact_info");
				payment_info = extras.getString("payment_info");
				address_info = extras.getString("address_info");
				
				// Each entry is a [label, value] pair; entries with an empty label are skipped
				if(!Utils.isEmpty(contact_info)){					
					JSONArray jsonArray  = new JSONArray(contact_info);
					contact_info = "";
					for ( int i = 0; i < jsonArray.length(); i++) {
						// Each element is read as a string and parsed again, so it may be a nested
						// array or an array-shaped string. Example: ["Phone","123"] becomes
						// <b>Phone</b> <br>123<br>.
						JSONArray jsonArray2 = new JSONArray(jsonArray.getString(i));
						
						if(!jsonArray2.getString(0).equals("")){
							contact_info += "<b>" + jsonArray2.getString(0) + "</b> <br>" + jsonArray2.getString(1) + "<br>"; 
						}						
					}
					((TextView) findViewById(R.id.txt_info_contact)).setText(Html.fromHtml(contact_info));
				}
				
				if(!Utils.isEmpty(payment_info)){
					
					JSONArray jsonArray  = new JSONArray(payment_info);
					payment_info = "";
					ImageView imagePayment;
					for ( int i = 0; i < jsonArray.length(); i++) {
						JSONArray jsonArray2 = new JSONArray(jsonArray.getString(i));
						if(!jsonArray2.getString(0).equals("")){
							
							// The first entry holds the payment method's image and name
							if(i == 0){
								// The check uses the array position, so if entry 0 has an empty
								// first value it is skipped and no later entry loads an image.
								// Element 0 is the image source and element 1 the bold method
								// name.
								imagePayment = (ImageView) findViewById(R.id.img_info_payment);
								Utils.loadImageBitmap(imagePayment, jsonArray2.getString(0).toString(), this);
								payment_info += "<b>" + jsonArray2.getString(1) + "</b> <br>"; 
							}else{
								payment_info += "<b>" + jsonArray2.getString(0) + "</b> <br>" + jsonArray2.getString(1) + "<br>";
							}
							
						}						
					}
					((TextView) findViewById(R.id.txt_info_payment)).setText(Html.fromHtml(payment_info));					
				}else{
					((LinearLayout) findViewById(R.id.info_payment_section)).setVisibility(View.GONE);
				}
				
				// Address entries use the same label/value format as contact entries.
				if(!Utils.isEmpty(address_info)){
					
					JSONArray jsonArray  = new JSONArray(address_info);
					address_info = "";
					for ( int i = 0; i < jsonArray.length(); i++) {
						JSONArray jsonArray2 = new JSONArray(jsonArray.getString(i));
						if(!jsonArray2.getString(0).equals("")){
							address_info += "<b>" + jsonArray2.getString(0) + "</b> <br>" + jsonArray2.getString(1) + "<br>"; 
						}						
					}
					((TextView) findViewById(R.id.txt_info_address)).setText(Html.fromHtml(address_info));					
				}else{
					((LinearLayout) findViewById(R.id.info_address_section)).setVisibility(View.GONE);
				}	
				
			} catch (JSONException e) {
				// Parsing stops here, so any section not yet reached keeps its laid-out state.
				e.printStackTrace();
			}
		}
		
	}
}
