/*
 * Lets the user write a message and send it to the server either as a question to a seller or as a
 * reply in a message topic, chosen by the "type" extra. The ids from the launching intent are
 * stored in fields and sent with the request. One callback handles both replies: it logs a success
 * or failure event, then shows an end dialog or a toast with the server's reason. Any pending
 * request is cancelled in onStop.
 */
package com.belvibex.coisas;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import org.json.JSONException;
import org.json.JSONObject;

public class SendMessageActivity extends BaseActivity {
	
	private EditText mEdit;
	private String message ="";
	private String topicId ="";
	private String auctionId ="";
	private String receiverId ="";
	private String winnerId ="";
	private String message_type = "";
	private Button sendButton;
	
	private GetJSONResults askQuestionTask;
	private GetJSONResults replyMessageTask;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_respond_message);
		
        Bundle extras = getIntent().getExtras(); 
        if(extras !=null) {
        	// Bundle.getString returns null for a missing key, so any absent id becomes null here
        	// and is sent that way.
        	topicId = extras.getString("topicId");
        	auctionId = extras.getString("auctionId");
        	receiverId = extras.getString("receiverId");
        	winnerId = extras.getString("winnerId");
        	// message_type is only overwritten when the extra exists, so it is never null for the
        	// equals calls below; any value other than "ask_seller" sends a reply.
        	if(extras.getString("type") != null) message_type = extras.getString("type"); 
        }

        sendButton = (Button) findViewById(R.id.sendButton);
        sendButton.setOnClickListener(new View.OnClickListener() {
        	@Override
        	public void onClick(View v) {
        		mEdit = (EditText)findViewById(R.id.message_text);
        		message = mEdit.getText().toString().trim();
        		// The trimmed text needs at least two characters: " a " trims to "a", so the user
        		// is asked to write a message and nothing is sent.
        		if(message.length() < 2) {
        			Utils.showToastTop(getResources().getString(R.string.write_message), SendMessageActivity.this, Toast.LENGTH_LONG);
        		} else {
	        		if(message_type.equals("ask_seller"))
	        			askToSeller();
	        		else
	        			replyMessage();
        		}
        	}
        }); 
	}
	
	@Override
	protected void onStop() {
		super.onStop();
				
		if (askQuestionTask != null) askQuestionTask.cancel(true);
		if (replyMessageTask != null) replyMessageTask.cancel(true);
	}
	
	private void askToSeller() {
		String[] params = new String[] { "action", "ask_question", "c", user.key, 
										 "question", message,
										 "auction_id", auctionId };
						
		askQuestionTask = new GetJSONResults(this, true, getMsgCallback, GetJSONResults.SMALL_BUFFER_SIZE);
		askQuestionTask.execute(params);
	}
	
	private void replyMessage() {
		// A question needs only the auction id, while a reply also sends the topic, receiver and
		// winner ids.
		String[] params = new String[] { "action", "reply_message", "c", user.key,
										 "topic_id", topicId, 
										 "message", message,
										 "auctionId", auctionId,
										 "receiverId", receiverId,
										 "winnerId", winnerId};
						
		replyMessageTask = new GetJSONResults(this, true, getMsgCallback, GetJSONResults.SMALL_BUFFER_SIZE);
		replyMessageTask.execute(params);
	}
	
    
   
    /**
     * Handles the server response to a sent message.
     */
    private com.belvibex.coisas.Callback getMsgCallback = new com.belvibex.coisas.Callback() {
    	@Override
    	public void onTaskCompleted(String result, int id) {    	
    		if (!Utils.isEmpty(result)) {
    			try {    
    				JSONObject json = new JSONObject(result);
    		    	// A reply without a reason object is ignored, with no event logged and no
    		    	// message shown.
    		    	if (json.optJSONObject("reason") != null) {
    		      		/* --> Response Object */    	    		
    		      		String reason = json.optJSONObject("reason").optString(Utils.getLang(), "").toString();
    		    		
    		    		if (json.optString("status", "").equals("ok")) {
    		    			if (message_type.equals("ask_seller"))
    		    				gaTracker.sendEvent("contact seller", "success");
    		    			else
    		    				gaTracker.sendEvent("reply message", "success");
    		    			
    		    			showEndDialog(reason);
    		    			
    		    			// On failure the activity stays open, so the text can be edited and
    		    			// sent again.
    		    			return;
    		    			
    		    		} else {
    		    			if (message_type.equals("ask_seller"))
    		    				gaTracker.sendEvent("contact seller", "failed");
    		    			else
    		    				gaTracker.sendEvent("reply message", "failed");
    		    			
    		    			Utils.showToastTop(reason, SendMessageActivity.this, Toast.LENGTH_LONG);
    		    		}
    		      	} 
    	       } catch (JSONException e) {
    	    	   // A reply that is not valid JSON is logged, and a generic error is shown.
    	    	   e.printStackTrace();
    	    	   Utils.showToastTop(getResources().getString(R.string.generic_error_message), SendMessageActivity.this, Toast.LENGTH_LONG);
    	       }
    		}
    	}
    };
}
