/*
 * Drives the app's account screens through Robolectric against the server replacement from
 * AgainstServer: inbox and conversations, alerts, the sent list with paging and search, the
 * buying, purchase and to-give lists, the feedback form, and received feedback with its filter.
 * Each test signs in through signedIn, which also stores the main screen's controller so comeBack
 * can cycle that same activity. Tests that rewrite replies with server.alter do it before the
 * screen that requests them opens. Helpers read the shown fragment's results_list, tap rows and
 * pick dialog items, and call AppHost.settle after each action so queued work and server replies
 * land before asserting.
 */
package com.belvibex.coisas;

import static com.belvibex.coisas.AppHost.confirm;
import static com.belvibex.coisas.AppHost.row;
import static com.belvibex.coisas.AppHost.text;
import static com.belvibex.coisas.AppHost.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RatingBar;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The message lists, a conversation with its reply and delete, alerts and a sale's
 * details; the bid, purchase and to-give lists; giving feedback; the feedback received and its filter.
 */
@RunWith(RobolectricTestRunner.class)
public class MessagesTest extends AgainstServer {

	/**
	 * Set only by signedIn; comeBack drives this controller, so it must run after signedIn in the
	 * same test.
	 */
	private ActivityController<MainActivity> controller;

	@Test
	public void inboxOpensConversationWhoseReplyReachesTheOtherUser() throws Exception {
		MainActivity main = signedIn("bruno", "bruno123");
		ListView list = account(main, R.id.messages_inbox);
		// Headers are adapter rows too: 'Por ler' at 0, one message, 'Lidas' at 2, then two read
		// messages, five rows in all.
		assertEquals(5, list.getAdapter().getCount());
		assertEquals("Por ler", row(list, 0, R.id.text1));
		assertEquals("Telemóvel Lumen X2 preto", row(list, 1, R.id.auction_title));
		assertEquals("carla", row(list, 1, R.id.auction_from));
		assertEquals("Pergunta", row(list, 1, R.id.msg_handle));
		assertEquals("Lidas", row(list, 2, R.id.text1));

		// Row 1 is a question ('Pergunta'), so the conversation keeps msg_more_info hidden; the
		// sale row in saleConversationShowsContactPaymentAndAddress shows it.
		tap(list, 1);
		View conversation = AppHost.shown(main).getView();
		assertEquals("carla", text(conversation, R.id.msg_user_name));
		assertEquals(View.GONE, conversation.findViewById(R.id.msg_more_info).getVisibility());
		assertEquals("Tem mais seis meses de garantia, com a fatura.", lastMessage(main));

		// The reply button starts a separate activity; AppHost.follow launches what the main
		// screen started so its fields can be filled.
		conversation.findViewById(R.id.msg_respond).performClick();
		Activity reply = AppHost.follow(main);
		type(reply, R.id.message_text, "Obrigado, fico com ele.");
		reply.findViewById(R.id.sendButton).performClick();
		AppHost.settle();
		assertEquals("Resposta enviada", message());
		// Closing the sent dialog must finish the reply screen.
		confirm();
		assertTrue(reply.isFinishing());
		// The main screen only reloads the conversation when it comes back to the front, so
		// without comeBack the reply would not be the last message.
		comeBack();
		assertEquals("Obrigado, fico com ele.", lastMessage(main));

		// Deleting the read conversation leaves three rows: the 'Por ler' header goes too because
		// nothing unread is left, so 'Lidas' moves to row 0.
		AppHost.shown(main).getView().findViewById(R.id.msg_delete).performClick();
		confirm();
		assertEquals(3, list(main).getAdapter().getCount());
		assertEquals("Lidas", row(list(main), 0, R.id.text1));

		// Signing in as the other party checks that the reply arrived unread from the first user;
		// opening it and going back leaves no unread row, so 'Lidas' is first again.
		main.logout(null);
		main = signedIn("carla", "carla123");
		list = account(main, R.id.messages_inbox);
		assertEquals("Por ler", row(list, 0, R.id.text1));
		assertEquals("bruno", row(list, 1, R.id.auction_from));
		tap(list, 1);
		assertEquals("Obrigado, fico com ele.", lastMessage(main));
		main.onBackPressed();
		AppHost.settle();
		assertEquals("Lidas", row(list(main), 0, R.id.text1));
	}

	@Test
	public void conversationWithoutWinnerIdsIsShownAndFailuresWithoutAReasonKeepTheScreens() throws Exception {
		// Renaming winner_id checks that the conversation still loads without that field; a delete
		// reply of failed with no reason must leave the conversation fragment shown.
		server.alter("read_message", reply -> reply.replace("\"winner_id\"", "\"winner\""));
		server.alter("delete_message", reply -> "{\"status\":\"failed\"}");
		MainActivity main = signedIn("bruno", "bruno123");
		tap(account(main, R.id.messages_inbox), 1);
		assertEquals("Tem mais seis meses de garantia, com a fatura.", lastMessage(main));
		AppHost.shown(main).getView().findViewById(R.id.msg_delete).performClick();
		confirm();
		assertTrue(AppHost.shown(main) instanceof AccountMessageFragment);

		// With the inbox reload also failing, going back keeps the five rows already listed
		// instead of emptying the list.
		server.alter("messages_inbox", reply -> "{\"status\":\"failed\"}");
		main.onBackPressed();
		AppHost.settle();
		assertEquals(5, list(main).getAdapter().getCount());
	}

	@Test
	public void saleConversationShowsContactPaymentAndAddress() throws Exception {
		MainActivity main = signedIn("bruno", "bruno123");
		ListView list = account(main, R.id.messages_inbox);
		// Row 3 is a sale ('Compra'), whose conversation shows msg_more_info; clicking it starts a
		// screen with contact, payment and address texts.
		assertEquals("Compra", row(list, 3, R.id.msg_handle));
		tap(list, 3);
		View more = AppHost.shown(main).getView().findViewById(R.id.msg_more_info);
		assertEquals(View.VISIBLE, more.getVisibility());
		more.performClick();
		Activity info = AppHost.follow(main);
		assertTrue(text(info, R.id.txt_info_contact).contains("Carla Mendes"));
		assertTrue(text(info, R.id.txt_info_payment).contains("Transferência bancária"));
		assertTrue(text(info, R.id.txt_info_address).contains("Rua do Almada 50, 2.º"));
	}

	@Test
	public void alertOpensAlertScreenAndIsDeletedButItsHeaderOpensNothing() throws Exception {
		MainActivity main = signedIn("bruno", "bruno123");
		ListView list = account(main, R.id.messages_alerts);
		assertEquals("Bem-vindo à Coisas", row(list, 3, R.id.auction_title));

		// Row 0 is a header: tapping it must start nothing, so getNextStartedActivity stays null.
		tap(list, 0);
		assertNull(shadowOf(main).getNextStartedActivity());
		// A real alert opens its own screen; deleting there finishes it, and after comeBack the
		// list has two rows with the welcome alert second.
		tap(list, 1);
		Activity alert = AppHost.follow(main);
		assertTrue(text(alert, R.id.message).startsWith("A sua licitação de 75,00 €"));
		alert.findViewById(R.id.msg_delete).performClick();
		confirm();
		assertTrue(alert.isFinishing());
		comeBack();
		assertEquals(2, list(main).getAdapter().getCount());
		assertEquals("Bem-vindo à Coisas", row(list(main), 1, R.id.auction_title));
	}

	@Test
	public void sentListPagesAndReloadsAndSearchesFromTheFirstPage() throws Exception {
		MainActivity main = signedIn("bruno", "bruno123");
		// Seven questions, one per item id, give the sent list more rows than one page holds.
		for (String id : new String[] {"1001", "1003", "1006", "1007", "1008", "1009", "1010"}) {
			Activity ask = AppHost.launch(new Intent(main, SendMessageActivity.class).putExtra("type", "ask_seller").putExtra("auctionId", id));
			type(ask, R.id.message_text, "Ainda está disponível?");
			ask.findViewById(R.id.sendButton).performClick();
			AppHost.settle();
		}
		ListView list = account(main, R.id.messages_sent);
		// The first page shows 11 rows; scrolling to the end loads the next page, adding one row
		// for 12, the last at index 11.
		assertEquals(11, list.getAdapter().getCount());
		AppHost.scrollToEnd(list);
		assertEquals(12, list.getAdapter().getCount());
		assertEquals("Os Maias - livro, edição antiga", row(list, 11, R.id.auction_title));

		// Opening a row and going back rebuilds the list; a second scroll to the end must not
		// append the same page again, so the count stays 12.
		tap(list, 11);
		main.onBackPressed();
		AppHost.settle();
		AppHost.scrollToEnd(list(main));
		assertEquals(12, list(main).getAdapter().getCount());
		assertEquals("Disco de vinil - fado clássico", row(list(main), 10, R.id.auction_title));

		// An empty search only shows a toast; a keyword search starts again from the first page
		// and lists two matches.
		EditText search = (EditText) AppHost.shown(main).getView().findViewById(R.id.search_text);
		search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		assertEquals("Escreva o texto a pesquisar.", ShadowToast.getTextOfLatestToast());
		search.setText("cadeira");
		search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		AppHost.settle();
		assertEquals(2, list(main).getAdapter().getCount());
		assertEquals("Cadeira de madeira antiga", row(list(main), 1, R.id.auction_title));
	}

	@Test
	public void bidsPurchasesAndToGiveListsOpenBusinessFeedbackFormOrMessage() throws Exception {
		MainActivity main = signedIn("bruno", "bruno123");
		// Confirming a bid on item 1009 adds it to the buying list as its third row with the bid
		// price.
		Activity bid = AppHost.launch(new Intent(main, BusinessBidActivity.class).putExtra("auction_id", "1009"));
		bid.findViewById(R.id.button_confirm_bid).performClick();
		AppHost.settle();
		ListView list = account(main, R.id.buying);
		assertEquals(3, list.getAdapter().getCount());
		assertEquals("Livro de poesia portuguesa", row(list, 2, R.id.auction_title));
		assertEquals("6,50 €", row(list, 2, R.id.auction_price));
		// Tapping a row opens a three-choice dialog; choice 0 opens that item's business page.
		// Going back must show no new toast and keep the three rows.
		tap(list, 0);
		assertEquals(3, shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getItems().length);
		choose(0);
		assertEquals("1001", ((BusinessFragment) AppHost.shown(main)).getArguments().getString("auction_id"));
		int toasts = ShadowToast.shownToastCount();
		main.onBackPressed();
		AppHost.settle();
		assertEquals(toasts, ShadowToast.shownToastCount());
		assertEquals(3, list(main).getAdapter().getCount());
		assertEquals("Livro de poesia portuguesa", row(list(main), 2, R.id.auction_title));

		list = account(main, R.id.purchases);
		assertEquals(2, list.getAdapter().getCount());
		assertEquals("Disco de vinil - fado clássico", row(list, 1, R.id.auction_title));
		// In purchases, choice 1 starts a question to the seller for that row's item id, 1002.
		tap(list, 1);
		assertEquals(3, shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getItems().length);
		choose(1);
		Intent contact = shadowOf(main).getNextStartedActivity();
		assertEquals("ask_seller", contact.getStringExtra("type"));
		assertEquals("1002", contact.getStringExtra("auctionId"));

		list = account(main, R.id.feedback_to_give);
		assertEquals(1, list.getAdapter().getCount());
		assertEquals("Cadeira de madeira antiga", row(list, 0, R.id.auction_title));
		// The single to-give row's choice 0 starts GiveFeedbackActivity with reputation id 2.
		tap(list, 0);
		choose(0);
		Intent give = shadowOf(main).getNextStartedActivity();
		assertEquals(GiveFeedbackActivity.class.getName(), give.getComponent().getClassName());
		assertEquals("2", give.getStringExtra("reputation_id"));
	}

	@Test
	public void feedbackWithoutRatingIsRefusedThenChangesTheRatedUser() throws Exception {
		MainActivity main = signedIn("bruno", "bruno123");
		Activity form = AppHost.launch(new Intent(main, GiveFeedbackActivity.class).putExtra("reputation_id", "2"));
		assertEquals("Cadeira de madeira antiga", text(form, R.id.auction_title));
		assertEquals("carla", text(form, R.id.auction_username));
		assertEquals("Tipo: Compra", text(form, R.id.feedback_type));
		assertEquals(View.VISIBLE, form.findViewById(R.id.ratingbar_section).getVisibility());

		// Sending with no rating chosen shows a dialog, and the form must stay open after it is
		// confirmed.
		form.findViewById(R.id.give_feedback).performClick();
		AppHost.settle();
		assertEquals("Escolha uma avaliação: positiva, neutra ou negativa", message());
		confirm();
		assertFalse(form.isFinishing());

		// Choosing positive fills the comment with the prefilled text; setting the four bars to 5
		// shows the label for that rating in rb_options1.
		form.findViewById(R.id.radio_positive).performClick();
		assertEquals("Recomendo, correu tudo bem.", text(form, R.id.feedback_comment));
		for (int bar : new int[] {R.id.ratingBar1, R.id.ratingBar2, R.id.ratingBar3, R.id.ratingBar4}) {
			((RatingBar) form.findViewById(bar)).setRating(5);
		}
		assertEquals("Exatamente como descrito", text(form, R.id.rb_options1));
		form.findViewById(R.id.give_feedback).performClick();
		AppHost.settle();
		assertEquals("Feedback enviado.", message());
		confirm();
		assertTrue(form.isFinishing());

		// The rated user's page (userid 3) then shows the new count in its header, and its
		// received list has the feedback just given as the first row.
		Bundle carla = new Bundle();
		carla.putString("userid", "3");
		View seller = AppHost.open(main, new SellerFragment(), carla).getView();
		assertEquals("carla (2)", text(seller, R.id.seller_info_username));
		seller.findViewById(R.id.seller_menu3).performClick();
		AppHost.settle();
		ListView received = (ListView) AppHost.shown(main).getView().findViewById(R.id.feedback_list);
		assertEquals("bruno (1)", row(received, 0, R.id.fdb_username));
		assertEquals("Recomendo, correu tudo bem.", row(received, 0, R.id.fdb_msg));

		// With nothing left to give, that account row shows a 'Sem resultados.' toast and the
		// account fragment stays shown.
		account(main, R.id.feedback_to_give);
		assertEquals("Sem resultados.", ShadowToast.getTextOfLatestToast());
		assertTrue(AppHost.shown(main) instanceof AccountFragment);
	}

	@Test
	public void feedbackReceivedShowsWhatTheFilterScreenChooses() throws Exception {
		MainActivity main = signedIn("bruno", "bruno123");
		account(main, R.id.feedback_received);
		SellerFeedbackFragment fragment = (SellerFeedbackFragment) AppHost.shown(main);
		ListView list = (ListView) fragment.getView().findViewById(R.id.feedback_list);
		// The screen opens on all feedback received, one entry in total.
		assertEquals("Todo o feedback: Todos", text(fragment.getView(), R.id.feedback_filters));
		assertEquals("1", text(fragment.getView(), R.id.feedback_total));
		assertEquals("ana (3)", row(list, 0, R.id.fdb_username));
		assertEquals("Comprador exemplar, pagou logo.", row(list, 0, R.id.fdb_msg));

		// img_view4 switches to feedback left to others, three in total; tapping row 0 opens its
		// item's business page, and going back keeps the chosen view.
		filter(main, fragment, R.id.img_view4);
		assertEquals("3", text(fragment.getView(), R.id.feedback_total));
		assertEquals("diogo (2)", row(list, 2, R.id.fdb_username));
		tap(list, 0);
		assertEquals("1002", ((BusinessFragment) AppHost.shown(main)).getArguments().getString("auction_id"));
		main.onBackPressed();
		AppHost.settle();
		assertEquals("Deixado a outros: Todos", text(fragment.getView(), R.id.feedback_filters));

		// img_filter4 narrows that view to neutral, leaving one row; the list is looked up again
		// after filtering, and tapping that row opens nothing, so the same fragment stays shown.
		filter(main, fragment, R.id.img_filter4);
		assertEquals("Deixado a outros: Neutro", text(fragment.getView(), R.id.feedback_filters));
		list = (ListView) fragment.getView().findViewById(R.id.feedback_list);
		assertEquals(1, list.getAdapter().getCount());
		assertEquals("Demorou a enviar.", row(list, 0, R.id.fdb_msg));
		tap(list, 0);
		assertEquals(fragment, AppHost.shown(main));
	}

	@Test
	public void formWithoutPrefilledMessagesOpensAndARefusalWithoutReasonShowsAnError() throws Exception {
		// Removing prefilled_msgs checks that the form still opens; a post reply of failed with no
		// reason shows the generic error and keeps the form open.
		server.alter("feedback2give_data", reply -> reply.replaceAll("\"prefilled_msgs\":\\{[^}]*\\},", ""));
		server.alter("feedback_post", reply -> "{\"status\":\"failed\"}");
		MainActivity main = signedIn("bruno", "bruno123");
		Activity form = AppHost.launch(new Intent(main, GiveFeedbackActivity.class).putExtra("reputation_id", "2"));
		assertEquals("Cadeira de madeira antiga", text(form, R.id.auction_title));
		form.findViewById(R.id.radio_positive).performClick();
		type(form, R.id.feedback_comment, "Tudo certo.");
		form.findViewById(R.id.give_feedback).performClick();
		AppHost.settle();
		assertEquals("Ocorreu um erro. Tente de novo.", message());
		assertFalse(form.isFinishing());
	}

	@Test
	public void feedbackPagesStopAtTheTotalAndComingBackShowsThePageOnce() throws Exception {
		// A server with three rows a page that reports the total, 6, on every row of every page.
		String[] page = {null};
		// The first reply is kept with total_results raised from 3 to 6 and returned for every
		// later request, so each page gives the same three rows. Opening loads 3, the first scroll
		// reaches 3 + 3 = 6, and the second scroll must request nothing since the total is
		// reached.
		server.alter("feedback", reply -> page[0] != null ? page[0] : (page[0] = reply.replace("\"total_results\":3", "\"total_results\":6")));
		MainActivity main = signedIn("bruno", "bruno123");
		Bundle ana = new Bundle();
		ana.putString("userid", "1");
		ListView list = (ListView) AppHost.open(main, new SellerFeedbackFragment(), ana).getView().findViewById(R.id.feedback_list);
		AppHost.scrollToEnd(list);
		AppHost.scrollToEnd(list);
		assertEquals(6, list.getAdapter().getCount());
		// Coming back from a row must show the six rows once, not 12.
		tap(list, 0);
		main.onBackPressed();
		AppHost.settle();
		assertEquals(6, ((ListView) AppHost.shown(main).getView().findViewById(R.id.feedback_list)).getAdapter().getCount());
	}

	/** Signs in through the login screen and starts the main screen, keeping its controller. */
	private MainActivity signedIn(String username, String password) throws Exception {
		// Signs in before the main screen is built so it starts with the session; setup runs it
		// through create, start and resume.
		AppHost.signIn(username, password);
		controller = Robolectric.buildActivity(MainActivity.class).setup();
		AppHost.settle();
		return controller.get();
	}

	/** The main screen goes to the back and comes forward again, as when a screen it started closes. */
	private void comeBack() {
		// This cycle is what makes the main screen reload whatever it shows.
		controller.pause().stop().restart().start().resume();
		AppHost.settle();
	}

	/** Opens the account screen and taps one of its rows; returns the list the row opens, if any. */
	private static ListView account(MainActivity main, int accountRow) {
		// Returns null when the opened fragment has no view, or no results_list.
		AppHost.accountRow(main, accountRow);
		return list(main);
	}

	/** Opens the filter screen from the menu, taps the row holding the given check mark and hands its result back. */
	private static void filter(MainActivity main, SellerFeedbackFragment fragment, int check) throws Exception {
		// The menu item starts the filter screen for a result. The helper launches it from the
		// recorded intent, clicks the row that holds the check view, then passes the filter's
		// result code and intent back through receiveResult.
		fragment.onOptionsItemSelected(new RoboMenuItem(R.id.action_seller_feedback_filter));
		ShadowActivity.IntentForResult request = shadowOf(main).getNextStartedActivityForResult();
		Activity filter = AppHost.launch(request.intent);
		((View) filter.findViewById(check).getParent()).performClick();
		shadowOf(main).receiveResult(request.intent, shadowOf(filter).getResultCode(), shadowOf(filter).getResultIntent());
		AppHost.settle();
	}

	private static ListView list(MainActivity main) {
		View shown = AppHost.shown(main).getView();
		// Null when the shown fragment has no view yet.
		return shown == null ? null : (ListView) shown.findViewById(R.id.results_list);
	}

	private static void tap(ListView list, int position) {
		// Builds the row view from the adapter so the click listener gets a real view and the
		// adapter's id for that position.
		list.performItemClick(list.getAdapter().getView(position, null, list), position, list.getAdapter().getItemId(position));
		AppHost.settle();
	}

	private static void choose(int item) {
		// Picks an item of the most recent list dialog.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
		AppHost.settle();
	}

	private static String message() {
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}

	/** The text of the last message a conversation shows. */
	private static String lastMessage(MainActivity main) {
		ViewGroup messages = (ViewGroup) AppHost.shown(main).getView().findViewById(R.id.conversations_list);
		// The newest message is the last child of conversations_list.
		return text(messages.getChildAt(messages.getChildCount() - 1), R.id.message);
	}
}
