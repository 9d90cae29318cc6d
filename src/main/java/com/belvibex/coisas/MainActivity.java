/*
 * Hosts a navigation drawer and swaps fragments into a single content frame. The drawer's titles
 * and ids come from two parallel resource arrays. A tap goes through selectItem to
 * showMenuItemFragment, which maps the id to a fragment, a login activity or a share or like
 * action. startFragment then replaces the frame and pushes a back-stack entry named after the
 * fragment's class. Fragments open further screens through fragmentCallback, a notification
 * intent's action can open a screen on resume, and back press pops entries until one is left.
 */
package com.belvibex.coisas;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

public class MainActivity extends BaseActivity {
    private DrawerLayout drawerLayout;
    private ListView drawerList;
    /**
     * Parallel to menuMainIds: drawer position i shows menuMainTitles[i] and maps to
     * menuMainIds[i]; recreateMenu rewrites index 7 with login or logout text.
     */
    private String[] menuMainTitles;
    private int[] menuMainIds;
    private ActionBarDrawerToggle drawerToggle;
    private View leftDrawer;
    /**
     * drawerTitle keeps the activity title from creation and is shown while the drawer is open;
     * mTitle holds the last fragment-backed entry's title and is restored when the drawer closes.
     */
    private String drawerTitle;
    private String mTitle;

    /**
     * Set in onCreate; onBackPressed and startFragment read it, so they rely on onCreate having
     * run.
     */
    FragmentManager fragmentManager;

    /**
     * Given to every fragment that startFragment starts, so a fragment can open another screen; it
     * forwards straight to startFragment, keeping the same duplicate check.
     */
    public FragmentCallback fragmentCallback = new FragmentCallback() {
        @Override
        public void callFragment(BaseFragment fragment, Bundle args, boolean single) {
            startFragment(fragment, args, single);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // The first screen view is sent by hand at the end of onCreate, and the first fragment is
        // told through its arguments not to start its own.
        autoStartGATracker = false;
        menuMainIds = getResources().getIntArray(R.array.menu_main_id);
        menuMainTitles = getResources().getStringArray(R.array.menu_main_title);
        leftDrawer = findViewById(R.id.left_drawer);
        drawerList = (ListView) findViewById(R.id.drawer_list);
        drawerList.setAdapter(new ArrayAdapter<String>(this, R.layout.drawer_list_item, menuMainTitles));
        drawerList.setOnItemClickListener(new ListView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> arg0, View view, int position, long id) {
                Utils.LogDebug("item click", "id: " + id);
                // init is false here, so a user tap can send a Main Menu analytics event.
                selectItem(position, false);
            }
        });
        // Both titles start as the activity title; mTitle changes once a drawer entry is shown.
        mTitle = drawerTitle = getTitle().toString();
        drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        // Either way the drawer list is rebuilt, so the login or logout label follows the current
        // authentication state.
        drawerToggle = new ActionBarDrawerToggle(this, drawerLayout, R.string.drawer_open, R.string.drawer_close) {
            public void onDrawerClosed(View view) {
                recreateMenu(mTitle);
            }

            public void onDrawerOpened(View drawerView) {
                recreateMenu(drawerTitle);
            }
        };

        drawerLayout.setDrawerListener(drawerToggle);
        getSupportActionBar().setHomeButtonEnabled(true);

        fragmentManager = getSupportFragmentManager();
        // Every push or pop rebuilds the options menu.
        fragmentManager.addOnBackStackChangedListener(new FragmentManager.OnBackStackChangedListener() {
            @Override
            public void onBackStackChanged() {
                supportInvalidateOptionsMenu();
            }
        });

        gaTracker.sendView(menuMainTitles[0]);
        // Position 0 is shown with init true: no Main Menu event is sent, and its fragment gets
        // disable_gatracker_auto_start, since the view was already sent just above.
        selectItem(0, true);
    }

    public void onResume() {
        super.onResume();
        // Runs on every resume; the action is replaced after handling, so one notification opens
        // its screen only once.
        checkNotificationRequest();
    }

    private void checkNotificationRequest() {
        String action = getIntent().getAction();
        if (action != null) {
            Utils.LogDebug("CHECK_NOTIF", "The action! " + action.toString());
            Bundle data = getIntent().getExtras();
            if (action.equals(Constants.NOTIFICATION_ACTION_BUSINESS)) {
                // The notification extras go to the fragment unchanged as its arguments, and
                // single is false, so the screen is pushed even if the same fragment is on top.
                fragmentCallback.callFragment(new BusinessFragment(), data, false);
            } else if (action.equals(Constants.NOTIFICATION_ACTION_MESSAGES)) {
                // If the user is not logged in, nothing opens, but the action is still cleared
                // below.
                if (user.isAuthenticated()) {
                    fragmentCallback.callFragment(new AccountMessagesFragment(), data, false);
                }
            } else if (action.equals(Constants.NOTIFICATION_ACTION_SEARCH)) {
                ResultsFragment.SearchOptions options = new ResultsFragment.SearchOptions();
                options.keywords = data.getString("search");
                // GcmIntentService puts category_id as text; absent, it reads as 0.
                options.categoryId = Long.parseLong(data.getString("category_id", "0"));
                // Keywords and category come from the extras and the sort value is fixed; the
                // options reach ResultsFragment as a nested bundle under search_options.
                options.sort = "2";

                Bundle args = new Bundle();
                args.putBundle("search_options", options.toBundle());
                fragmentCallback.callFragment(new ResultsFragment(), args, false);
            }
            // Keeps a later resume from matching any of the three notification actions again.
            getIntent().setAction("");
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only RESULT_OK is handled. REQUEST_MAIN_LOGIN comes from the login started for the
        // account entry: the user is reloaded and drawer position 3 is selected again.
        // REQUEST_LOGIN is not acted on here.
        switch (resultCode) {
            case RESULT_OK:
                switch (requestCode) {
                    case Constants.REQUEST_MAIN_LOGIN:
                        Utils.LogWarn("main activity", "on result: request main login");
                        user = autoLogin();
                        selectItem(3, false);
                        break;
                }
                break;
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        Utils.LogWarn("create options menu", "menu created");
        getMenuInflater().inflate(R.menu.menu_main_actions, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Syncs the toggle's indicator with the drawer state once the restored state is applied.
        drawerToggle.syncState();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // The toggle must see configuration changes to keep its indicator right.
        drawerToggle.onConfigurationChanged(newConfig);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;
        int id = item.getItemId();
        switch (id) {
            // Opens whatever drawer position 1 maps to, without changing the checked item in the
            // drawer list.
            case R.id.action_main_search: {
                showMenuItemFragment(1, false);
                break;
            }
            default:
                // Other items go to the drawer toggle, which handles the home button; false is
                // returned only when the toggle did not consume the item.
                if (drawerToggle.onOptionsItemSelected(item)) {
                    break;
                }
                result = false;
                break;
        }
        return result;
    }

    public void onBackPressed() {
        // With two or more entries, the title becomes the name of the entry just below the top
        // before popping. Example: stack [HomeFragment, ShopsFragment] has count 2, so entry 0,
        // HomeFragment, becomes the title. With one entry left, the end-of-app dialog is shown
        // instead of popping to an empty frame.
        if (fragmentManager.getBackStackEntryCount() > 1) {
            getSupportActionBar().setTitle(fragmentManager.getBackStackEntryAt(fragmentManager.getBackStackEntryCount() - 2).getName());
            super.onBackPressed();
        } else {
            showEndApplicationDialog();
        }
    }

    private void recreateMenu(CharSequence title) {
        setTitle(title);
        // The whole adapter is replaced because the array contents changed.
        menuMainTitles[7] = getString(user.isAuthenticated() ? R.string.menu_item_logout : R.string.menu_item_login);
        drawerList.setAdapter(new ArrayAdapter<String>(this, R.layout.drawer_list_item, menuMainTitles));
    }

    private void selectItem(int position, boolean init) {
        drawerList.setItemChecked(position, true);
        drawerLayout.closeDrawer(leftDrawer);
        showMenuItemFragment(position, init);
    }

    protected void showMenuItemFragment(int position, boolean init) {
        BaseFragment frg;
        int menuId = menuMainIds[position];
        // The Main Menu event is skipped at start-up and when the tracker's current screen name
        // already equals this title, so choosing the shown screen again sends none.
        if (!init && !CoisasTrackerGoogleAnalytics.screenName.equals(menuMainTitles[position])) {
            gaTracker.sendEvent("Main Menu", menuMainTitles[position]);
        }
        // Share, like, logout, and account while logged out all return early: no fragment is
        // started and mTitle keeps its value. Ids not listed fall back to HomeFragment.
        switch (menuId) {
            case Constants.MAIN_MENU_SEARCHES:
                frg = new SearchesFragment();
                break;
            case Constants.MAIN_MENU_SHOPS:
                frg = new ShopsFragment();
                break;
            case Constants.MAIN_MENU_ACCOUNT:
                if (user.isAuthenticated()) {
                    frg = new AccountFragment();
                } else {
                    Intent i = new Intent(MainActivity.this, LoginActivity.class);
                    // REQUEST_MAIN_LOGIN makes onActivityResult reopen this entry after a
                    // successful login.
                    startActivityForResult(i, Constants.REQUEST_MAIN_LOGIN);
                    return;
                }
                break;
            case Constants.MAIN_MENU_SHARE_APP:
                shareTheApp();
                return;
            case Constants.MAIN_MENU_LIKE_APP:
                likeTheApp();
                return;
            case Constants.MAIN_MENU_ABOUT_US:
                frg = new AboutUsFragment();
                break;
            case Constants.MAIN_MENU_LOGOUT:
                // The entry toggles: it logs out, or starts login with REQUEST_LOGIN.
                if (user.isAuthenticated()) {
                    logout(null);
                } else {
                    Intent i = new Intent(MainActivity.this, LoginActivity.class);
                    startActivityForResult(i, Constants.REQUEST_LOGIN);
                }
                return;
            default:
                frg = new HomeFragment();
        }
        // Set only for fragment-backed entries; the drawer-close callback restores it as the
        // title.
        mTitle = menuMainTitles[position];
        Bundle args = new Bundle();
        if (init) {
            args.putBoolean("disable_gatracker_auto_start", true);
        }
        // single is true, so choosing the entry already on top of the back stack does nothing.
        startFragment(frg, args, true);
    }

    private void startFragment(BaseFragment frg, Bundle args, boolean single) {
        // The simple class name is both the fragment tag and the back-stack entry name; the
        // duplicate check below and onBackPressed's title both read it.
        String fragmentTag = frg.getClass().getSimpleName();
        // Only the top entry is compared. Example: if the top is ShopsFragment, a second
        // ShopsFragment is ignored, but Home then Shops again pushes a new entry, so the stack
        // keeps growing.
        if (single && fragmentManager.getBackStackEntryCount() > 0) {
            FragmentManager.BackStackEntry lastFragment
                    = fragmentManager.getBackStackEntryAt(fragmentManager.getBackStackEntryCount() - 1);
            if (lastFragment.getName().equals(fragmentTag)) {
                return;
            }
        }
        frg.setArguments(args);
        // Lets the new fragment open further screens through this activity.
        frg.setFragmentCallback(fragmentCallback);
        FragmentTransaction ft = fragmentManager.beginTransaction();
        ft.replace(R.id.content_frame, frg, fragmentTag);
        ft.addToBackStack(fragmentTag);
        ft.commit();
    }

    /**
     * The View parameter lets a layout onClick attribute call this; after logout, drawer position
     * 0 is shown and a Main Menu event may be sent.
     */
    public void logout(View v) {
        super.logoutUser();
        showMenuItemFragment(0, false);
    }
}
