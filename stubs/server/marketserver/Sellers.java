/*
 * Part of the stand-in for the marketplace server (see MarketServer): seller profiles with their
 * feedback figures, favourite sellers, and reports of abuse, computed from the seed state.
 */
package marketserver;

import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class Sellers {

    static void register(MarketServer s) {
        s.actions.put("user_profile", r -> profile(s, r));
        s.actions.put("save_favourite_seller", r -> saveFavourite(s, r));
        s.actions.put("delete_favourite_seller", r -> deleteFavourite(s, r));
        s.actions.put("return_saved_sellers", r -> r.get("seller_id").isEmpty() ? favourites(s, r) : favouriteEditor(s, r));
        s.actions.put("update_favourite_seller", r -> updateFavourite(s, r));
        s.actions.put("complaint_options", r -> complaintOptions(s, r));
        s.actions.put("report_abuse", r -> report(s, r));
    }

    // ---- profile ----

    private static JSONObject profile(MarketServer s, MarketServer.Request r) throws JSONException {
        JSONObject seller = s.user(r.get("user_id"));
        if (seller == null) {
            return MarketServer.failed("Este utilizador não existe.");
        }
        int sellerId = seller.getInt("user_id");
        JSONObject answer = MarketServer.ok("")
                .put("is_favourite", r.user != null && favourite(s, r.user, sellerId) != null ? 1 : 0)
                .put("username", seller.getString("username"))
                .put("registered_since", MarketServer.pt("Registado desde " + Trade.shown(seller.getString("registered_since"), false)))
                .put("country", MarketServer.pt(seller.optString("country_name")))
                .put("user", new JSONObject().put("rep_score", String.valueOf(seller.optInt("rep_score")))
                        .put("icon", seller.optString("icon")))
                .put("aboutme_page_content", Base64.getEncoder().encodeToString(
                        seller.optString("aboutme_html").getBytes(StandardCharsets.UTF_8)))
                .put("total_items", activeItems(s, sellerId));

        // Feedback received, counted by kind over the last 1, 6 and 12 months and in all.
        String[] kinds = {"positive", "neutral", "negative"};
        int[] periods = {1, 6, 12};
        int[][] counts = new int[3][4];
        double[] stars = new double[4];
        int starred = 0;
        for (JSONObject feedback : Trade.where(s, "feedback", f -> f.getInt("to_user_id") == sellerId)) {
            int kind = 1 - feedback.optInt("rate");
            LocalDate day = LocalDate.parse(feedback.getString("date").substring(0, 10));
            for (int p = 0; p < 3; p++) {
                counts[kind][p] += day.isAfter(LocalDate.now().minusMonths(periods[p])) ? 1 : 0;
            }
            counts[kind][3]++;
            JSONObject advance = feedback.optJSONObject("advance_rep");
            if (advance != null && advance.length() > 0) {
                starred++;
                for (int i = 0; i < 4; i++) {
                    stars[i] += advance.optDouble(Trade.STARS[i], 0);
                }
            }
        }
        JSONObject figures = new JSONObject();
        for (int k = 0; k < 3; k++) {
            figures.put(kinds[k], new JSONObject().put("one_month", String.valueOf(counts[k][0]))
                    .put("six_months", String.valueOf(counts[k][1])).put("twelve_months", String.valueOf(counts[k][2]))
                    .put("total_" + kinds[k], String.valueOf(counts[k][3])));
        }
        String[] periodNames = {"one_month", "six_months", "twelve_months"};
        for (int p = 0; p < 3; p++) {
            figures.put("percentage_" + periodNames[p], percentage(counts[0][p], counts[0][p] + counts[1][p] + counts[2][p]));
        }
        answer.put("feedback", figures)
                .put("percentage", percentage(counts[0][3], counts[0][3] + counts[1][3] + counts[2][3]));
        answer.put("show_advance_rep", starred > 0 ? 1 : 0);
        if (starred > 0) {
            JSONArray averages = new JSONArray();
            for (int i = 0; i < 4; i++) {
                averages.put(new JSONObject().put("average_score", String.valueOf(Math.round(stars[i] / starred * 10) / 10.0)));
            }
            answer.put("advance_reputation", averages);
        }
        return answer;
    }

    private static String percentage(int part, int whole) {
        return whole == 0 ? "-" : (Math.round(part * 1000.0 / whole) / 10.0 + "%").replace(".0%", "%").replace('.', ',');
    }

    /** How many open businesses the seller has: what "see items" (other_items) lists. */
    static int activeItems(MarketServer s, int sellerId) throws JSONException {
        int count = 0;
        for (JSONObject item : Catalogue.list(s, "items")) {
            count += item.getInt("user_id") == sellerId && item.optInt("is_active") == 1 ? 1 : 0;
        }
        return count;
    }

    // ---- favourite sellers ----

    /** The user's favourite record for the seller, or null. */
    static JSONObject favourite(MarketServer s, JSONObject user, int sellerId) throws JSONException {
        for (JSONObject favourite : Catalogue.list(s, "favourites")) {
            if (favourite.getInt("user_id") == user.getInt("user_id") && favourite.getInt("seller_id") == sellerId) {
                return favourite;
            }
        }
        return null;
    }

    private static JSONObject saveFavourite(MarketServer s, MarketServer.Request r) throws JSONException {
        if (r.user == null) {
            return MarketServer.failed("Inicie sessão para guardar vendedores.");
        }
        JSONObject seller = s.user(r.get("seller_id"));
        if (seller == null) {
            return MarketServer.failed("Este vendedor não existe.");
        }
        if (seller.getInt("user_id") == r.user.getInt("user_id")) {
            return MarketServer.failed("Não se pode guardar a si próprio como vendedor favorito.");
        }
        if (favourite(s, r.user, seller.getInt("user_id")) == null) {
            s.state.getJSONArray("favourites").put(new JSONObject().put("user_id", r.user.getInt("user_id"))
                    .put("seller_id", seller.getInt("user_id")).put("note", "").put("receive_email", 0)
                    .put("receive_shop_email", 0).put("added", Catalogue.now()));
        }
        return MarketServer.ok("Vendedor guardado nos favoritos.");
    }

    private static JSONObject deleteFavourite(MarketServer s, MarketServer.Request r) throws JSONException {
        if (r.user == null) {
            return MarketServer.failed("Inicie sessão para gerir os vendedores favoritos.");
        }
        JSONObject favourite = favourite(s, r.user, r.getInt("seller_id", 0));
        if (favourite == null) {
            return MarketServer.failed("Este vendedor não está nos seus favoritos.");
        }
        Accounts.remove(s, "favourites", favourite);
        return MarketServer.ok("Vendedor removido dos favoritos.");
    }

    private static JSONObject updateFavourite(MarketServer s, MarketServer.Request r) throws JSONException {
        JSONObject favourite = r.user == null ? null : favourite(s, r.user, r.getInt("seller_id", 0));
        if (favourite == null) {
            return MarketServer.failed("Este vendedor não está nos seus favoritos.");
        }
        favourite.put("note", r.get("note").trim()).put("receive_email", r.getInt("receive_email", 0))
                .put("receive_shop_email", r.getInt("receive_shop_email", 0));
        return MarketServer.ok("Vendedor favorito atualizado.");
    }

    /** Single mode of return_saved_sellers: the editor's view of one favourite. */
    private static JSONObject favouriteEditor(MarketServer s, MarketServer.Request r) throws JSONException {
        JSONObject favourite = r.user == null ? null : favourite(s, r.user, r.getInt("seller_id", 0));
        if (favourite == null) {
            return MarketServer.failed("Este vendedor não está nos seus favoritos.");
        }
        JSONObject seller = s.user(favourite.getInt("seller_id"));
        return MarketServer.ok("").put("favourite", new JSONObject()
                .put("user", sellerBlock(seller).put("has_active_shop", String.valueOf(seller.optInt("has_active_shop"))))
                .put("receive_email", String.valueOf(favourite.optInt("receive_email")))
                .put("receive_shop_email", String.valueOf(favourite.optInt("receive_shop_email")))
                .put("note", favourite.optString("note"))
                .put("total_results", activeItems(s, seller.getInt("user_id"))));
    }

    /** List mode of return_saved_sellers: the user's favourites, one page. */
    private static JSONArray favourites(MarketServer s, MarketServer.Request r) throws JSONException {
        List<JSONObject> rows = new ArrayList<>();
        for (JSONObject favourite : Trade.where(s, "favourites", o -> r.user != null && o.getInt("user_id") == r.user.getInt("user_id"))) {
            JSONObject seller = s.user(favourite.getInt("seller_id"));
            String note = favourite.optString("note");
            // The list takes any non-empty has_active_shop as a shop, so no shop is "".
            rows.add(new JSONObject().put("seller_id", String.valueOf(seller.getInt("user_id")))
                    .put("receive_email", String.valueOf(favourite.optInt("receive_email")))
                    .put("receive_shop_email", String.valueOf(favourite.optInt("receive_shop_email")))
                    .put("added", favourite.optString("added"))
                    .put("has_note", note.isEmpty() ? "0" : "1").put("note", note)
                    .put("user", sellerBlock(seller).put("shop_title", seller.optString("shop_title"))
                            .put("has_active_shop", seller.optInt("has_active_shop") == 1 ? "1" : "")));
        }
        return Trade.page(rows, r.getInt("goto", 1));
    }

    private static JSONObject sellerBlock(JSONObject seller) throws JSONException {
        return new JSONObject().put("name", seller.getString("username"))
                .put("rep_score", String.valueOf(seller.optInt("rep_score"))).put("icon", seller.optString("icon"));
    }

    // ---- reports ----

    private static JSONObject complaintOptions(MarketServer s, MarketServer.Request r) throws JSONException {
        if (r.user == null) {
            return MarketServer.failed("Inicie sessão para denunciar um negócio.");
        }
        JSONArray types = new JSONArray();
        for (JSONObject option : Catalogue.list(s, "complaint_options")) {
            types.put(new JSONObject().put("id", String.valueOf(option.getInt("id")))
                    .put("reason", MarketServer.pt(option.getString("name"))));
        }
        return MarketServer.ok("").put("types", types);
    }

    private static JSONObject report(MarketServer s, MarketServer.Request r) throws JSONException {
        if (r.user == null) {
            return MarketServer.failed("Inicie sessão para denunciar um negócio.");
        }
        if (s.find("complaint_options", "id", r.get("reason")) == null) {
            return MarketServer.failed("Escolha o motivo da denúncia.");
        }
        JSONObject item = s.find("items", "auction_id", r.get("auction_id"));
        if (item == null) {
            return MarketServer.failed("Este negócio não existe.");
        }
        JSONObject report = new JSONObject().put("user_id", r.user.getInt("user_id"))
                .put("auction_id", item.getInt("auction_id")).put("reason", Integer.parseInt(r.get("reason")))
                .put("regarding_username", r.get("regarding_username")).put("comment", r.get("comment"))
                .put("winner_id", r.get("winner_id"));
        for (JSONObject sent : Catalogue.list(s, "reports")) {
            if (sent.getInt("user_id") == report.getInt("user_id") && sent.getInt("auction_id") == report.getInt("auction_id")
                    && sent.getInt("reason") == report.getInt("reason") && sent.optString("comment").equals(report.getString("comment"))) {
                // A retried request reports nothing twice.
                return MarketServer.ok("Denúncia enviada. Obrigado.");
            }
        }
        s.state.getJSONArray("reports").put(report);
        return MarketServer.ok("Denúncia enviada. Obrigado.");
    }
}
