/*
 * Lets the user narrow a search: it reads the current search options and the available filters
 * from the launching intent, then builds a two-bar price range, a sort spinner and one spinner per
 * facet. Each control writes its choice straight into the shared searchOptions. Both price bars
 * share one listener: updatePriceRange stores the moved bar's progress, and updatePriceRangeText
 * turns both progresses into prices using priceIncrement, so onCreate must set that increment
 * before any bar can move. Filters, Facet and FacetAttribute parse the filter JSON that fills the
 * spinners. returnSearchOptions hands the edited options back as the activity result.
 */
package com.belvibex.coisas;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SearchOptionsActivity extends BaseActivity  {

    private LayoutInflater inflater;

    /**
     * Default options used when the intent carries none; every control edits this object and
     * returnSearchOptions returns it.
     */
    private ResultsFragment.SearchOptions searchOptions = new ResultsFragment.SearchOptions();
    /**
     * Empty filters give price limits of 0 and 0 and no facet spinners when the intent lacks
     * "search_filters" or its JSON fails to parse.
     */
    private Filters filters = new Filters();

    private TextView priceRange;
    /**
     * Bar positions run on a 0..100 scale, and either bar may end up as the lower one. The last
     * reported prices let the tracker send an event only when a value actually changes.
     */
    private int progressRangeMin = 0;
    private int progressRangeMax = 100;
    private int priceProgress1 = 0;
    private int priceProgress2 = 100;
    private double priceIncrement = 0;
    private double lastPriceMin = 0;
    private double lastPriceMax = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search_options);

        inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        if (getIntent().hasExtra("search_options")) {
            searchOptions = new ResultsFragment.SearchOptions(getIntent().getBundleExtra("search_options"));
        }
        // Seeded with the incoming values so that releasing a bar without changing the price sends
        // no event.
        lastPriceMin = searchOptions.priceMin;
        lastPriceMax = searchOptions.priceMax;

        if (getIntent().hasExtra("search_filters")) {
            try {
                String searchFilters = getIntent().getStringExtra("search_filters");
                if (!Utils.isEmpty(searchFilters)) {
                    filters = new Filters(new JSONObject(getIntent().getStringExtra("search_filters")));
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        // Step size for one bar unit, spanning the filter range in 100 steps. A range of 250
        // gives 2.5 per step, so no bar position passes the maximum. A range below 100 is rounded
        // up to hundredths, so 50 gives 0.5.
        if (filters.priceMax - filters.priceMin >= 100) {
            priceIncrement = (filters.priceMax - filters.priceMin) / 100;
        } else {
            priceIncrement = Math.ceil( (filters.priceMax - filters.priceMin) *100 ) / 10000;
        }

        priceRange = (TextView) findViewById(R.id.price_range_text);
        SeekBar priceRange1 = (SeekBar) findViewById(R.id.price_range_bar_1);
        SeekBar priceRange2 = (SeekBar) findViewById(R.id.price_range_bar_2);

        // progress is counted in increments above the lowest filter price
        if (searchOptions.priceMin > filters.priceMin) {
            // Example: filter minimum 10, increment 2.5 and option minimum 35 give (35 - 10) / 2.5
            // = 10. When the condition fails, the bar keeps its default at the low end.
            priceProgress1 = (int) Math.round((searchOptions.priceMin - filters.priceMin) / priceIncrement);
            priceRange1.setProgress(priceProgress1);
        }
        // A priceMax of 0 means no upper limit, so the second bar stays at the top end.
        if (searchOptions.priceMax > 0 && searchOptions.priceMax < filters.priceMax) {
            priceProgress2 = (int) Math.round((searchOptions.priceMax - filters.priceMin) / priceIncrement);
            priceRange2.setProgress(priceProgress2);
        }


        // One listener serves both bars; updatePriceRange tells them apart by view id.
        SeekBar.OnSeekBarChangeListener priceRangeListener = new SeekBar.OnSeekBarChangeListener() {
            public void onStartTrackingTouch(SeekBar seekBar) {
            }
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromTouch) {
                updatePriceRange(seekBar.getId(), progress);
            }
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Compares against the values updatePriceRangeText just wrote. A stored 0 means no
                // limit, so the event reports the matching filter edge instead.
                if (lastPriceMin != searchOptions.priceMin) {
                    lastPriceMin = searchOptions.priceMin;
                    gaTracker.sendEvent("Filter price range",
                        new DecimalFormat("##0.00").format(
                                lastPriceMin > 0 ? lastPriceMin : filters.priceMin));
                }
                if (lastPriceMax != searchOptions.priceMax) {
                    lastPriceMax = searchOptions.priceMax;
                    gaTracker.sendEvent("Filter price range",
                        new DecimalFormat("##0.00").format(
                                lastPriceMax > 0 ? lastPriceMax : filters.priceMax));
                }
            }
        };
        // The listeners are attached after the setProgress calls above, so those initial positions
        // do not pass through updatePriceRange.
        priceRange1.setOnSeekBarChangeListener(priceRangeListener);
        priceRange2.setOnSeekBarChangeListener(priceRangeListener);
        // Shows the starting range and normalises searchOptions.priceMin and priceMax before the
        // user touches a bar.
        updatePriceRangeText();

        Spinner sortSpinner = (Spinner) findViewById(R.id.sort);
        sortSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                ResultsFragment.SearchOptions.SortItem item = (ResultsFragment.SearchOptions.SortItem) parent.getItemAtPosition(position);
                // A selection that matches the current sort id sends no event.
                if (!searchOptions.sort.equals(item.id)) {
                    gaTracker.sendEvent("Filter sort", item.name);
                }
                searchOptions.sort = item.id;
            }
            public void onNothingSelected(AdapterView<?> parent) {
                Utils.LogDebug("facet selection", "nothing");
            }
        });

        sortSpinner.setAdapter(new SortAdapter(this));
        // Restores the current sort; the lookup returns -1 when the id is not in the list.
        sortSpinner.setSelection(((SortAdapter) sortSpinner.getAdapter()).getItemPositionById(searchOptions.sort));

        if (filters.facets.size() > 0) {
            LinearLayout facetsContainer = (LinearLayout) findViewById(R.id.facets);
            for (final Facet facet : filters.facets) {
                // Inflated without attaching so each spinner can be configured first and then
                // added once by addView below.
                Spinner spinner = (Spinner) inflater.inflate(R.layout.spinner_list, facetsContainer, false);
                spinner.setAdapter(new FacetAdapter(facet));
                // Restores this facet's earlier choice, which is keyed by facet id in
                // searchOptions.attributes.
                if (searchOptions.attributes.containsKey(facet.id)) {
                    spinner.setSelection(((FacetAdapter) spinner.getAdapter()).getItemPositionById(searchOptions.attributes.getString(facet.id)));
                }

                spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                        FacetAttribute item = (FacetAttribute) parent.getItemAtPosition(position);
                        // The second line shows the chosen value under the facet name and is
                        // hidden for the blank "any" entry, whose id is empty.
                        TextView selected = (TextView) parent.findViewById(R.id.text2);
                        selected.setVisibility(item.id.length() > 0 ? View.VISIBLE : View.GONE);
                        selected.setText(item.name);

                        // Reported only when the facet already had a stored value that differs, so
                        // a facet's first selection sends no event.
                        if (searchOptions.attributes.containsKey(item.parentId) &&
                                !searchOptions.attributes.getString(item.parentId).equals(item.id)) {
                            gaTracker.sendEvent("Facet " + facet.name,
                                    item.name.length() > 0 ? item.name : getString(R.string.any));
                        }
                        // The key comes from getItem, which stamps the facet id onto the item;
                        // "any" is stored as an empty id.
                        searchOptions.attributes.putString(item.parentId, item.id);
                    }
                    public void onNothingSelected(AdapterView<?> parent) {
                        Utils.LogDebug("facet selection", "nothing");
                    }
                });
                facetsContainer.addView(spinner);
            }
            Utils.LogWarn("is loading", "false");
        }
    }

    /**
     * Maps the bar's view id to the progress field it owns, then refreshes the text and the stored
     * limits.
     */
    private void updatePriceRange(int id, int progress) {
        if (id == R.id.price_range_bar_1) {
            priceProgress1 = progress;
        }
        else if (id == R.id.price_range_bar_2) {
            priceProgress2 = progress;
        }
        updatePriceRangeText();
    }

    /**
     * Converts both bar positions to prices, shows them, and writes them back to searchOptions.
     * Progress 0 and 100 snap exactly to the filter limits, so price rounding cannot overshoot.
     */
    private void updatePriceRangeText() {
        double price1 = 0, price2 = 0;

        if (priceProgress1 == progressRangeMin) {
            price1 = filters.priceMin;
        } else if (priceProgress1 == progressRangeMax) {
            price1 = filters.priceMax;
        } else {
            // Wide ranges round up to whole units.
            if (filters.priceMax - filters.priceMin > 100) {
                // Whole-unit prices on wide ranges. For example, progress 50 × 2.5 + 0 gives 125.
                price1 = Math.ceil(priceProgress1 * priceIncrement + filters.priceMin);
            } else {
                // Narrow ranges round up to tenths. Example: range 0..50 gives an increment of
                // 0.5, and progress 33 gives 16.5, so ceil(165) / 10 = 16.5.
                price1 = Math.ceil((priceProgress1 * priceIncrement + filters.priceMin) * 10) / 10.0;
            }
        }
        if (priceProgress2 == progressRangeMin) {
            price2 = filters.priceMin;
        } else if (priceProgress2 == progressRangeMax) {
            price2 = filters.priceMax;
        } else {
            if (filters.priceMax - filters.priceMin > 100) {
                // Same conversion as the first bar.
                price2 = Math.ceil(priceProgress2 * priceIncrement + filters.priceMin);
            } else {
                price2 = Math.ceil((priceProgress2 * priceIncrement + filters.priceMin) * 10) / 10.0;
            }
        }

        // The bars can cross, so the lower price becomes the minimum whichever bar holds it.
        double min = Math.min(price1, price2);
        double max = Math.max(price1, price2);

        // When both bars give the same price, a single amount is shown instead of a range.
        if (price1 == price2) {
            priceRange.setText(Utils.numberToCurrency(this, min));
        } else {
            priceRange.setText(String.format(getString(R.string.price_range_text),
                    Utils.numberToCurrency(this, min),
                    Utils.numberToCurrency(this, max)));
        }

        // A limit sitting at the filter edge is stored as 0, meaning unbounded. Example: filter
        // minimum 10 with the bar at 0 gives price1 10, which is not above 10, so priceMin becomes
        // 0.
        searchOptions.priceMin = min > filters.priceMin ? min : 0;
        searchOptions.priceMax = max < filters.priceMax ? max : 0;
    }

    /**
     * Returns the edited options under "search_options" with RESULT_OK and closes the screen.
     */
    public void returnSearchOptions(View v) {
        Intent intent = new Intent();
        intent.putExtra("search_options", searchOptions.toBundle());
        setResult(Activity.RESULT_OK, intent);
        finish();
    }

    /**
     * Parses an object holding a "prices" object with min_price and max_price, plus a "facet"
     * array. Missing keys leave both limits at 0 and the facet list empty.
     */
    private class Filters {
        private String FILTER_PRICES = "prices";
        private String FILTER_FACET = "facet";
        public String FILTER_PRICE_MIN = "min_price";
        public String FILTER_PRICE_MAX = "max_price";
        public double priceMin = 0;
        public double priceMax = 0;
        public List<Facet> facets = new ArrayList<Facet>();

        public Filters () {
        }

        public Filters (JSONObject filterDetails) {

            if (!Utils.isEmpty(filterDetails)) {
                JSONObject prices = filterDetails.optJSONObject(FILTER_PRICES);
                if (prices != null) {
                    if (prices.has(FILTER_PRICE_MIN)) {
                        // optDouble falls back to the current value when the entry is not a
                        // number.
                        priceMin = prices.optDouble(FILTER_PRICE_MIN, priceMin);
                    }
                    if (prices.has(FILTER_PRICE_MAX)) {
                        priceMax = prices.optDouble(FILTER_PRICE_MAX, priceMax);
                    }
                }
                JSONArray arrFacet = filterDetails.optJSONArray(FILTER_FACET);
                if (arrFacet != null) {
                    int l = arrFacet.length();
                    for (int i=0; i<l; i++) {
                        // Each array element becomes one Facet in array order, which is also the
                        // order of the spinners.
                        facets.add(new Facet(arrFacet.optJSONObject(i)));
                    }
                }
            }
        }
    }

    /**
     * Facet id comes from "attribute_id" and its label from the "pt" entry of the "name" object;
     * the attributes become the spinner's entries.
     */
    private class Facet {
        public String id = "";
        public String name = "";
        public List<FacetAttribute> attributes = new ArrayList<FacetAttribute>();

        public Facet() {
        }

        public Facet (JSONObject obj) {
            if (!Utils.isEmpty(obj)) {
                if (obj.has("attribute_id")) {
                    this.id = obj.optString("attribute_id", this.id);
                }

                if (obj.has("name")) {
                    JSONObject objName = obj.optJSONObject("name");
                    if (objName != null && objName.has("pt")) {
                        this.name = objName.optString("pt", this.name);
                    }
                }
                if (obj.has("attributes")) {
                    JSONArray objAttributes = obj.optJSONArray("attributes");
                    if (objAttributes != null) {
                        // A blank first entry with an empty id stands for "any", so position 0 of
                        // every facet spinner clears that facet.
                        attributes.add(new FacetAttribute());
                        int l = objAttributes.length();
                        for (int i=0; i<l; i++) {
                            attributes.add(new FacetAttribute(objAttributes.optJSONObject(i)));
                        }
                    }
                }
            }
        }
    }

    /**
     * parentId is not read from the JSON; FacetAdapter.getItem sets it to the owning facet's id.
     */
    private class FacetAttribute {
        public String id = "";
        public String parentId = "";
        public String name = "";
        public String total = "";

        public FacetAttribute() {
        }

        public FacetAttribute (JSONObject obj) {
            if (!Utils.isEmpty(obj)) {
                if (obj.has("attribute_id")) {
                    this.id = obj.optString("attribute_id", this.id);
                }

                if (obj.has("name")) {
                    JSONObject objName = obj.optJSONObject("name");
                    if (objName != null && objName.has("pt")) {
                        this.name = objName.optString("pt", this.name);
                    }
                }

                if (obj.has("total")) {
                    this.total = obj.optString("total", this.total);
                }
            }
        }
    }

    // -------------------- ADAPTERS

    private class FacetAdapter extends BaseAdapter {
        Facet facet = new Facet();

        public FacetAdapter(Facet facet) {
            this.facet = facet;
        }

        public int getCount() {
            return facet.attributes.size();
        }

        /**
         * An out-of-range position yields a fresh blank item. In either case parentId is set to
         * the facet id so the listener knows which attribute key to write.
         */
        public FacetAttribute getItem(int position) {
            FacetAttribute item = new FacetAttribute();
            if (getCount() > 0 && position >= 0 && position < getCount()) {
                item = this.facet.attributes.get(position);
            }
            item.parentId = facet.id;
            return item;
        }

        /**
         * Linear search by attribute id; returns -1 when nothing matches or the list is empty.
         */
        public int getItemPositionById(String itemId) {
            int position = -1;
            if (getCount() > 0) {
                int l = getCount();
                for (int i=0; i<l; i++) {
                    if (getItem(i).id.equals(itemId)) {
                        position = i;
                        break;
                    }
                }
            }
            return position;
        }

        public long getItemId(int position) {
            return 0;
        }

        /**
         * The closed spinner always shows the facet name on its first line; the selection listener
         * fills the second line.
         */
        public View getView(int position, View convertView, ViewGroup parent) {
            View row = inflater.inflate(R.layout.spinner_2line_item, parent, false);
            ((TextView) row.findViewById(R.id.text1)).setText(facet.name);

            return row;
        }

        /**
         * Drop-down rows label the empty-id entry with the localized "any" string and other
         * entries with their names.
         */
        public View getDropDownView(int position, View convertView, ViewGroup parent) {
            FacetAttribute item = getItem(position);
            View row = inflater.inflate(android.R.layout.select_dialog_singlechoice, parent, false);
            ((TextView) row.findViewById(android.R.id.text1)).setText(
                    item.id.length() == 0 ? getString(R.string.any) : item.name);

            return row;
        }
    }

    private class SortAdapter extends BaseAdapter {
        List<ResultsFragment.SearchOptions.SortItem> list = new ArrayList<ResultsFragment.SearchOptions.SortItem>();

        public SortAdapter(Context context) {
            // The sort choices come from ResultsFragment.SearchOptions, so they match the ids
            // stored in searchOptions.sort.
            list = ResultsFragment.SearchOptions.getSortList(context);
        }


        public int getCount() {
            return list.size();
        }

        /**
         * An out-of-range position yields a blank SortItem instead of throwing.
         */
        public ResultsFragment.SearchOptions.SortItem getItem(int position) {
            ResultsFragment.SearchOptions.SortItem item = new ResultsFragment.SearchOptions.SortItem();
            if (getCount() > 0 && position >= 0 && position < getCount()) {
                item = this.list.get(position);
            }
            return item;
        }

        /**
         * Same linear id lookup as FacetAdapter; returns -1 when the id is absent.
         */
        public int getItemPositionById(String itemId) {
            int position = -1;
            if (getCount() > 0) {
                int l = getCount();
                for (int i=0; i<l; i++) {
                    if (getItem(i).id.equals(itemId)) {
                        position = i;
                        break;
                    }
                }
            }
            return position;
        }

        public long getItemId(int position) {
            return 0;
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            // A new row is inflated on every call; convertView is not reused.
            View row = inflater.inflate(R.layout.simple_list_item, parent, false);
            ((TextView) row.findViewById(R.id.text1)).setText(getItem(position).name);

            return row;
        }

        public View getDropDownView(int position, View convertView, ViewGroup parent) {
            ResultsFragment.SearchOptions.SortItem item = getItem(position);
            View row = inflater.inflate(android.R.layout.select_dialog_singlechoice, parent, false);
            ((TextView) row.findViewById(android.R.id.text1)).setText(item.name);

            return row;
        }
    }
}
