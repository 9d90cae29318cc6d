/*
 * Screen for leaving feedback on a transaction identified by the reputation id extra. Each onStart
 * fetches the transaction details, fills in the title, id, username and type, and stores a
 * prefilled comment for each positive, neutral or negative choice. The star-rating section is
 * shown only when the server allows it. Radio buttons set the rate and swap in the prefilled text,
 * and four rating bars record star values. The give button posts all of this in one request;
 * onStop cancels both requests, which also stops their callbacks.
 */
package com.belvibex.coisas;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RatingBar;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GiveFeedbackActivity extends BaseActivity {
	
	/**
	 * Both tasks are kept so that onStop can cancel them.
	 */
	private GetJSONResults feedback2GiveDataTask, feedbackPostTask;
		
	private Button btnGive;
	private TextView feedback_com;
	private RatingBar rb1,rb2,rb3,rb4;
	/**
	 * Each array is indexed by the whole-star count a bar reports, so it needs an entry for every
	 * value from 0 up to that bar's maximum.
	 */
	private String[] rating1;
	private String[] rating2;
	private String[] rating3;
	private String[] rating4;
	
	public static final String REPUTATION_ID = "reputation_id";

	//send data
	private String reputationId = "";
	/**
	 * This first holds the raw type from the server and is then replaced by the displayed label.
	 */
	private String feedbackType = "";
	/**
	 * Set to "1", "0" or "-1" by the radio buttons; it is sent as an empty string if none was
	 * chosen.
	 */
	private String reputation_rate = "";
	private String reputation_content = "";
	private String prefilled_msgs_positive = "";
	private String prefilled_msgs_neutral = "";
	private String prefilled_msgs_negative = "";
	/**
	 * Set to true only by the details callback, and sent as "1" or "0".
	 */
	private boolean can_submit_stars = false;
	/**
	 * Each star value stays empty until its bar is changed, and is sent empty otherwise.
	 */
	private String rate1 = "";
	private String rate2 = "";
	private String rate3 = "";
	private String rate4 = "";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_give_feedback);
		// Without the extra, reputationId stays empty and is sent that way in both requests.
		if(getIntent().hasExtra(REPUTATION_ID)){
			reputationId = getIntent().getStringExtra(REPUTATION_ID);
		}
		
        btnGive = (Button) findViewById(R.id.give_feedback);
        feedback_com = (TextView)findViewById(R.id.feedback_comment);
        rating1 = getResources().getStringArray(R.array.fdb_rating1);
        rating2 = getResources().getStringArray(R.array.fdb_rating2);
        rating3 = getResources().getStringArray(R.array.fdb_rating3);
        rating4 = getResources().getStringArray(R.array.fdb_rating4);
        
        rb1 = (RatingBar)findViewById(R.id.ratingBar1);
        rb1.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener() {
               public void onRatingChanged(RatingBar ratingBar, float rating,
                       boolean fromUser) {
                   // The cast truncates, so a half-star rating of 2.5 becomes 2, both for the sent
                   // value and for the label index.
                   int rat1 = (int) rating;
                   rate1 = rat1+"";
                   
                   ((TextView)findViewById(R.id.rb_options1)).setText(rating1[rat1]);
                   gaTracker.sendEvent("feedback: " + getString(R.string.fdb_description_article), rating1[rat1]);
               }
        });
        rb2 = (RatingBar)findViewById(R.id.ratingBar2);
        rb2.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener() {
            public void onRatingChanged(RatingBar ratingBar, float rating,
                    boolean fromUser) {
            	int rat2 = (int) rating;
            	rate2 = rat2+"";
                ((TextView)findViewById(R.id.rb_options2)).setText(rating2[rat2]);
                gaTracker.sendEvent("feedback: " + getString(R.string.fdb_comunication), rating2[rat2]);
            }
        });
        rb3 = (RatingBar)findViewById(R.id.ratingBar3);
        rb3.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener() {
            public void onRatingChanged(RatingBar ratingBar, float rating,
                    boolean fromUser) {
            	int rat3 = (int) rating;
            	rate3 = rat3+"";
                ((TextView)findViewById(R.id.rb_options3)).setText(rating3[rat3]);
                gaTracker.sendEvent("feedback: " + getString(R.string.fdb_time_delivery), rating3[rat3]);
            }
        });
        rb4 = (RatingBar)findViewById(R.id.ratingBar4);
        rb4.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener() {
            public void onRatingChanged(RatingBar ratingBar, float rating,
                    boolean fromUser) {
            	int rat4 = (int) rating;
            	rate4 = rat4+"";
                ((TextView)findViewById(R.id.rb_options4)).setText(rating4[rat4]);
                gaTracker.sendEvent("feedback: " + getString(R.string.fdb_costs), rating4[rat4]);
            }
        });

        btnGive.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				// The text is read at click time, so edits made after a prefilled message was
				// inserted are included.
				reputation_content = feedback_com.getText().toString().trim();
				sendFeedback();
				
			}
		});
		
	}
	
	@Override
	protected void onStop() {
		
		super.onStop();
		// cancel(true) also keeps the tasks from calling back into this stopped activity; the
		// details are fetched again in onStart.
		if(feedbackPostTask != null){
			feedbackPostTask.cancel(true);
		}
        if(feedback2GiveDataTask != null){
        	feedback2GiveDataTask.cancel(true);
		}
	}
	
	/**
	 * Only a button that ends up checked changes anything. Choosing one replaces whatever was
	 * typed in the comment with that choice's prefilled message.
	 */
	public void onRadioButtonClicked(View view) {
	    // Is the button now checked?
	    boolean checked = ((RadioButton) view).isChecked();
	    
	    // Check which radio button was clicked
	    switch(view.getId()) {
	        case R.id.radio_positive:
	            if (checked){
	            	reputation_rate =  "1";
	            	feedback_com.setText(prefilled_msgs_positive);
	            	gaTracker.sendEvent("business feedback", "positive");
	            }	            
	            break;
	        case R.id.radio_neutral:
	            if (checked){
	            	reputation_rate = "0";
	            	feedback_com.setText(prefilled_msgs_neutral);
	            	gaTracker.sendEvent("business feedback", "neutral");
	            }	            
	            break;
	        case R.id.radio_negative:
	            if (checked){
	            	reputation_rate = "-1";
	            	feedback_com.setText(prefilled_msgs_negative);
	            	gaTracker.sendEvent("business feedback", "negative");
	            }
	            break;
	    }
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		// This runs on every start, not only the first, so returning to the screen re-requests the
		// details and shows the loading dialog again.
		getDataToFeedback();
	}
	
	private void sendFeedback() {
		Utils.LogDebug("send fdb",reputation_rate + " - " + reputation_content + "rates: " + rate1+","+rate2+","+rate3+","+rate4);
		// Entries alternate name then value, because GetJSONResults pairs them by position; the
		// bracketed names are sent unencoded.
		String [] params = {"action", "feedback_post", "c", user.key, "reputation_id", reputationId, 
								"reputation_rate", reputation_rate, "reputation_content", reputation_content, 
								"can_submit_advance", can_submit_stars? "1" : "0", 
								"advance_rep[described]", rate1, "advance_rep[communication]", rate2, 
								"advance_rep[dispatch_time]", rate3, "advance_rep[postage_charges]", rate4};
		// Each click creates a new task and overwrites the field, so onStop cancels only the most
		// recent post.
		feedbackPostTask = new GetJSONResults(this, true, sendFeedbackCallback);
		feedbackPostTask.execute(params);
	}
	
	private void getDataToFeedback() {
		String [] params = {"action", "feedback2give_data", "c", user.key, "reputation_id", reputationId};
		feedback2GiveDataTask = new GetJSONResults(GiveFeedbackActivity.this, true, getDataToFeedbackCallback);
		feedback2GiveDataTask.execute(params);
	}

	private com.belvibex.coisas.Callback sendFeedbackCallback = new com.belvibex.coisas.Callback() {
		
		@Override
		public void onTaskCompleted(String result, int errorMessage) {
			// A null or empty result, which is what network errors produce, shows errorMessage, or
			// the generic error when there is none; so does a reply that is not JSON.
			if (!Utils.isEmpty(result)){
				Utils.LogDebug("json result", result);
				try {
					JSONObject json = new JSONObject(result);
					// optString falls back to an empty string, so a reply without a status is
					// treated as a failure.
					if(json.optString("status","").equals("ok")){
						gaTracker.sendEvent("give feedback", "success");
						showEndDialog(R.string.fdb_sended);
					} else {
						gaTracker.sendEvent("give feedback", "failed");
						// The reason text is looked up under the current language key. It becomes
						// an empty string when that key is absent, and the generic error when there
						// is no reason object.
						showErrorMessage(json.optJSONObject("reason") != null ? json.optJSONObject("reason").optString(Utils.getLang(), "").toString() : getString(R.string.generic_error_message), null);
						
					}
				} catch (JSONException e) {
					e.printStackTrace();
					showErrorMessage(R.string.generic_error_message, null);
				}
			} else {
				// An errorMessage of 0 means the task recorded no specific cause.
				showErrorMessage(errorMessage > 0 ? errorMessage : R.string.generic_error_message, null);
			}	
		}
	};
	
	private com.belvibex.coisas.Callback getDataToFeedbackCallback = new com.belvibex.coisas.Callback() {
		
		@Override
		public void onTaskCompleted(String result, int errorMessage) {
			// An empty reply, a non-ok status or bad JSON leaves the screen with empty fields and
			// shows no error.
			if (!Utils.isEmpty(result)){
				Utils.LogDebug("json result", result);
				try {
					JSONObject json = new JSONObject(result);
					if(json.has("status") && json.getString("status").equals("ok") && json.has("details")){
						
						TextView feedback_type = (TextView) findViewById(R.id.feedback_type);
						feedbackType = json.getJSONObject("details").optString("feedback_type");
						
						TextView auction_title = (TextView) findViewById(R.id.auction_title);
						TextView auction_id = (TextView) findViewById(R.id.auction_id);
						TextView auction_username = (TextView) findViewById(R.id.auction_username);
						auction_title.setText(json.getJSONObject("details").optString("title"));
						auction_id.setText(json.getJSONObject("details").optString("auction_id"));
						auction_username.setText(json.getJSONObject("details").optString("username"));
						
						//set type (comprou/vendeu)
						if(feedbackType.equals("sold")){
							feedbackType = getResources().getString(R.string.fdb_type) + " " +getResources().getString(R.string.fdb_sold);
						} else {
							feedbackType = getResources().getString(R.string.fdb_type) + " " + getResources().getString(R.string.fdb_purchase);
						}
						feedback_type.setText(feedbackType);
						
						// getJSONObject and getString throw JSONException if the messages or one of
						// them is missing. That skips the rest of this block, so the star section is
						// not set up.
						prefilled_msgs_positive = json.getJSONObject("details").getJSONObject("prefilled_msgs").getString("positive");
						prefilled_msgs_neutral = json.getJSONObject("details").getJSONObject("prefilled_msgs").getString("neutral");
						prefilled_msgs_negative = json.getJSONObject("details").getJSONObject("prefilled_msgs").getString("negative");
						
						// If can_submit_advance is missing, getString throws and the star section
						// is not set up.
						if(json.getJSONObject("details").getString("can_submit_advance").equals("1")){
							can_submit_stars = true;
							((LinearLayout) findViewById(R.id.ratingbar_section)).setVisibility(View.VISIBLE);
							// The options are keyed by the current language. isNull is true for an
							// index past the array's end, so a shorter array hides all of the
							// remaining sections; for example, two entries hide sections 3 and 4.
							JSONArray arrStars = json.getJSONObject("details").getJSONObject("advance_rep_options").getJSONArray(Utils.getLang());
							
							if(arrStars.isNull(0)){
								((LinearLayout) findViewById(R.id.ratingbar_section1)).setVisibility(View.GONE);
							}
							if(arrStars.isNull(1)){
								((LinearLayout) findViewById(R.id.ratingbar_section2)).setVisibility(View.GONE);
							}
							if(arrStars.isNull(2)){
								((LinearLayout) findViewById(R.id.ratingbar_section3)).setVisibility(View.GONE);
							}
							if(arrStars.isNull(3)){
								((LinearLayout) findViewById(R.id.ratingbar_section4)).setVisibility(View.GONE);
							}
						}

					}
				} catch (JSONException e) {
					// Parse errors are only logged here, so anything already set before the
					// failing key remains on screen.
					e.printStackTrace();
				}
			}
		}
	};
}
