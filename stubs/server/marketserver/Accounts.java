/*
 * Part of the stand-in for the marketplace server (see MarketServer): the account actions -
 * device registration, login, Google login, register, terms, reminders, personal data, account
 * summary, addresses and notification settings - answered from the users, addresses and devices
 * of the state.
 */
package marketserver;

import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.util.Arrays;
import java.util.Base64;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class Accounts {

    static final List<String> SETTINGS = Arrays.asList("pref_receive_notifications", "with_sound", "custom_sound",
            "sound_at_night", "pref_watched_item_ending", "pref_outbid", "pref_item_sold", "pref_item_shipped",
            "pref_bid_received", "pref_item_won", "pref_search_alerts", "pref_email_message_received");

    static void register(MarketServer s) {
        s.actions.put("register_device", r -> {
            if (r.get("deviceid").isEmpty()) {
                return MarketServer.failed("Dispositivo sem identificador");
            }
            device(s, r.get("deviceid"), r.getInt("userid", 0), r.get("device_name"), r.get("device_lang"));
            return MarketServer.ok("Dispositivo registado");
        });
        s.actions.put("login", r -> {
            JSONObject user = byName(s, r.get("username").trim());
            if (user == null || !user.getString("password").equals(r.get("password"))) {
                return MarketServer.failed("Utilizador ou palavra-passe inválidos");
            }
            return signIn(s, r, user, "Sessão iniciada");
        });
        s.actions.put("social_login", r -> {
            JSONObject user = byName(s, r.get("email").trim());
            if (user == null || !user.getString("email").equalsIgnoreCase(r.get("email").trim())) {
                return new JSONObject().put("status", "not_exists").put("reason", MarketServer.pt("Não existe conta com este e-mail"));
            }
            return signIn(s, r, user, "Sessão iniciada");
        });
        s.actions.put("register", r -> {
            String username = r.get("username").trim();
            String email = r.get("email").trim();
            JSONObject taken = byName(s, username);
            JSONObject takenEmail = byName(s, email);
            if (taken != null && taken == takenEmail && taken.getString("password").equals(r.get("password"))) {
                return signIn(s, r, taken, "Registo efetuado. Bem-vindo à Coisas!");
            }
            if (username.isEmpty() || email.isEmpty() || r.get("password").isEmpty() || r.get("name").trim().isEmpty()
                    || r.get("surname").trim().isEmpty()) {
                return MarketServer.failed("Preencha todos os campos");
            }
            if (!email.contains("@")) {
                return MarketServer.failed("O e-mail não é válido");
            }
            if (taken != null) {
                return MarketServer.failed("O nome de utilizador " + username + " já está registado");
            }
            if (takenEmail != null) {
                return MarketServer.failed("O e-mail " + email + " já está registado");
            }
            JSONArray users = s.state.getJSONArray("users");
            JSONObject settings = new JSONObject().put("watch_item_ending_time", "12");
            for (String key : SETTINGS) {
                settings.put(key, "1");
            }
            JSONObject user = new JSONObject().put("user_id", nextId(users, "user_id")).put("username", username)
                    .put("password", r.get("password")).put("email", email).put("name", r.get("name").trim())
                    .put("surname", r.get("surname").trim()).put("address", "").put("postal_code1", "")
                    .put("postal_code2", "").put("city", "").put("country_name", "Portugal").put("phone", "")
                    .put("phone2", "").put("tax_reg_number", "").put("newsletter", r.getInt("newsletter", 0))
                    .put("marketing", r.getInt("marketing", 0)).put("registered_as", "Particular")
                    .put("registered_since", LocalDate.now().toString()).put("location", "").put("rep_score", 0)
                    .put("icon", "yellow").put("aboutme_html", "").put("shop_title", "").put("has_active_shop", 0)
                    .put("shop_image", "").put("settings", settings);
            users.put(user);
            return signIn(s, r, user, "Registo efetuado. Bem-vindo à Coisas!");
        });
        s.actions.put("terms", r -> new JSONObject().put("html", MarketServer.pt(Base64.getEncoder()
                .encodeToString(s.state.getString("terms_html").getBytes(StandardCharsets.UTF_8)))));
        s.actions.put("password_reminder", r -> {
            JSONObject user = byName(s, r.get("username_or_email").trim());
            if (user == null) {
                return MarketServer.failed("Não encontrámos nenhum utilizador com esse nome ou e-mail");
            }
            return MarketServer.ok("Enviámos para " + user.getString("email") + " as instruções para recuperar a palavra-passe");
        });
        s.actions.put("username_reminder", r -> {
            JSONObject user = byName(s, r.get("email").trim());
            if (user == null || !user.getString("email").equalsIgnoreCase(r.get("email").trim())) {
                return MarketServer.failed("Não encontrámos nenhum utilizador com esse e-mail");
            }
            return MarketServer.ok("Enviámos o seu nome de utilizador para " + user.getString("email"));
        });
        s.actions.put("personal_details", r -> {
            if (r.user == null) {
                return MarketServer.failed("Tem de iniciar sessão");
            }
            JSONObject details = new JSONObject().put("registered_as", MarketServer.pt(r.user.getString("registered_as")));
            for (String key : new String[] {"name", "surname", "address", "postal_code1", "postal_code2", "city",
                    "country_name", "phone", "phone2", "tax_reg_number", "email", "newsletter", "marketing"}) {
                details.put(key, r.user.get(key));
            }
            return MarketServer.ok("").put("details", details);
        });
        s.actions.put("account_summary", r -> {
            if (r.user == null) {
                return MarketServer.failed("Tem de iniciar sessão");
            }
            int id = r.user.getInt("user_id");
            int toGive = Trade.feedbackToGive(s, id).size();
            JSONObject details = new JSONObject()
                    .put("nr_messages", Messages.unread(s, id, 0))
                    .put("nr_admin_messages", Messages.unread(s, id, 1))
                    .put("nr_current_bids", Trade.currentBids(s, id).size())
                    .put("nr_won_items", Trade.purchases(s, id).size())
                    .put("nr_watched_items", count(s, "watches", id))
                    .put("nr_pref_sellers", count(s, "favourites", id))
                    .put("nr_saved_searches", count(s, "saved_searches", id))
                    .put("nr_feedback2give", toGive)
                    .put("nr_feedbackreceived", Trade.feedbackList(s, id, "all", "all").size())
                    .put("show_top_info", toGive > 0 ? 1 : 0);
            if (toGive > 0) {
                details.put("top_info", new JSONObject().put("msg", MarketServer.pt(toGive == 1
                        ? "Tem 1 avaliação por dar" : "Tem " + toGive + " avaliações por dar")));
            }
            return MarketServer.ok("").put("details", details);
        });
        s.actions.put("shipping_addresses", r -> {
            if (r.user == null) {
                return MarketServer.failed("Tem de iniciar sessão");
            }
            JSONArray shipping = new JSONArray();
            for (JSONObject a : addresses(s, r.user.getInt("user_id"))) {
                shipping.put(new JSONObject().put("id_address", a.getInt("id_address"))
                        .put("name", a.getString("firstname") + " " + a.getString("surname"))
                        .put("address", a.getString("address")).put("postal_code", a.getString("postal_code"))
                        .put("city", a.getString("city")).put("state", a.getString("state"))
                        .put("country_name", a.getString("country_name")));
            }
            // A user who never gave an address (as after registering) has an empty default, which buy now skips.
            JSONObject own = r.user.getString("address").isEmpty() ? new JSONObject() : mainAddress(r.user);
            return MarketServer.ok("").put("default", new JSONArray().put(own)).put("shipping", shipping);
        });
        s.actions.put("shipping_address", r -> {
            JSONObject a = address(s, r, r.get("id"));
            if (a == null) {
                return MarketServer.failed("Morada não encontrada");
            }
            String[] code = (a.getString("postal_code") + "-").split("-");
            return MarketServer.ok("").put("address", new JSONObject().put("firstname", a.getString("firstname"))
                    .put("surname", a.getString("surname")).put("address", a.getString("address"))
                    .put("postal_code1", code[0]).put("postal_code2", code.length > 1 ? code[1] : "")
                    .put("postal_code", a.getString("postal_code")).put("city", a.getString("city"))
                    .put("state", a.getString("state")).put("country_name", a.getString("country_name")));
        });
        s.actions.put("save_shipping_address", r -> {
            if (r.user == null) {
                return MarketServer.failed("Tem de iniciar sessão");
            }
            JSONObject a = new JSONObject().put("user_id", r.user.getInt("user_id"))
                    .put("firstname", r.get("firstname").trim()).put("surname", r.get("lastname").trim())
                    .put("address", r.get("address").trim()).put("postal_code", r.get("postal_code").trim())
                    .put("city", r.get("location").trim()).put("state", r.get("state").trim())
                    .put("country", r.get("country")).put("country_name", r.get("country_name"));
            for (String key : new String[] {"firstname", "surname", "address", "postal_code", "city"}) {
                if (a.getString(key).isEmpty()) {
                    return MarketServer.failed("Preencha o nome, o apelido, a morada, o código postal e a localidade");
                }
            }
            if (a.getString("country").equals("2033") && !a.getString("postal_code").matches("\\d{4}-\\d{3}")) {
                return MarketServer.failed("O código postal deve ter o formato 1234-567");
            }
            JSONObject old = r.getInt("id_address", 0) > 0 ? address(s, r, r.get("id_address")) : null;
            if (r.getInt("id_address", 0) > 0 && old == null) {
                return MarketServer.failed("Morada não encontrada");
            }
            for (JSONObject same : addresses(s, r.user.getInt("user_id"))) {
                if (old == null && sameFields(a, same)) {
                    old = same;
                }
            }
            JSONArray all = s.state.getJSONArray("addresses");
            if (old == null) {
                old = new JSONObject().put("id_address", nextId(all, "id_address"));
                all.put(old);
            }
            for (Iterator<String> keys = a.keys(); keys.hasNext(); ) {
                String key = keys.next();
                old.put(key, a.get(key));
            }
            return MarketServer.ok("Morada guardada").put("address_id", old.getInt("id_address"));
        });
        s.actions.put("delete_shipping_address", r -> {
            JSONObject a = address(s, r, r.get("id"));
            if (a == null) {
                return MarketServer.failed("Morada não encontrada");
            }
            remove(s, "addresses", a);
            return MarketServer.ok("Morada apagada");
        });
        s.actions.put("notification_settings", r -> {
            if (r.user == null) {
                return MarketServer.failed("Tem de iniciar sessão");
            }
            JSONObject stored = r.user.getJSONObject("settings");
            JSONObject settings = new JSONObject();
            for (String key : SETTINGS) {
                settings.put(key, stored.getString(key));
            }
            return MarketServer.ok("").put("settings", settings)
                    .put("watch_item_ending_time", stored.getString("watch_item_ending_time"));
        });
        s.actions.put("update_notification", r -> {
            if (r.user == null) {
                return MarketServer.failed("Tem de iniciar sessão");
            }
            if (!SETTINGS.contains(r.get("field")) && !r.get("field").equals("watch_item_ending_time")) {
                return MarketServer.failed("Definição desconhecida");
            }
            r.user.getJSONObject("settings").put(r.get("field"), r.get("value"));
            return MarketServer.ok("Definição guardada");
        });
    }

    /** The user whose username or e-mail is the text, ignoring case, or null. */
    static JSONObject byName(MarketServer s, String text) throws JSONException {
        JSONArray users = s.state.getJSONArray("users");
        for (int i = 0; i < users.length(); i++) {
            JSONObject user = users.getJSONObject(i);
            if (user.getString("username").equalsIgnoreCase(text) || user.getString("email").equalsIgnoreCase(text)) {
                return user;
            }
        }
        return null;
    }

    /** The answer of login, social_login and register: the user with a new key, its device stored. */
    private static JSONObject signIn(MarketServer s, MarketServer.Request r, JSONObject user, String reason) throws JSONException {
        if (!r.get("device_id").isEmpty()) {
            device(s, r.get("device_id"), user.getInt("user_id"), r.get("device_name"), r.get("device_lang"));
        }
        return MarketServer.ok(reason).put("user_id", user.getInt("user_id")).put("email", user.getString("email"))
                .put("username", user.getString("username")).put("name", user.getString("name"))
                .put("surname", user.getString("surname")).put("encoded", s.newKey(user));
    }

    private static void device(MarketServer s, String deviceId, int userId, String name, String lang) throws JSONException {
        JSONObject device = s.find("devices", "deviceid", deviceId);
        if (device == null) {
            device = new JSONObject().put("deviceid", deviceId);
            s.state.getJSONArray("devices").put(device);
        }
        device.put("userid", userId).put("device_name", name).put("device_lang", lang);
    }

    /** The user's own address, as the default entry of shipping_addresses and a sale's address. */
    static JSONObject mainAddress(JSONObject user) throws JSONException {
        String code = user.getString("postal_code1") + (user.getString("postal_code2").isEmpty() ? "" : "-" + user.getString("postal_code2"));
        return new JSONObject().put("name", user.getString("name") + " " + user.getString("surname"))
                .put("address", user.getString("address")).put("postal_code", code).put("city", user.getString("city"))
                .put("state", user.getString("location")).put("country_name", user.getString("country_name"));
    }

    static List<JSONObject> addresses(MarketServer s, int userId) throws JSONException {
        return Trade.where(s, "addresses", a -> a.getInt("user_id") == userId);
    }

    /** The signed-in user's address with that id, or null. */
    static JSONObject address(MarketServer s, MarketServer.Request r, String id) throws JSONException {
        JSONObject a = s.find("addresses", "id_address", id);
        return r.user == null || a == null || a.getInt("user_id") != r.user.getInt("user_id") ? null : a;
    }

    /** Whether b holds every field of a with the same value (a retried save of a new address). */
    private static boolean sameFields(JSONObject a, JSONObject b) throws JSONException {
        for (Iterator<String> keys = a.keys(); keys.hasNext(); ) {
            String key = keys.next();
            if (!a.get(key).toString().equals(String.valueOf(b.opt(key)))) {
                return false;
            }
        }
        return true;
    }

    private static int count(MarketServer s, String collection, int userId) throws JSONException {
        return Trade.where(s, collection, o -> o.optInt("user_id") == userId).size();
    }

    static int nextId(JSONArray array, String field) throws JSONException {
        int max = 0;
        for (int i = 0; i < array.length(); i++) {
            max = Math.max(max, array.getJSONObject(i).optInt(field));
        }
        return max + 1;
    }

    static void remove(MarketServer s, String collection, JSONObject o) throws JSONException {
        JSONArray array = s.state.getJSONArray(collection);
        for (int i = 0; i < array.length(); i++) {
            if (array.get(i) == o) {
                array.remove(i);
                return;
            }
        }
    }
}
