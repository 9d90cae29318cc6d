/*
 * Search start screen with an autocomplete field, a recent-search list and a categories button.
 * Typing past the threshold fires a remote autocomplete request, and the JSON array it returns
 * replaces the field's drop-down adapter. The keyboard search action, or a tap on a recent search,
 * builds fresh SearchOptions and opens ResultsFragment through fragmentCallback. Recent searches
 * are reloaded from db on every resume. SearchItem reads one cursor row, and SearchAdapter renders
 * it as keywords plus a "parent > category" label.
 */
package com.belvibex.coisas;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

public class SearchesFragment extends BaseFragment {

    AutoCompleteTextView autoCompleteText;
    ListView searchList;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        pageTitle = getString(R.string.fragment_searches_title);
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_searches, container, false);

        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        autoCompleteText = (AutoCompleteTextView) view.findViewById(R.id.auto_complete_text);
        // Below this length enoughToFilter is false, so neither the drop-down nor a network
        // request is triggered.
        autoCompleteText.setThreshold(Constants.AUTOCOMPLETE_MINIMUM_LENGTH);
        autoCompleteText.addTextChangedListener(new TextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                    int after) {
            }

            @Override
            public void onTextChanged(CharSequence text, int start, int before, int count) {
                Utils.LogDebug("auto complete text", text.toString());

                if (autoCompleteText.enoughToFilter()) {
                    // A request is sent on every qualifying keystroke; each reply replaces the
                    // drop-down through callback.
                    getAutoCompleteList(text.toString());
                }
            }
        });
        autoCompleteText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                    boolean handled = false;
                    // Only the search action with non-empty text is consumed; returning false
                    // otherwise leaves the key to default handling.
                    if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                        if (v.getText().toString().length() > 0) {
                            searchForResults(v.getText().toString());
                            handled = true;
                            // The keyboard is hidden after the results fragment has been
                            // requested.
                            InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                            imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                        }
                    }
                    return handled;
                }
        });

        searchList = (ListView) view.findViewById(R.id.recent_searches);

        view.findViewById(R.id.show_categories).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showAllCategories();
            }
        });
    }


    @Override
    public void onResume() {
        super.onResume();
        // Reloading on each resume picks up searches saved while another screen was showing.
        loadRecentSearches();
    }

    @Override
    public void onCreateOptionsMenu( Menu menu, MenuInflater menuInflater ) {
        // Clears items left by other screens before the base class builds the menu.
        menu.clear();
        super.onCreateOptionsMenu(menu, menuInflater);
    }

    private void searchForResults(String keywords) {
        // Fresh options carry only the typed keywords; every other field keeps its default.
        ResultsFragment.SearchOptions options = new ResultsFragment.SearchOptions();
        options.keywords = keywords;

        Bundle args = new Bundle();
        args.putBundle("search_options", options.toBundle());
        fragmentCallback.callFragment(new ResultsFragment(), args, false);
    }

    // GET AUTO COMPLETE
    private void getAutoCompleteList(String query) {
        if (!Utils.isEmpty(query)) {
            String[] params = { "action", "autocomplete_simple", "query", query };
            new GetJSONResults(getActivity(), false, callback, GetJSONResults.SMALL_BUFFER_SIZE).execute(params);
        }
    }

    /**
     * The result is expected to be a JSON array, and each element is shown through its toString
     * form. An empty array or a parse failure leaves the previous suggestions in place.
     */
    private Callback callback = new Callback() {

        public void onTaskCompleted(String result, int errorMessage) {
            if (!Utils.isEmpty(result)) {
                Utils.LogDebug("json result", result);

                try {
                    JSONArray jsonList = new JSONArray(result);
                    ArrayList<String> arrayList = new ArrayList<String>();
                    // looping through json and adding to list
                    int l = jsonList.length();
                    for (int i = 0; i < l; i++) {
                        arrayList.add(jsonList.get(i).toString());
                    }
                    // creating String array
                    if (arrayList.size() > 0) {
                        String[] newList = new String[arrayList.size()];
                        newList = arrayList.toArray(newList);
                        setAutoCompleteList(newList);
                    }
                } catch (JSONException e) {
                    // Do Nothing
                }
            }
        }

    };

    private void setAutoCompleteList(String[] list) {
        // A new adapter is built for each result set, replacing the old suggestions.
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(), R.layout.simple_dropdown_item, R.id.text1, list);
        autoCompleteText.setAdapter(adapter);
        adapter.notifyDataSetChanged();
    }

    private void loadRecentSearches() {
        searchList.setAdapter(new SearchAdapter(getActivity(), db.getRecentSearches(0)));
        // Tapping a row reopens results with that row's keywords and category.
        searchList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                SearchItem item = (SearchItem) parent.getItemAtPosition(position);
                showSearchResults(item);
            }
        });
    }

    private void showSearchResults(SearchItem item) {
        ResultsFragment.SearchOptions options = new ResultsFragment.SearchOptions();
        options.keywords = item.keywords;
        // A row without a category column carries 0 here.
        options.categoryId = item.categoryId;

        Bundle args = new Bundle();
        args.putBundle("search_options", options.toBundle());
        fragmentCallback.callFragment(new ResultsFragment(), args, false);
    }

    private void showAllCategories() {
        fragmentCallback.callFragment(new CategoriesFragment(), null, false);
    }

    /**
     * Columns missing from the cursor leave their defaults of "" and 0.
     */
    public static class SearchItem {
        String keywords = "";
        String categoryName = "";
        String categoryParentName = "";
        int categoryId = 0;
        int categoryParentId = 0;

        public SearchItem(Cursor cursor) {
            if (cursor.getColumnIndex("keywords") > -1) {
                keywords = cursor.getString(cursor.getColumnIndex("keywords"));
            }
            if (cursor.getColumnIndex("category_name") > -1) {
                categoryName = cursor.getString(cursor.getColumnIndex("category_name"));
            }
            if (cursor.getColumnIndex("category_parent_name") > -1) {
                categoryParentName = cursor.getString(cursor.getColumnIndex("category_parent_name"));
            }
            if (cursor.getColumnIndex("category_id") > -1) {
                categoryId = cursor.getInt(cursor.getColumnIndex("category_id"));
            }
            if (cursor.getColumnIndex("category_parent_id") > -1) {
                categoryParentId = cursor.getInt(cursor.getColumnIndex("category_parent_id"));
            }
        }
    }

    private class SearchAdapter extends BaseAdapter {
        List<SearchItem> list;
        LayoutInflater inflater;

        public SearchAdapter(Context context, List<SearchItem> list) {
            this.list = list;
            this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            Utils.LogDebug("search adapter", "list size: " + this.getCount());
        }

        public int getCount() {
            return list.size();
        }

        public SearchItem getItem(int position) {
            return list.get(position);
        }

        public long getItemId(int position) {
            return 0;
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            View row = inflater.inflate(R.layout.search_2line_item, parent, false);
            SearchItem item = getItem(position);
            ((TextView) row.findViewById(R.id.text1)).setText(item.keywords);

            String categoryLabel = "";
            // Example: parent "Home" and category "Chairs" give "Home > Chairs"; a category id of
            // 0 with a parent leaves just "Home > ".
            if (item.categoryParentId > 0) {
                categoryLabel += item.categoryParentName + " > ";
            }
            if (item.categoryId > 0) {
                categoryLabel += item.categoryName;
            }
            ((TextView) row.findViewById(R.id.text2)).setText(categoryLabel);
            // The second line is hidden when the search had no category.
            row.findViewById(R.id.text2).setVisibility(categoryLabel.length() > 0 ? View.VISIBLE : View.GONE);

            return row;
        }
    }
}
