/*
 * Part of the stand-in for the marketplace server (see MarketServer): the message actions - the
 * inbox, sent and alert lists, reading and deleting a conversation, a question to a seller and a
 * reply - answered from the message topics of the state. A topic holds its posts between two
 * users (user 0 is the site, which sends the alerts) and the users who deleted it.
 */
package marketserver;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class Messages {

    static void register(MarketServer s) {
        s.actions.put("messages_inbox", r -> list(s, r, "inbox"));
        s.actions.put("messages_sent", r -> list(s, r, "sent"));
        s.actions.put("messages_alerts", r -> list(s, r, "alerts"));
        s.actions.put("read_message", r -> {
            JSONObject topic = topic(s, r);
            if (topic == null) {
                return MarketServer.failed("Mensagem não encontrada");
            }
            int userId = r.user.getInt("user_id");
            JSONArray posts = topic.getJSONArray("posts");
            JSONArray messages = new JSONArray();
            for (int i = 0; i < posts.length(); i++) {
                JSONObject post = posts.getJSONObject(i);
                if (post.getInt("to_id") == userId) {
                    post.put("read", 1);
                }
                messages.put(new JSONObject().put("author", username(s, post.getInt("from_id")))
                        .put("sent_day", Trade.shown(post.getString("date"), false).substring(0, 5))
                        .put("message", post.getString("message"))
                        .put("sent_day_time", Trade.shown(post.getString("date"), true))
                        .put("winner_id", topic.getString("winner_id")));
            }
            JSONObject answer = MarketServer.ok("").put("messages", messages).put("has_winner_info", "0");
            JSONObject other = s.user(other(topic, userId));
            if (other != null) {
                answer.put("from_user_details", new JSONObject().put("user_id", other.get("user_id").toString())
                        .put("username", other.getString("username"))
                        .put("registered_since", MarketServer.pt("Registado desde " + Trade.shown(other.getString("registered_since"), false))));
            }
            JSONObject item = s.find("items", "auction_id", topic.get("auction_id"));
            if (item != null) {
                answer.put("days_remaining", MarketServer.pt(item.getInt("is_active") == 1
                        ? "Termina em " + item.optString("time_left") : "Negócio terminado"));
            }
            JSONObject sale = s.find("sales", "winner_id", topic.getString("winner_id"));
            if (sale != null && other != null) {
                answer.put("has_winner_info", "1").put("winner_info", new JSONObject().put("pt", saleInfo(s, sale, item, other)));
            }
            return answer;
        });
        s.actions.put("delete_message", r -> {
            JSONObject topic = topic(s, r);
            if (topic == null) {
                return MarketServer.failed("Mensagem não encontrada");
            }
            topic.getJSONArray("deleted_by").put(r.user.getInt("user_id"));
            return MarketServer.ok("Mensagem apagada");
        });
        s.actions.put("ask_question", r -> {
            if (r.user == null) {
                return MarketServer.failed("Tem de iniciar sessão");
            }
            JSONObject item = s.find("items", "auction_id", r.get("auction_id"));
            String question = r.get("question").trim();
            if (item == null) {
                return MarketServer.failed("Negócio não encontrado");
            }
            if (item.getInt("user_id") == r.user.getInt("user_id")) {
                return MarketServer.failed("Este negócio é seu");
            }
            if (question.length() < 2) {
                return MarketServer.failed("Escreva a sua pergunta");
            }
            int userId = r.user.getInt("user_id");
            List<JSONObject> asked = Trade.where(s, "messages", t -> t.get("auction_id").toString().equals(r.get("auction_id"))
                    && t.optInt("msg_handle") == 1 && t.getJSONArray("posts").getJSONObject(0).getInt("from_id") == userId);
            if (asked.isEmpty() || !last(asked.get(asked.size() - 1)).getString("message").equals(question)) {
                post(s, topic(s, item.get("auction_id"), "", 1), userId, item.getInt("user_id"), question);
            }
            return MarketServer.ok("Pergunta enviada ao vendedor");
        });
        s.actions.put("reply_message", r -> {
            JSONObject topic = topic(s, r);
            String message = r.get("message").trim();
            if (topic == null || topic.getInt("alert") == 1) {
                return MarketServer.failed("Mensagem não encontrada");
            }
            if (message.isEmpty()) {
                return MarketServer.failed("Escreva a sua resposta");
            }
            int userId = r.user.getInt("user_id");
            if (last(topic).getInt("from_id") != userId || !last(topic).getString("message").equals(message)) {
                post(s, topic, userId, other(topic, userId), message);
            }
            return MarketServer.ok("Resposta enviada");
        });
    }

    /**
     * A new topic between two users, about an item (0 for none) and a sale (winner_id, "" for none);
     * its handle is the app's message type (message_handle1..4: 1 a question, 3 a sale, 4 a
     * purchase) or a text shown as it is, such as the alerts' "Alerta".
     */
    static JSONObject topic(MarketServer s, Object auctionId, String winnerId, int handle) throws JSONException {
        JSONArray all = s.state.getJSONArray("messages");
        JSONObject topic = new JSONObject().put("topic_id", Accounts.nextId(all, "topic_id")).put("auction_id", auctionId)
                .put("winner_id", winnerId).put("msg_handle", handle).put("alert", 0).put("subject", "")
                .put("posts", new JSONArray()).put("deleted_by", new JSONArray());
        all.put(topic);
        return topic;
    }

    /** Adds a post to a topic; it shows again for both users who had deleted it. */
    static void post(MarketServer s, JSONObject topic, int fromId, int toId, String message) throws JSONException {
        topic.getJSONArray("posts").put(new JSONObject().put("from_id", fromId).put("to_id", toId)
                .put("message", message).put("date", Catalogue.now()).put("read", 0));
        topic.put("deleted_by", new JSONArray());
    }

    /** How many topics (alerts when alert is 1) hold a post the user has not read. */
    static int unread(MarketServer s, int userId, int alert) throws JSONException {
        return Trade.where(s, "messages", t -> t.getInt("alert") == alert && shown(t, userId) && !read(t, userId)).size();
    }

    private static JSONObject list(MarketServer s, MarketServer.Request r, String kind) throws JSONException {
        if (r.user == null) {
            return MarketServer.failed("Tem de iniciar sessão");
        }
        int userId = r.user.getInt("user_id");
        String search = r.get("search").trim().toLowerCase(Locale.ROOT);
        List<JSONObject> topics = Trade.where(s, "messages", t -> shown(t, userId)
                && (kind.equals("sent") ? sentBy(t, userId) : t.getInt("alert") == (kind.equals("alerts") ? 1 : 0) && receivedBy(t, userId))
                && (search.isEmpty() || text(s, t, userId).contains(search)));
        topics.sort(Comparator.comparing((JSONObject t) -> kind.equals("sent") || !read(t, userId))
                .thenComparing(t -> last(t).optString("date")).reversed());
        List<JSONObject> rows = new ArrayList<>();
        for (JSONObject t : topics) {
            JSONObject item = s.find("items", "auction_id", t.get("auction_id"));
            int from = kind.equals("sent") ? other(t, userId) : lastTo(t, userId).getInt("from_id");
            // A sale's conversation is a sale (3) to its seller and a purchase (4) to its buyer.
            JSONObject sale = s.find("sales", "winner_id", t.getString("winner_id"));
            rows.add(new JSONObject().put("topic_id", t.get("topic_id").toString())
                    .put("msg_handle", sale == null ? t.get("msg_handle") : sale.getInt("seller_id") == userId ? 3 : 4)
                    .put("auction_id", item == null ? "" : item.get("auction_id").toString())
                    .put("item", item == null ? t.getString("subject") : item.getString("title"))
                    .put("sent", Trade.shown(last(t).getString("date"), true)).put("from", username(s, from))
                    .put("is_receiver", kind.equals("sent") ? "0" : "1").put("msg_read", kind.equals("sent") || read(t, userId) ? 1 : 0));
        }
        JSONArray page = Trade.page(rows, r.getInt("goto", 1));
        if (kind.equals("sent")) {
            return MarketServer.ok("").put("sent", page);
        }
        JSONArray unread = new JSONArray();
        JSONArray read = new JSONArray();
        for (int i = 0; i < page.length(); i++) {
            (page.getJSONObject(i).getInt("msg_read") == 1 ? read : unread).put(page.getJSONObject(i));
        }
        return MarketServer.ok("").put("unread", unread).put("read", read);
    }

    /** The topic named by topic_id, if the signed-in user takes part in it and has not deleted it. */
    private static JSONObject topic(MarketServer s, MarketServer.Request r) throws JSONException {
        JSONObject topic = r.get("topic_id").isEmpty() ? null : s.find("messages", "topic_id", r.get("topic_id"));
        return r.user == null || topic == null || !shown(topic, r.user.getInt("user_id"))
                || !sentBy(topic, r.user.getInt("user_id")) && !receivedBy(topic, r.user.getInt("user_id")) ? null : topic;
    }

    /** The contact, payment and address rows of a sale's conversation, for the other user of it. */
    private static JSONObject saleInfo(MarketServer s, JSONObject sale, JSONObject item, JSONObject other) throws JSONException {
        JSONObject method = s.find("payment_methods", "id", sale.get("payment_id"));
        JSONObject buyer = s.user(sale.get("buyer_id"));
        JSONObject address = s.find("addresses", "id_address", sale.get("address_id"));
        if (address == null) {
            address = Accounts.mainAddress(buyer);
        }
        String name = address.has("firstname") ? address.getString("firstname") + " " + address.getString("surname") : address.getString("name");
        return new JSONObject()
                .put("contact_info", new JSONArray().put(row("Nome", other.getString("name") + " " + other.getString("surname")))
                        .put(row("Utilizador", other.getString("username"))).put(row("E-mail", other.getString("email")))
                        .put(row("Telefone", other.getString("phone"))))
                .put("payment_selected", new JSONArray().put(row(method == null ? "" : s.imageUrl(method.getString("logo")),
                        method == null ? "" : method.getString("name")))
                        .put(row("Valor", Catalogue.money(Trade.total(item, sale)))).put(row("Estado", sale.getInt("paid") == 1 ? "Pago" : "Por pagar")))
                .put("address", new JSONArray().put(row("Nome", name)).put(row("Morada", address.getString("address")))
                        .put(row("Código postal", address.getString("postal_code") + " " + address.getString("city")))
                        .put(row("País", address.getString("country_name"))));
    }

    private static JSONArray row(String label, String value) throws JSONException {
        return new JSONArray().put(label).put(value);
    }

    private static boolean shown(JSONObject topic, int userId) throws JSONException {
        return !Catalogue.contains(topic.getJSONArray("deleted_by"), userId);
    }

    private static boolean sentBy(JSONObject topic, int userId) throws JSONException {
        return has(topic, "from_id", userId);
    }

    private static boolean receivedBy(JSONObject topic, int userId) throws JSONException {
        return has(topic, "to_id", userId);
    }

    private static boolean has(JSONObject topic, String field, int userId) throws JSONException {
        JSONArray posts = topic.getJSONArray("posts");
        for (int i = 0; i < posts.length(); i++) {
            if (posts.getJSONObject(i).getInt(field) == userId) {
                return true;
            }
        }
        return false;
    }

    private static boolean read(JSONObject topic, int userId) {
        JSONArray posts = topic.optJSONArray("posts");
        for (int i = 0; i < posts.length(); i++) {
            if (posts.optJSONObject(i).optInt("to_id") == userId && posts.optJSONObject(i).optInt("read") == 0) {
                return false;
            }
        }
        return true;
    }

    private static JSONObject last(JSONObject topic) {
        JSONArray posts = topic.optJSONArray("posts");
        return posts.optJSONObject(posts.length() - 1);
    }

    /** The last post the user received in the topic. */
    private static JSONObject lastTo(JSONObject topic, int userId) throws JSONException {
        JSONArray posts = topic.getJSONArray("posts");
        for (int i = posts.length() - 1; i >= 0; i--) {
            if (posts.getJSONObject(i).getInt("to_id") == userId) {
                return posts.getJSONObject(i);
            }
        }
        return posts.getJSONObject(0);
    }

    /** The other user of the topic (0 for the site). */
    private static int other(JSONObject topic, int userId) throws JSONException {
        JSONObject first = topic.getJSONArray("posts").getJSONObject(0);
        return first.getInt("from_id") == userId ? first.getInt("to_id") : first.getInt("from_id");
    }

    private static String username(MarketServer s, int userId) throws JSONException {
        JSONObject user = s.user(userId);
        return user == null ? "Coisas" : user.getString("username");
    }

    /** What a message search looks in: the item's title, the subject, the posts and the other user's name. */
    private static String text(MarketServer s, JSONObject topic, int userId) throws JSONException {
        JSONObject item = s.find("items", "auction_id", topic.get("auction_id"));
        StringBuilder text = new StringBuilder(topic.getString("subject")).append('\n').append(username(s, other(topic, userId)));
        if (item != null) {
            text.append('\n').append(item.getString("title"));
        }
        JSONArray posts = topic.getJSONArray("posts");
        for (int i = 0; i < posts.length(); i++) {
            text.append('\n').append(posts.getJSONObject(i).getString("message"));
        }
        return text.toString().toLowerCase(Locale.ROOT);
    }
}
