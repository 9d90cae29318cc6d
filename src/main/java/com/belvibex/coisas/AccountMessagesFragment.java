/*
 * Shows the account's message list (inbox, sent or alerts, chosen by the "msgType" argument) and
 * loads it one page at a time from a JSON service. loadResultsList starts a GetJSONResults
 * request, and msgInboxCallback turns the reply into ResultsItem rows with header rows between
 * groups. The callback merges each page into resultsList and refreshes MessagesAdapter. The scroll
 * listener asks for the next page once the last row is visible, and isLoadingResults keeps
 * requests from overlapping. onStart always reloads from page 1, and a search resets the page to 1
 * before it loads.
 */
package com.belvibex.coisas;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AccountMessagesFragment extends BaseFragment {

    MessagesAdapter adapter;
    /**
     * Kept so onStop can cancel the request that getMessages last started.
     */
    GetJSONResults messagesTask;
    ListView resultsListView;
    EditText searchTxt;

    /**
     * Shared with the adapter; the callback builds a new list on page 1, so the adapter's own list
     * field is reassigned after each response.
     */
    List<ResultsItem> resultsList = new ArrayList<ResultsItem>();

    /**
     * Counts header rows plus the server's total_results value; onScroll compares it with the
     * ListView's row count to decide whether more pages exist.
     */
    private int totalResults = 0;
    /**
     * totalUnread and totalRead count message rows received so far; zero means that group's header
     * has not been added yet, so later pages do not repeat it.
     */
    private int totalUnread = 0;
    private int totalRead = 0;

    /**
     * Starts true, so no scroll event can ask for another page until a response has cleared it.
     */
    boolean isLoadingResults = true;
    /**
     * One-based page number, sent to the service as "goto".
     */
    public int page = 1;

    /**
     * Sent as the "action" parameter, and getView compares it with "messages_sent" to choose the
     * row icon.
     */
    String calbackAction = "messages_inbox"; // Tipo da página de mensagens a carregar
    /**
     * Empty means no filter; with an empty search, a first page without rows closes the fragment
     * instead of showing an empty list.
     */
    String str_search = "";

    /**
     * Set only in alerts mode; it picks the alert row layout and makes a tap open an activity
     * rather than a fragment.
     */
    boolean isMsgAlert = false;

    /**
     * One list row: the String constructor makes a header row, and the JSONObject constructor
     * makes a message row.
     */
    private class ResultsItem {
        private String topicID = "";
        private String msgHandle = ""; // MSG_HANDLE
        private String auctionID = ""; // AUCTION_ID
        private String auctionIDtxt = ""; // MESSAGE_AUCTION_ID + " " + AUCTION_ID
        private String msgTitle = ""; // ITEM
        private String msgFrom = ""; // FROM

        private String msgSent = ""; // SENT

        private boolean isRead = false; // MSG_READ
        private String isReceiver = "";

        /** Item id. */
        private int id = 0;

        /** If true the list item will be a tab/header */
        private boolean isTab = false;
        /** If isTab is true the item caption will be stored in this property */
        private String tabName = "";

        public ResultsItem(String tabName) {
            this.isTab = true;
            this.tabName = tabName;
        }
        /**
         * Any missing key leaves its field at the initial empty string, and an empty object leaves
         * every field at its default.
         */
        public ResultsItem(JSONObject obj) {

            if (!Utils.isEmpty(obj)) {
                topicID = obj.optString("topic_id", topicID).toString();

                msgHandle = obj.optString("msg_handle", msgHandle).toString();
                // A numeric handle from 1 to 4 is replaced by its localized text; any other value
                // keeps the raw string, e.g. "7" stays "7", and non-numeric text reads as 0 and is
                // kept as it is.
                final int handleInt = obj.optInt("msg_handle", 0);
                switch (handleInt) {
                    case 1: {
                        msgHandle = getString(R.string.message_handle1);
                        break;
                    }
                    case 2: {
                        msgHandle = getString(R.string.message_handle2);
                        break;
                    }
                    case 3: {
                        msgHandle = getString(R.string.message_handle3);
                        break;
                    }
                    case 4: {
                        msgHandle = getString(R.string.message_handle4);
                        break;
                    }
                }

                auctionID = obj.optString("auction_id", auctionID).toString();
                // Built even without an auction_id, which gives the label followed by a single
                // space.
                auctionIDtxt = getString(R.string.message_auction_id) + " " + auctionID;

                msgTitle = obj.optString("item", msgTitle).toString();

                msgSent = obj.optString("sent", msgSent).toString();

                msgFrom = obj.optString("from", msgFrom).toString();

                isReceiver = obj.optString("is_receiver", isReceiver).toString();
                // Only an exact 1 counts as read; a missing key or any other number means unread.
                isRead = obj.optInt("msg_read", 0) == 1 ? true : false;
            }
        }
    }
    private Callback msgInboxCallback =  new Callback() {
        @Override
        public void onTaskCompleted(String result, int errorMessage) {
            // An empty result is handled as a failed request in the else branch below.
            if (!Utils.isEmpty(result)) {
                try {
                    JSONObject json = new JSONObject(result);

                    List<ResultsItem> items = new ArrayList<ResultsItem>();

                    // Page 1 clears the list and counters before parsing, so a reload or new
                    // search never mixes with old rows.
                    if (page == 1) {
                        resultsList = new ArrayList<ResultsItem>();
                        totalResults = 0;
                        totalRead = 0;
                        totalUnread = 0;
                    }

                    // A status other than "ok" shows the reason text for the current language,
                    // taken from the "reason" object when there is one.
                    if (json.optString("status", "").equals("ok")) {
                        // Total resultados
                        boolean totalResultsAdded = false;

                        // Collection of resultsItems
                        JSONArray resultsItems_sent = json.optJSONArray("sent");
                        // A non-empty "sent" array means sent mode; otherwise the reply is read as
                        // "unread" and "read" groups.
                        if (!Utils.isEmpty(resultsItems_sent)) {

                            // Cabeçalho - Lidas
                            if (page == 1) {
                                // In sent mode the single header is added only on page 1, and it
                                // counts toward totalResults because it takes a list row.
                                items.add(new ResultsItem(getString(R.string.read)));
                                totalResults++;
                            }

                            // Items (estaremos no modo enviados)
                            int l = resultsItems_sent.length();
                            for (int i = 0; i < l ; i++) {
                                JSONObject obj = resultsItems_sent.optJSONObject(i);

                                // total_results is read from the first item of the first non-empty
                                // array only; totalResultsAdded makes this happen once per
                                // response.
                                if (i == 0 && !totalResultsAdded) {
                                    totalResults += obj.optInt("total_results", 0);
                                    totalResultsAdded = true;
                                }

                                items.add(new ResultsItem(obj));
                            }

                        } else {
                            // Collection of resultsItems
                            JSONArray resultsItems_unread = json.optJSONArray("unread");
                            JSONArray resultsItems_read = json.optJSONArray("read");

                            if (!Utils.isEmpty(resultsItems_unread)) {

                                // Cabeçalho - Por ler
                                if (totalUnread == 0) {
                                    items.add(new ResultsItem(getString(R.string.unread)));
                                    totalResults++;
                                }

                                // Items
                                int l = resultsItems_unread.length();
                                for (int i = 0; i < l; i++) {
                                    JSONObject obj = resultsItems_unread.optJSONObject(i);

                                    if (i == 0 && !totalResultsAdded) {
                                        totalResults += obj.optInt("total_results", 0);
                                        totalResultsAdded = true;
                                    }

                                    items.add(new ResultsItem(obj));
                                    totalUnread++;
                                }
                            }

                            if (!Utils.isEmpty(resultsItems_read)) {

                                // Cabeçalho - Lidas
                                if (totalRead == 0) {
                                    items.add(new ResultsItem(getString(R.string.read)));

                                    totalResults++;
                                }

                                // Items
                                int l = resultsItems_read.length();
                                for (int i = 0; i < l; i++) {
                                    JSONObject obj = resultsItems_read.optJSONObject(i);

                                    if (i == 0 && !totalResultsAdded) {
                                        totalResults += obj.optInt("total_results", 0);
                                        totalResultsAdded = true;
                                    }

                                    items.add(new ResultsItem(obj));
                                    totalRead++;
                                }
                            }
                        }


                        // A first page with no rows and no search text shows the toast and pops
                        // this fragment off the back stack. A search with no rows shows an empty
                        // list, and a later page with none adds nothing.
                        if (items.size() == 0 && page == 1 && str_search.equals("")) {
                            Utils.showToastTop(getResources().getString(R.string.alert_no_results), getActivity(), Toast.LENGTH_LONG);

                            // no results, go back and close this fragment
                            getFragmentManager().popBackStack();
                            return;
                        } else {
                            if (page > 1) {
                                // Later pages append to the rows already shown; page 1 replaces
                                // them.
                                resultsList.addAll(items);
                            } else {
                                resultsList = items;
                            }

                            // MessagesAdapter reads from its list field, not from the list given
                            // to the base class, so it must point at the current resultsList
                            // before the refresh.
                            adapter.list = resultsList;
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        // Mostra mensagem de erro
                        if (json.optJSONObject("reason") != null) {
                            Utils.showToastTop(json.optJSONObject("reason").optString(Utils.getLang(), ""), getActivity(), Toast.LENGTH_LONG);
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // This is reached for every non-empty response, including one whose JSON fails to
                // parse.
                isLoadingResults = false;
            } else {
                // An empty result (a failed request) gives its page back, so that a later scroll
                // asks for the same page again.
                page--;
                isLoadingResults = false;
            }
        }
    };

    /**
     * getCount, getItem and getItemId read from the list field, so the callback can swap the whole
     * list without touching the ArrayAdapter's own storage.
     */
    private class MessagesAdapter extends ArrayAdapter<ResultsItem> {
        LayoutInflater inflater;
        List<ResultsItem> list;

        public MessagesAdapter(Context context, int resource, List<ResultsItem> objects) {
            super(context, resource, objects);

            inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            list = objects;
        }

        @Override
        public int getCount() {
            return list.size();
        }

        @Override
        public ResultsItem getItem(int position) {
            return list.get(position);
        }

        @Override
        public long getItemId(int position) {
            return list.get(position).id;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            View rowView;

            final ResultsItem item = getItem(position);

            // Header rows use their own layout and show only tabName.
            if (item.isTab) {
                rowView = inflater.inflate(R.layout.message_tab, null);

                TextView title = (TextView) rowView.findViewById(R.id.text1);
                title.setText(item.tabName);
            } else {

                // Only the normal layout has the handle and auction views; both layouts share the
                // title, sender, date and icon IDs used below.
                if (!isMsgAlert) {
                    rowView = inflater.inflate(R.layout.message_list_item, null);

                    TextView msgHandle = (TextView) rowView.findViewById(R.id.msg_handle);
                    TextView auctionId = (TextView) rowView.findViewById(R.id.auction_id);

                    msgHandle.setText(item.msgHandle);
                    auctionId.setText(item.auctionIDtxt);
                } else {
                    rowView = inflater.inflate(R.layout.message_alert_list_item, null);
                }

                TextView msgTitle = (TextView) rowView.findViewById(R.id.auction_title);
                TextView msgFrom = (TextView) rowView.findViewById(R.id.auction_from);
                TextView msgSent = (TextView) rowView.findViewById(R.id.auction_sent);
                ImageView readIcon = (ImageView) rowView.findViewById(R.id.read_icon);

                msgTitle.setText(item.msgTitle);
                msgFrom.setText(item.msgFrom);
                msgSent.setText(item.msgSent);

                // Sent / read / unread icon
                if (calbackAction.equals("messages_sent")) {
                    readIcon.setImageResource(R.drawable.msg_sent);
                } else {
                    if (item.isRead) {
                        readIcon.setImageResource(R.drawable.msg_read);
                    } else {
                        readIcon.setImageResource(R.drawable.msg_unread);
                    }
                }
                readIcon.setContentDescription(getResources().getString(R.string.no_text));
            }

            return rowView;
        }


    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        pageTitle = getString(R.string.fragment_account_messages_title);
        super.onCreate(savedInstanceState);
        // A missing "msgType" makes Bundle.getString return null, so equals throws; the catch
        // leaves the default inbox action in place.
        if (this.getArguments() != null) {
            try{
                String msgType = getArguments().getString("msgType");

                if (msgType.equals("sent")) {
                    calbackAction = "messages_sent";
                } else if (msgType.equals("alerts")) {
                    calbackAction = "messages_alerts";
                    isMsgAlert = true;
                    // Alerts mode replaces the page title set before super.onCreate.
                    pageTitle = getString(R.string.activity_account_message_alert_title);
                } else {
                    calbackAction = "messages_inbox";
                }
            } catch (Exception e ) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // Cancels the request started by getMessages when the fragment stops; onStart starts a
        // fresh load from page 1.
        if (messagesTask != null)
            messagesTask.cancel(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.activity_messages, container, false);

        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        searchTxt = (EditText) view.findViewById(R.id.search_text);

        searchTxt.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Only the keyboard's search action starts a search; returning false leaves other
                // editor handling in place.
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    searchAtMessages();
                }
                return false;
            }
        });

        // Tapping the right-hand drawable of the search field starts the search
        searchTxt.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() ==  MotionEvent.ACTION_UP) {
                    // Index 2 of getCompoundDrawables is the right-hand drawable, so this expects
                    // the layout to give the field one; with a width of 600 and a 48-pixel icon, a
                    // release at x of 552 or more counts as a tap on it.
                    if (event.getX() >= (searchTxt.getWidth() - searchTxt.getCompoundDrawables()[2].getBounds().width())) {
                        searchAtMessages();
                    }
                }
                // Returning false lets the EditText still take the touch for focus and cursor
                // placement.
                return false;
            }
        });

        resultsListView = (ListView) view.findViewById(R.id.results_list);
        adapter = new MessagesAdapter(getActivity(), 0, resultsList);
        resultsListView.setAdapter(adapter);

        resultsListView.setOnScrollListener(new AbsListView.OnScrollListener() {

            @Override
            public void onScrollStateChanged(AbsListView listView, int scrollState) {}

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                Utils.LogDebug("list view scroll", "results list: "+totalItemCount+" of "+totalResults);
                // Another page is requested only when no load is running, the last row is visible
                // and fewer rows are shown than totalResults; page is raised before the call
                // because getMessages sends it as "goto".
                if(!isLoadingResults && (firstVisibleItem +visibleItemCount == totalItemCount) && totalItemCount < totalResults){
                    page++;
                    loadResultsList();
                }
            }
        });

        resultsListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                ResultsItem item = (ResultsItem)parent.getItemAtPosition(position);
                // Alert rows open AccountMessageAlertActivity; other message rows open
                // AccountMessageFragment.
                if (isMsgAlert && !item.isTab) {
                    loadMessageAlert(item);
                } else {
                    // Taps on header rows are ignored.
                    if (!item.isTab) {
                        loadMessage(item);
                    }
                }
            }
        });

    }

    @Override
    public void onStart() {
        super.onStart();

        // Each start reloads from the first page, with the current search text.
        page = 1;
        // Runs on every start, including a return from an opened message, so read states shown are
        // refreshed.
        loadResultsList();
    }

    private void searchAtMessages() {
        // Trimmed so text made only of spaces counts as empty and gets the warning toast instead
        // of a request.
        str_search = searchTxt.getText().toString().trim();

        if (str_search.equals("")) {
            Utils.showToastTop(getResources().getString(R.string.alert_no_search_text), getActivity(), Toast.LENGTH_LONG);
        } else {
            // call search
            page = 1;
            loadResultsList();

            // Turning the field off and on, with focusable set false and then touch focus allowed
            // again, takes focus away from the field after a search while letting a later tap
            // focus it.
            searchTxt.setEnabled(false);
            searchTxt.setFocusable(false);
            searchTxt.setFocusableInTouchMode(true);
            searchTxt.setEnabled(true);
        }
    }

    private void loadMessage(ResultsItem item) {
        Bundle args = new Bundle();
        args.putString("topicId", item.topicID);
        // The read flag travels as the string "1" or "0", not as a boolean.
        args.putString("isRead", item.isRead ? "1" : "0");
        args.putString("isReceiver", item.isReceiver);
        args.putString("msgHandle", item.msgHandle);
        args.putString("auctionName", item.msgTitle);
        args.putString("auctionId", item.auctionID);
        // Passes false as the third argument to fragmentCallback.callFragment, with the bundle
        // built above as the arguments.
        fragmentCallback.callFragment(new AccountMessageFragment(), args, false);
    }

    private void loadMessageAlert(ResultsItem item) {
        Intent intent = new Intent(getActivity(), AccountMessageAlertActivity.class);
        intent.putExtra("topicId", item.topicID);
        // Uses the same extra keys and the "1"/"0" read flag as loadMessage, but sends no auction
        // name or id.
        intent.putExtra("isRead", item.isRead ? "1" : "0");
        intent.putExtra("isReceiver", item.isReceiver);
        intent.putExtra("msgHandle", item.msgHandle);
        startActivity(intent);
    }

    /**
     * Load results list
     */
    private void loadResultsList() {

        // Set before the request so onScroll cannot start a second one; msgInboxCallback clears it
        // on both success and failure.
        isLoadingResults = true;
        getMessages();
    }

    private void getMessages() {
        messagesTask = new GetJSONResults(
                getActivity(),
                true,
                msgInboxCallback,
                GetJSONResults.SMALL_BUFFER_SIZE
        );
        // Arguments go as alternating name/value pairs: the action, user.key as "c", the search
        // text (empty for no filter) and the page number as text.
        messagesTask.execute("action", calbackAction, "c", user.key, "search", str_search, "goto", String.valueOf(page));
    }

}
