/*
 * Holds one payment method read from JSON. Every field starts with a default, and each is replaced
 * only when its key is present. The description comes from the warning key, and isFake is true
 * only when view_description equals 1.
 */
package com.belvibex.coisas;

import org.json.JSONObject;

public class PaymentMethod {
    long id;
    String name;
    String logo;
    String description;
    boolean isFake;

    public PaymentMethod() {
        id = 0;
        name = "";
        logo = "";
        description = "";
        isFake = false;
    }

    public PaymentMethod(JSONObject payment) {
        id = 0;
        name = "";
        logo = "";
        description = "";
        isFake = false;

        // When Utils.isEmpty reports the object empty, all the defaults stay.
        if (!Utils.isEmpty(payment)) {
            if (payment.has("id")) {
                id = payment.optLong("id", id);
            }
            if (payment.has("name")) {
                name = payment.optString("name", name).toString();
            }
            if (payment.has("logo")) {
                logo = payment.optString("logo", logo).toString();
            }
            if (payment.has("warning")) {
                description = payment.optString("warning", description).toString();
            }
            if (payment.has("view_description")) {
                isFake = payment.optInt("view_description", 0) == 1;
            }
        }
    }
}
