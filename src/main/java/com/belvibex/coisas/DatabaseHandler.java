/*
 * Local SQLite store for three tables: cached categories, recently viewed businesses and recent
 * searches. Each public method opens the database itself, runs its statements and closes it again.
 * Errors are logged, and readers then return an empty list or string instead of failing. Recent
 * searches are joined with categories to show category and parent names, and recently viewed
 * businesses are capped at `Constants.RECENT_VIEWED_LIMIT` by deleteOldestViewed.
 */
package com.belvibex.coisas;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.List;

public class DatabaseHandler extends SQLiteOpenHelper {
    /**
     * Raising this makes SQLiteOpenHelper call onUpgrade, which drops and recreates every table.
     */
    public static final int DATABASE_VERSION = 1;
    public static final String DATABASE_NAME = "coisas";

    // Table categories names
    private static final String TABLE_CATEGORIES = "categories";

    // the following are also used in Category model
    public static final String TABLE_CATEGORIES_ID = "id";
    public static final String TABLE_CATEGORIES_PARENT_ID = "parent_id";
    public static final String TABLE_CATEGORIES_NAME_PT = "name_pt";
    public static final String TABLE_CATEGORIES_NAME_EN = "name_en";
    public static final String TABLE_CATEGORIES_ADULT = "adult";
    public static final String TABLE_CATEGORIES_RANK = "rank";

    // Table recent viewed businesses names
    private static final String TABLE_RECENT_VIEWED = "recent_viewed";

    // Table recent viewed businesses columns names
    private static final String TABLE_RECENT_VIEWED_ID = "id";
    private static final String TABLE_RECENT_VIEWED_TIMESTAMP = "timestamp";

    // Table recent searches names
    private static final String TABLE_RECENT_SEARCHES = "recent_searches";

    // Table recent searches column names
    public static final String TABLE_RECENT_SEARCHES_KEYWORDS = "keywords";
    public static final String TABLE_RECENT_SEARCHES_CATEGORY_ID = "category_id";
    private static final String TABLE_RECENT_SEARCHES_TIMESTAMP = "timestamp";
    public static final String TABLE_RECENT_SEARCHES_CATEGORY_NAME = "category_name";
    public static final String TABLE_RECENT_SEARCHES_CATEGORY_PARENT_ID = "category_parent_id";
    public static final String TABLE_RECENT_SEARCHES_CATEGORY_PARENT_NAME = "category_parent_name";

    // to drop the tables for version update
    private static final String DROP_TABLE_CATEGORIES = "DROP TABLE IF EXISTS " + TABLE_CATEGORIES;
    private static final String DROP_TABLE_RECENT_VIEWED = "DROP TABLE IF EXISTS " + TABLE_RECENT_VIEWED;
    private static final String DROP_TABLE_RECENT_SEARCHES = "DROP TABLE IF EXISTS " + TABLE_RECENT_SEARCHES;

    // create tables sql query
    private static final String CREATE_TABLE_CATEGORIES = "CREATE TABLE IF NOT EXISTS "
            + TABLE_CATEGORIES + "(" + TABLE_CATEGORIES_ID + " INTEGER UNIQUE,"
            + TABLE_CATEGORIES_PARENT_ID + " INTEGER NOT NULL DEFAULT 0," + TABLE_CATEGORIES_NAME_PT + " TEXT NOT NULL,"
            + TABLE_CATEGORIES_NAME_EN + " TEXT NOT NULL,"
            + TABLE_CATEGORIES_ADULT + " INTEGER NOT NULL DEFAULT 0,"
            + TABLE_CATEGORIES_RANK + " INTEGER NOT NULL DEFAULT 0)";
    /**
     * The UNIQUE id lets INSERT OR REPLACE in addRecentViewed swap an existing row for a fresh
     * one, renewing its timestamp.
     */
    private static final String CREATE_TABLE_RECENT_VIEWED = "CREATE TABLE IF NOT EXISTS "
            + TABLE_RECENT_VIEWED + "(" + TABLE_RECENT_VIEWED_ID + " INTEGER UNIQUE,"
            + TABLE_RECENT_VIEWED_TIMESTAMP + " DATETIME DEFAULT CURRENT_TIMESTAMP)";
    private static final String CREATE_TABLE_RECENT_SEARCHES = "CREATE TABLE IF NOT EXISTS "
            + TABLE_RECENT_SEARCHES + "(" + TABLE_RECENT_SEARCHES_KEYWORDS + " TEXT NOT NULL,"
            + TABLE_RECENT_SEARCHES_CATEGORY_ID + " INTEGER," + TABLE_RECENT_SEARCHES_TIMESTAMP
            + " DATETIME DEFAULT CURRENT_TIMESTAMP)";

    public DatabaseHandler(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // A failing statement is only logged, so the steps after it are skipped and the schema can
        // be left partly created.
        try {
            // create table categories
            db.execSQL(CREATE_TABLE_CATEGORIES);
            // create table recent viewed businesses
            db.execSQL(CREATE_TABLE_RECENT_VIEWED);
            // create table recent searches
            db.execSQL(CREATE_TABLE_RECENT_SEARCHES);
            // ensure search keywords and category id are unique
            db.execSQL("CREATE UNIQUE INDEX keyword_search ON " + TABLE_RECENT_SEARCHES
                    + " (" + TABLE_RECENT_SEARCHES_KEYWORDS + ", " + TABLE_RECENT_SEARCHES_CATEGORY_ID + ")");
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // drop tables
        try {
            // Every table is dropped, so cached categories and all recent history are lost on
            // upgrade.
            db.execSQL(DROP_TABLE_CATEGORIES);
            db.execSQL(DROP_TABLE_RECENT_VIEWED);
            db.execSQL(DROP_TABLE_RECENT_SEARCHES);
        } catch (SQLException e) {
            e.printStackTrace();
        }

        // recreate tables
        onCreate(db);
    }

    /**
     * Removes every category row but keeps the table.
     */
    public void deleteCategories() {
        try {
            SQLiteDatabase db = this.getWritableDatabase();

            db.execSQL("delete from " + TABLE_CATEGORIES);

            db.close();
        } catch (SQLiteException e) {
            e.printStackTrace();
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * Inserts all rows in one transaction and returns how many were inserted. Because `id` is
     * UNIQUE and CONFLICT_IGNORE is used, an already stored id is skipped; insertWithOnConflict
     * returns -1 for it, so it is logged as failed and not counted. For example, three rows where
     * one id already exists return 2. An exception skips setTransactionSuccessful, so
     * endTransaction rolls every insert back.
     */
    public int addCategories(List<ContentValues> dbCats) {
        SQLiteDatabase db = null;
        long rowId = 0;
        int categoriesAdded = 0;

        try {
            // open database connection in writable mode
            db = this.getWritableDatabase();
            db.beginTransaction();

            // insert each category
            for (ContentValues values : dbCats) {
                rowId = db.insertWithOnConflict(TABLE_CATEGORIES, null, values, SQLiteDatabase.CONFLICT_IGNORE);

                if (rowId > -1) {
                    categoriesAdded++;
                    Utils.LogInfo("category add", values.getAsString(TABLE_CATEGORIES_NAME_PT) + ": added");
                } else {
                    Utils.LogError("category add", values.getAsString(TABLE_CATEGORIES_NAME_PT) + ": failed");
                }
            }

            db.setTransactionSuccessful();
        } catch (SQLiteException e) {
            e.printStackTrace();
        } finally {
            if (db != null) {
                db.endTransaction();
                db.close();
            }
        }

        return categoriesAdded;
    }

    /**
     * Returns top-level categories with a positive rank, highest rank first, for the home screen.
     * Rank is used only for filtering and ordering, not read into the objects. The list is empty
     * when there are none or on error.
     */
    public List<Category> getCategoriesHomeList() {
        SQLiteDatabase db;
        List<Category> categories = new ArrayList<>();

        try {
            // open database connection in readable mode
            db = this.getReadableDatabase();

            Cursor cursor = db.query(TABLE_CATEGORIES, new String[]{TABLE_CATEGORIES_ID,
                            TABLE_CATEGORIES_NAME_PT, TABLE_CATEGORIES_NAME_EN, TABLE_CATEGORIES_ADULT}, TABLE_CATEGORIES_PARENT_ID + " = 0" + " AND "
                            + TABLE_CATEGORIES_RANK + " > 0", new String[]{}, null, null,
                    TABLE_CATEGORIES_RANK + " DESC");

            if (cursor != null) {
                cursor.moveToFirst();

                // On an empty cursor isAfterLast is already true after moveToFirst, so the loop
                // never runs.
                while (!cursor.isAfterLast()) {
                    categories.add(new Category(cursor));
                    cursor.moveToNext();
                }
                cursor.close();
            }

            db.close();
        } catch (SQLiteException e) {
            e.printStackTrace();
        }

        return categories;
    }

    /**
     * Returns top-level categories in the table's own order. When the user is not authenticated
     * the filter adds ` AND adult = 0`. For example, false gives `parent_id = 0 AND adult = 0` and
     * true gives `parent_id = 0`. The result is never null: it is empty when nothing matches or
     * the query fails.
     */
    public List<Category> getCategories(boolean userIsAuthenticated) {
        SQLiteDatabase db;
        List<Category> categories = new ArrayList<>();

        try {
            // open database connection in readable mode
            db = this.getReadableDatabase();

            Cursor cursor = db.query(TABLE_CATEGORIES, new String[]{TABLE_CATEGORIES_ID,
                            TABLE_CATEGORIES_NAME_PT, TABLE_CATEGORIES_NAME_EN}, TABLE_CATEGORIES_PARENT_ID + " = 0" + (userIsAuthenticated ? "" : " AND " + TABLE_CATEGORIES_ADULT + " = 0"),
                    null, null, null, null);

            if (cursor != null) {
                cursor.moveToFirst();

                while (!cursor.isAfterLast()) {
                    categories.add(new Category(cursor));
                    cursor.moveToNext();
                }
                cursor.close();
            }

            db.close();
        } catch (SQLiteException e) {
            e.printStackTrace();
        }

        return categories;
    }

    /**
     * Records a search, ignoring empty keywords. The keywords go into the SQL as an escaped string
     * literal and the category id as a number, in the table's column order. The timestamp comes
     * from the database clock.
     */
    public void addRecentSearch(String keywords, int categoryId) {
        if (!Utils.isEmpty(keywords)) {
            try {
                SQLiteDatabase db = this.getWritableDatabase();

                db.execSQL("INSERT OR REPLACE INTO " + TABLE_RECENT_SEARCHES + " VALUES ("
                        + DatabaseUtils.sqlEscapeString(keywords) + ", " + categoryId + ", CURRENT_TIMESTAMP)");

                db.close();
            } catch (SQLiteException e) {
                e.printStackTrace();
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Returns one page of 50 recent searches, newest first; page numbers start at 1, and 0 or less
     * is treated as 1. For example, page 3 gives `LIMIT 100, 50`, which skips 100 rows. Joins `b`
     * look up the search's category name and parent id, and joins `c` look up the parent's name.
     * Both are LEFT JOINs, so searches without a matching category still appear with null names.
     * The aliases match the public column constants used when reading each SearchItem.
     */
    public List<SearchesFragment.SearchItem> getRecentSearches(int page) {
        SQLiteDatabase db = null;
        List<SearchesFragment.SearchItem> list = new ArrayList<>();

        try {
            // open database connection in readable mode
            db = this.getReadableDatabase();
            String query = String.format("SELECT a.%s, a.%s, b.%s AS %s, b.%s AS %s, c.%s AS %s" +
                            " FROM %s AS a" +
                            " LEFT JOIN %s AS b ON b.%s=a.%s" +
                            " LEFT JOIN %s AS c ON c.%s=b.%s" +
                            " ORDER BY a.%s DESC" +
                            " LIMIT %d, %d",
                    TABLE_RECENT_SEARCHES_KEYWORDS, TABLE_RECENT_SEARCHES_CATEGORY_ID, TABLE_CATEGORIES_NAME_PT, TABLE_RECENT_SEARCHES_CATEGORY_NAME, TABLE_CATEGORIES_PARENT_ID, TABLE_RECENT_SEARCHES_CATEGORY_PARENT_ID, TABLE_CATEGORIES_NAME_PT, TABLE_RECENT_SEARCHES_CATEGORY_PARENT_NAME,
                    TABLE_RECENT_SEARCHES,
                    TABLE_CATEGORIES, TABLE_CATEGORIES_ID, TABLE_RECENT_SEARCHES_CATEGORY_ID,
                    TABLE_CATEGORIES, TABLE_CATEGORIES_ID, TABLE_CATEGORIES_PARENT_ID,
                    TABLE_RECENT_SEARCHES_TIMESTAMP,
                    (page > 0 ? page - 1 : 0) * 50, 50);

            Cursor cursor = db.rawQuery(query, null);

            if (cursor != null) {
                cursor.moveToFirst();

                while (!cursor.isAfterLast()) {
                    list.add(new SearchesFragment.SearchItem(cursor));
                    cursor.moveToNext();
                }
                cursor.close();
            }
        } catch (SQLiteException e) {
            e.printStackTrace();
        } finally {
            if (db != null) {
                // Closed in finally, so the database is released even when the query throws.
                db.close();
            }
        }

        return list;
    }

    /**
     * Re-viewing a business replaces its row through the UNIQUE id, so it moves to the newest
     * timestamp.
     */
    public void addRecentViewed(String businessId) {
        try {
            SQLiteDatabase db = this.getWritableDatabase();

            db.execSQL("INSERT OR REPLACE INTO " + TABLE_RECENT_VIEWED + " (" + TABLE_RECENT_VIEWED_ID + ", "
                    + TABLE_RECENT_VIEWED_TIMESTAMP + ") VALUES (" + DatabaseUtils.sqlEscapeString(businessId) + ", "
                    + "CURRENT_TIMESTAMP)");

            db.close();
        } catch (SQLiteException e) {
            e.printStackTrace();
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * The subquery takes the timestamp of the row just past the limit (offset 20, one row), and
     * every row at or before it is deleted, leaving the 20 newest. Rows sharing that cut-off
     * timestamp all go, which can leave fewer. With 20 rows or fewer the subquery yields NULL, the
     * comparison is never true and nothing is deleted.
     */
    public void deleteOldestViewed() {
        try {
            SQLiteDatabase db = this.getWritableDatabase();

            db.execSQL("delete from " + TABLE_RECENT_VIEWED + " where " + TABLE_RECENT_VIEWED_TIMESTAMP + " <= (select "
                    + TABLE_RECENT_VIEWED_TIMESTAMP + " from " + TABLE_RECENT_VIEWED + " order by "
                    + TABLE_RECENT_VIEWED_TIMESTAMP + " desc limit " + Constants.RECENT_VIEWED_LIMIT + ",1)");

            db.close();
        } catch (SQLiteException e) {
            e.printStackTrace();
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns up to RECENT_VIEWED_LIMIT business ids, newest first, joined with commas, for
     * example `42,17,8`. It returns "" when the table is empty or the query fails.
     */
    public String getRecentViewed() {
        SQLiteDatabase db;
        String businesses = "";

        try {
            // open database connection in readable mode
            db = this.getReadableDatabase();

            Cursor cursor = db.query(TABLE_RECENT_VIEWED, new String[]{TABLE_RECENT_VIEWED_ID}, null, null,
                    null, null, TABLE_RECENT_VIEWED_TIMESTAMP + " DESC", String.valueOf(Constants.RECENT_VIEWED_LIMIT));

            if (cursor != null) {
                cursor.moveToFirst();

                while (!cursor.isAfterLast()) {
                    // Adds the comma only between ids, so the string never starts or ends with
                    // one.
                    if (businesses.length() > 0) {
                        businesses = businesses.concat(",");
                    }
                    businesses = businesses.concat(cursor.getString(0));
                    cursor.moveToNext();
                }
                cursor.close();
            }

            db.close();
        } catch (SQLiteException e) {
            e.printStackTrace();
        } catch (SQLException e) {
            e.printStackTrace();
        }

        return businesses;
    }

}
