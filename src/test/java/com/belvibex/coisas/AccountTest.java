/*
 * Drives the account flows end to end through the real activities and fragments under Robolectric,
 * against the server replacement. Each action goes through AppHost helpers that type or click and
 * then settle the background tasks and main looper, so every assertion reads the state the app
 * reached after the replies came in. The signed-in user is checked both in BaseActivity.user and
 * through autoLogin. Several tests then swap a reply with server.alter for a bare failed status
 * and check that the screen stays open instead of crashing or finishing.
 */
package com.belvibex.coisas;

import static com.belvibex.coisas.AppHost.button;
import static com.belvibex.coisas.AppHost.confirm;
import static com.belvibex.coisas.AppHost.launch;
import static com.belvibex.coisas.AppHost.text;
import static com.belvibex.coisas.AppHost.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AppCompatActivity;
import android.util.Base64;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Account: login, Google sign-in, register, recover, logout, summary, personal data,
 * addresses and notification settings, through the app's own screens against the server replacement.
 */
@RunWith(RobolectricTestRunner.class)
public class AccountTest extends AgainstServer {

	/** The signed-in user the app keeps (empty when signed out). */
	private static User kept() {
		// Called anew for each assertion, so every check reads the user as kept at that point in
		// the test.
		return BaseActivity.autoLogin();
	}

	@Test
	public void loginSignsInWithANewKey() throws Exception {
		Activity login = launch(LoginActivity.class);
		// The username carries spaces around it; the stored name asserted below shows that the
		// login trims them before sending.
		AppHost.logIn(login, " bruno ", "bruno123");

		assertTrue(login.isFinishing());
		// A finishing screen with RESULT_OK is what the caller that started the login for a result
		// receives.
		assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
		assertEquals("bruno", kept().username);
		assertEquals(2, kept().userid);
		assertTrue(kept().isAuthenticated());
	}

	@Test
	public void loginRefusesEmptyFieldsLocallyAndAWrongPasswordWithTheServersReason() throws Exception {
		Activity login = launch(LoginActivity.class);
		// With both fields empty the username check fails first, so the username toast is the one
		// shown.
		login.findViewById(R.id.button_login).performClick();
		assertEquals(login.getString(R.string.login_username_fail), ShadowToast.getTextOfLatestToast());
		type(login, R.id.username, "bruno");
		// A password of only spaces counts as empty, so this click also stops before any request.
		type(login, R.id.password, "   ");
		login.findViewById(R.id.button_login).performClick();
		assertEquals(login.getString(R.string.login_password_fail), ShadowToast.getTextOfLatestToast());
		// The latest dialog stays null only if neither click opened one; the test takes that as
		// proof the checks ran before any request.
		assertNull("no request was sent", ShadowDialog.getLatestDialog());

		type(login, R.id.password, "errada");
		login.findViewById(R.id.button_login).performClick();
		// settle runs the login task and its reply handling; without it the toast would still be
		// the earlier local one.
		AppHost.settle();
		// The toast shows the server's reason string as it came in the reply.
		assertEquals("Utilizador ou palavra-passe inválidos", ShadowToast.getTextOfLatestToast());
		assertFalse(login.isFinishing());
		assertFalse(kept().isAuthenticated());

		// From here the login reply is a status with no message, so the app must fall back to its
		// own error_login text.
		server.alter("login", reply -> "{\"status\":\"failed\"}");
		login.findViewById(R.id.button_login).performClick();
		AppHost.settle();
		assertEquals(login.getString(R.string.error_login), ShadowToast.getTextOfLatestToast());
		assertFalse(login.isFinishing());
	}

	/** Clicks the Google button and hands back the sign-in result with the given account. */
	private static void googleResult(Activity login, GoogleSignInAccount account) {
		// The click starts the sign-in screen for a result; its intent is taken so a result can be
		// handed back as if that screen had returned.
		login.findViewById(R.id.google_auth_button).performClick();
		Intent signIn = shadowOf(login).getNextStartedActivity();
		Intent data = new Intent();
		// A null account leaves the extra out, which stands for a sign-in result carrying no
		// account.
		if (account != null) {
			data.putExtra(GoogleSignIn.EXTRA_ACCOUNT, account);
		}
		shadowOf(login).receiveResult(signIn, Activity.RESULT_OK, data);
		// Lets any request the result sets off finish before the caller asserts.
		AppHost.settle();
	}

	@Test
	public void googleSignInWithAKnownEmailSignsIn() throws Exception {
		Activity login = launch(LoginActivity.class);
		// The server replacement knows this email, so the login ends at once and the kept username
		// is the one the server gives for it.
		googleResult(login, new GoogleSignInAccount("ana@exemplo.pt", "Ana Silva", "Ana", "Silva", "code"));

		assertTrue(login.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
		assertEquals("ana", kept().username);
	}

	@Test
	public void googleSignInWithANewEmailOpensAPrefilledRegistrationAndNoAccountIsOnlyLogged() throws Exception {
		Activity login = launch(LoginActivity.class);
		// A result without an account must neither finish the login nor start another screen.
		googleResult(login, null);
		assertFalse(login.isFinishing());
		assertNull(shadowOf(login).getNextStartedActivity());

		googleResult(login, new GoogleSignInAccount("eva@exemplo.pt", "Eva Lopes", "Eva", "Lopes", "code"));
		// follow launches the registration the login started; the fields show the mapping: the
		// whole name into name, the last part into surname and the first part into username, with
		// no user kept yet.
		Activity register = AppHost.follow(login);
		assertTrue(register instanceof RegisterActivity);
		assertTrue(login.isFinishing());
		assertEquals("eva@exemplo.pt", text(register, R.id.email));
		assertEquals("Eva Lopes", text(register, R.id.name));
		assertEquals("Lopes", text(register, R.id.surname));
		assertEquals("Eva", text(register, R.id.username));
		assertFalse(kept().isAuthenticated());
	}

	/** Fills the registration form with the given user and ticks the required boxes. */
	private static void fillRegister(Activity register, String username, String email) {
		// The newsletter box is left unticked, so every registration made with this helper also
		// shows that the box is optional.
		type(register, R.id.name, "Eva");
		type(register, R.id.surname, "Lopes");
		type(register, R.id.email, email);
		type(register, R.id.username, username);
		type(register, R.id.password, "eva123");
		((CheckBox) register.findViewById(R.id.check_terms)).setChecked(true);
		((CheckBox) register.findViewById(R.id.check_age)).setChecked(true);
	}

	@Test
	public void registerShowsTheTermsAndSignsTheNewUserIn() throws Exception {
		Activity register = launch(RegisterActivity.class);
		// The terms button has no id and is found by its label; the terms open in WebActivity with
		// the page Base64-encoded in WEB_DATA.
		button(register, R.string.terms_n_conditions).performClick();
		AppHost.settle();
		Intent terms = shadowOf(register).getNextStartedActivity();
		assertEquals(WebActivity.class.getName(), terms.getComponent().getClassName());
		// The extra is decoded back to text; finding a "<" in it is taken as a sign that it holds
		// markup.
		String html = new String(Base64.decode(terms.getStringExtra(WebActivity.WEB_DATA), Base64.DEFAULT), "UTF-8");
		assertTrue(html, html.contains("<"));

		fillRegister(register, "eva", "eva@exemplo.pt");
		button(register, R.string.btn_register).performClick();
		AppHost.settle();

		// A successful registration shows the server's welcome in a dialog, and the new user is
		// already kept before that dialog is confirmed.
		AlertDialog end = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Registo efetuado. Bem-vindo à Coisas!", shadowOf(end).getMessage().toString());
		assertEquals("eva", kept().username);
		assertTrue(kept().isAuthenticated());
		// Only confirming the dialog finishes the screen with RESULT_OK.
		confirm();
		assertTrue(register.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(register).getResultCode());
	}

	@Test
	public void registerMarksMissingFieldsBeforeAnyRequestAndRefusesATakenUsername() throws Exception {
		Activity register = launch(RegisterActivity.class);
		type(register, R.id.name, "Eva");
		// Only the name is filled, so every other required field and both required boxes get an
		// error, while the name and the optional newsletter box get none.
		button(register, R.string.btn_register).performClick();
		assertNull(((EditText) register.findViewById(R.id.name)).getError());
		for (int id : new int[] {R.id.surname, R.id.email, R.id.username, R.id.password, R.id.check_terms, R.id.check_age}) {
			assertNotNull(((TextView) register.findViewById(id)).getError());
		}
		assertNull(((TextView) register.findViewById(R.id.check_newsletter)).getError());
		assertEquals(register.getString(R.string.register_fields_fail), ShadowToast.getTextOfLatestToast());
		assertNull("no request was sent", ShadowDialog.getLatestDialog());

		// A username the server already holds: the local checks now pass, so the errors clear, and
		// the server's refusal comes back as the toast.
		fillRegister(register, "bruno", "eva@exemplo.pt");
		button(register, R.string.btn_register).performClick();
		AppHost.settle();
		assertNull(((TextView) register.findViewById(R.id.check_terms)).getError());
		assertEquals("O nome de utilizador bruno já está registado", ShadowToast.getTextOfLatestToast());
		assertFalse(register.isFinishing());
		assertFalse(kept().isAuthenticated());

		// A failed status with no message must also leave the registration open.
		server.alter("register", reply -> "{\"status\":\"failed\"}");
		button(register, R.string.btn_register).performClick();
		AppHost.settle();
		assertFalse(register.isFinishing());
	}

	@Test
	public void recoverAnswersAKnownUserOrEmailAndRefusesAnUnknownOne() throws Exception {
		Activity recover = launch(RecoverpwdActivity.class);
		// In the default mode the field is read as a username; the reply's message names the
		// address the instructions went to.
		type(recover, R.id.username_or_email, "bruno");
		recover.findViewById(R.id.button_recover).performClick();
		AppHost.settle();
		assertEquals("Enviámos para bruno@exemplo.pt as instruções para recuperar a palavra-passe",
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

		recover = launch(RecoverpwdActivity.class);
		// This button switches the screen to recovering the username, so the same field is read as
		// an email and a bare username is not found.
		recover.findViewById(R.id.button_recover_username).performClick();
		type(recover, R.id.username_or_email, "bruno");
		recover.findViewById(R.id.button_recover).performClick();
		AppHost.settle();
		assertEquals("Não encontrámos nenhum utilizador com esse e-mail", ShadowToast.getTextOfLatestToast());
		type(recover, R.id.username_or_email, "bruno@exemplo.pt");
		recover.findViewById(R.id.button_recover).performClick();
		AppHost.settle();
		assertEquals("Enviámos o seu nome de utilizador para bruno@exemplo.pt",
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

		// A bare failed reminder reply must keep the recovery screen open.
		server.alter("password_reminder", reply -> "{\"status\":\"failed\"}");
		recover = launch(RecoverpwdActivity.class);
		type(recover, R.id.username_or_email, "bruno");
		recover.findViewById(R.id.button_recover).performClick();
		AppHost.settle();
		assertFalse(recover.isFinishing());
	}

	@Test
	public void logoutFromTheDrawerSignsOutAndShowsHome() throws Exception {
		AppHost.signIn("bruno", "bruno123");
		MainActivity main = AppHost.startMain();
		DrawerLayout drawer = (DrawerLayout) main.findViewById(R.id.drawer_layout);
		ListView entries = (ListView) main.findViewById(R.id.drawer_list);
		drawer.openDrawer(main.findViewById(R.id.left_drawer), false);
		// Position 3 is the account entry; with a user signed in it opens AccountFragment directly
		// instead of asking for a login.
		entries.performItemClick(null, 3, 3);
		AppHost.settle();
		assertTrue(AppHost.shown(main) instanceof AccountFragment);

		drawer.openDrawer(main.findViewById(R.id.left_drawer), false);
		// Entry 7 reads as logout only while signed in; after logout the same position reads as
		// login, as checked at the end.
		assertEquals(main.getString(R.string.menu_item_logout), entries.getAdapter().getItem(7));
		entries.performItemClick(null, 7, 7);
		AppHost.settle();
		// the drawer's closing slide, which Robolectric does not draw, comes to its end
		drawer.closeDrawer(main.findViewById(R.id.left_drawer), false);

		// Both the in-memory user and the kept one must be signed out, and the main screen falls
		// back to home.
		assertFalse(BaseActivity.user.isAuthenticated());
		assertFalse(kept().isAuthenticated());
		assertTrue(AppHost.shown(main) instanceof HomeFragment);
		assertEquals(main.getString(R.string.menu_item_login), entries.getAdapter().getItem(7));
	}

	@Test
	public void backAfterLogoutShowsNoAccountOfTheLoggedOutUser() throws Exception {
		AppHost.signIn("bruno", "bruno123");
		MainActivity main = AppHost.startMain();
		ListView entries = (ListView) main.findViewById(R.id.drawer_list);
		// Opens account, then home, then logs out, settling after each, so the back stack still
		// holds the account screen when back is pressed.
		for (int position : new int[] { 3, 0, 7 }) {
			entries.performItemClick(null, position, position);
			AppHost.settle();
		}
		// Back returns to the earlier account screen, which must show the login-required toast and
		// blank fields rather than the former user's data.
		main.onBackPressed();
		AppHost.settle();
		View account = AppHost.shown(main).getView();
		assertEquals("Tem de iniciar sessão", ShadowToast.getTextOfLatestToast());
		assertEquals("", text(account, R.id.seller_info_username));
		assertEquals("", text(account, R.id.count_saved_searches));
	}

	@Test
	public void registeringFromTheAccountsLoginPromptOpensTheAccount() throws Exception {
		// Nobody is signed in, so the account entry starts the login for a result instead of
		// opening the account.
		MainActivity main = AppHost.startMain();
		((ListView) main.findViewById(R.id.drawer_list)).performItemClick(null, 3, 3);
		// The request intent is kept so the login's result can be delivered back to main under the
		// same request.
		Intent request = shadowOf(main).getNextStartedActivityForResult().intent;
		ActivityController<LoginActivity> login = Robolectric.buildActivity(LoginActivity.class, request).setup();
		login.get().findViewById(R.id.button_register).performClick();
		Activity register = AppHost.follow(login.get());
		// The login is paused and stopped while registration covers it, and restarted afterwards,
		// as happens when one activity covers another.
		login.pause().stop();
		fillRegister(register, "eva", "eva@exemplo.pt");
		button(register, R.string.btn_register).performClick();
		AppHost.settle();
		confirm();
		// Back in front after the registration, the login must itself carry RESULT_OK.
		login.restart().resume();
		assertEquals(Activity.RESULT_OK, shadowOf(login.get()).getResultCode());
		// Main then receives that result and must open the account, showing the newly registered
		// user.
		shadowOf(main).receiveResult(request, Activity.RESULT_OK, shadowOf(login.get()).getResultIntent());
		AppHost.settle();
		assertTrue(AppHost.shown(main) instanceof AccountFragment);
		assertEquals("eva", text(AppHost.shown(main).getView(), R.id.seller_info_username));
	}

	@Test
	public void accountSummaryCountsFromTheStateAndEachEntryOpensItsScreen() throws Exception {
		AppHost.signIn("bruno", "bruno123");
		MainActivity main = AppHost.startMain();
		View summary = AppHost.open(main, new AccountFragment(), null).getView();

		assertEquals("bruno", text(summary, R.id.seller_info_username));
		int[] counts = {R.id.count_messages_inbox, R.id.count_messages_alerts, R.id.count_biding, R.id.count_purchases,
				R.id.count_watching, R.id.count_favourite_sellers, R.id.count_saved_searches, R.id.count_feedback_to_give,
				R.id.count_feedback_received};
		StringBuilder shown = new StringBuilder();
		for (int id : counts) {
			shown.append(text(summary, id)).append(' ');
		}
		// Counts are read in the order of the counts array and each is followed by a space, so the
		// expected string ends with one.
		assertEquals("1 1 2 2 2 1 1 1 1 ", shown.toString());
		assertEquals(View.VISIBLE, summary.findViewById(R.id.account_top_info).getVisibility());
		// The top info strip is shown and its message states the single feedback still to give.
		assertEquals("Tem 1 avaliação por dar", text(summary, R.id.account_info_message));

		Object[][] entries = {{R.id.messages_inbox, AccountMessagesFragment.class}, {R.id.messages_sent, AccountMessagesFragment.class},
				{R.id.messages_alerts, AccountMessagesFragment.class}, {R.id.buying, ResultsFeedbackFragment.class},
				{R.id.purchases, ResultsFeedbackFragment.class}, {R.id.watching, ResultsFragment.class},
				{R.id.favourite_sellers, FavouriteSellersFragment.class}, {R.id.saved_searches, SavedSearchesFragment.class},
				{R.id.feedback_to_give, ResultsFeedbackFragment.class}, {R.id.feedback_received, SellerFeedbackFragment.class},
				{R.id.my_data, PersonalDataFragment.class}, {R.id.my_profile, SellerFragment.class},
				{R.id.my_definitions, DefinitionsFragment.class}};
		// The summary view taken at the start is clicked every time, even once other screens are
		// shown; each click must still change the shown fragment to the expected class.
		for (Object[] entry : entries) {
			summary.findViewById((Integer) entry[0]).performClick();
			AppHost.settle();
			assertEquals(entry[1], AppHost.shown(main).getClass());
		}
		// Addresses is the one entry that starts an activity instead of a fragment.
		summary.findViewById(R.id.my_addresses).performClick();
		assertEquals(PersonalAddressesActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void summaryEntriesWithNoCountIgnoreTaps() throws Exception {
		// Signs in a second seeded user, whose summary has some counts empty.
		AppHost.signIn("carla", "carla123");
		MainActivity main = AppHost.startMain();
		View summary = AppHost.open(main, new AccountFragment(), null).getView();
		// A count with nothing to show is empty text.
		assertEquals("", text(summary, R.id.count_watching));
		// Tapping a row whose count is empty must leave the summary on screen.
		for (int id : new int[] {R.id.purchases, R.id.watching, R.id.favourite_sellers, R.id.saved_searches}) {
			summary.findViewById(id).performClick();
			AppHost.settle();
			assertTrue(AppHost.shown(main) instanceof AccountFragment);
		}
	}

	@Test
	public void personalDataShowsTheUsersData() throws Exception {
		AppHost.signIn("bruno", "bruno123");
		MainActivity main = AppHost.startMain();
		View data = AppHost.open(main, new PersonalDataFragment(), null).getView();

		// The seller type is the registered_as label, a space and the server's value.
		assertEquals(main.getString(R.string.registered_as) + " Particular", text(data, R.id.personal_seller_type));
		assertEquals("Bruno", text(data, R.id.personal_set_name));
		assertEquals("Costa", text(data, R.id.personal_set_surname));
		assertEquals("Avenida da Liberdade 200", text(data, R.id.personal_set_address));
		assertEquals("4000 - 250", text(data, R.id.personal_set_postal_code));
		assertEquals("Porto", text(data, R.id.personal_set_locality));
		assertEquals("Portugal", text(data, R.id.personal_set_country));
		assertEquals("934567890", text(data, R.id.personal_set_phone));
		assertEquals(View.GONE, data.findViewById(R.id.personal_set_phone2).getVisibility());
		assertEquals("234567890", text(data, R.id.personal_set_tax_number));
		assertEquals("bruno@exemplo.pt", text(data, R.id.personal_set_email));
		assertTrue(((CheckBox) data.findViewById(R.id.ask_newlletter)).isChecked());
		assertTrue(((CheckBox) data.findViewById(R.id.ask_marketing)).isChecked());

		// Renaming the key in the reply removes registered_as, so the type shows just the label
		// and a space while the other fields still load; a missing field must not stop the screen.
		server.alter("personal_details", reply -> reply.replace("\"registered_as\"", "\"registered\""));
		data = AppHost.open(main, new PersonalDataFragment(), null).getView();
		assertEquals(main.getString(R.string.registered_as) + " ", text(data, R.id.personal_seller_type));
		assertEquals("Bruno", text(data, R.id.personal_set_name));
	}

	/** The texts of the other addresses the list shows. */
	private static String others(Activity list) {
		// Only the second line of each row, the street, is kept and followed by a bar.
		LinearLayout rows = (LinearLayout) list.findViewById(R.id.other_addresses_layout);
		StringBuilder all = new StringBuilder();
		for (int i = 0; i < rows.getChildCount(); i++) {
			all.append(text(rows.getChildAt(i), R.id.other_addresses_txt).split("\n")[1]).append('|');
		}
		return all.toString();
	}

	/** Taps the list's address row at the position and picks the dialog's item (0 edit, 1 remove). */
	private static void pick(Activity list, int row, int item) {
		((LinearLayout) list.findViewById(R.id.other_addresses_layout)).getChildAt(row).performClick();
		// clickOnItem picks from the dialog's item list by position.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
		AppHost.settle();
	}

	/** Saves the address form and confirms the dialog, which closes it; the list shows again. */
	private static void save(Activity form, ActivityController<?> list) {
		// After saving, the result dialog is confirmed, and the form is expected to have finished
		// by then.
		form.findViewById(R.id.button_save).performClick();
		AppHost.settle();
		confirm();
		assertTrue(form.isFinishing());
		// Driving the list through stop and restart reproduces it coming back to the front after
		// the form closes, giving it the chance to reload the addresses.
		list.pause().stop().restart().start().resume();
		AppHost.settle();
	}

	@Test
	public void addressesAreListedAddedEditedAndDeleted() throws Exception {
		AppHost.signIn("bruno", "bruno123");
		ActivityController<PersonalAddressesActivity> controller = Robolectric.buildActivity(PersonalAddressesActivity.class).setup();
		AppHost.settle();
		Activity list = controller.get();
		// The main address shows as five lines with the postal code joined by a bare hyphen,
		// unlike the personal data screen's spaced form.
		assertEquals("Bruno Costa\nAvenida da Liberdade 200\n4000-250 Porto\nPorto\nPortugal", text(list, R.id.my_address));
		assertEquals("Rua do Almada 50, 2.º|Rua de Santa Catarina 300|", others(list));

		button(list, R.string.btn_add_address).performClick();
		Activity form = AppHost.follow(list);
		type(form, R.id.firstname, "Rita");
		type(form, R.id.surname, "Costa");
		type(form, R.id.address, "Rua Nova 7");
		type(form, R.id.pcode1, "4100");
		type(form, R.id.pcode2, "123");
		type(form, R.id.city, "Porto");
		save(form, controller);
		// The new address is appended after the two already listed.
		assertEquals("Rua do Almada 50, 2.º|Rua de Santa Catarina 300|Rua Nova 7|", others(list));

		// Row 2 is the address just added; item 0 opens it in the form for editing.
		pick(list, 2, 0);
		form = AppHost.follow(list);
		assertEquals(form.getString(R.string.edit_address), ((AppCompatActivity) form).getSupportActionBar().getTitle());
		assertEquals("Rita", text(form, R.id.firstname));
		assertEquals("4100", text(form, R.id.pcode1));
		// A cleared street must be refused with the server's reason before the address is saved
		// again.
		type(form, R.id.address, "");
		form.findViewById(R.id.button_save).performClick();
		AppHost.settle();
		assertEquals("Preencha o nome, o apelido, a morada, o código postal e a localidade", ShadowToast.getTextOfLatestToast());
		type(form, R.id.address, "Rua Velha 8");
		save(form, controller);
		assertEquals("Rua do Almada 50, 2.º|Rua de Santa Catarina 300|Rua Velha 8|", others(list));

		// Item 1 removes the first row at once; no form and no save are involved.
		pick(list, 0, 1);
		assertEquals("Rua de Santa Catarina 300|Rua Velha 8|", others(list));
	}

	@Test
	public void anIncompleteAddressIsRefusedWithTheServersReasonAndTheFormStays() throws Exception {
		AppHost.signIn("bruno", "bruno123");
		Activity form = launch(AddNewAddressActivity.class);
		type(form, R.id.firstname, "Rita");
		// The first postal code part has only three digits and the surname and street are missing;
		// the server's refusal is shown and the form stays open.
		type(form, R.id.pcode1, "410");
		type(form, R.id.pcode2, "123");
		form.findViewById(R.id.button_save).performClick();
		AppHost.settle();
		assertEquals("Preencha o nome, o apelido, a morada, o código postal e a localidade", ShadowToast.getTextOfLatestToast());
		assertFalse(form.isFinishing());
	}

	@Test
	public void notificationSettingsAreStoredAndShownAgain() throws Exception {
		AppHost.signIn("bruno", "bruno123");
		MainActivity main = AppHost.startMain();
		// Reads the stored defaults first, so the changes below can be told apart from them.
		View settings = AppHost.open(main, new DefinitionsFragment(), null).getView();
		assertFalse(((CheckBox) settings.findViewById(R.id.custom_sound)).isChecked());
		assertTrue(((CheckBox) settings.findViewById(R.id.outbid)).isChecked());
		Spinner hours = (Spinner) settings.findViewById(R.id.watch_item_time);
		assertEquals("24 horas antes", hours.getSelectedItem());

		// Each click toggles its box and the spinner moves to its second item; settle lets the
		// changes be stored.
		settings.findViewById(R.id.custom_sound).performClick();
		settings.findViewById(R.id.outbid).performClick();
		hours.setSelection(1);
		AppHost.settle();

		// A fresh DefinitionsFragment must read the stored values back; with_sound is checked as
		// well, though this test never touched it.
		settings = AppHost.open(main, new DefinitionsFragment(), null).getView();
		assertTrue(((CheckBox) settings.findViewById(R.id.custom_sound)).isChecked());
		assertFalse(((CheckBox) settings.findViewById(R.id.outbid)).isChecked());
		assertTrue(((CheckBox) settings.findViewById(R.id.with_sound)).isChecked());
		assertEquals("3 horas antes", ((Spinner) settings.findViewById(R.id.watch_item_time)).getSelectedItem());
	}
}
