/*
 * Shows one auction item's bid conditions and submits a bid for a single unit. onCreate reads the
 * auction id from the intent. Each onResume calls getBusiness, which sends an unauthenticated user
 * to login and otherwise fetches the conditions. getBusinessCallback parses the reply into the
 * shared business field and then either calls showBusiness or ends with a dialog. The confirm
 * button calls confirmBid, whose bidCallback closes the screen on success or offers a reload on
 * failure.
 */
package com.belvibex.coisas;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import org.json.JSONException;
import org.json.JSONObject;

public class BusinessBidActivity extends BaseActivity {
	
	private View businessBidView, progressBar;
	private GetJSONResults getBusinessTask, bidTask;
    private Business business;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_business_bid);
		// Automatic page tracking is off here; showBusiness sends the view itself once the item id
		// is known.
		autoStartGATracker = false;
		businessBidView = findViewById(R.id.business_bid_view);
    	progressBar = findViewById(R.id.progress_bar);
    	
    	business = new Business();
    	business.id = getIntent().getStringExtra("auction_id");
    	
    	// Without an auction id there is nothing to fetch, so the screen closes.
    	if (Utils.isEmpty(business.id)) finish();
    	
		findViewById(R.id.button_confirm_bid).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
            	confirmBid();
            }
        });
	}
	
	@Override
    public void onResume() {
        super.onResume();
        getBusiness();
    }
    
    @Override
    public void onStop() {
    	super.onStop();
    	
    	// Asks any fetch or bid still running to cancel; the next onResume starts a fresh fetch.
    	if (getBusinessTask != null) getBusinessTask.cancel(false);
    	
    	if (bidTask != null) bidTask.cancel(false);
    }
    
    @Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		
		super.onActivityResult(requestCode, resultCode, data);
		
		switch (requestCode) {
    	// The login screen. Backing out of it closes this screen. Otherwise onResume
    	// runs next and fetches the item again.
    	case Constants.REQUEST_LOGIN:
    		if (resultCode == RESULT_CANCELED) {
    			finish();
    		} else if (!user.isAuthenticated()) {
    			// A user who returns but is still not authenticated is replaced by the result of
    			// autoLogin.
    			user = autoLogin();
    		}
    		break;
    	}
	}
    
    private void getBusiness() {
    	
    	// Control comes back here through onActivityResult and the onResume that follows it.
    	if (!user.isAuthenticated()) {

    		startActivityForResult(new Intent(this, LoginActivity.class), Constants.REQUEST_LOGIN);

    	} else {
    	
	    	progressBar.setVisibility(View.VISIBLE);
	    	businessBidView.setVisibility(View.GONE);
	        
	    	getBusinessTask = new GetJSONResults(this, true, getBusinessCallback);
	    	// Parameters go as alternating name and value pairs; user.key is sent as c.
	    	getBusinessTask.execute(new String[] {"action", "bid_now_item_conditions", "auction_id", business.id, "c", user.key});
    	}
    }
    
    private com.belvibex.coisas.Callback getBusinessCallback = new com.belvibex.coisas.Callback() {
        @Override
        public void onTaskCompleted(String response, int errorMessage) {
        	
        	// A positive errorMessage is handed to showErrorMessage and the response is not read.
        	if (errorMessage > 0) {
				
				showErrorMessage(errorMessage, null);
				
    		} else {
    			
    			// Reset first, so a parse failure or a missing item leaves an empty id and reaches
    			// the generic error below.
    			business = new Business();

    	    	try {
    	    		
    	    		JSONObject responseJSON = new JSONObject(response);
    	    		
    	    		if (responseJSON != null) {
    	    			
    	    			// On failure the reason is shown in the current language, or the fixed
    	    			// unable_to_see_business text when reason or that language is absent.
    	    			if (responseJSON.has("status") && responseJSON.optString("status", "").toString().equals("failed")) {
    	    				
    	    				JSONObject reason = responseJSON.optJSONObject("reason");
    	    				showEndDialog(reason == null ? getString(R.string.unable_to_see_business) : reason.optString(Utils.getLang(), getString(R.string.unable_to_see_business)).toString());
    	    				return;
    	    				
    	    			} else {
    	    				
        	    			JSONObject itemObj = responseJSON.optJSONObject("item");
                            
                            // full is false, so only the summary fields and the thumbnail are
                            // read.
                            if (itemObj != null) business = new Business(itemObj, false);
    	    			}
    	    		}
    	    		
				} catch (JSONException e) {
					e.printStackTrace();
				}
    	    	
    	    	if (Utils.isEmpty(business.id)) {
    	    		
    	    		showErrorMessage(R.string.generic_error_message, null);
    	    		
    	    	} else {
    	    	
					// An inactive item, or one with no units left, cannot take a bid. A missing
					// qty stays 0 and also lands here.
					if (!business.isActive || business.quantity < 1) {
						
						showEndDialog(R.string.message_business_closed);
						
					} else {
						showBusiness();
					}
    	    	}
    		}
        }
    };
    
    /**
     * The current bid shows the larger of priceBidMax and priceBidStart: start 10 with max 0 shows
     * 10, and max 15 shows 15. The amount box is prefilled with priceBidMin as a plain number, for
     * example 16.0.
     */
    private void showBusiness() {
    	
    	ImageView imageView = (ImageView) findViewById(R.id.image);
        		
    	// A cached bitmap is shown at once; otherwise Utils.loadImageBitmap is given the view to
    	// fill.
    	Bitmap bitmap = Utils.getImageBitmap(business.thumbnail);
    	
    	if (bitmap == null)
			Utils.loadImageBitmap(imageView, business.thumbnail, this);
    	else
			imageView.setImageBitmap(bitmap);
    	
    	((TextView) findViewById(R.id.title)).setText(business.title);
    	((TextView) findViewById(R.id.time_left)).setText(business.timeLeft);
    	((TextView) findViewById(R.id.bid_current)).setText(Utils.numberToCurrency(this, (business.priceBidMax > business.priceBidStart ? business.priceBidMax : business.priceBidStart)));
    	((TextView) findViewById(R.id.bid_min)).setText(String.format(getString(R.string.bid_min), Utils.numberToCurrency(this, business.priceBidMin)));
    	((EditText) findViewById(R.id.bid_amount)).setText(String.valueOf(business.priceBidMin));
    	
    	progressBar.setVisibility(View.GONE);
    	businessBidView.setVisibility(View.VISIBLE);
    	
    	gaTracker.sendView(new String[] {pageTitle, business.id});
    }
    
    private void confirmBid() {
    	
    	// The amount goes out as typed, without parsing, and qty is fixed at 1.
    	String bidAmount = ((TextView) findViewById(R.id.bid_amount)).getText().toString();
    	String[] params = new String[] {"action", "bid_now_confirm", "auction_id", business.id, "qty", "1", "bid_price", bidAmount, "c", user.key};
    	bidTask = new GetJSONResults(this, true, bidCallback);
    	bidTask.execute(params);
    }
    
    private com.belvibex.coisas.Callback bidCallback = new com.belvibex.coisas.Callback() {
        @Override
        public void onTaskCompleted(String response, int errorMessage) {
        	
        	try {

    			JSONObject responseJSON = new JSONObject(response);
    			
    			if (responseJSON != null) {

    				// A missing status becomes "" and falls to the last branch. reason is the
    				// current language's text, or "".
    				String status = responseJSON.optString("status", "").toString(); 
    				String reason = "";
    				
    				if (responseJSON.optJSONObject("reason") != null) reason = responseJSON.optJSONObject("reason").optString(Utils.getLang(), "").toString();
    				
    				if (status.equals("failed")) {
    					
    					// Pressing the dialog button fetches the item again, which refreshes the
    					// minimum bid before another try.
    					showErrorMessage(reason, new DialogInterface.OnClickListener() {
							
							@Override
							public void onClick(DialogInterface dialog, int which) {
								getBusiness();
							}
    	            	});
    					
    				} else if (status.equals("ok")) {
    					
    					finish();
    					
    				} else {
    					
    					// Any other status ends the screen with the reason text, which may be
    					// empty.
    					showEndDialog(reason);
    				}
    			}
    			
    		} catch (JSONException e) {
    			e.printStackTrace();
    		}
        }
    };
}
