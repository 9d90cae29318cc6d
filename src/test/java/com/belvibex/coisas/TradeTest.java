/*
 * Exercises bidding, buy now, saved searches and favourite sellers against the server replacement
 * from AgainstServer. Most tests sign in, build MainActivity with startMain, open an item through
 * businessPage, and use open to click a page button and build the requested activity while the
 * main screen is paused and stopped. main.restart().resume() then brings the main screen back so
 * the page reloads. call sends raw API requests as another client to change server state behind an
 * open screen, and server.alter rewrites replies to simulate missing fields, failures and paging.
 */
package com.belvibex.coisas;

import static com.belvibex.coisas.AppHost.button;
import static com.belvibex.coisas.AppHost.confirm;
import static com.belvibex.coisas.AppHost.text;
import static com.belvibex.coisas.AppHost.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;

import java.io.InputStream;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Bid, buy now, saved searches and favourite sellers. */
@RunWith(RobolectricTestRunner.class)
public class TradeTest extends AgainstServer {

	/**
	 * Set by startMain; open, businessPage and openFavourite read it, so startMain or businessPage
	 * must run first.
	 */
	private ActivityController<MainActivity> main;

	@Test
	public void bidRaisesTheHighestBidOnTheBusinessPage() throws Exception {
		AppHost.signIn("bruno", "bruno123");
		View page = businessPage("1001");
		assertEquals("12,50 €", text(page, R.id.price_bid));
		assertEquals("2", text(page, R.id.bids));
		// With a current price of 12,50 € the minimum here is 13,00 €, and the amount field is
		// prefilled with "13.0".
		Activity bid = open(page, R.id.button_bid).get();
		assertEquals("12,50 €", text(bid, R.id.bid_current));
		assertEquals("Licitação mínima: 13,00 €", text(bid, R.id.bid_min));
		assertEquals("13.0", text(bid, R.id.bid_amount));
		type(bid, R.id.bid_amount, "14");
		bid.findViewById(R.id.button_confirm_bid).performClick();
		AppHost.settle();
		assertTrue(bid.isFinishing());
		// Bringing the main screen back reloads the page, which now shows the 14,00 € bid and
		// three bids.
		main.restart().resume();
		AppHost.settle();
		assertEquals("14,00 €", text(page, R.id.price_bid));
		assertEquals("3", text(page, R.id.bids));
	}

	@Test
	public void bidSignedOutAsksLoginFirstThenShowsTheAuction() throws Exception {
		// Signed out, the bid screen asks for login through a result request with code 1 and keeps
		// the bid view hidden.
		ActivityController<? extends Activity> bid = open(businessPage("1009"), R.id.button_bid);
		ShadowActivity.IntentForResult login = shadowOf(bid.get()).getNextStartedActivityForResult();
		assertEquals(LoginActivity.class.getName(), login.intent.getComponent().getClassName());
		assertEquals(1, login.requestCode);
		assertEquals(View.GONE, bid.get().findViewById(R.id.business_bid_view).getVisibility());
		// The bid screen is stopped while login runs. Once the result is delivered and the screen
		// resumes, it loads the auction and its minimum.
		bid.pause().stop();
		Activity loginScreen = AppHost.launch(login.intent);
		AppHost.logIn(loginScreen, "bruno", "bruno123");
		assertEquals(Activity.RESULT_OK, shadowOf(loginScreen).getResultCode());
		shadowOf(bid.get()).receiveResult(login.intent, Activity.RESULT_OK, shadowOf(loginScreen).getResultIntent());
		bid.restart().resume();
		AppHost.settle();
		assertEquals("Livro de poesia portuguesa", text(bid.get(), R.id.title));
		assertEquals("Licitação mínima: 6,50 €", text(bid.get(), R.id.bid_min));
	}

	@Test
	public void bidBelowTheMinimumIsRefusedAndContinueReloads() throws Exception {
		AppHost.signIn("bruno", "bruno123");
		Activity bid = open(businessPage("1001"), R.id.button_bid).get();
		// 12,90 is under the 13,00 € minimum, so a dialog refuses it and the screen stays open.
		type(bid, R.id.bid_amount, "12,90");
		bid.findViewById(R.id.button_confirm_bid).performClick();
		AppHost.settle();
		AlertDialog refused = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("A licitação mínima é de 13,00 €", shadowOf(refused).getMessage().toString());
		assertFalse(bid.isFinishing());
		// Meanwhile another buyer outbids; continuing shows the new minimum.
		String diogo = call("action", "login", "username", "diogo", "password", "diogo123").getString("encoded");
		assertEquals("ok", call("action", "bid_now_confirm", "auction_id", "1001", "qty", "1", "bid_price", "13", "c", diogo).getString("status"));
		// Confirming the refusal reloads the conditions, so the screen picks up the other buyer's
		// 13 bid: current 13,00 € and minimum 13,50 €.
		confirm();
		assertEquals("13,00 €", text(bid, R.id.bid_current));
		assertEquals("Licitação mínima: 13,50 €", text(bid, R.id.bid_min));
	}

	@Test
	public void closedAuctionEndsWithTheMessage() throws Exception {
		AppHost.signIn("bruno", "bruno123");
		View page = businessPage("1003");
		assertEquals(View.VISIBLE, page.findViewById(R.id.button_bid).getVisibility());
		// Another buyer takes the only unit with buy now while the page is open.
		String carla = call("action", "login", "username", "carla", "password", "carla123").getString("encoded");
		assertEquals("ok", call("action", "buy_now_confirm", "auction_id", "1003", "qty", "1", "payment_id", "1",
				"address_selected", "-1", "c", carla).getString("status"));
		// Opening the bid screen after the sale shows the closed message, and confirming it
		// finishes the screen.
		Activity bid = open(page, R.id.button_bid).get();
		AlertDialog end = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(bid.getString(R.string.message_business_closed), shadowOf(end).getMessage().toString());
		confirm();
		assertTrue(bid.isFinishing());
	}

	@Test
	public void buyNowWithANewAddressOpensThePayPalPageForTheWinner() throws Exception {
		AppHost.signIn("bruno", "bruno123");
		ActivityController<? extends Activity> buying = open(businessPage("1007"), R.id.button_buynow);
		Activity buy = buying.get();
		// For one unit: 7,50 € + 1,50 € shipping = 9,00 €.
		assertEquals("7,50 €", text(buy, R.id.price));
		assertEquals("1,50 €", text(buy, R.id.shipping_costs));
		assertEquals("9,00 €", text(buy, R.id.total_costs));
		Spinner quantity = buy.findViewById(R.id.quantity);
		Spinner payment = buy.findViewById(R.id.payment_method);
		Spinner address = buy.findViewById(R.id.shipping_address);
		assertEquals(10, quantity.getCount());
		assertEquals(3, address.getCount());
		// Quantity index 1 is 2 units: 2 × 7,50 + 1,50 = 16,50 €, with shipping counted once.
		quantity.setSelection(1);
		payment.setSelection(2);
		AppHost.settle();
		assertEquals("16,50 €", text(buy, R.id.total_costs));
		assertEquals(2, payment.getSelectedItemId());

		// Adding an address starts a form for a result with code 5. The buy screen is stopped
		// while the form is filled and saved, then receives the form's result and resumes.
		buy.findViewById(R.id.add_new_address).performClick();
		ShadowActivity.IntentForResult adding = shadowOf(buy).getNextStartedActivityForResult();
		assertEquals(5, adding.requestCode);
		buying.pause().stop();
		Activity form = AppHost.launch(adding.intent);
		String[] fields = {"Rita", "Costa", "Rua Nova 7", "4100", "123", "Porto", "Porto"};
		int[] ids = {R.id.firstname, R.id.surname, R.id.address, R.id.pcode1, R.id.pcode2, R.id.city, R.id.state};
		for (int i = 0; i < ids.length; i++) {
			type(form, ids[i], fields[i]);
		}
		form.findViewById(R.id.button_save).performClick();
		AppHost.settle();
		confirm();
		assertTrue(form.isFinishing());
		shadowOf(buy).receiveResult(adding.intent, shadowOf(form).getResultCode(), shadowOf(form).getResultIntent());
		buying.restart().resume();
		AppHost.settle();
		// The address_id in the form's result becomes the selected spinner item, the spinner grows
		// from 3 to 4, and the total is unchanged.
		assertEquals(shadowOf(form).getResultIntent().getLongExtra("address_id", 0), address.getSelectedItemId());
		assertEquals(4, address.getCount());
		assertEquals("16,50 €", text(buy, R.id.total_costs));

		// Confirming shows the winner summary. The PayPal button starts an activity whose first
		// content child is a WebView loading the payment page for winner_id 4.
		button(buy, R.string.button_confirm).performClick();
		AppHost.settle();
		assertEquals(View.VISIBLE, buy.findViewById(R.id.winner_container).getVisibility());
		assertTrue(text(buy, R.id.ok_message).startsWith("Comprou 2 x Capa para telemóvel azul. Total a pagar: 16,50 €."));
		button(buy, R.string.pay_with_paypal).performClick();
		Activity paypal = AppHost.follow(buy);
		WebView page = (WebView) ((ViewGroup) paypal.findViewById(android.R.id.content)).getChildAt(0);
		assertEquals("https://www.marketplace.example/paypal_app.php?winner_id=4&and=1", shadowOf(page).getLastLoadedUrl());
	}

	@Test
	public void buyNowLowersTheStockAndGivesTheReferencesOnce() throws Exception {
		AppHost.signIn("bruno", "bruno123");
		View page = businessPage("1007");
		// Index 2 is 3 units, and payment index 3 shows the reference box instead of PayPal, with
		// value 3 × 7,50 + 1,50 = 24,00 €.
		Activity buy = open(page, R.id.button_buynow).get();
		((Spinner) buy.findViewById(R.id.quantity)).setSelection(2);
		((Spinner) buy.findViewById(R.id.payment_method)).setSelection(3);
		AppHost.settle();
		button(buy, R.string.button_confirm).performClick();
		AppHost.settle();
		assertEquals(View.VISIBLE, buy.findViewById(R.id.payment_mb).getVisibility());
		assertEquals(View.GONE, buy.findViewById(R.id.payment_paypal).getVisibility());
		assertEquals("21312", text(buy, R.id.mb_entity));
		assertEquals("100 031 676", text(buy, R.id.mb_reference));
		assertEquals("24,00 €", text(buy, R.id.mb_value));
		// The app re-sends a request that timed out: the same order makes no second sale.
		JSONObject again = call("action", "buy_now_confirm", "auction_id", "1007", "qty", "3", "payment_id", "3",
				"address_selected", "-1", "c", BaseActivity.user.key);
		// Repeating the order returns the same winner_id, 4, and after the reload the page shows 7
		// left, consistent with a single sale of 3.
		assertEquals("4", again.getString("winner_id"));
		main.restart().resume();
		AppHost.settle();
		assertEquals("7 disponíveis", text(page, R.id.quantity));
	}

	@Test
	public void paymentInstructionsForTheLastUnitStayOnReturnFromThePayPalPage() throws Exception {
		AppHost.signIn("bruno", "bruno123");
		// Item 1003 has one unit. The buy screen is stopped while the PayPal screen runs and then
		// resumed; it must still show the buy view with the PayPal instructions.
		ActivityController<? extends Activity> buying = open(businessPage("1003"), R.id.button_buynow);
		Activity buy = buying.get();
		((Spinner) buy.findViewById(R.id.payment_method)).setSelection(2);
		AppHost.settle();
		button(buy, R.string.button_confirm).performClick();
		AppHost.settle();
		button(buy, R.string.pay_with_paypal).performClick();
		buying.pause().stop();
		AppHost.follow(buy);
		buying.restart().resume();
		AppHost.settle();
		assertEquals(View.VISIBLE, buy.findViewById(R.id.business_buy_now_view).getVisibility());
		assertEquals(View.VISIBLE, buy.findViewById(R.id.payment_paypal).getVisibility());
	}

	@Test
	public void confirmWithoutAConnectionSaysSoAndKeepsTheForm() throws Exception {
		AppHost.signIn("bruno", "bruno123");
		Activity buy = open(businessPage("1007"), R.id.button_buynow).get();
		((Spinner) buy.findViewById(R.id.payment_method)).setSelection(1);
		AppHost.settle();
		// Stopping the server before confirming makes the request fail: the timeout message shows
		// and the form container stays visible.
		server.stop();
		button(buy, R.string.button_confirm).performClick();
		AppHost.settle();
		assertEquals(buy.getString(R.string.error_operation_timedout), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		assertEquals(View.VISIBLE, buy.findViewById(R.id.buy_now_container).getVisibility());
	}

	@Test
	public void refusalWithoutAReasonEndsTheBuyAndBidScreens() throws Exception {
		AppHost.signIn("bruno", "bruno123");
		// A conditions reply of failed with no reason shows unable_to_see_business, and confirming
		// finishes the buy screen; the bid screen shows the same message.
		server.alter("buy_now_item_conditions", reply -> "{\"status\":\"failed\"}");
		Activity buy = open(businessPage("1007"), R.id.button_buynow).get();
		assertEquals(buy.getString(R.string.unable_to_see_business), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		confirm();
		assertTrue(buy.isFinishing());

		server.alter("bid_now_item_conditions", reply -> "{\"status\":\"failed\"}");
		Activity bid = open(businessPage("1001"), R.id.button_bid).get();
		assertEquals(bid.getString(R.string.unable_to_see_business), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
	}

	@Test
	public void confirmAsksForAPaymentMethodThenForAnAddress() throws Exception {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), RegisterActivity.class)
				.putExtra("name", "Rui").putExtra("surname", "Lopes").putExtra("email", "rui@exemplo.pt").putExtra("username", "rui");
		// A freshly registered user gets a hidden address spinner and a button to add an address
		// instead.
		Activity register = AppHost.launch(intent);
		type(register, R.id.password, "rui123");
		((CheckBox) register.findViewById(R.id.check_terms)).setChecked(true);
		((CheckBox) register.findViewById(R.id.check_age)).setChecked(true);
		button(register, R.string.btn_register).performClick();
		AppHost.settle();
		Activity buy = open(businessPage("1010"), R.id.button_buynow).get();
		assertEquals(View.GONE, buy.findViewById(R.id.shipping_address).getVisibility());
		assertEquals(View.VISIBLE, buy.findViewById(R.id.button_shipping_address).getVisibility());
		// Confirming with no payment method chosen opens a popup window and starts nothing. Once a
		// method is chosen, confirming starts the address form for a result and the buy form stays
		// visible.
		button(buy, R.string.button_confirm).performClick();
		AppHost.settle();
		assertTrue(Arrays.toString(WindowManagerGlobal.getInstance().getViewRootNames()).contains("PopupWindow"));
		assertNull(shadowOf(buy).getNextStartedActivity());
		((Spinner) buy.findViewById(R.id.payment_method)).setSelection(1);
		AppHost.settle();
		button(buy, R.string.button_confirm).performClick();
		AppHost.settle();
		ShadowActivity.IntentForResult adding = shadowOf(buy).getNextStartedActivityForResult();
		assertEquals(AddNewAddressActivity.class.getName(), adding.intent.getComponent().getClassName());
		assertEquals(View.VISIBLE, buy.findViewById(R.id.buy_now_container).getVisibility());
	}

	@Test
	public void savedSearchesListWhatWasSavedAndRunOne() throws Exception {
		AppHost.signIn("bruno", "bruno123");
		startMain();
		// Saving the results for 'disco' adds a second saved search at index 1 with emails off;
		// the existing one stays at index 0 with emails on.
		ResultsFragment results = AppHost.openResults(main.get(), "disco", 0);
		results.onOptionsItemSelected(new RoboMenuItem(R.id.action_results_favourite));
		confirm();

		ListView list = AppHost.accountRow(main.get(), R.id.saved_searches).getView().findViewById(R.id.searches_list);
		assertEquals(2, list.getCount());
		assertEquals("Resultados: 2", text(main.get(), R.id.total_searches));
		View row = list.getAdapter().getView(1, null, list);
		assertEquals("disco", text(row, R.id.s_name));
		assertEquals("Receber emails: Não", text(row, R.id.receive_email));
		assertEquals("Receber emails: Sim", text(list.getAdapter().getView(0, null, list), R.id.receive_email));
		// Tapping a row opens a dialog whose item 0 runs that search and shows its keyword as the
		// subtitle; popping the back stack returns to the two saved searches.
		list.performItemClick(null, 0, 0);
		ShadowAlertDialog.getLatestAlertDialog().getListView().performItemClick(null, 0, 0);
		AppHost.settle();
		results = (ResultsFragment) AppHost.shown(main.get());
		ListView found = results.getView().findViewById(R.id.results_list);
		assertTrue(found.getCount() > 0);
		assertEquals("livro", main.get().getSupportActionBar().getSubtitle());
		main.get().getSupportFragmentManager().popBackStack();
		AppHost.settle();
		assertEquals(2, ((ListView) AppHost.shown(main.get()).getView().findViewById(R.id.searches_list)).getCount());
	}

	@Test
	public void savedSearchesPageAgainAfterAFailureAndKeepRowsOnAnEmptyPage() throws Exception {
		AppHost.signIn("bruno", "bruno123");
		// Ten more searches are saved through the API, 11 with the existing one, so the first page
		// holds 10 and the eleventh needs a second page.
		for (int i = 0; i < 10; i++) {
			call("action", "save_search", "c", BaseFragment.user.key, "name", "s" + i, "q_values[search]", "s" + i);
		}
		startMain();
		boolean[] broken = { false };
		// While broken is set the reply is empty, so the first scroll fails; the next scroll must
		// ask for the same page again, which gives 11 rows.
		server.alter("return_saved_searches", reply -> broken[0] ? "" : reply);
		ListView list = AppHost.accountRow(main.get(), R.id.saved_searches).getView().findViewById(R.id.searches_list);
		assertEquals(10, list.getCount());
		broken[0] = true;
		AppHost.scrollToEnd(list);
		broken[0] = false;
		AppHost.scrollToEnd(list);
		assertEquals(11, list.getCount());

		// In a fresh fragment, dialog item 1 deletes row 0, leaving 9 rows listed. The next page
		// is then empty and must leave the 9 rows and the fragment in place.
		SavedSearchesFragment again = AppHost.open(main.get(), new SavedSearchesFragment(), new Bundle());
		list = again.getView().findViewById(R.id.searches_list);
		list.performItemClick(null, 0, 0);
		ShadowAlertDialog.getLatestAlertDialog().getListView().performItemClick(null, 1, 1);
		AppHost.settle();
		AppHost.scrollToEnd(list);
		assertSame(again, AppHost.shown(main.get()));
		assertEquals(9, list.getCount());
	}

	@Test
	public void savedSearchWithoutCategoryRunsInAllCategories() throws Exception {
		AppHost.signIn("bruno", "bruno123");
		startMain();
		// With category_id renamed, running the search must give categoryId 0, which means all
		// categories.
		server.alter("return_saved_searches", reply -> reply.replace("\"category_id\"", "\"category\""));
		ListView list = AppHost.accountRow(main.get(), R.id.saved_searches).getView().findViewById(R.id.searches_list);
		list.performItemClick(null, 0, 0);
		ShadowAlertDialog.getLatestAlertDialog().getListView().performItemClick(null, 0, 0);
		AppHost.settle();
		assertEquals(0, new ResultsFragment.SearchOptions(AppHost.shown(main.get()).getArguments().getBundle("search_options")).categoryId);
	}

	@Test
	public void deletedSavedSearchIsGone() throws Exception {
		AppHost.signIn("bruno", "bruno123");
		startMain();
		ListView list = AppHost.accountRow(main.get(), R.id.saved_searches).getView().findViewById(R.id.searches_list);
		// Dialog item 1 deletes the only saved search: the list empties, a toast confirms it, and
		// reopening the fragment shows 'Sem resultados.'.
		list.performItemClick(null, 0, 0);
		ShadowAlertDialog.getLatestAlertDialog().getListView().performItemClick(null, 1, 1);
		AppHost.settle();
		assertEquals(0, list.getCount());
		assertTrue(ShadowToast.showedToast("Pesquisa apagada."));
		AppHost.open(main.get(), new SavedSearchesFragment(), new Bundle());
		assertTrue(ShadowToast.showedToast("Sem resultados."));
	}

	@Test
	public void favouriteSellerNoteAndFlagsAreSavedAndItsItemsAndFeedbackOpen() throws Exception {
		AppHost.signIn("bruno", "bruno123");
		startMain();
		ListView list = AppHost.accountRow(main.get(), R.id.favourite_sellers).getView().findViewById(R.id.fav_sellers_list);
		assertEquals(1, list.getCount());
		View row = list.getAdapter().getView(0, null, list);
		assertEquals("ana (3)", text(row, R.id.name));
		assertEquals("Boa vendedora de livros", text(row, R.id.note));
		assertEquals("Sim", text(row, R.id.receive_email));
		assertEquals("Não", text(row, R.id.receive_shop_email));

		// The editor shows the stored flags; the note is typed with spaces around it, and the list
		// must show it trimmed with both flags swapped after saving.
		View editor = openFavourite(list);
		assertEquals("ana (3)", text(editor, R.id.user_name));
		CheckBox email = editor.findViewById(R.id.ask_email);
		CheckBox shopEmail = editor.findViewById(R.id.ask_shop_email);
		assertTrue(email.isChecked());
		assertEquals(View.VISIBLE, shopEmail.getVisibility());
		assertFalse(shopEmail.isChecked());
		((EditText) editor.findViewById(R.id.fav_note)).setText(" Envia sempre a horas ");
		email.setChecked(false);
		shopEmail.setChecked(true);
		editor.findViewById(R.id.btn_save_fav_seller).performClick();
		AppHost.settle();
		list = AppHost.shown(main.get()).getView().findViewById(R.id.fav_sellers_list);
		row = list.getAdapter().getView(0, null, list);
		assertEquals("Envia sempre a horas", text(row, R.id.note));
		assertEquals("Não", text(row, R.id.receive_email));
		assertEquals("Sim", text(row, R.id.receive_shop_email));

		// seller_menu1 opens the seller's items as results; after going back, seller_menu2 opens a
		// SellerFragment.
		openFavourite(list).findViewById(R.id.seller_menu1).performClick();
		AppHost.settle();
		ResultsFragment items = (ResultsFragment) AppHost.shown(main.get());
		assertTrue(((ListView) items.getView().findViewById(R.id.results_list)).getCount() > 0);
		main.get().getSupportFragmentManager().popBackStack();
		AppHost.settle();
		AppHost.shown(main.get()).getView().findViewById(R.id.seller_menu2).performClick();
		AppHost.settle();
		assertTrue(AppHost.shown(main.get()) instanceof SellerFragment);
	}

	@Test
	public void deletedFavouriteSellerLeavesTheList() throws Exception {
		AppHost.signIn("bruno", "bruno123");
		startMain();
		ListView list = AppHost.accountRow(main.get(), R.id.favourite_sellers).getView().findViewById(R.id.fav_sellers_list);
		// Removing the only favourite shows both toasts, returns to the account fragment and
		// clears the favourites count text.
		openFavourite(list).findViewById(R.id.btn_delete_fav_seller).performClick();
		confirm();
		assertTrue(ShadowToast.showedToast("Vendedor removido dos favoritos."));
		assertTrue(ShadowToast.showedToast("Sem resultados."));
		assertTrue(AppHost.shown(main.get()) instanceof AccountFragment);
		assertEquals("", text(main.get(), R.id.count_favourite_sellers));
	}

	@Test
	public void favouriteSellersAskAgainForAFailedPageAndStopAtTheTotal() throws Exception {
		// A server that reports the total, 2, on each page, and whose second page fails once.
		int[] calls = {0};
		String[] firstPage = {null};
		// Call 1 keeps the first page with total_results raised from 1 to 2. Call 2 returns an
		// empty body (the failure), call 3 returns that first page again as the retried second
		// page, and later calls get the real reply. Over three scrolls the list reaches 2 rows,
		// the total, so the third scroll must not request anything.
		server.alter("return_saved_sellers", reply -> {
			if (++calls[0] == 1) {
				firstPage[0] = reply.replace("\"total_results\":1", "\"total_results\":2");
			}
			return calls[0] == 2 ? "" : calls[0] <= 3 ? firstPage[0] : reply;
		});
		AppHost.signIn("bruno", "bruno123");
		startMain();
		ListView list = AppHost.accountRow(main.get(), R.id.favourite_sellers).getView().findViewById(R.id.fav_sellers_list);
		for (int i = 0; i < 3; i++) {
			AppHost.scrollToEnd(list);
		}
		assertTrue(AppHost.shown(main.get()) instanceof FavouriteSellersFragment);
		assertEquals(2, list.getCount());
	}

	/** Starts the main screen, keeping its controller so it can be hidden and brought back. */
	private void startMain() {
		// setup runs the main screen through create, start and resume; its controller is kept so
		// it can be paused and brought back.
		main = Robolectric.buildActivity(MainActivity.class, new Intent(RuntimeEnvironment.getApplication(), MainActivity.class)).setup();
		AppHost.settle();
	}

	/** The business page of an item, opened through the main screen's callback. */
	private View businessPage(String id) {
		startMain();
		return AppHost.openBusiness(main.get(), id).getView();
	}

	/** Clicks a button of the business page and starts the screen it asks for, hiding the main screen meanwhile. */
	private ActivityController<? extends Activity> open(View page, int button) throws Exception {
		// The main screen only records the intent it starts. The helper pauses and stops the main
		// screen, as a real switch would, then builds the recorded activity class with that intent
		// and runs setup.
		page.findViewById(button).performClick();
		Intent intent = shadowOf(main.get()).getNextStartedActivity();
		main.pause().stop();
		ActivityController<? extends Activity> started = Robolectric.buildActivity(
				Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup();
		AppHost.settle();
		return started;
	}

	/** Taps the first favourite seller and returns the editor's view. */
	private View openFavourite(ListView list) {
		// Taps position 0 with a null view and id 0 and returns the view of whatever fragment that
		// opens.
		list.performItemClick(null, 0, 0);
		AppHost.settle();
		return AppHost.shown(main.get()).getView();
	}

	/** A request to the server from another client (another user, or the app's own request sent again). */
	private JSONObject call(String... params) throws Exception {
		// Params come as name/value pairs appended to apiUrl, the first without '&' and each value
		// URL-encoded as UTF-8: ("action","login","username","x") adds "action=login&username=x".
		// The whole response body is parsed as one JSON object.
		StringBuilder query = new StringBuilder(server.apiUrl());
		for (int i = 0; i < params.length; i += 2) {
			query.append(i == 0 ? "" : "&").append(params[i]).append('=').append(URLEncoder.encode(params[i + 1], "UTF-8"));
		}
		try (InputStream in = new URL(query.toString()).openStream()) {
			return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
		}
	}
}
