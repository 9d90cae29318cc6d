/*
 * Picker screen for two feedback settings: which source of feedback to view and which rating to
 * filter by. The current choices arrive as the "view" and "filter" extras. onCreate shows the
 * marker image beside each current choice and falls back to the first option for any value it does
 * not recognise. Each view and filter handler logs an event and returns an intent with the new
 * value for its own setting and the unchanged value of the other. It then finishes the activity
 * with RESULT_OK.
 */
package com.belvibex.coisas;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

public class FeedbackFilterActivity extends BaseActivity {
	
	String fdbck_userId = "";
	String fdbck_filter = "";
	/**
	 * Current rating filter from the extras; it stays empty when no extras were passed, and the
	 * view handlers return it unchanged.
	 */
	String fdbck_filter_sel = "";
	String fdbck_filter_all = "all";
	String filter_positive = "positive";
	String filter_negative = "negative";
	String filter_neutral = "neutral";
	
	String fdbck_view = "";
	/**
	 * Current view choice from the extras; it stays empty without extras, and the filter handlers
	 * return it unchanged.
	 */
	String fdbck_view_sel = "";
	String view_all = "all";
	String view_from_buyers = "from_buyers";
	String view_from_sellers = "from_sellers";
	String view_left = "left";
	
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_feedback_filter);
        
        ImageView imgView;
        ImageView filterView;
        
    	Bundle extras = getIntent().getExtras();
        if(extras != null){
        	fdbck_view_sel = extras.getString("view");
        	fdbck_filter_sel = extras.getString("filter");
        	
        	// For example, view "left" marks img_view4, while "all" or any unknown value marks
        	// img_view1.
        	if(fdbck_view_sel.equals(view_from_buyers)){
        		imgView = (ImageView) findViewById(R.id.img_view2);
            }
        	else if(fdbck_view_sel.equals(view_from_sellers)){
        		imgView = (ImageView) findViewById(R.id.img_view3);
            }
        	else if(fdbck_view_sel.equals(view_left)){
        		imgView = (ImageView) findViewById(R.id.img_view4);
            }
        	else{
        		imgView = (ImageView) findViewById(R.id.img_view1);
            }
        	imgView.setVisibility(View.VISIBLE);
        	
        	// The same mapping for ratings: "positive" marks img_filter2, and "all" or any unknown
        	// value marks img_filter1.
        	if(fdbck_filter_sel.equals(filter_positive)){
        		filterView = (ImageView) findViewById(R.id.img_filter2);
            }
        	else if(fdbck_filter_sel.equals(filter_negative)){
        		filterView = (ImageView) findViewById(R.id.img_filter3);
            }
        	else if(fdbck_filter_sel.equals(filter_neutral)){
        		filterView = (ImageView) findViewById(R.id.img_filter4);
            }
        	else{
        		filterView = (ImageView) findViewById(R.id.img_filter1);
            }
        	filterView.setVisibility(View.VISIBLE);
        }	
        
    }
	
	/**
	 * Returns view "all" with the incoming filter unchanged; view2 to view4 follow the same
	 * pattern with the other view values.
	 */
	public void view1(View v){
		gaTracker.sendEvent("filter feedback", "from all");
		Intent intent = new Intent();
		intent.putExtra("view", view_all);
		intent.putExtra("filter", fdbck_filter_sel);
		setResult(Activity.RESULT_OK, intent);
    	finish();
    }
	
	public void view2(View v){
		gaTracker.sendEvent("filter feedback", "from buyers");
		Intent intent = new Intent();
		intent.putExtra("view", view_from_buyers);
		intent.putExtra("filter", fdbck_filter_sel);
		setResult(Activity.RESULT_OK, intent);
    	finish();
   }
	
	public void view3(View v){
		gaTracker.sendEvent("filter feedback", "from sellers");
		Intent intent = new Intent();
		intent.putExtra("view", view_from_sellers);
		intent.putExtra("filter", fdbck_filter_sel);
		setResult(Activity.RESULT_OK, intent);
    	finish();
   }
	
	public void view4(View v){
		gaTracker.sendEvent("filter feedback", "from myself");
		Intent intent = new Intent();
		intent.putExtra("view", view_left);
		intent.putExtra("filter", fdbck_filter_sel);
		setResult(Activity.RESULT_OK, intent);
    	finish();
   }
	
	/**
	 * Returns filter "all" with the incoming view unchanged; filter2 to filter4 do the same for
	 * positive, negative and neutral.
	 */
	public void filter1(View v){
		gaTracker.sendEvent("filter feedback", "rating all");
		Intent intent = new Intent();
		intent.putExtra("view", fdbck_view_sel);
		intent.putExtra("filter", fdbck_filter_all);
		setResult(Activity.RESULT_OK, intent);
    	finish();
    }
	
	public void filter2(View v){
		gaTracker.sendEvent("filter feedback", "rating positive");
		Intent intent = new Intent();
		intent.putExtra("view", fdbck_view_sel);
		intent.putExtra("filter", filter_positive);
		setResult(Activity.RESULT_OK, intent);
    	finish();
   }
	
	public void filter3(View v){
		gaTracker.sendEvent("filter feedback", "rating negative");
		Intent intent = new Intent();
		intent.putExtra("view", fdbck_view_sel);
		intent.putExtra("filter", filter_negative);
		setResult(Activity.RESULT_OK, intent);
    	finish();
   }
	
	public void filter4(View v){
		gaTracker.sendEvent("filter feedback", "rating neutral");
		Intent intent = new Intent();
		intent.putExtra("view", fdbck_view_sel);
		intent.putExtra("filter", filter_neutral);
		setResult(Activity.RESULT_OK, intent);
    	finish();
   }
		
}
