/*
 * Shows the top-level categories in a list and opens a results screen for the one tapped. On every
 * resume, loadCategories first reads categories from the local database, filtered by
 * `user.isAuthenticated()`. Only when that returns nothing does it start a
 * `return_main_categories` request, whose callback parses the JSON array into Category objects.
 * Both paths end in showCategoriesList, which binds a CategoriesAdapter and a click listener. The
 * click listener hands the row's category id to a new ResultsFragment through `fragmentCallback`.
 * The list view is looked up in onViewCreated, which the fragment lifecycle runs before onResume
 * starts the loading.
 */
package com.belvibex.coisas;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CategoriesFragment extends BaseFragment {

    /**
     * Set in onViewCreated; showCategoriesList dereferences it, so categories can only be shown
     * after the view exists.
     */
    ListView categoriesListView;

    /**
     * Only assigned when the database gave no categories, so it stays null on the database path;
     * onStop checks for that.
     */
    GetJSONResults categoriesTask;

    /**
     * Parses the API reply into categories. An empty result does nothing, with no error shown.
     * Malformed JSON logs the exception and shows the generic error message. A reply with no
     * usable entries leaves the list untouched.
     */
    private Callback categoriesCallback = new Callback() {
        @Override
        public void onTaskCompleted(String result, int errorMessage) {
            if (!Utils.isEmpty(result)) {
                Utils.LogDebug("categories result", result);
                try {
                    JSONArray jsonArray = new JSONArray(result);
                    JSONObject obj;
                    List<Category> categoriesList = new ArrayList<>();
                    Category category;
                    int l;

                    // Each element goes through optJSONObject, which yields null for entries that
                    // are not objects; those are dropped by the isEmpty check below.
                    if (jsonArray.length() > 0) {
                        l = jsonArray.length();
                        for (int i = 0; i < l; i++) {
                            obj = jsonArray.optJSONObject(i);
                            category = new Category(obj);
                            if (!Utils.isEmpty(obj)) {
                                categoriesList.add(category);
                            }
                        }
                    }

                    if (categoriesList.size() > 0) {
                        showCategoriesList(categoriesList);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    showErrorMessage(R.string.generic_error_message, null);
                }
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Set before super.onCreate so the title is already in place while BaseFragment.onCreate
        // runs.
        pageTitle = getString(R.string.fragment_categories_title);
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // select the corresponding layout for the fragment
        View rootView = inflater.inflate(R.layout.fragment_categories, container, false);

        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        categoriesListView = (ListView) view.findViewById(R.id.categories_list);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Runs on every resume, so coming back to this screen re-reads the database and may start
        // a new request.
        loadCategories();
    }

    @Override
    public void onStop() {
        super.onStop();

        if (categoriesTask != null) {
            // Cancels the request loadCategories started, if one was created; the null check
            // covers the database path.
            categoriesTask.cancel(true);
        }
    }

    private void loadCategories() {
        // first: get categories from db
        List<Category> categoriesList = db.getCategories(user.isAuthenticated());

        // A null or empty database result both fall through to the API request; any stored
        // category skips the network.
        if (categoriesList == null || (categoriesList != null && categoriesList.size() == 0)) {
            // second: get categories from api
            categoriesTask = new GetJSONResults(getActivity(), false, categoriesCallback);
            // Passed as a key/value pair of request parameters.
            categoriesTask.execute("action", "return_main_categories");
        } else {
            showCategoriesList(categoriesList);
        }
    }

    private void showCategoriesList(List<Category> categoriesList) {
        // A null or empty list is ignored, so any adapter already bound stays in place.
        if (categoriesList != null && categoriesList.size() != 0) {
            CategoriesAdapter adapter = new CategoriesAdapter(getActivity(), 0, categoriesList);

            categoriesListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // Uses the row id, which CategoriesAdapter.getItemId sets to Category.id, not
                    // the list position.
                    showCategoryResults(id);
                }
            });
            categoriesListView.setAdapter(adapter);
        }
    }

    private void showCategoryResults(long categoryId) {
        // Only the category id is set; the options travel as a nested bundle under
        // `search_options`.
        ResultsFragment.SearchOptions options = new ResultsFragment.SearchOptions();
        options.categoryId = categoryId;
        Bundle args = new Bundle();
        args.putBundle("search_options", options.toBundle());

        fragmentCallback.callFragment(new ResultsFragment(), args, false);
    }

    /**
     * Keeps its own reference to the list and answers count, item and id from it. The resource id
     * 0 passed to the super constructor is not used, because getView inflates its own row layout.
     */
    private class CategoriesAdapter extends ArrayAdapter<Category> {

        Context context;
        LayoutInflater inflater;
        List<Category> list;

        public CategoriesAdapter(Context context, int resource, List<Category> objects) {
            super(context, resource, objects);
            this.context = context;
            inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            list = objects;
        }

        @Override
        public int getCount() {
            return list.size();
        }

        @Override
        public Category getItem(int position) {
            return list.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Exposes the category id as the row id, which is what the click listener receives.
            return list.get(position).id;
        }

        @Override
        public View getView(int position, View view, ViewGroup parent) {
            // Reuses the recycled row view when one is given and inflates a new one only
            // otherwise.
            if (view == null)
                view = inflater.inflate(R.layout.categories_list_item, parent, false);

            Category category = getItem(position);

            TextView title = (TextView) view.findViewById(R.id.title);
            // Always shows the Portuguese name, whatever the device language.
            title.setText(category.namePT);

            ImageView image = (ImageView) view.findViewById(R.id.image);
            // Looks up a drawable named after the id, for example id 12 gives `category_12`;
            // getIdentifier returns 0 when no such drawable exists.
            int imageRes = getResources().getIdentifier("category_" + category.id, "drawable", context.getPackageName());
            image.setImageResource(imageRes);

            return view;
        }
    }

}
