/*
 * Part of the stand-in for the marketplace server (see MarketServer): bids, buy now, the bid,
 * purchase and feedback-to-give lists, giving feedback and the feedback lists, answered from the
 * items, payment methods, bids, sales and feedback of the state.
 */
package marketserver;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class Trade {

    static final int PAGE = 10;
    static final String[] STARS = {"described", "communication", "dispatch_time", "postage_charges"};

    static void register(MarketServer s) {
        s.actions.put("bid_now_item_conditions", r -> conditions(s, r, "is_auction", "Este negócio não aceita licitações"));
        s.actions.put("bid_now_confirm", r -> {
            JSONObject item = s.find("items", "auction_id", r.get("auction_id"));
            JSONObject refusal = refusal(r, item, "is_auction", "Este negócio não aceita licitações");
            if (refusal != null) {
                return refusal;
            }
            if (item.getInt("is_active") != 1 || item.getInt("qty") < 1) {
                return MarketServer.failed("Este negócio já terminou");
            }
            double amount;
            try {
                amount = Double.parseDouble(r.get("bid_price").trim().replace(',', '.'));
            } catch (NumberFormatException e) {
                return MarketServer.failed("Indique o valor da sua licitação");
            }
            int userId = r.user.getInt("user_id");
            List<JSONObject> mine = bidsOn(s, userId, item);
            if (!mine.isEmpty() && mine.get(mine.size() - 1).getDouble("amount") == amount
                    && item.getDouble("max_bid") == amount) {
                return MarketServer.ok("Licitação registada");
            }
            if (amount < item.getDouble("minimum_bid_amount")) {
                return MarketServer.failed("A licitação mínima é de " + Catalogue.money(item.getDouble("minimum_bid_amount")));
            }
            s.state.getJSONArray("bids").put(new JSONObject().put("auction_id", item.get("auction_id"))
                    .put("user_id", userId).put("amount", amount).put("date", Catalogue.now()));
            item.put("max_bid", amount).put("bids", item.getInt("bids") + 1).put("minimum_bid_amount", amount + 0.5);
            return MarketServer.ok("Licitação registada");
        });
        s.actions.put("buy_now_item_conditions", r -> conditions(s, r, "is_buynow", "Este negócio não tem compra imediata"));
        s.actions.put("buy_now_confirm", r -> {
            JSONObject item = s.find("items", "auction_id", r.get("auction_id"));
            JSONObject refusal = refusal(r, item, "is_buynow", "Este negócio não tem compra imediata");
            if (refusal != null) {
                return refusal;
            }
            int qty = r.getInt("qty", 0);
            for (JSONObject sale : purchases(s, r.user.getInt("user_id"))) {
                // A request the app re-sends after a timeout (the same order within a minute) makes no second sale.
                if (sale.get("auction_id").toString().equals(item.get("auction_id").toString()) && sale.getInt("qty") == qty
                        && sale.get("payment_id").toString().equals(r.get("payment_id"))
                        && sale.get("address_id").toString().equals(r.get("address_selected"))
                        && System.currentTimeMillis() - sale.optLong("time") < 60000) {
                    return bought(s, item, sale);
                }
            }
            if (item.getInt("is_active") != 1 || item.getInt("qty") < 1) {
                return MarketServer.failed("Este negócio já terminou");
            }
            if (qty < 1 || qty > item.getInt("qty")) {
                return MarketServer.failed("Só há " + item.getInt("qty") + " unidade(s) disponível(eis)");
            }
            JSONObject method = null;
            for (JSONObject m : Catalogue.paymentMethods(s, item)) {
                if (m.optInt("view_description") != 1 && m.get("id").toString().equals(r.get("payment_id"))) {
                    method = m;
                }
            }
            if (method == null) {
                return MarketServer.failed("Escolha um método de pagamento");
            }
            int addressId = r.getInt("address_selected", 0);
            if (addressId != -1 && Accounts.address(s, r, r.get("address_selected")) == null) {
                return MarketServer.failed("Escolha uma morada de envio");
            }
            JSONArray sales = s.state.getJSONArray("sales");
            int winnerId = Accounts.nextId(sales, "winner_id");
            JSONObject sale = new JSONObject().put("winner_id", winnerId).put("auction_id", item.get("auction_id"))
                    .put("buyer_id", r.user.getInt("user_id")).put("seller_id", item.getInt("user_id"))
                    .put("price", item.getDouble("buyout_price")).put("qty", qty).put("payment_id", method.get("id"))
                    .put("address_id", addressId).put("date", Catalogue.now()).put("time", System.currentTimeMillis()).put("paid", 0).put("posted", 0)
                    .put("feedback_from_buyer", 0).put("feedback_from_seller", 0);
            sales.put(sale);
            item.put("qty", item.getInt("qty") - qty);
            if (item.getInt("qty") == 0) {
                item.put("is_active", 0);
            }
            double total = total(item, sale);
            Messages.post(s, Messages.topic(s, item.get("auction_id"), String.valueOf(winnerId), 4),
                    sale.getInt("buyer_id"), sale.getInt("seller_id"), "Comprei " + qty + " x " + item.getString("title")
                    + " por " + Catalogue.money(total) + ", a pagar por " + method.getString("name") + ".");
            return bought(s, item, sale);
        });
        s.actions.put("bid_items", r -> {
            if (r.user == null) {
                return MarketServer.failed("Tem de iniciar sessão");
            }
            int userId = r.user.getInt("user_id");
            List<JSONObject> rows = new ArrayList<>();
            for (JSONObject item : currentBids(s, userId)) {
                List<JSONObject> mine = bidsOn(s, userId, item);
                rows.add(new JSONObject().put("name", item.getString("title")).put("price", Catalogue.price(item))
                        .put("username", s.user(item.get("user_id")).getString("username"))
                        .put("the_purchase_date", shown(mine.get(mine.size() - 1).getString("date"), false))
                        .put("auction_id", item.get("auction_id").toString()).put("reputation_id", "")
                        .put("paid", 0).put("posted", 0).put("feedback_given", 0).put("feedback_received", 0)
                        .put("image", Catalogue.image(s, item)));
            }
            return MarketServer.ok("").put("results", page(rows, r.getInt("goto", 1)));
        });
        s.actions.put("purchased_items", r -> saleRows(s, r, false));
        s.actions.put("feedback2give", r -> saleRows(s, r, true));
        s.actions.put("feedback2give_data", r -> {
            JSONObject sale = saleToRate(s, r);
            if (sale == null) {
                return MarketServer.failed("Não há avaliação por dar neste negócio");
            }
            boolean buyer = sale.getInt("buyer_id") == r.user.getInt("user_id");
            JSONObject item = s.find("items", "auction_id", sale.get("auction_id"));
            JSONObject other = s.user(sale.get(buyer ? "seller_id" : "buyer_id"));
            return MarketServer.ok("").put("details", new JSONObject().put("feedback_type", buyer ? "purchase" : "sold")
                    .put("title", item.getString("title")).put("auction_id", sale.get("auction_id").toString())
                    .put("username", other.getString("username"))
                    .put("prefilled_msgs", new JSONObject().put("positive", "Recomendo, correu tudo bem.")
                            .put("neutral", "Negócio concluído.").put("negative", "Não recomendo."))
                    .put("can_submit_advance", buyer ? "1" : "0")
                    .put("advance_rep_options", new JSONObject().put("pt", new JSONArray().put("Artigo conforme descrito")
                            .put("Comunicação").put("Tempo de envio").put("Custos de envio"))));
        });
        s.actions.put("feedback_post", r -> {
            if (r.user == null) {
                return MarketServer.failed("Tem de iniciar sessão");
            }
            JSONObject given = null;
            for (JSONObject f : where(s, "feedback", f -> f.get("winner_id").toString().equals(r.get("reputation_id"))
                    && f.getInt("from_user_id") == r.user.getInt("user_id"))) {
                given = f;
            }
            if (given != null && given.get("rate").toString().equals(r.get("reputation_rate"))
                    && given.getString("comment").equals(r.get("reputation_content").trim())) {
                return MarketServer.ok("Avaliação registada");
            }
            JSONObject sale = saleToRate(s, r);
            if (sale == null) {
                return MarketServer.failed("Não há avaliação por dar neste negócio");
            }
            if (!r.get("reputation_rate").matches("1|0|-1")) {
                return MarketServer.failed("Escolha uma avaliação: positiva, neutra ou negativa");
            }
            if (r.get("reputation_content").trim().isEmpty()) {
                return MarketServer.failed("Escreva um comentário");
            }
            boolean buyer = sale.getInt("buyer_id") == r.user.getInt("user_id");
            JSONObject feedback = new JSONObject();
            if (buyer && r.get("can_submit_advance").equals("1")) {
                JSONObject advance = new JSONObject();
                for (String star : STARS) {
                    int value = r.getInt("advance_rep[" + star + "]", 0);
                    if (value < 1 || value > 5) {
                        return MarketServer.failed("Classifique os quatro critérios com uma a cinco estrelas");
                    }
                    advance.put(star, value);
                }
                feedback.put("advance_rep", advance);
            }
            JSONObject rated = s.user(sale.get(buyer ? "seller_id" : "buyer_id"));
            int rate = Integer.parseInt(r.get("reputation_rate"));
            s.state.getJSONArray("feedback").put(feedback.put("winner_id", sale.get("winner_id"))
                    .put("auction_id", sale.get("auction_id")).put("from_user_id", r.user.getInt("user_id"))
                    .put("to_user_id", rated.getInt("user_id")).put("from_role", buyer ? "buyer" : "seller").put("rate", rate)
                    .put("comment", r.get("reputation_content").trim()).put("date", Catalogue.now()));
            sale.put(buyer ? "feedback_from_buyer" : "feedback_from_seller", 1);
            rated.put("rep_score", rated.getInt("rep_score") + rate);
            return MarketServer.ok("Avaliação registada");
        });
        s.actions.put("feedback", r -> {
            List<JSONObject> list = feedbackList(s, r.getInt("user_id", 0), r.get("view"), r.get("filter"));
            int page = Math.max(r.getInt("goto", 0), 0);
            JSONArray active = new JSONArray();
            JSONArray inactive = new JSONArray();
            for (JSONObject f : list.subList(Math.min(page * PAGE, list.size()), Math.min(page * PAGE + PAGE, list.size()))) {
                JSONObject item = s.find("items", "auction_id", f.get("auction_id"));
                JSONObject other = s.user(f.get(r.get("view").equals("left") ? "to_user_id" : "from_user_id"));
                int isActive = item == null ? 0 : item.getInt("is_active");
                (isActive == 1 ? active : inactive).put(new JSONObject()
                        .put("rate_type", f.getInt("rate") > 0 ? "positive" : f.getInt("rate") < 0 ? "negative" : "neutral")
                        .put("from_user_score", other.getString("username") + " (" + other.getInt("rep_score") + ")")
                        .put("date", shown(f.getString("date"), false)).put("auction_id", f.get("auction_id").toString())
                        .put("comment", f.getString("comment")).put("auction_active", isActive)
                        .put("total_results", list.size()));
            }
            if (page > 0 && active.length() + inactive.length() > 0) {
                (active.length() > 0 ? active : inactive).getJSONObject(0).put("total_results", 0);
            }
            return new JSONObject().put("active", active).put("inactive", inactive);
        });
    }

    /** The answer to a buy-now sale: its winner_id, what to pay, and the payment panel for its method. */
    private static JSONObject bought(MarketServer s, JSONObject item, JSONObject sale) throws JSONException {
        JSONObject method = s.find("payment_methods", "id", sale.get("payment_id"));
        int winnerId = sale.getInt("winner_id");
        int qty = sale.getInt("qty");
        double total = total(item, sale);
        String name = method.getString("name").toLowerCase(Locale.ROOT);
        String reference = String.format("%09d", 100000000 + winnerId * 7919).replaceAll("(\\d{3})(?=\\d)", "$1 ");
        JSONObject answer = MarketServer.ok("Compra registada").put("winner_id", String.valueOf(winnerId))
                .put("ok_message", MarketServer.pt("Comprou " + qty + " x " + item.getString("title") + ". Total a pagar: "
                        + Catalogue.money(total) + ". " + method.optString("warning")))
                .put("use_paypal", name.contains("paypal") ? 1 : 0)
                .put("use_mb_instructions", name.contains("multibanco") ? 1 : 0);
        if (name.contains("multibanco")) {
            answer.put("mb_ps_codes", new JSONObject().put("entity", "21312").put("reference", reference).put("value", total));
        }
        return answer;
    }

    /** The business a bid or buy-now screen shows, with its small image, or the refusal. */
    private static JSONObject conditions(MarketServer s, MarketServer.Request r, String flag, String reason) throws JSONException {
        JSONObject item = s.find("items", "auction_id", r.get("auction_id"));
        JSONObject refusal = refusal(r, item, flag, reason);
        return refusal != null ? refusal : MarketServer.ok("").put("item", Catalogue.business(s, item)
                .put("image_small", Catalogue.image(s, item)));
    }

    /**
     * The failed answer for a bid or buy-now request that can't go on: signed out, unknown item,
     * the seller's own item, or an item without that way of selling; null when it can go on.
     */
    private static JSONObject refusal(MarketServer.Request r, JSONObject item, String flag, String reason) throws JSONException {
        if (r.user == null) {
            return MarketServer.failed("Tem de iniciar sessão");
        }
        if (item == null) {
            return MarketServer.failed("Negócio não encontrado");
        }
        if (item.getInt("user_id") == r.user.getInt("user_id")) {
            return MarketServer.failed("Este negócio é seu");
        }
        return item.getInt(flag) == 1 ? null : MarketServer.failed(reason);
    }

    /** One page of the signed-in user's purchases, or of the sales the user has yet to rate. */
    private static JSONObject saleRows(MarketServer s, MarketServer.Request r, boolean toRate) throws JSONException {
        if (r.user == null) {
            return MarketServer.failed("Tem de iniciar sessão");
        }
        int userId = r.user.getInt("user_id");
        List<JSONObject> rows = new ArrayList<>();
        for (JSONObject sale : toRate ? feedbackToGive(s, userId) : purchases(s, userId)) {
            rows.add(row(s, sale, userId));
        }
        return MarketServer.ok("").put("results", page(rows, r.getInt("goto", 1)));
    }

    /** A purchase or feedback-to-give row of a sale, seen by one of its two users. */
    private static JSONObject row(MarketServer s, JSONObject sale, int viewerId) throws JSONException {
        boolean buyer = sale.getInt("buyer_id") == viewerId;
        JSONObject item = s.find("items", "auction_id", sale.get("auction_id"));
        return new JSONObject().put("name", item.getString("title")).put("price", total(item, sale))
                .put("username", s.user(sale.get(buyer ? "seller_id" : "buyer_id")).getString("username"))
                .put("the_purchase_date", shown(sale.getString("date"), false))
                .put("auction_id", sale.get("auction_id").toString()).put("reputation_id", sale.get("winner_id").toString())
                .put("paid", sale.getInt("paid")).put("posted", sale.getInt("posted"))
                .put("feedback_given", sale.getInt(buyer ? "feedback_from_buyer" : "feedback_from_seller"))
                .put("feedback_received", sale.getInt(buyer ? "feedback_from_seller" : "feedback_from_buyer"))
                .put("image", Catalogue.image(s, item));
    }

    /** The sale named by reputation_id (its winner_id) that the signed-in user has yet to rate, or null. */
    private static JSONObject saleToRate(MarketServer s, MarketServer.Request r) throws JSONException {
        JSONObject sale = s.find("sales", "winner_id", r.get("reputation_id"));
        return r.user == null || sale == null || !feedbackToGive(s, r.user.getInt("user_id")).contains(sale) ? null : sale;
    }

    /** The user's sales, as buyer or seller, that the user has yet to rate, newest first. */
    static List<JSONObject> feedbackToGive(MarketServer s, int userId) throws JSONException {
        return newest(where(s, "sales", sale -> sale.getInt("buyer_id") == userId && sale.getInt("feedback_from_buyer") == 0
                || sale.getInt("seller_id") == userId && sale.getInt("feedback_from_seller") == 0), "date");
    }

    static List<JSONObject> purchases(MarketServer s, int userId) throws JSONException {
        return newest(where(s, "sales", sale -> sale.getInt("buyer_id") == userId), "date");
    }

    /** The open auctions the user has bid on. */
    static List<JSONObject> currentBids(MarketServer s, int userId) throws JSONException {
        return where(s, "items", item -> item.getInt("is_active") == 1 && !bidsOn(s, userId, item).isEmpty());
    }

    /** The user's bids on the item, oldest first. */
    static List<JSONObject> bidsOn(MarketServer s, int userId, JSONObject item) throws JSONException {
        return where(s, "bids", b -> b.getInt("user_id") == userId && b.get("auction_id").toString().equals(item.get("auction_id").toString()));
    }

    /**
     * The user's feedback, newest first: view "left" is what the user gave, "from_buyers" and
     * "from_sellers" what buyers or sellers gave the user, anything else all the user received;
     * filter "positive", "neutral" or "negative" keeps that rating only.
     */
    static List<JSONObject> feedbackList(MarketServer s, int userId, String view, String filter) throws JSONException {
        String role = view.equals("from_buyers") ? "buyer" : view.equals("from_sellers") ? "seller" : "";
        int rate = filter.equals("positive") ? 1 : filter.equals("negative") ? -1 : filter.equals("neutral") ? 0 : 2;
        return newest(where(s, "feedback", f -> (view.equals("left") ? f.getInt("from_user_id") == userId
                : f.getInt("to_user_id") == userId && (role.isEmpty() || f.getString("from_role").equals(role)))
                && (rate == 2 || f.getInt("rate") == rate)), "date");
    }

    /** A test of a record, which may read it with the getters that throw. */
    interface Test {
        boolean test(JSONObject o) throws JSONException;
    }

    static List<JSONObject> where(MarketServer s, String collection, Test test) throws JSONException {
        List<JSONObject> found = new ArrayList<>();
        JSONArray array = s.state.getJSONArray(collection);
        for (int i = 0; i < array.length(); i++) {
            if (test.test(array.getJSONObject(i))) {
                found.add(array.getJSONObject(i));
            }
        }
        return found;
    }

    static List<JSONObject> newest(List<JSONObject> list, String dateField) {
        list.sort(Comparator.comparing((JSONObject o) -> o.optString(dateField)).reversed());
        return list;
    }

    /** One page (from 1) of a list; the app adds up every page's first total_results, so only page 1 has one. */
    static JSONArray page(List<JSONObject> rows, int page) throws JSONException {
        JSONArray array = new JSONArray();
        int from = Math.max(page - 1, 0) * PAGE;
        for (int i = from; i < Math.min(from + PAGE, rows.size()); i++) {
            array.put(rows.get(i));
        }
        if (page <= 1 && array.length() > 0) {
            array.getJSONObject(0).put("total_results", rows.size());
        }
        return array;
    }

    /** What the buyer pays for a sale: the price of each unit and the postage once. */
    static double total(JSONObject item, JSONObject sale) throws JSONException {
        return sale.getDouble("price") * sale.getInt("qty") + (item.getInt("postage_free") == 1 ? 0 : item.getDouble("postage_amount"));
    }

    /** A stored date (yyyy-MM-dd HH:mm) as the app shows it: dd/MM/yyyy, with the time if asked. */
    static String shown(String date, boolean withTime) {
        String day = date.substring(8, 10) + "/" + date.substring(5, 7) + "/" + date.substring(0, 4);
        return withTime && date.length() > 10 ? day + " " + date.substring(11) : day;
    }
}
