/*
 * Lists the user's addresses: the default one in a text view and the others as tappable rows
 * offering edit or remove. Every onStart requests shipping_addresses for the user's key, so
 * returning from the add or edit screen reloads the list. The result callback fills the default
 * address and rebuilds the rows. Removing sends delete_shipping_address; when the reply status is
 * ok the list is reloaded the same way, and otherwise the reply's reason in the current language
 * is shown as a toast.
 */
package com.belvibex.coisas;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PersonalAddressesActivity extends BaseActivity {
//#######################
//#########	 Declares	####################
//#######################
    LinearLayout adressesListView;
    CheckBox newsletter;

    /**
     * Replaced by each successful load that includes a shipping array.
     */
    List<ResultsItem> resultsList = new ArrayList<ResultsItem>();

    /**
     * One non-default address: its id and a five-line text of name, address, postal code with
     * city, state, and country.
     */
    private class ResultsItem {
        public String other_address = "";
        public long id_address = 0;

        public ResultsItem(JSONObject item, boolean addAll) {
            if (!Utils.isEmpty(item)) {
                id_address = item.optLong("id_address", id_address);
                other_address = "";
                other_address += item.optString("name").toString() + "\n";
                other_address += item.optString("address").toString() + "\n";
                // Example: postal_code 1000 and city Lisbon give the line "1000 Lisbon"; a missing
                // key adds an empty string.
                other_address += item.optString("postal_code").toString() + " " + item.optString("city").toString() + "\n" + item.optString("state").toString()  + "\n"  + item.optString("country_name").toString();
            }
        }
    }

//#######################
//#########	 General Methods	################
//#######################

@Override
protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_personal_addresses);
    adressesListView = (LinearLayout) findViewById(R.id.other_addresses_layout);

}

@Override
protected void onStart() {
    super.onStart();
    // Loading here rather than in onCreate refreshes the list after returning from
    // AddNewAddressActivity.
    getPersonalAddresses();
}

/**
 * Public with a View parameter so a layout onClick can call it; no addressId extra is sent.
 */
public void AddNewAddress (View v){
    Intent i = new Intent(PersonalAddressesActivity.this, AddNewAddressActivity.class);
    startActivity(i);
}

public void EditAddress (long addrId) {

    Intent i = new Intent(PersonalAddressesActivity.this, AddNewAddressActivity.class);
    // addressId tells AddNewAddressActivity which address to edit.
    i.putExtra("addressId", addrId);
    startActivity(i);
}

private void deleteAddress(long addrId) {
    // The request is passed to GetJSONResults as alternating names and values: the action, the
    // user key under c, and the address id.
    String[] request = {"action", "delete_shipping_address", "c", user.key, "id", String.valueOf(addrId)};
    new GetJSONResults(this, true, deleteAddrCallback, GetJSONResults.SMALL_BUFFER_SIZE).execute(request);
}

private com.belvibex.coisas.Callback deleteAddrCallback = new com.belvibex.coisas.Callback() {
    @Override
    public void onTaskCompleted(String result, int error) {
        // An empty reply or a JSON error changes nothing on screen.
        if (!Utils.isEmpty(result)) {
            JSONObject data;
            try {
                data = new JSONObject(result);
                if (data.has("status") && data.getString("status").equals("ok")) {
                    getPersonalAddresses();
                } else {
                    // The reason object is keyed by the language from Utils.getLang(); a missing
                    // key throws JSONException, which is caught below, so no toast appears.
                    Utils.showToastTop(data.getJSONObject("reason").getString(Utils.getLang()), PersonalAddressesActivity.this, Toast.LENGTH_LONG);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }
};

private void getPersonalAddresses() {
        String[] request = {"action", "shipping_addresses", "c", user.key};
        new GetJSONResults(this, true, getAddrDataCallback, GetJSONResults.SMALL_BUFFER_SIZE).execute(request);

}

private com.belvibex.coisas.Callback getAddrDataCallback = new com.belvibex.coisas.Callback() {
    @Override
    public void onTaskCompleted(String result, int error) {
        if (!Utils.isEmpty(result)) {
            JSONObject data;
            try {
                data = new JSONObject(result);
                // Without a default entry nothing is updated, so the previous rows stay.
                if (data.has("default")) {

                    JSONArray defaultAddress = data.getJSONArray("default");
                    // Only the first element is used; an empty array throws and is caught, leaving
                    // the screen unchanged.
                    JSONObject ArrAddress = defaultAddress.getJSONObject(0);
                    TextView my_address = (TextView) findViewById(R.id.my_address);

                    String myAddress = "";
                    myAddress += ArrAddress.optString("name").toString() + "\n";
                    myAddress += ArrAddress.optString("address").toString() + "\n";
                    myAddress += ArrAddress.optString("postal_code").toString() + " " + ArrAddress.optString("city").toString() + "\n" + ArrAddress.optString("state").toString()  + "\n"  + ArrAddress.optString("country_name").toString();
                    my_address.setText(myAddress);

                    List<ResultsItem> items = new ArrayList<ResultsItem>();
                    // The rows are rebuilt only when shipping is an array. Example: shipping []
                    // clears all rows but keeps the separator. A non-array shipping value hides
                    // the separator, and a missing key changes nothing.
                    if (data.has("shipping")) {
                        JSONArray resultsItems = data.optJSONArray("shipping");
                        if (resultsItems != null) {
                            int l = resultsItems.length();
                            for (int i = 0; i < l; ++i) {
                                JSONObject obj = resultsItems.optJSONObject(i);
                                // Entries that are not objects are skipped.
                                if (obj != null) {
                                    items.add(new ResultsItem(obj, false));
                                }
                            }
                            resultsList = items;
                            showMoreAddresses(resultsList);
                        } else {
                            (findViewById(R.id.other_addresses_separator)).setVisibility(View.GONE);
                        }
                    }

                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

        }
    }
};

private void showMoreAddresses(List<ResultsItem> myAddresses) {
    LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    // Old rows are removed first, so each load replaces the list instead of appending to it.
    adressesListView.removeAllViews();

    for (ResultsItem addressItem : myAddresses) {
        View v = inflater.inflate(R.layout.other_addresses_list_item, adressesListView, false);
        ((TextView) v.findViewById(R.id.other_addresses_txt)).setText(addressItem.other_address);
        // The long id is boxed to a Long here, which is why the click listener can cast the tag
        // back.
        v.setTag(addressItem.id_address);
        v.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Long AddrID = (Long) v.getTag();
                CharSequence[] items = {getResources().getString(R.string.edit),
                        getResources().getString(R.string.remove),
                        getResources().getString(R.string.cancel)};

                AlertDialog.Builder builder = new AlertDialog.Builder(PersonalAddressesActivity.this);
                builder.setTitle(getResources().getString(
                        R.string.edit_address))
                        .setCancelable(true)
                        .setItems(items, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                // 0 edits and 1 removes; 2 (cancel) matches no case, and picking
                                // any item dismisses the list dialog.
                                switch (which) {
                                    case 0:
                                        EditAddress(AddrID);
                                        break;
                                    case 1:
                                        deleteAddress(AddrID);
                                        break;
                                }
                            }
                        });
                AlertDialog alert = builder.create();
                alert.show();
            }
        });
        adressesListView.addView(v);
    }

}

}
