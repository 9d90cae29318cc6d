/*
 * Shows the signed-in user's account summary: one counter per section plus entries that open
 * message, bid, purchase, watched, seller, search, feedback, personal-data, address, profile and
 * settings screens. onViewCreated binds the views and click listeners. onResume requests the
 * summary every time the screen becomes visible, and onStop cancels that request. The callback
 * stores each count in a total field and writes it to its counter. Bids, purchases, watched items,
 * favourite sellers, saved searches and feedback received ignore taps while their total is zero.
 * The three message entries and the feedback-to-give, personal data, addresses, profile and
 * settings entries open their screen whenever tapped.
 */
package com.belvibex.coisas;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import org.json.JSONException;
import org.json.JSONObject;

public class AccountFragment extends BaseFragment {
    TextView count_messages_inbox;
    TextView count_messages_alerts;
    TextView count_watching;
    TextView count_favourite_sellers;
    TextView count_saved_searches;
    TextView count_biding;
    TextView count_purchases;
    TextView count_feedback_to_give;
    TextView count_feedback_received;
    TextView seller_info_username;
    TextView top_info;

    LinearLayout account_top_info;

    /**
     * These totals start at 0 and are only filled in by the summary callback, so the gated entries
     * ignore taps until the first response arrives.
     */
    private int totalMessagesInbox = 0;
    private int totalMessagesAlerts = 0;
    private int totalCurrentBids = 0;
    private int totalWonItems = 0;
    private int totalWatchedItems = 0;
    private int totalFavouriteSellers = 0;
    private int totalSavedSearches = 0;
    private int totalFeedbackToGive = 0;
    private int totalFeedbackReceived = 0;

    GetJSONResults accountSummaryTask;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        pageTitle = getString(R.string.fragment_account_title);
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_account, container, false);

        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // account summary header
        count_messages_inbox = (TextView) view.findViewById(R.id.count_messages_inbox);
        count_messages_alerts = (TextView) view.findViewById(R.id.count_messages_alerts);
        count_watching = (TextView) view.findViewById(R.id.count_watching);
        count_favourite_sellers = (TextView) view.findViewById(R.id.count_favourite_sellers);
        count_saved_searches = (TextView) view.findViewById(R.id.count_saved_searches);
        count_biding = (TextView) view.findViewById(R.id.count_biding);
        count_purchases = (TextView) view.findViewById(R.id.count_purchases);
        count_feedback_to_give = (TextView) view.findViewById(R.id.count_feedback_to_give);
        count_feedback_received = (TextView) view.findViewById(R.id.count_feedback_received);
        seller_info_username = (TextView) view.findViewById(R.id.seller_info_username);
        top_info = (TextView) view.findViewById(R.id.account_info_message);
        account_top_info = (LinearLayout) view.findViewById(R.id.account_top_info);

        view.findViewById(R.id.messages_inbox).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Bundle b = new Bundle();
                b.putString("page_subtitle", getString(R.string.fragment_account_messages_inbox_subtitle));
                b.putString("msgType", "inbox");
                // Inbox, sent and alerts all open AccountMessagesFragment; only the msgType value
                // and the subtitle tell them apart.
                fragmentCallback.callFragment(new AccountMessagesFragment(), b, false);
            }
        });
        view.findViewById(R.id.messages_sent).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Bundle b = new Bundle();
                b.putString("page_subtitle", getString(R.string.fragment_account_messages_sent_subtitle));
                b.putString("msgType", "sent");
                fragmentCallback.callFragment(new AccountMessagesFragment(), b, false);
            }
        });

        view.findViewById(R.id.messages_alerts).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Bundle b = new Bundle();
                b.putString("page_subtitle", getString(R.string.activity_account_message_alert_title));
                b.putString("msgType", "alerts");
                fragmentCallback.callFragment(new AccountMessagesFragment(), b, false);
            }
        });

        view.findViewById(R.id.buying).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tapping does nothing while the last summary reported no current bids.
                if (totalCurrentBids != 0) {
                    Bundle b = new Bundle();
                    b.putString("actionType", "bid_items");
                    b.putString("page_title", getString(R.string.screen_bids_title));
                    // Bids and purchases share ResultsFeedbackFragment and are told apart by
                    // actionType.
                    fragmentCallback.callFragment(new ResultsFeedbackFragment(), b, false);
                }
            }
        });

        view.findViewById(R.id.purchases).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (totalWonItems != 0) {
                    Bundle b = new Bundle();
                    b.putString("actionType", "purchased_items");
                    b.putString("page_title", getString(R.string.screen_purchases_title));
                    fragmentCallback.callFragment(new ResultsFeedbackFragment(), b, false);
                }
            }
        });

        view.findViewById(R.id.watching).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (totalWatchedItems != 0) {
                    // Watched items reuse the general results screen: a SearchOptions with action
                    // "watched_items" is turned into a Bundle and passed under "search_options".
                    ResultsFragment.SearchOptions options = new ResultsFragment.SearchOptions();
                    options.action = "watched_items";

                    Bundle b = new Bundle();
                    b.putString("page_title", getString(R.string.screen_watched_business));
                    b.putBundle("search_options", options.toBundle());

                    fragmentCallback.callFragment(new ResultsFragment(), b, false);
                }
            }
        });

        view.findViewById(R.id.favourite_sellers).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (totalFavouriteSellers != 0) {
                    // No arguments are passed; the target screen gets a null Bundle.
                    fragmentCallback.callFragment(new FavouriteSellersFragment(), null, false);
                }
            }
        });

        view.findViewById(R.id.saved_searches).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (totalSavedSearches != 0) {
                    Bundle b = new Bundle();
                    b.putString("userid", String.valueOf(user.userid));
                    fragmentCallback.callFragment(new SavedSearchesFragment(), b, false);
                }
            }
        });

        view.findViewById(R.id.feedback_to_give).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Bundle b = new Bundle();
                b.putString("userid", String.valueOf(user.userid));
                // Unlike the bids and purchases entries, this passes only the user id with no
                // actionType, and it is not gated on totalFeedbackToGive.
                fragmentCallback.callFragment(new ResultsFeedbackFragment(), b, false);
            }
        });

        view.findViewById(R.id.feedback_received).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (totalFeedbackReceived != 0) {
                    Bundle b = new Bundle();
                    b.putString("userid", String.valueOf(user.userid));
                    fragmentCallback.callFragment(new SellerFeedbackFragment(), b, false);
                }
            }
        });

        view.findViewById(R.id.my_data).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                fragmentCallback.callFragment(new PersonalDataFragment(), null, false);
            }
        });

        view.findViewById(R.id.my_addresses).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Addresses open as a separate Activity, not through fragmentCallback like the
                // other entries.
                Intent i = new Intent(getActivity(), PersonalAddressesActivity.class);
                startActivity(i);
            }
        });

        view.findViewById(R.id.my_profile).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Bundle b = new Bundle();
                b.putString("userid", String.valueOf(user.userid));
                fragmentCallback.callFragment(new SellerFragment(), b, false);
            }
        });

        view.findViewById(R.id.my_definitions).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                fragmentCallback.callFragment(new DefinitionsFragment(), null, false);
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();

        // Fetching here rather than in onViewCreated refreshes the counts whenever the user comes
        // back from one of the screens opened above.
        getAccountSummary();
    }


    @Override
    public void onStop() {
        super.onStop();
        // The task is null if the fragment stops before onResume has ever started a request.
        if (accountSummaryTask != null) {
            Utils.LogWarn("accoutn summary", "status: " + accountSummaryTask.getStatus());
            // true allows the running work to be interrupted as well as cancelled.
            accountSummaryTask.cancel(true);
        }
    }

    private Callback AccountSummaryCallback = new Callback() {
        @Override
        public void onTaskCompleted(String result, int errorMessage) {
            // errorMessage is not checked here; only a non-empty result is parsed.
            if (!Utils.isEmpty(result)) {

                try {
                    JSONObject obj = new JSONObject(result);

                    // Success needs both status "ok" and a "details" object; otherwise the
                    // server's reason is shown.
                    if (obj.optString("status", "").equals("ok") && obj.has("details")) {
                        JSONObject objDetails = obj.optJSONObject("details");
                        if (objDetails != null && objDetails.optInt("show_top_info", 0) == 1) {
                            // The message is picked by the key Utils.getLang returns, with "" when
                            // that language is missing.
                            String the_info = objDetails.optJSONObject("top_info").optJSONObject("msg").optString(Utils.getLang(), "");
                            // The banner is only ever made visible here; a later response with
                            // show_top_info 0 does not hide it again.
                            account_top_info.setVisibility(View.VISIBLE);
                            top_info.setText(the_info);
                        }

                        seller_info_username.setText(user.username);

                        // optInt falls back to 0, so a missing key such as nr_messages counts as
                        // no messages and clears that badge.
                        totalMessagesInbox = objDetails.optInt("nr_messages", 0);
                        totalMessagesAlerts = objDetails.optInt("nr_admin_messages", 0);
                        totalCurrentBids = objDetails.optInt("nr_current_bids", 0);
                        totalWonItems = objDetails.optInt("nr_won_items", 0);
                        totalWatchedItems = objDetails.optInt("nr_watched_items", 0);
                        totalFavouriteSellers = objDetails.optInt("nr_pref_sellers", 0);
                        totalSavedSearches = objDetails.optInt("nr_saved_searches", 0);
                        totalFeedbackToGive = objDetails.optInt("nr_feedback2give", 0);
                        totalFeedbackReceived = objDetails.optInt("nr_feedbackreceived", 0);

                        // Only positive counts are shown: 3 displays "3", while 0 sets null and
                        // leaves the counter empty.
                        count_messages_inbox.setText(totalMessagesInbox > 0 ? String.valueOf(totalMessagesInbox) : null);
                        count_messages_alerts.setText(totalMessagesAlerts > 0 ? String.valueOf(totalMessagesAlerts) : null);
                        count_biding.setText(totalCurrentBids > 0 ? String.valueOf(totalCurrentBids) : null);
                        count_purchases.setText(totalWonItems > 0 ? String.valueOf(totalWonItems) : null);
                        count_watching.setText(totalWatchedItems > 0 ? String.valueOf(totalWatchedItems) : null);
                        count_favourite_sellers.setText(totalFavouriteSellers > 0 ? String.valueOf(totalFavouriteSellers) : null);
                        count_saved_searches.setText(totalSavedSearches > 0 ? String.valueOf(totalSavedSearches) : null);
                        count_feedback_to_give.setText(totalFeedbackToGive > 0 ? String.valueOf(totalFeedbackToGive) : null);
                        count_feedback_received.setText(totalFeedbackReceived > 0 ? String.valueOf(totalFeedbackReceived) : null);
                    } else {
                        // getJSONObject and getString throw when "reason" or the language key is
                        // absent, and the catch below then only prints the stack trace.
                        Utils.showToastTop(obj.getJSONObject("reason").getString(Utils.getLang()), getActivity(), Toast.LENGTH_LONG);
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }


    };


    private void getAccountSummary() {
        accountSummaryTask = new GetJSONResults(getActivity(), true, AccountSummaryCallback, GetJSONResults.SMALL_BUFFER_SIZE);
        // The user's key is sent under "c", and the task is kept so onStop can cancel it.
        accountSummaryTask.execute("action", "account_summary", "c", BaseFragment.user.key);
    }


}
