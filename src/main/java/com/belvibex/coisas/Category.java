/*
 * Plain model of one category, filled either from an API JSON object or from a database cursor
 * row. Every field starts at a default (0, "" or false), and each constructor overwrites only the
 * values its source actually contains.
 */
package com.belvibex.coisas;

import android.database.Cursor;

import org.json.JSONObject;

public class Category {
    public long id = 0;
    /**
     * 0 marks a top-level category; DatabaseHandler queries select rows with `parent_id = 0`.
     */
    public long parentId = 0;
    public String namePT = "";
    public String nameEN = "";
    public String iconURL = "";
    public boolean adult = false;
    /**
     * Filled only from the JSON `home_order` key; the cursor constructor does not read it.
     */
    public int rank = 0;

    public Category() {
    }

    /**
     * Reads `category_id`, `parent_id`, `icon_url`, `adult`, `home_order` and a nested `name`
     * object with `pt` and `en`. For example, `{"category_id":5,"name":{"pt":"Casa"}}` gives id 5
     * and namePT "Casa", with all other fields left at their defaults. A null or empty object
     * leaves every default in place.
     */
    public Category(JSONObject obj) {
        if (!Utils.isEmpty(obj)) {
            if (obj.has("category_id")) {
                id = obj.optLong("category_id", id);
            }
            if (obj.has("parent_id")) {
                parentId = obj.optLong("parent_id", parentId);
            }
            if (obj.has("icon_url")) {
                iconURL = obj.optString("icon_url", iconURL).toString();
            }
            if (obj.has("adult")) {
                // Only the integer value 1 means adult; any other value, or a value that can't be
                // read, gives false.
                adult = obj.optInt("adult", 0) == 1 ? true : false;
            }
            if (obj.has("home_order")) {
                rank = obj.optInt("home_order", rank);
            }
            if (obj.has("name")) {
                JSONObject name = obj.optJSONObject("name");
                if (!Utils.isEmpty(name)) {
                    if (name.has("pt")) {
                        namePT = name.optString("pt", namePT).toString();
                    }
                    if (name.has("en")) {
                        nameEN = name.optString("en", nameEN).toString();
                    }
                }
            }
        }
    }

    /**
     * Reads the row the cursor currently points at and never moves it, so the caller must position
     * it first. Each column is read only if it is in the projection. getCategories selects no
     * `adult` column, so that field keeps false. Rank and icon URL are never read here.
     */
    public Category(Cursor cursor) {
        if (cursor != null && cursor.getCount() != 0) {
            if (cursor.getColumnIndex(DatabaseHandler.TABLE_CATEGORIES_ID) > -1) {
                id = cursor.getLong(cursor.getColumnIndex(DatabaseHandler.TABLE_CATEGORIES_ID));
            }
            if (cursor.getColumnIndex(DatabaseHandler.TABLE_CATEGORIES_PARENT_ID) > -1) {
                parentId = cursor.getLong(cursor.getColumnIndex(DatabaseHandler.TABLE_CATEGORIES_PARENT_ID));
            }
            if (cursor.getColumnIndex(DatabaseHandler.TABLE_CATEGORIES_NAME_PT) > -1) {
                namePT = cursor.getString(cursor.getColumnIndex(DatabaseHandler.TABLE_CATEGORIES_NAME_PT));
            }
            if (cursor.getColumnIndex(DatabaseHandler.TABLE_CATEGORIES_NAME_EN) > -1) {
                nameEN = cursor.getString(cursor.getColumnIndex(DatabaseHandler.TABLE_CATEGORIES_NAME_EN));
            }
            if (cursor.getColumnIndex(DatabaseHandler.TABLE_CATEGORIES_ADULT) > -1) {
                adult = cursor.getInt(cursor.getColumnIndex(DatabaseHandler.TABLE_CATEGORIES_ADULT)) == 1 ? true : false;
            }
        }
    }
}
