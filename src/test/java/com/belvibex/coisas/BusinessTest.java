/*
 * Robolectric tests that drive the app's main activity against a test server through the results
 * list, search options, saved searches, the business page, watching, seller contact, reporting and
 * the seller profile. Each test starts the activity through AppHost, opens a screen, simulates
 * clicks or menu actions and calls AppHost.settle before asserting, so pending replies and view
 * updates have finished. Tests that need a failing reply rewrite one endpoint's replies with
 * server.alter. The private helpers at the end are shared by the tests for dialog buttons,
 * action-bar icons, saving a search and reading totals lines.
 */
package com.belvibex.coisas;

import static com.belvibex.coisas.AppHost.openBusiness;
import static com.belvibex.coisas.AppHost.openResults;
import static com.belvibex.coisas.AppHost.row;
import static com.belvibex.coisas.AppHost.text;
import static com.belvibex.coisas.AppHost.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.view.menu.ActionMenuItemView;
import android.util.Base64;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.Spinner;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Results, search options, saved search, business page, watching, contact, report, seller. */
@RunWith(RobolectricTestRunner.class)
public class BusinessTest extends AgainstServer {

	// ---- results ----

	@Test
	public void resultsShowCategoryTotalsPageOnScrollAndOpenBusiness() throws Exception {
		// With no keywords the list begins with one row per category, showing the name in text1
		// and the count in text2. The totals line reads 5 of 6 loaded. Selecting the last row
		// scrolls to the end and makes the fragment fetch its next page, which brings the totals
		// to 6/6.
		MainActivity main = AppHost.startMain();
		ResultsFragment results = openResults(main, "", 1);
		ListView list = list(results);
		assertEquals("Livros e Música", main.getSupportActionBar().getSubtitle());
		assertEquals("Resultados: 5/6", text(results.getView(), R.id.results_totals));
		assertEquals("Livros 4", row(list, 0, R.id.text1) + " " + row(list, 0, R.id.text2));
		assertEquals("Discos 2", row(list, 1, R.id.text1) + " " + row(list, 1, R.id.text2));

		list.setSelection(list.getCount() - 1);
		AppHost.settle();
		assertEquals("Resultados: 6/6", text(results.getView(), R.id.results_totals));

		// Row 7 lies past the category rows at 0 and 1. Its title is read before the click so the
		// opened page can be compared with the row it came from.
		String title = row(list, 7, R.id.title);
		list.performItemClick(null, 7, 0);
		AppHost.settle();
		assertEquals(title, text(AppHost.shown(main).getView(), R.id.title));
	}

	@Test
	public void categoryRowOpensItsResultsAndLeavesTheListItCameFrom() throws Exception {
		MainActivity main = AppHost.startMain();
		ResultsFragment results = openResults(main, "", 1);
		// Clicking the first category row (Livros, 4) shows a new ResultsFragment for that
		// category. Back then returns to the first list. Scrolling that list must still load its
		// next page, which shows it kept its own paging state.
		list(results).performItemClick(null, 0, 0);
		AppHost.settle();
		ResultsFragment books = (ResultsFragment) AppHost.shown(main);
		assertEquals("Livros", main.getSupportActionBar().getSubtitle());
		assertEquals("Resultados: 4/4", text(books.getView(), R.id.results_totals));

		main.onBackPressed();
		AppHost.settle();
		ListView list = list(results);
		list.setSelection(list.getCount() - 1);
		AppHost.settle();
		assertEquals("Resultados: 6/6", text(results.getView(), R.id.results_totals));
	}

	@Test
	public void parentCategoryActionGoesUpAndNoResultsOpensTheDialog() throws Exception {
		MainActivity main = AppHost.startMain();
		// Opened with a different third argument, the results start below the top category. The
		// parent-category action must restore the same subtitle and totals that the first test
		// sees.
		ResultsFragment results = openResults(main, "", 11);
		shadowOf(main).clickMenuItem(R.id.action_results_parent_category);
		AppHost.settle();
		assertEquals("Livros e Música", main.getSupportActionBar().getSubtitle());
		assertEquals("Resultados: 5/6", text(results.getView(), R.id.results_totals));

		// A keyword with no matches shows the no-results dialog. Its negative button leaves the
		// earlier results fragment on screen.
		openResults(main, "xyzzy", 0);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(main.getString(R.string.no_results), shadowOf(dialog).getMessage());
		assertEquals(main.getString(R.string.search_results), shadowOf(dialog).getTitle());
		click(dialog, DialogInterface.BUTTON_NEGATIVE);
		assertEquals(results, AppHost.shown(main));
	}

	@Test
	public void emptyFirstSearchCanStillBeRefinedAndSaved() throws Exception {
		MainActivity main = AppHost.startMain();
		// Zero results still leave a usable screen. After the dialog is closed with back, the sort
		// action passes the typed keywords to the options screen in its SearchOptions bundle, and
		// the save dialog pre-fills the name with them.
		openResults(main, "trotinete", 0);
		ShadowAlertDialog.getLatestAlertDialog().onBackPressed();
		shadowOf(main).clickMenuItem(R.id.action_results_sort);
		Intent options = shadowOf(main).getNextStartedActivity();
		assertEquals("trotinete", new ResultsFragment.SearchOptions(options.getBundleExtra(ResultsFragment.SEARCH_OPTIONS)).keywords);
		shadowOf(main).clickMenuItem(R.id.action_results_favourite);
		EditText name = ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.search_name);
		assertEquals("trotinete", name.getText().toString());
	}

	@Test
	public void failedNextPageIsAskedForAgain() throws Exception {
		MainActivity main = AppHost.startMain();
		ResultsFragment results = openResults(main, "", 1);
		// A one-element array lets the lambda given to server.alter read a flag that the test
		// changes later, because a captured local must be effectively final. While the flag is
		// set, every results reply becomes unparseable text, so the first scroll's page request
		// fails. Once the flag is cleared, scrolling again must request the same page, and the
		// totals reach 6/6.
		boolean[] broken = { true };
		server.alter("results", reply -> broken[0] ? "not json" : reply);
		ListView list = list(results);
		AppHost.scrollToEnd(list);
		broken[0] = false;
		AppHost.scrollToEnd(list);
		assertEquals("Resultados: 6/6", text(results.getView(), R.id.results_totals));
	}

	// ---- search options ----

	@Test
	public void searchOptionsReturnSortPriceAndAttributeAndResultsReload() throws Exception {
		MainActivity main = AppHost.startMain();
		ResultsFragment results = openResults(main, "", 1);
		shadowOf(main).clickMenuItem(R.id.action_results_sort);
		Intent intent = shadowOf(main).getNextStartedActivity();
		// The options activity is launched from the intent that the sort action started. Its price
		// text shows the range of the current results, and the form builds one facet spinner.
		Activity options = AppHost.launch(intent);
		assertEquals("3,00 € - 25,00 €", text(options, R.id.price_range_text));
		ViewGroup facets = options.findViewById(R.id.facets);
		assertEquals(1, facets.getChildCount());

		((Spinner) options.findViewById(R.id.sort)).setSelection(3);
		((Spinner) facets.getChildAt(0)).setSelection(1);
		((SeekBar) options.findViewById(R.id.price_range_bar_2)).setProgress(50);
		// The upper bar at progress 50 gives 3,00 + (25,00 − 3,00) × 0.5 = 14,00, so the upper
		// limit moves linearly across the full price range.
		AppHost.settle();
		assertEquals("3,00 € - 14,00 €", text(options, R.id.price_range_text));
		// The confirm button is the last child of the form that holds the facets. Clicking it
		// finishes the activity and leaves a result intent.
		ViewGroup form = (ViewGroup) facets.getParent();
		form.getChildAt(form.getChildCount() - 1).performClick();
		assertTrue(options.isFinishing());

		// Handing that result back to the main activity makes the results reload with the chosen
		// sort, facet and price. The reload leaves 2 matches in the order checked below.
		shadowOf(main).receiveResult(intent, Activity.RESULT_OK, shadowOf(options).getResultIntent());
		AppHost.settle();
		ListView list = list(results);
		assertEquals("Resultados: 2/2", text(results.getView(), R.id.results_totals));
		assertEquals("Livro infantil ilustrado", row(list, 1, R.id.title));
		assertEquals("Os Maias - livro, edição antiga", row(list, 2, R.id.title));
	}

	@Test
	public void priceBarStaysWithinAWideFilterRange() throws Exception {
		MainActivity main = AppHost.startMain();
		openResults(main, "", 2);
		shadowOf(main).clickMenuItem(R.id.action_results_sort);
		Activity options = AppHost.launch(shadowOf(main).getNextStartedActivity());
		assertEquals("7,50 € - 450,00 €", text(options, R.id.price_range_text));
		((SeekBar) options.findViewById(R.id.price_range_bar_2)).setProgress(99);
		// The same linear rule holds on a wider range: at progress 99 the upper value is 7,50 +
		// 442,50 × 0.99 = 445.575. The expected text shows this as 446,00, which stays under the
		// 450,00 maximum.
		assertEquals("7,50 € - 446,00 €", text(options, R.id.price_range_text));
	}

	// ---- save a search ----

	@Test
	public void saveSearchStoresItForTheUserAndShowsTheReason() throws Exception {
		// Signed in, saving shows the confirmation toast. The expected count of 2 on the account
		// screen implies the server already held one search for this user.
		AppHost.signIn("bruno", "bruno123");
		MainActivity main = AppHost.startMain();
		openResults(main, "livro", 0);
		saveSearch(main, "Livros baratos");
		assertEquals("Pesquisa guardada.", ShadowToast.getTextOfLatestToast());
		assertEquals("2", savedSearchesCount(main));
	}

	@Test
	public void saveSearchSignedOutIsRefused() throws Exception {
		// Signed out, no toast follows the save, yet the dialog can still be opened. After signing
		// in the count reads 1, so the refused save stored nothing.
		MainActivity main = AppHost.startMain();
		openResults(main, "livro", 0);
		saveSearch(main, "Livros baratos");
		assertEquals(0, ShadowToast.shownToastCount());
		shadowOf(main).clickMenuItem(R.id.action_results_favourite);
		assertNotNull(ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.search_name));

		AppHost.signIn("bruno", "bruno123");
		assertEquals("1", savedSearchesCount(AppHost.startMain()));
	}

	// ---- business page ----

	@Test
	public void businessPageShowsTheBusinessAndOpensItsScreens() throws Exception {
		MainActivity main = AppHost.startMain();
		// Row 1 of the "livro" results opens its business. Price, bid count, seller name and score
		// are joined into one string so a single assertion covers them all.
		ListView list = list(openResults(main, "livro", 0));
		list.performItemClick(null, 1, 0);
		AppHost.settle();
		View page = AppHost.shown(main).getView();
		assertEquals("Os Maias - livro, edição antiga", text(page, R.id.title));
		assertEquals("12,50 € / 2 / ana / (3)", text(page, R.id.price_bid) + " / " + text(page, R.id.bids) + " / "
				+ text(page, R.id.seller_name) + " / " + text(page, R.id.seller_score));
		assertEquals("Livros e Música > Livros", text(page, R.id.info_cats_path));
		assertEquals(View.VISIBLE, page.findViewById(R.id.button_bid).getVisibility());
		assertEquals(View.GONE, page.findViewById(R.id.button_buynow).getVisibility());

		// Each "show" button starts an activity, which AppHost.follow returns. The description
		// WebView received its data as Base64, so the data is decoded to UTF-8 before the heading
		// is searched for.
		page.findViewById(R.id.show_description).performClick();
		WebView web = (WebView) ((ViewGroup) AppHost.follow(main).findViewById(android.R.id.content)).getChildAt(0);
		String html = new String(Base64.decode(shadowOf(web).getLastLoadData().data, Base64.DEFAULT), "UTF-8");
		assertTrue(html, html.contains("<h2>Os Maias</h2>"));
		page.findViewById(R.id.show_attributes).performClick();
		ViewGroup attributes = AppHost.follow(main).findViewById(R.id.container);
		assertEquals(3, attributes.getChildCount());
		assertEquals("Formato: Capa dura", text(attributes.getChildAt(0), R.id.label) + ": " + text(attributes.getChildAt(0), R.id.value));
		page.findViewById(R.id.show_payment_shipping).performClick();
		Activity payment = AppHost.follow(main);
		assertEquals(3, ((ViewGroup) payment.findViewById(R.id.payments_details)).getChildCount());
		assertEquals(3, ((ViewGroup) payment.findViewById(R.id.shipping_details)).getChildCount());
		page.findViewById(R.id.button_share).performClick();
		// Sharing starts a chooser whose EXTRA_INTENT holds the actual share intent. That intent's
		// text ends with the business id.
		Intent share = shadowOf(main).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).endsWith("/1001"));

		// Opened from row 1, the page hides its previous button. The next button loads row 2's
		// business into the same page view and makes the previous button visible.
		assertEquals(View.GONE, page.findViewById(R.id.business_prev).getVisibility());
		page.findViewById(R.id.business_next).performClick();
		AppHost.settle();
		assertEquals(row(list, 2, R.id.title), text(page, R.id.title));
		assertEquals(View.VISIBLE, page.findViewById(R.id.business_prev).getVisibility());

		page.findViewById(R.id.show_seller).performClick();
		AppHost.settle();
		// The seller link replaces the business page with a SellerFragment.
		assertTrue(AppHost.shown(main) instanceof SellerFragment);
	}

	@Test
	public void galleryPageOpensTheLargeImagesAndCloseFinishes() throws Exception {
		MainActivity main = AppHost.startMain();
		// The gallery pager holds two images. Clicking the first page starts the full-size gallery
		// and passes the image URLs, in order, in the "images" extra.
		ViewPager pager = openBusiness(main, "1001").getView().findViewById(R.id.business_gallery);
		assertEquals(2, pager.getAdapter().getCount());
		pager.getChildAt(0).performClick();
		Intent intent = shadowOf(main).getNextStartedActivity();
		List<String> images = intent.getStringArrayListExtra("images");
		assertTrue(images.get(0).endsWith("/images/red.png") && images.get(1).endsWith("/images/orange.png"));

		// The launched gallery builds the same two pages, and its close button finishes it.
		Activity gallery = AppHost.launch(intent);
		assertEquals(2, ((ViewPager) gallery.findViewById(R.id.offer_gallery)).getAdapter().getCount());
		gallery.findViewById(R.id.close_button).performClick();
		assertTrue(gallery.isFinishing());
	}

	@Test
	public void topInfoTellsTheViewerWhereTheyStandAndClosedBusinessHasNoBid() throws Exception {
		AppHost.signIn("bruno", "bruno123");
		MainActivity main = AppHost.startMain();
		// For 1004 the top info tells the signed-in viewer their bid was exceeded and shows the
		// bid-higher button. For 1005 the closed panel appears, bidding is hidden, and the title
		// and feedback button match a completed purchase.
		View page = openBusiness(main, "1004").getView();
		assertEquals("A sua licitação foi ultrapassada", text(page, R.id.info_title));
		assertEquals(View.VISIBLE, page.findViewById(R.id.button_bid_higher).getVisibility());

		page = openBusiness(main, "1005").getView();
		assertEquals(View.VISIBLE, page.findViewById(R.id.business_closed_info).getVisibility());
		assertEquals(View.GONE, page.findViewById(R.id.button_bid).getVisibility());
		assertEquals("Comprou este negócio", text(page, R.id.info_title));
		assertEquals(View.VISIBLE, page.findViewById(R.id.button_feedback).getVisibility());
	}

	@Test
	public void unknownBusinessEndsWithTheReason() throws Exception {
		MainActivity main = AppHost.startMain();
		// An unknown id shows the server's reason as a toast. The home fragment stays shown
		// instead of a business page.
		openBusiness(main, "999");
		assertEquals("Este negócio não existe.", ShadowToast.getTextOfLatestToast());
		assertTrue(AppHost.shown(main) instanceof HomeFragment);
	}

	// ---- watching ----

	@Test
	public void watchAndUnwatchTurnTheStarAndTheWatchedListFollows() throws Exception {
		AppHost.signIn("bruno", "bruno123");
		MainActivity main = AppHost.startMain();
		// Watching 1001 opens a confirmation dialog. The star and the watched list are checked
		// after its positive button, whose helper also settles pending work; the watched totals
		// rise to 3/3.
		openBusiness(main, "1001").getView().findViewById(R.id.button_watch).performClick();
		AppHost.settle();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Passou a seguir este negócio.", shadowOf(dialog).getMessage());
		assertEquals(main.getString(R.string.business_watch), shadowOf(dialog).getTitle());
		click(dialog, DialogInterface.BUTTON_POSITIVE);
		assertEquals(R.drawable.star_1, icon(main, R.id.action_business_watch));
		assertEquals("Resultados: 3/3", watchedTotals(main));

		// Unwatching 1004 goes through the menu action rather than the page button. The star
		// returns to star_0 and the watched totals fall to 2/2.
		openBusiness(main, "1004");
		shadowOf(main).clickMenuItem(R.id.action_business_watch);
		AppHost.settle();
		assertEquals("Deixou de seguir este negócio.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		click(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
		assertEquals(R.drawable.star_0, icon(main, R.id.action_business_watch));
		assertEquals("Resultados: 2/2", watchedTotals(main));
	}

	@Test
	public void loginFromThePagesPromptLetsTheSamePageActAsTheUser() throws Exception {
		// The activity is built through its controller so it can be paused and stopped while the
		// login activity runs. It is then restarted and resumed after the login result arrives.
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		AppHost.settle();
		MainActivity main = controller.get();
		View page = openBusiness(main, "1001").getView();
		page.findViewById(R.id.button_watch).performClick();
		// Signed out, the watch button starts login for a result. The request intent is kept so
		// that this same request can be answered.
		Intent request = shadowOf(main).getNextStartedActivityForResult().intent;
		controller.pause().stop();
		Activity login = AppHost.launch(request);
		AppHost.logIn(login, "bruno", "bruno123");
		shadowOf(main).receiveResult(request, shadowOf(login).getResultCode(), shadowOf(login).getResultIntent());
		controller.restart().resume();
		AppHost.settle();
		// The page view from before the login must now show the user's bid state. Watching and
		// contacting the seller from it then proceed as that user, with no further login prompt.
		assertEquals("A sua licitação é a mais alta", text(page, R.id.info_title));

		page.findViewById(R.id.button_watch).performClick();
		AppHost.settle();
		click(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
		assertEquals(R.drawable.star_1, icon(main, R.id.action_business_watch));
		page.findViewById(R.id.button_business_contact_seller).performClick();
		assertEquals(SendMessageActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void watchSignedOutOpensLogin() throws Exception {
		MainActivity main = AppHost.startMain();
		openBusiness(main, "1001").getView().findViewById(R.id.button_watch).performClick();
		// With no user signed in, the watch button starts LoginActivity instead of watching.
		assertEquals(LoginActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
	}

	// ---- contact the seller ----

	@Test
	public void questionToTheSellerReachesTheSellersInbox() throws Exception {
		AppHost.signIn("bruno", "bruno123");
		MainActivity main = AppHost.startMain();
		openBusiness(main, "1008").getView().findViewById(R.id.button_business_contact_seller).performClick();
		// The question to 1008's seller is typed and sent. The confirmation dialog's positive
		// button finishes the send activity.
		Activity send = AppHost.follow(main);
		type(send, R.id.message_text, "Ainda tem a capa original?");
		send.findViewById(R.id.sendButton).performClick();
		AppHost.settle();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Pergunta enviada ao vendedor", shadowOf(dialog).getMessage());
		click(dialog, DialogInterface.BUTTON_POSITIVE);
		assertTrue(send.isFinishing());

		// The app signs out and back in as the seller so the same server can be read from the
		// receiving side.
		main.logout(null);
		AppHost.signIn("ana", "ana123");
		main = AppHost.startMain();
		Bundle args = new Bundle();
		args.putString("msgType", "inbox");
		ListView inbox = list(AppHost.open(main, new AccountMessagesFragment(), args));
		List<String> rows = new ArrayList<>();
		// Rows are built through the adapter, so every row is checked and not just those laid out
		// on screen. Rows without an auction title are skipped. The joined title and sender list
		// must include bruno's question.
		for (int i = 0; i < inbox.getCount(); i++) {
			View row = inbox.getAdapter().getView(i, null, inbox);
			if (row.findViewById(R.id.auction_title) != null) {
				rows.add(text(row, R.id.auction_title) + " / " + text(row, R.id.auction_from));
			}
		}
		assertTrue(rows.toString(), rows.contains("CD de música popular portuguesa / bruno"));
	}

	@Test
	public void tooShortMessageIsRefusedBeforeAnyRequest() throws Exception {
		AppHost.signIn("bruno", "bruno123");
		MainActivity main = AppHost.startMain();
		openBusiness(main, "1008").getView().findViewById(R.id.button_business_contact_seller).performClick();
		Activity send = AppHost.follow(main);
		AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
		// A single letter padded with spaces is refused with the write_message toast.
		type(send, R.id.message_text, " a ");
		send.findViewById(R.id.sendButton).performClick();
		AppHost.settle();
		assertEquals(main.getString(R.string.write_message), ShadowToast.getTextOfLatestToast());
		// A request would have shown its loading dialog.
		assertSame(before, ShadowAlertDialog.getLatestAlertDialog());
	}

	// ---- report ----

	@Test
	public void reportListsTheReasonsRefusesNoneAndSendsTheChosenOne() throws Exception {
		AppHost.signIn("bruno", "bruno123");
		MainActivity main = AppHost.startMain();
		openBusiness(main, "1004").getView().findViewById(R.id.button_business_report_business).performClick();
		Activity report = AppHost.follow(main);
		// The report screen for 1004 names carla as the reported user. Sending before a reason is
		// chosen only shows a toast.
		assertEquals("carla", text(report, R.id.report_username));
		report.findViewById(R.id.sendButton).performClick();
		assertEquals(main.getString(R.string.write_report), ShadowToast.getTextOfLatestToast());

		// The reason picker lists 3 reasons. Choosing item 2 puts its label on the form, and
		// sending it then gives a thank-you dialog whose positive button finishes the screen.
		report.findViewById(R.id.report_reason_layout).performClick();
		AlertDialog reasons = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(3, reasons.getListView().getCount());
		shadowOf(reasons).clickOnItem(2);
		assertEquals("Descrição enganosa", text(report, R.id.report_business_reason));
		report.findViewById(R.id.sendButton).performClick();
		AppHost.settle();
		AlertDialog sent = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Denúncia enviada. Obrigado.", shadowOf(sent).getMessage());
		click(sent, DialogInterface.BUTTON_POSITIVE);
		assertTrue(report.isFinishing());
	}

	// ---- seller profile ----

	@Test
	public void sellerProfileShowsFiguresAndOpensItemsAboutAndFeedback() throws Exception {
		MainActivity main = AppHost.startMain();
		openBusiness(main, "1001").getView().findViewById(R.id.show_seller).performClick();
		AppHost.settle();
		View profile = AppHost.shown(main).getView();
		// The profile reached from 1001's seller shows name with score, feedback percentage and
		// location. The first feedback row's four cells and the rating text are also checked.
		assertEquals("ana (3)", text(profile, R.id.seller_info_username));
		assertEquals("Feedback positivo: 100%", text(profile, R.id.seller_info_feedback));
		assertEquals("Localização: Portugal", text(profile, R.id.seller_info_location));
		assertEquals("1 2 3 3", text(profile, R.id.fdb_1_1) + " " + text(profile, R.id.fdb_1_2) + " "
				+ text(profile, R.id.fdb_1_3) + " " + text(profile, R.id.fdb_1_4));
		assertEquals("4.5", text(profile, R.id.ratingtext1));

		// The second menu entry opens an about screen whose WebView holds the shop text. The first
		// shows the seller's items, 5 of 5, under its own subtitle. Back returns to the profile,
		// whose third entry opens the feedback fragment.
		profile.findViewById(R.id.seller_menu2).performClick();
		Activity about = AppHost.follow(main);
		assertEquals(main.getString(R.string.fragment_seller_title), ((AppCompatActivity) about).getSupportActionBar().getTitle());
		WebView web = (WebView) ((ViewGroup) about.findViewById(android.R.id.content)).getChildAt(0);
		assertTrue(new String(Base64.decode(shadowOf(web).getLastLoadData().data, Base64.DEFAULT), "UTF-8").contains("Loja da Ana"));

		profile.findViewById(R.id.seller_menu1).performClick();
		AppHost.settle();
		assertEquals("Artigos de ana", main.getSupportActionBar().getSubtitle());
		assertEquals("Resultados: 5/5", text(AppHost.shown(main).getView(), R.id.results_totals));
		main.onBackPressed();
		AppHost.settle();
		profile.findViewById(R.id.seller_menu3).performClick();
		AppHost.settle();
		assertTrue(AppHost.shown(main) instanceof SellerFeedbackFragment);
	}

	@Test
	public void favouriteSellerIsRemovedAfterConfirmingAndAddedAgain() throws Exception {
		AppHost.signIn("bruno", "bruno123");
		MainActivity main = AppHost.startMain();
		Bundle args = new Bundle();
		args.putString("userid", "1");
		// The SellerFragment is opened directly with userid 1, a seller this user already has as a
		// favourite, so the star starts filled.
		AppHost.open(main, new SellerFragment(), args);
		assertEquals(R.drawable.star_1, icon(main, R.id.action_seller_favourite));

		// Removing a favourite first asks for confirmation. The positive button then brings the
		// toast and the empty star.
		shadowOf(main).clickMenuItem(R.id.action_seller_favourite);
		click(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
		assertEquals("Vendedor removido dos favoritos.", ShadowToast.getTextOfLatestToast());
		assertEquals(R.drawable.star_0, icon(main, R.id.action_seller_favourite));

		int[] calls = {0};
		// Only the first save_favourite_seller reply is replaced with a failed status, so the
		// first attempt to add the seller again leaves the seller fragment on screen. The second
		// reply passes through unchanged, and the favourite sellers list opens.
		server.alter("save_favourite_seller", reply -> ++calls[0] == 1 ? "{\"status\":\"failed\"}" : reply);
		shadowOf(main).clickMenuItem(R.id.action_seller_favourite);
		AppHost.settle();
		assertTrue(AppHost.shown(main) instanceof SellerFragment);
		shadowOf(main).clickMenuItem(R.id.action_seller_favourite);
		AppHost.settle();
		assertTrue(AppHost.shown(main) instanceof FavouriteSellerFragment);
	}

	// ---- helpers ----

	/** Clicks the star, names the search in the dialog and saves it. */
	private static void saveSearch(MainActivity main, String name) {
		shadowOf(main).clickMenuItem(R.id.action_results_favourite);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) dialog.findViewById(R.id.search_name)).setText(name);
		// The dialog's positive button saves the search, and the helper settles afterwards.
		click(dialog, DialogInterface.BUTTON_POSITIVE);
	}

	private static String savedSearchesCount(MainActivity main) {
		// Opens the account screen with no arguments and returns the saved-search counter as text,
		// which is why callers compare it with a string.
		return text(AppHost.open(main, new AccountFragment(), null).getView(), R.id.count_saved_searches);
	}

	/** Opens Account, then Watching, and gives the totals line of the list it shows. */
	private static String watchedTotals(MainActivity main) {
		View watched = AppHost.accountRow(main, R.id.watching).getView();
		// The title check makes a wrong screen fail here instead of returning some other list's
		// totals line.
		assertEquals(main.getString(R.string.screen_watched_business), main.getSupportActionBar().getTitle());
		return text(watched, R.id.results_totals);
	}

	private static void click(AlertDialog dialog, int button) {
		// Settling after the click lets any request and view change caused by the button finish
		// before the caller asserts.
		dialog.getButton(button).performClick();
		AppHost.settle();
	}

	/** The drawable a menu item shown in the action bar has now. */
	private static int icon(MainActivity main, int itemId) {
		ActionMenuItemView item = main.findViewById(itemId);
		// The shadow reports the resource id that the drawable was created from, so it can be
		// compared with R.drawable values.
		return shadowOf(item.getItemData().getIcon()).getCreatedFromResId();
	}

	private static ListView list(BaseFragment fragment) {
		// Both results fragments and the account messages fragment keep their list under
		// R.id.results_list, so one lookup serves all of them.
		return fragment.getView().findViewById(R.id.results_list);
	}
}
