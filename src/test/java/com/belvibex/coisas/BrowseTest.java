/*
 * Exercises start-up, navigation and browsing through real activities and fragments under
 * Robolectric, each test on the server replacement. Start-up tests read the app's categories table
 * with a raw query and the categories hash kept in preferences; screen tests pick drawer entries
 * or open fragments through AppHost and read what the shown fragment displays. The helpers at the
 * end flatten lists, rows and query results into comma-joined strings, so each screen's content is
 * compared as one value.
 */
package com.belvibex.coisas;

import static com.belvibex.coisas.AppHost.launchApp;
import static com.belvibex.coisas.AppHost.row;
import static com.belvibex.coisas.AppHost.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AbsListView;
import android.widget.AutoCompleteTextView;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.net.URL;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;

import marketserver.MarketServer;

/** Start, drawer, home, categories, searches, shops, about; and images from the cache. */
@RunWith(RobolectricTestRunner.class)
public class BrowseTest extends AgainstServer {

	/**
	 * Rows come out ordered by id with id, parent, rank and adult, so a stored tree compares as
	 * one string through rows.
	 */
	private static final String TREE = "SELECT id, parent_id, rank, adult FROM categories ORDER BY id";

	// ---- start ----

	@Test
	public void startLoadsTheCategoryTreeAndOpensMain() throws Exception {
		Activity splash = launchApp();
		assertTrue(splash instanceof SplashActivity);
		// The splash starts main and finishes itself once the tree is loaded.
		assertEquals(MainActivity.class.getName(), started(splash).getComponent().getClassName());
		assertTrue(splash.isFinishing());
		// Ten rows: four top-level ones with parent 0 and ranks 3 down to 0, each child under its
		// parent's id; only the fourth top-level category and its child have adult set to 1.
		assertEquals("1 0 3 0,2 0 2 0,3 0 1 0,4 0 0 1,11 1 0 0,12 1 0 0,21 2 0 0,22 2 0 0,31 3 0 0,41 4 0 1", rows(TREE));
		// A non-empty hash is stored alongside the tree; the next test relies on it.
		assertFalse(BaseActivity.preferences.getCategoriesHash().isEmpty());
	}

	@Test
	public void startReloadsTheTreeOnlyWhenItsHashChanged() throws Exception {
		launchApp();
		// The table is emptied while the stored hash is kept, so the next start sees an unchanged
		// hash, does not reload, and the table stays empty.
		BaseActivity.db.deleteCategories();
		Activity splash = launchApp();
		assertEquals(MainActivity.class.getName(), started(splash).getComponent().getClassName());
		assertEquals("", rows(TREE));

		// A hash that differs from the server's makes the next start load all ten rows again.
		BaseActivity.preferences.setCategoriesHash("older");
		launchApp();
		assertEquals(10, rows(TREE).split(",").length);
	}

	@Test
	public void unreachableServerShowsAnErrorWhoseRetryTriesAgain() throws Exception {
		// The port is kept so the server can come back at the same address the app already points
		// to.
		int port = new URL(server.apiUrl()).getPort();
		server.stop();
		Activity splash = launchApp();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// With the server stopped, the splash shows the timed-out error and starts nothing.
		assertEquals(splash.getString(R.string.error_operation_timedout), shadowOf(dialog).getMessage());
		assertNull(started(splash));

		server = MarketServer.start(port);
		// The dialog's positive button retries; with the server back, the splash goes on to main.
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		AppHost.settle();
		assertEquals(MainActivity.class.getName(), started(splash).getComponent().getClassName());
	}

	// ---- main drawer ----

	@Test
	public void drawerEntriesOpenTheirScreensAndIntents() throws Exception {
		MainActivity main = AppHost.startMain();
		// Drawer positions: 0 home, 1 searches, 2 shops, 6 about; 3 and 7 need a login while
		// signed out, 4 shares and 5 rates.
		assertTrue(pick(main, 1) instanceof SearchesFragment);
		assertTrue(pick(main, 2) instanceof ShopsFragment);
		assertTrue(pick(main, 6) instanceof AboutUsFragment);
		assertTrue(pick(main, 0) instanceof HomeFragment);
		// Signed out, both the account and the login entries start LoginActivity.
		for (int position : new int[] { 3, 7 }) {
			pick(main, position);
			assertEquals(LoginActivity.class.getName(), started(main).getComponent().getClassName());
		}
		pick(main, 4);
		Intent chooser = started(main);
		// Sharing goes through a chooser that wraps an ACTION_SEND intent whose text is the app's
		// store page.
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, share.getAction());
		assertEquals("https://play.google.com/store/apps/details?id=com.belvibex.coisas", share.getStringExtra(Intent.EXTRA_TEXT));
		pick(main, 5);
		Intent rate = started(main);
		assertEquals(Intent.ACTION_VIEW, rate.getAction());
		assertEquals("market://details?id=com.belvibex.coisas", rate.getDataString());

		// The toolbar search action opens the same SearchesFragment as the drawer entry.
		main.onOptionsItemSelected(new RoboMenuItem(R.id.action_main_search));
		AppHost.settle();
		assertTrue(AppHost.shown(main) instanceof SearchesFragment);
	}

	@Test
	public void accountAsksForLoginFirstThenOpens() throws Exception {
		MainActivity main = AppHost.startMain();
		pick(main, 3);
		// Account started the login for a result, so its request intent is taken to feed the
		// result back.
		Intent request = shadowOf(main).getNextStartedActivityForResult().intent;
		Activity login = AppHost.launch(request);
		AppHost.logIn(login, "bruno", "bruno123");
		assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
		shadowOf(main).receiveResult(request, Activity.RESULT_OK, shadowOf(login).getResultIntent());
		AppHost.settle();
		assertTrue(AppHost.shown(main) instanceof AccountFragment);
	}

	@Test
	public void backOnTheFirstScreenAsksBeforeClosing() throws Exception {
		MainActivity main = AppHost.startMain();
		pick(main, 1);
		// Back from a screen opened from the drawer returns to home without any dialog.
		main.onBackPressed();
		AppHost.settle();
		assertTrue(AppHost.shown(main) instanceof HomeFragment);
		assertNull(ShadowAlertDialog.getLatestAlertDialog());

		// Back on home asks before closing; the negative button keeps the app open and only the
		// positive one finishes it.
		main.onBackPressed();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(main.getString(R.string.dialog_close_app_confirm_message), shadowOf(dialog).getMessage());
		dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		AppHost.settle();
		assertFalse(main.isFinishing());
		main.onBackPressed();
		AppHost.confirm();
		assertTrue(main.isFinishing());
	}

	// ---- home ----

	@Test
	public void homeShowsStripsAndCategoriesAndOpensThem() throws Exception {
		// startApp goes through the splash, so the category tree is stored before home shows.
		MainActivity main = startApp();
		ViewGroup featured = home(main, R.id.featured_container);
		// The featured strip has four items, and the recently viewed strip stays hidden until a
		// business has been opened.
		assertEquals(4, featured.getChildCount());
		assertEquals(View.GONE, home(main, R.id.recent_viewed).getVisibility());
		assertEquals("Livros e Música,Eletrónica,Casa e Jardim,Ver todas as categorias", texts(home(main, R.id.categories_list)));

		// Tapping the second featured item opens the business page over the whole featured list,
		// at index 1.
		featured.getChildAt(1).performClick();
		AppHost.settle();
		assertEquals(Arrays.asList("1001", "1002", "1004", "1006"), businessIds(main));
		assertEquals(1, AppHost.shown(main).getArguments().getInt("business_ids_list_position"));
		main.onBackPressed();
		AppHost.settle();
		// Opening one more featured item makes recently viewed appear; its ids are read from the
		// database as stored.
		home(main, R.id.featured_container).getChildAt(2).performClick();
		AppHost.settle();
		main.onBackPressed();
		AppHost.settle();
		assertEquals(View.VISIBLE, home(main, R.id.recent_viewed).getVisibility());
		String recentIds = BaseActivity.db.getRecentViewed();
		home(main, R.id.recent_container).getChildAt(1).performClick();
		AppHost.settle();
		// The recent strip passes the stored comma-separated ids as the list, again at the tapped
		// index.
		assertEquals(Arrays.asList(recentIds.split(",")), businessIds(main));
		assertEquals(1, AppHost.shown(main).getArguments().getInt("business_ids_list_position"));

		main.onBackPressed();
		AppHost.settle();
		// A category row opens that category's results, named in the subtitle; the fourth row, the
		// see-all entry, opens CategoriesFragment.
		home(main, R.id.categories_list).getChildAt(1).performClick();
		AppHost.settle();
		assertEquals("Eletrónica", main.getSupportActionBar().getSubtitle());
		main.onBackPressed();
		AppHost.settle();
		home(main, R.id.categories_list).getChildAt(3).performClick();
		AppHost.settle();
		assertTrue(AppHost.shown(main) instanceof CategoriesFragment);
	}

	@Test
	public void featuredImageShowsAndThenComesFromTheCache() throws Exception {
		MainActivity main = AppHost.startMain();
		Bitmap first = featuredBitmap(main);
		// The image URL is the API URL with "index.php?" swapped for the image path; the bitmap
		// shown must be the very object cached under it.
		assertSame(Utils.getImageBitmap(server.apiUrl().replace("index.php?", "images/red.png")), first);
		pick(main, 1);
		pick(main, 0);
		// Leaving home and coming back must show the same Bitmap instance, so it came from the
		// cache, not a new download.
		assertSame(first, featuredBitmap(main));
	}

	@Test
	public void withoutStoredCategoriesHomeAndCategoriesAskTheServer() throws Exception {
		// Started without the splash, the categories table is empty, yet home and categories still
		// list the categories, taken from the server.
		MainActivity main = AppHost.startMain();
		assertEquals("", rows(TREE));
		assertEquals("Livros e Música,Eletrónica,Casa e Jardim,Ver todas as categorias", texts(home(main, R.id.categories_list)));
		CategoriesFragment categories = AppHost.open(main, new CategoriesFragment(), null);
		assertEquals("Livros e Música,Eletrónica,Casa e Jardim", texts((ViewGroup) categories.getView().findViewById(R.id.categories_list)));
	}

	// ---- all categories ----

	@Test
	public void allCategoriesListOpensACategorysResults() throws Exception {
		MainActivity main = startApp();
		home(main, R.id.categories_list).getChildAt(3).performClick();
		AppHost.settle();
		ListView list = AppHost.shown(main).getView().findViewById(R.id.categories_list);
		assertEquals("Livros e Música,Eletrónica,Casa e Jardim", texts(list));
		list.performItemClick(null, 1, list.getItemIdAtPosition(1));
		AppHost.settle();
		assertEquals("Eletrónica", main.getSupportActionBar().getSubtitle());
	}

	@Test
	public void adultCategoriesAreListedOnlyWhenSignedIn() throws Exception {
		// The sign-in comes after main started; a CategoriesFragment opened afterwards must add
		// the adult category that signed-out lists leave out.
		MainActivity main = startApp();
		AppHost.signIn("bruno", "bruno123");
		CategoriesFragment categories = AppHost.open(main, new CategoriesFragment(), null);
		assertEquals("Livros e Música,Eletrónica,Casa e Jardim,Adultos", texts((ViewGroup) categories.getView().findViewById(R.id.categories_list)));
	}

	// ---- searches ----

	@Test
	public void searchesSuggestSearchAndListRecentSearches() throws Exception {
		MainActivity main = AppHost.startMain();
		AutoCompleteTextView text = pick(main, 1).getView().findViewById(R.id.auto_complete_text);
		// Typing makes the app ask the server for suggestions; settle lets that finish before the
		// adapter is read.
		text.setText("livro");
		AppHost.settle();
		assertEquals("Os Maias - livro, edição antiga,Livro de receitas tradicionais,Livro de poesia portuguesa,Livro infantil ilustrado",
				items(text.getAdapter()));
		// The search action runs the typed text and opens results with the keywords as subtitle.
		text.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		AppHost.settle();
		assertTrue(AppHost.shown(main) instanceof ResultsFragment);
		assertEquals("livro", main.getSupportActionBar().getSubtitle());

		main.onBackPressed();
		AppHost.settle();
		// Back returns to searches, which now lists the search just made; tapping it runs the
		// search again.
		ListView recent = AppHost.shown(main).getView().findViewById(R.id.recent_searches);
		assertEquals("livro", texts(recent));
		recent.performItemClick(null, 0, 0);
		AppHost.settle();
		assertEquals(ResultsFragment.class, AppHost.shown(main).getClass());
		assertEquals("livro", main.getSupportActionBar().getSubtitle());
	}

	@Test
	public void emptySearchOpensNothingAndRecentSearchesKeepTheirCategory() throws Exception {
		MainActivity main = startApp();
		// A recent search with category 11 is stored before searches is opened.
		BaseActivity.db.addRecentSearch("livro", 11);
		View searches = pick(main, 1).getView();
		AutoCompleteTextView text = searches.findViewById(R.id.auto_complete_text);
		// Searching with an empty field opens nothing: searches stays shown and the back stack
		// count stays at two.
		text.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		AppHost.settle();
		assertTrue(AppHost.shown(main) instanceof SearchesFragment);
		assertEquals(2, main.getSupportFragmentManager().getBackStackEntryCount());

		ListView recent = searches.findViewById(R.id.recent_searches);
		// The row's second text names the stored category as its parent and its own name joined by
		// " > ".
		assertEquals("Livros e Música > Livros", row(recent, 0, R.id.text2));
		recent.performItemClick(null, 0, 0);
		AppHost.settle();
		// The search options rebuilt from the arguments carry both the keyword and category 11.
		ResultsFragment.SearchOptions options = new ResultsFragment.SearchOptions(AppHost.shown(main).getArguments().getBundle("search_options"));
		assertEquals("livro 11", options.keywords + " " + options.categoryId);
	}

	// ---- shops ----

	@Test
	public void shopsOpenACategorysShopsAndAShopsItems() throws Exception {
		MainActivity main = AppHost.startMain();
		AbsListView grid = pick(main, 2).getView().findViewById(R.id.shops_grid);
		// Shops lists only the categories that have shops; a category leads to its shops, and a
		// shop to a results screen of its items.
		assertEquals("Livros e Música,Eletrónica", texts(grid));
		grid.performItemClick(null, 0, 0);
		AppHost.settle();
		assertEquals("Livros e Música", main.getSupportActionBar().getSubtitle());
		grid = AppHost.shown(main).getView().findViewById(R.id.shops_grid);
		assertEquals("Loja da Ana", texts(grid));
		grid.performItemClick(null, 0, grid.getItemIdAtPosition(0));
		AppHost.settle();
		assertEquals(ResultsFragment.class, AppHost.shown(main).getClass());
		assertEquals("Artigos de ana", main.getSupportActionBar().getSubtitle());
	}

	// ---- about ----

	@Test
	public void aboutListsOtherAppsAndOpensTheirStoreLinks() throws Exception {
		MainActivity main = AppHost.startMain();
		ViewGroup apps = pick(main, 6).getView().findViewById(R.id.about_us_other_apps);
		assertEquals("Coisas Auto,Coisas Casa", texts(apps));
		assertEquals("Casas para comprar e arrendar.", text(apps.getChildAt(1), R.id.about_us_app_row_description));
		// Each other-app row opens the store page of that app's package.
		apps.getChildAt(1).performClick();
		Intent store = started(main);
		assertEquals(Intent.ACTION_VIEW, store.getAction());
		assertEquals("market://details?id=com.belvibex.coisascasa", store.getDataString());

		// Renaming app_description in the reply keeps both apps listed with an empty description,
		// so a missing field does not drop the app.
		server.alter("other_apps", reply -> reply.replace("\"app_description\"", "\"description\""));
		// Going home first makes the next pick show a new about screen that loads the altered
		// reply.
		pick(main, 0);
		apps = pick(main, 6).getView().findViewById(R.id.about_us_other_apps);
		assertEquals("Coisas Auto,Coisas Casa", texts(apps));
		assertEquals("", text(apps.getChildAt(1), R.id.about_us_app_row_description));
	}

	// ---- helpers ----

	/** Starts the app as the launcher does and follows the splash to the main screen. */
	private static MainActivity startApp() throws ClassNotFoundException {
		// follow launches whatever the splash started, which is main.
		return (MainActivity) AppHost.follow(launchApp());
	}

	private static Intent started(Activity activity) {
		return shadowOf(activity).getNextStartedActivity();
	}

	/** Picks a drawer entry as a user does and returns the screen shown then. */
	private static Fragment pick(MainActivity main, int position) {
		ListView drawer = main.findViewById(R.id.drawer_list);
		// The adapter id is passed as a real list click would, so handlers reading the id get the
		// right one.
		drawer.performItemClick(null, position, drawer.getItemIdAtPosition(position));
		AppHost.settle();
		return AppHost.shown(main);
	}

	private static ViewGroup home(MainActivity main, int id) {
		return AppHost.shown(main).getView().findViewById(id);
	}

	private static List<String> businessIds(MainActivity main) {
		return AppHost.shown(main).getArguments().getStringArrayList("business_ids_list");
	}

	private static Bitmap featuredBitmap(MainActivity main) {
		// Only the first featured image is checked; it must already hold a drawable.
		ImageView image = (ImageView) home(main, R.id.featured_container).getChildAt(0);
		assertNotNull(image.getDrawable());
		return ((BitmapDrawable) image.getDrawable()).getBitmap();
	}

	/** The first text of each row a list's adapter gives, joined with commas. */
	private static String items(ListAdapter adapter) {
		StringBuilder text = new StringBuilder();
		for (int i = 0; i < adapter.getCount(); i++) {
			Object item = adapter.getItem(i);
			// Adapters of plain strings give the item itself; otherwise the row view is built and
			// its first text taken.
			text.append(i > 0 ? "," : "").append(item instanceof String ? item : firstText(adapter.getView(i, null, null)));
		}
		return text.toString();
	}

	/** The first text of each child row, joined with commas. */
	private static String texts(ViewGroup rows) {
		// Adapter-backed lists are read through their adapter, since their child views may hold
		// only the rows laid out.
		if (rows instanceof AbsListView) {
			return items(((AbsListView) rows).getAdapter());
		}
		StringBuilder text = new StringBuilder();
		for (int i = 0; i < rows.getChildCount(); i++) {
			text.append(i > 0 ? "," : "").append(firstText(rows.getChildAt(i)));
		}
		return text.toString();
	}

	private static String firstText(View view) {
		if (view instanceof TextView) {
			return ((TextView) view).getText().toString();
		}
		// Depth-first: the first TextView found in child order wins, and a view with none below it
		// gives null.
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			String text = firstText(((ViewGroup) view).getChildAt(i));
			if (text != null) {
				return text;
			}
		}
		return null;
	}

	/** The rows a query on the app's database gives, columns joined by spaces, rows by commas. */
	private static String rows(String sql) {
		StringBuilder text = new StringBuilder();
		// try-with-resources closes the cursor; each cell is read as a string, so ids, ranks and
		// the adult flag come out as decimal text.
		try (Cursor cursor = BaseActivity.db.getReadableDatabase().rawQuery(sql, null)) {
			while (cursor.moveToNext()) {
				// A comma goes before every row but the first, judged by whether anything is
				// written yet.
				text.append(text.length() > 0 ? "," : "");
				for (int i = 0; i < cursor.getColumnCount(); i++) {
					text.append(i > 0 ? " " : "").append(cursor.getString(i));
				}
			}
		}
		return text.toString();
	}
}
