/*
 * Shows payment and shipping details passed in as JSON strings in two intent extras. The payment
 * extra is an object whose values are arrays of methods, and each method becomes a row with logo,
 * name and description. The shipping extra is an array of two-element arrays, each shown as a
 * label and value row. A parse error stops the rest of onCreate, including the screen view sent at
 * the end.
 */
package com.belvibex.coisas;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PaymentShippingActivity extends BaseActivity {
    /**
     * Extra keys that callers must use; each extra is optional.
     */
    public static final String DATA_PAYMENTS = "payment";
    public static final String DATA_SHIPPING = "shipping";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_payment_shipping);
        autoStartGATracker = false;

        try {
            LinearLayout layout;
            if (!Utils.isEmpty(getIntent().getStringExtra(DATA_PAYMENTS))) {
                JSONObject data = new JSONObject(getIntent().getStringExtra(DATA_PAYMENTS));
                if (data != null) {
                    layout = (LinearLayout) findViewById(R.id.payments_details);
                    // The key names are never shown, only the arrays under them; a key whose value
                    // is not an array is skipped.
                    Iterator<?> keys = data.keys();
                    while (keys.hasNext()) {
                        String key = (String) keys.next();
                        JSONArray jArray = data.optJSONArray(key);
                        if (jArray != null) {
                            int l = jArray.length();
                            for (int i = 0; i < l; ++i) {
                                // Every array element gives one row, built from PaymentMethod's
                                // parsed fields or its defaults.
                                PaymentMethod item = new PaymentMethod(jArray.optJSONObject(i));
                                View v;
                                v = getLayoutInflater().inflate(R.layout.payment_item, layout, false);
                                ImageView img = (ImageView) v.findViewById(R.id.image);
                                Utils.loadImageBitmap(img, item.logo, this);
                                ((TextView) v.findViewById(R.id.label)).setText(item.name);
                                ((TextView) v.findViewById(R.id.value)).setText(item.description);
                                layout.addView(v);
                            }
                        }
                    }
                }
            }
            if (!Utils.isEmpty(getIntent().getStringExtra(DATA_SHIPPING))) {
                JSONArray data = new JSONArray(getIntent().getStringExtra(DATA_SHIPPING));
                if (data != null) {
                    layout = (LinearLayout) findViewById(R.id.shipping_details);
                    int l = data.length();
                    for (int i = 0; i < l; ++i) {
                        // Element 0 is the label and element 1 the value, and missing ones show as
                        // empty. Example: [["Standard","5 days"]] gives one row; entries that are
                        // not arrays are skipped.
                        JSONArray jArray = data.optJSONArray(i);
                        if (jArray != null) {
                            View v;
                            v = getLayoutInflater().inflate(R.layout.attribute_item, layout, false);
                            ((TextView) v.findViewById(R.id.label)).setText(jArray.optString(0, "").toString());
                            ((TextView) v.findViewById(R.id.value)).setText(jArray.optString(1, "").toString());
                            layout.addView(v);
                        }
                    }
                }
            }
            // Sends the screen view with the inherited title and subtitle; reached only when
            // nothing above threw.
            String[] screenTitle = {pageTitle, pageSubtitle};
            gaTracker.sendView(screenTitle);
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
