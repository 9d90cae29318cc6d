/*
 * Part of the stand-in for the marketplace server (see MarketServer): the catalogue side, i.e. the
 * category tree, home strips, search results with their filters, autocomplete, saved searches,
 * the business page, watching, shops and the other apps, all computed from the seed state.
 */
package marketserver;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.text.Normalizer;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Maps each catalogue action name in the server's action table to a handler that builds its JSON
 * answer from the collections held in s.state, such as categories, items, sales, bids and watches.
 * Searches, watched items and a seller's other items share one path: items are first selected by
 * action, keywords, category and seller, and the price range and facets offered for filtering come
 * from that set. The price and attribute filters then narrow it, and the result is sorted and cut
 * into pages of PAGE_SIZE by the goto number. Saving or deleting a search and watching or
 * unwatching an item change the saved_searches and watches arrays in that same state, so later
 * calls see the change.
 */
class Catalogue {

    /** Businesses on one page of results. */
    static final int PAGE_SIZE = 5;

    static void register(MarketServer s) {
        s.actions.put("client_details", r -> new JSONObject().put("status", "ok")
                .put("categories_md5", md5(categoryTree(s, 0).toString())));
        s.actions.put("return_categories", r -> categoryTree(s, 0));
        s.actions.put("return_main_categories", r -> mainCategories(s));
        s.actions.put("home_gallery_items", r -> homeGallery(s, r));
        s.actions.put("results", r -> results(s, r));
        s.actions.put("watched_items", r -> results(s, r));
        s.actions.put("other_items", r -> results(s, r));
        s.actions.put("autocomplete_simple", r -> autocomplete(s, r));
        s.actions.put("save_search", r -> saveSearch(s, r));
        s.actions.put("return_saved_searches", r -> savedSearches(s, r));
        s.actions.put("delete_search", r -> deleteSearch(s, r));
        s.actions.put("item", r -> item(s, r));
        s.actions.put("add_watch_item", r -> watch(s, r, true));
        s.actions.put("delete_watch_item", r -> watch(s, r, false));
        s.actions.put("return_shop_categories", r -> shopCategories(s));
        s.actions.put("other_apps", r -> otherApps(s));
    }

    // ---- categories ----

    /** The categories under parentId, each with its children, as return_categories sends them. */
    static JSONArray categoryTree(MarketServer s, int parentId) throws JSONException {
        JSONArray tree = new JSONArray();
        for (JSONObject c : list(s, "categories")) {
            if (c.getInt("parent_id") == parentId) {
                JSONObject node = category(c);
                JSONArray children = categoryTree(s, c.getInt("category_id"));
                if (children.length() > 0) {
                    node.put("children", children);
                }
                tree.put(node);
            }
        }
        return tree;
    }

    static JSONObject category(JSONObject c) throws JSONException {
        return new JSONObject().put("category_id", c.getInt("category_id"))
                .put("parent_id", c.getInt("parent_id")).put("name", c.getJSONObject("name"))
                .put("adult", c.optInt("adult")).put("home_order", c.optInt("home_order"))
                .put("icon_url", "");
    }

    private static JSONArray mainCategories(MarketServer s) throws JSONException {
        List<JSONObject> roots = new ArrayList<>();
        for (JSONObject c : list(s, "categories")) {
            // The call carries no key, and the app lists adult categories only to signed-in users.
            if (c.getInt("parent_id") == 0 && c.optInt("adult") == 0) {
                roots.add(c);
            }
        }
        roots.sort(Comparator.comparingInt((JSONObject c) -> -c.optInt("home_order")));
        JSONArray answer = new JSONArray();
        for (JSONObject c : roots) {
            answer.put(category(c));
        }
        return answer;
    }

    /** True when the category is the ancestor or the category itself. */
    static boolean inCategory(MarketServer s, int categoryId, int ancestorId) throws JSONException {
        while (categoryId != 0) {
            if (categoryId == ancestorId) {
                return true;
            }
            JSONObject c = s.find("categories", "category_id", categoryId);
            categoryId = c == null ? 0 : c.getInt("parent_id");
        }
        return false;
    }

    static String categoryName(MarketServer s, int categoryId) throws JSONException {
        JSONObject c = s.find("categories", "category_id", categoryId);
        return c == null ? "" : c.getJSONObject("name").getString("pt");
    }

    /** "Root > Child" path of a category. */
    static String categoryPath(MarketServer s, int categoryId) throws JSONException {
        JSONObject c = s.find("categories", "category_id", categoryId);
        if (c == null) {
            return "";
        }
        String name = c.getJSONObject("name").getString("pt");
        return c.getInt("parent_id") == 0 ? name : categoryPath(s, c.getInt("parent_id")) + " > " + name;
    }

    // ---- home ----

    private static JSONObject homeGallery(MarketServer s, MarketServer.Request r) throws JSONException {
        JSONArray featured = new JSONArray();
        for (JSONObject item : list(s, "items")) {
            if (item.optInt("featured") == 1 && item.optInt("is_active") == 1) {
                featured.put(galleryItem(s, item));
            }
        }
        JSONArray recent = new JSONArray();
        for (String id : r.get("recent_ids").split(",")) {
            JSONObject item = s.find("items", "auction_id", id.trim());
            if (item != null) {
                recent.put(galleryItem(s, item));
            }
        }
        return new JSONObject().put("featured_items", featured).put("recently_viewed", recent);
    }

    private static JSONObject galleryItem(MarketServer s, JSONObject item) throws JSONException {
        return new JSONObject().put("auction_id", String.valueOf(item.getInt("auction_id")))
                .put("image", image(s, item));
    }

    // ---- results / watched_items / other_items ----

    private static JSONObject results(MarketServer s, MarketServer.Request r) throws JSONException {
        String action = r.get("action");
        String keywords = r.get("search").trim();
        int categoryId = r.getInt("category_id", 0);
        int sellerId = r.getInt("user_id", 0);
        double from = number(r.get("filter_from"));
        double to = number(r.get("filter_to"));
        List<String> attrs = r.all("attrs[]");

        // Base set: what the action, keywords, category and seller select. The options screen is
        // offered the prices and facets of this set; price and attributes then narrow it.
        List<JSONObject> base = new ArrayList<>();
        List<JSONObject> matched = new ArrayList<>();
        for (JSONObject item : list(s, "items")) {
            if (action.equals("watched_items")) {
                if (r.user == null || watching(s, r.user, item) == null) {
                    continue;
                }
            } else if (item.optInt("is_active") != 1) {
                continue;
            }
            if (!keywords.isEmpty() && !matches(item, keywords)) {
                continue;
            }
            if (categoryId > 0 && !inCategory(s, item.getInt("category_id"), categoryId)) {
                continue;
            }
            if (sellerId > 0 && item.getInt("user_id") != sellerId) {
                continue;
            }
            base.add(item);
            double price = price(item);
            if ((from > 0 && price < from) || (to > 0 && price > to)) {
                continue;
            }
            boolean hasAll = true;
            for (String attr : attrs) {
                hasAll &= contains(item.optJSONArray("attribute_ids"), attr);
            }
            if (hasAll) {
                matched.add(item);
            }
        }
        sort(matched, r.get("sort"), keywords);

        JSONObject info = new JSONObject().put("total_results", matched.size())
                .put("keywords", keywords).put("category_id", categoryId)
                .put("category_name", categoryName(s, categoryId));
        JSONObject category = s.find("categories", "category_id", categoryId);
        info.put("category_parent_id", category == null ? 0 : category.getInt("parent_id"));
        JSONObject seller = sellerId > 0 ? s.user(sellerId) : null;
        if (seller != null) {
            info.put("seller_name", seller.getString("username"));
        }

        JSONArray page = new JSONArray();
        int first = (Math.max(r.getInt("goto", 1), 1) - 1) * PAGE_SIZE;
        for (int i = first; i < matched.size() && i < first + PAGE_SIZE; i++) {
            JSONObject item = matched.get(i);
            page.put(new JSONObject().put("auction_id", String.valueOf(item.getInt("auction_id")))
                    .put("title", item.getString("title")).put("image", image(s, item))
                    .put("price", price(item)).put("bids", item.optInt("bids"))
                    .put("is_auction", item.optInt("is_auction")).put("postage_free", item.optInt("postage_free"))
                    .put("time_left", MarketServer.pt(item.optString("time_left"))));
        }
        return new JSONObject().put("results_info", info)
                .put("categories_totals", categoryTotals(s, matched, categoryId))
                .put("results", page).put("filter_details", filterDetails(s, base));
    }

    /** The price a list shows: the current bid of an auction, else the buy-now price. */
    static double price(JSONObject item) {
        if (item.optInt("is_auction") == 1) {
            return item.optInt("bids") > 0 ? item.optDouble("max_bid") : item.optDouble("start_price");
        }
        return item.optDouble("buyout_price");
    }

    private static boolean matches(JSONObject item, String keywords) throws JSONException {
        String text = plain(item.getString("title") + " " + item.optString("description_html"));
        for (String word : plain(keywords).split("\\s+")) {
            if (!text.contains(word)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Sort codes (the app's sort_value array): 9 relevance (keywords in the title, then featured,
     * then newest), 2 newest first, 1 ending first, 3 lowest price, 4 highest price.
     */
    private static void sort(List<JSONObject> items, String sort, String keywords) {
        Comparator<JSONObject> newest = Comparator.comparing((JSONObject i) -> i.optString("created")).reversed();
        switch (sort) {
            case "2":
                items.sort(newest);
                break;
            case "3":
                items.sort(Comparator.comparingDouble(Catalogue::price).thenComparing(newest));
                break;
            case "4":
                items.sort(Comparator.comparingDouble((JSONObject i) -> -price(i)).thenComparing(newest));
                break;
            case "1":
                items.sort(Comparator.comparingInt(Catalogue::minutesLeft).thenComparing(newest));
                break;
            default:
                String[] words = plain(keywords).split("\\s+");
                items.sort(Comparator.comparingInt((JSONObject i) -> {
                    int hits = 0;
                    for (String word : words) {
                        hits += !word.isEmpty() && plain(i.optString("title")).contains(word) ? 1 : 0;
                    }
                    return -hits;
                }).thenComparingInt(i -> -i.optInt("featured")).thenComparing(newest));
        }
    }

    /** Minutes left as the item's time_left reads ("2 dias 4 horas"); a closed one sorts last. */
    private static int minutesLeft(JSONObject item) {
        if (item.optInt("is_active") != 1) {
            return Integer.MAX_VALUE;
        }
        int minutes = 0;
        Matcher m = Pattern.compile("(\\d+)\\s*(dia|hora|min)").matcher(item.optString("time_left"));
        while (m.find()) {
            minutes += Integer.parseInt(m.group(1)) * (m.group(2).equals("dia") ? 1440 : m.group(2).equals("hora") ? 60 : 1);
        }
        return minutes;
    }

    /** Counts of the matched items in each child of the category (or each root), non-empty only. */
    private static JSONArray categoryTotals(MarketServer s, List<JSONObject> matched, int categoryId) throws JSONException {
        JSONArray totals = new JSONArray();
        for (JSONObject c : list(s, "categories")) {
            if (c.getInt("parent_id") != categoryId) {
                continue;
            }
            int count = 0;
            for (JSONObject item : matched) {
                count += inCategory(s, item.getInt("category_id"), c.getInt("category_id")) ? 1 : 0;
            }
            if (count > 0) {
                totals.put(new JSONObject().put("category_id", c.getInt("category_id"))
                        .put("name", c.getJSONObject("name")).put("total", String.valueOf(count)));
            }
        }
        return totals;
    }

    /** The price range and the facets (with counts) of the items. */
    private static JSONObject filterDetails(MarketServer s, List<JSONObject> items) throws JSONException {
        double min = Double.MAX_VALUE;
        double max = 0;
        for (JSONObject item : items) {
            min = Math.min(min, price(item));
            max = Math.max(max, price(item));
        }
        JSONArray facets = new JSONArray();
        for (JSONObject facet : list(s, "attributes")) {
            JSONArray values = new JSONArray();
            JSONArray facetValues = facet.getJSONArray("values");
            for (int v = 0; v < facetValues.length(); v++) {
                JSONObject value = facetValues.getJSONObject(v);
                int count = 0;
                for (JSONObject item : items) {
                    count += contains(item.optJSONArray("attribute_ids"), value.getInt("attribute_id")) ? 1 : 0;
                }
                if (count > 0) {
                    values.put(new JSONObject().put("attribute_id", String.valueOf(value.getInt("attribute_id")))
                            .put("name", MarketServer.pt(value.getString("name"))).put("total", String.valueOf(count)));
                }
            }
            if (values.length() > 0) {
                facets.put(new JSONObject().put("attribute_id", String.valueOf(facet.getInt("attribute_id")))
                        .put("name", MarketServer.pt(facet.getString("name"))).put("attributes", values));
            }
        }
        return new JSONObject().put("prices", new JSONObject().put("min_price", items.isEmpty() ? 0 : min)
                .put("max_price", max)).put("facet", facets);
    }

    // ---- autocomplete ----

    private static JSONArray autocomplete(MarketServer s, MarketServer.Request r) throws JSONException {
        String query = plain(r.get("query").trim());
        List<String> titles = new ArrayList<>();
        for (JSONObject item : list(s, "items")) {
            String title = item.getString("title");
            if (!query.isEmpty() && item.optInt("is_active") == 1 && plain(title).contains(query)
                    && !titles.contains(title) && titles.size() < 10) {
                titles.add(title);
            }
        }
        return new JSONArray(titles);
    }

    // ---- saved searches ----

    private static JSONObject saveSearch(MarketServer s, MarketServer.Request r) throws JSONException {
        if (r.user == null) {
            return MarketServer.failed("Inicie sessão para guardar pesquisas.");
        }
        JSONObject attributes = new JSONObject();
        for (String name : r.params.keySet()) {
            if (name.startsWith("a_values[")) {
                String value = r.get(name);
                JSONObject facet = facetOf(s, value);
                attributes.put(facet == null ? value : String.valueOf(facet.getInt("attribute_id")), value);
            }
        }
        JSONObject search = new JSONObject().put("user_id", r.user.getInt("user_id"))
                .put("name", r.get("name")).put("keywords", r.get("q_values[search]"))
                .put("category_id", r.getInt("q_values[category_id]", 0))
                .put("seller_id", r.getInt("q_values[user_id]", 0))
                .put("filter_from", number(r.get("q_values[filter_from]")))
                .put("filter_to", number(r.get("q_values[filter_to]")))
                .put("attribute_values", attributes)
                .put("receive_email", r.getInt("q_values[email_me]", 0)).put("sort", r.get("sort"));
        JSONArray searches = s.state.getJSONArray("saved_searches");
        int nextId = 1;
        for (JSONObject saved : list(s, "saved_searches")) {
            nextId = Math.max(nextId, saved.getInt("user_searchid") + 1);
            if (searchKey(saved).equals(searchKey(search))) {
                // A retried request saves nothing twice.
                return MarketServer.ok("Pesquisa guardada.");
            }
        }
        searches.put(search.put("user_searchid", nextId).put("added", now()));
        return MarketServer.ok("Pesquisa guardada.");
    }

    private static String searchKey(JSONObject search) throws JSONException {
        StringBuilder key = new StringBuilder();
        for (String field : new String[] {"user_id", "name", "keywords", "category_id", "seller_id",
                "filter_from", "filter_to", "receive_email"}) {
            key.append(search.opt(field)).append('|');
        }
        JSONObject attributes = search.optJSONObject("attribute_values");
        for (Iterator<String> keys = attributes.keys(); keys.hasNext(); ) {
            String name = keys.next();
            key.append(name).append('=').append(attributes.opt(name)).append('|');
        }
        return key.toString();
    }

    private static JSONObject facetOf(MarketServer s, String valueId) throws JSONException {
        for (JSONObject facet : list(s, "attributes")) {
            JSONArray values = facet.getJSONArray("values");
            for (int v = 0; v < values.length(); v++) {
                if (String.valueOf(values.getJSONObject(v).getInt("attribute_id")).equals(valueId)) {
                    return facet;
                }
            }
        }
        return null;
    }

    private static JSONArray savedSearches(MarketServer s, MarketServer.Request r) throws JSONException {
        List<JSONObject> rows = new ArrayList<>();
        for (JSONObject saved : Trade.where(s, "saved_searches", o -> r.user != null && o.getInt("user_id") == r.user.getInt("user_id"))) {
            JSONObject values = new JSONObject();
            List<String> extra = new ArrayList<>();
            if (!saved.optString("keywords").isEmpty()) {
                extra.add("Palavras: " + saved.getString("keywords"));
            }
            if (saved.optInt("category_id") > 0) {
                extra.add("Categoria: " + categoryName(s, saved.getInt("category_id")));
            }
            if (saved.optDouble("filter_from") > 0) {
                values.put("filter_from", saved.getDouble("filter_from"));
                extra.add("Desde " + money(saved.getDouble("filter_from")));
            }
            if (saved.optDouble("filter_to") > 0) {
                values.put("filter_to", saved.getDouble("filter_to"));
                extra.add("Até " + money(saved.getDouble("filter_to")));
            }
            rows.add(new JSONObject().put("user_searchid", String.valueOf(saved.getInt("user_searchid")))
                    .put("added", saved.getString("added"))
                    .put("receive_email", String.valueOf(saved.optInt("receive_email")))
                    .put("keywords", saved.optString("keywords"))
                    .put("category_id", String.valueOf(saved.optInt("category_id")))
                    .put("extra_info", MarketServer.pt(String.join(" · ", extra)))
                    .put("name", saved.optString("name")).put("query_values", values)
                    .put("attribute_values", saved.optJSONObject("attribute_values") == null
                            ? new JSONObject() : saved.getJSONObject("attribute_values")));
        }
        return Trade.page(rows, r.getInt("goto", 1));
    }

    private static JSONObject deleteSearch(MarketServer s, MarketServer.Request r) throws JSONException {
        if (r.user == null) {
            return MarketServer.failed("Inicie sessão para gerir as pesquisas.");
        }
        JSONObject saved = s.find("saved_searches", "user_searchid", r.get("user_searchid"));
        if (saved == null || saved.getInt("user_id") != r.user.getInt("user_id")) {
            return MarketServer.failed("Pesquisa não encontrada.");
        }
        Accounts.remove(s, "saved_searches", saved);
        return MarketServer.ok("Pesquisa apagada.");
    }

    // ---- business page ----

    /** The keys every view of a business shares (item, and the bid and buy-now conditions). */
    static JSONObject business(MarketServer s, JSONObject item) throws JSONException {
        boolean free = item.optInt("postage_free") == 1;
        JSONArray location = item.optJSONArray("location") == null ? new JSONArray() : item.getJSONArray("location");
        JSONArray names = new JSONArray();
        for (JSONObject method : paymentMethods(s, item)) {
            names.put(method.getString("name"));
        }
        JSONArray shipping = new JSONArray()
                .put(new JSONArray().put("Portes").put(free ? "Grátis" : money(item.optDouble("postage_amount"))))
                .put(new JSONArray().put("Envio").put(item.optString("shipping_conditions")))
                .put(new JSONArray().put("Enviado de").put(location.join(", ").replace("\"", "")));
        return new JSONObject().put("auction_id", String.valueOf(item.getInt("auction_id")))
                .put("title", item.getString("title"))
                .put("is_active", item.optInt("is_active")).put("is_auction", item.optInt("is_auction"))
                .put("is_buynow", item.optInt("is_buynow")).put("qty", item.optInt("qty"))
                .put("quantity_label", MarketServer.pt(item.optInt("qty") + " disponíveis"))
                .put("bids", item.optInt("bids"))
                .put("buyout_price", item.optDouble("buyout_price")).put("start_price", item.optDouble("start_price"))
                .put("max_bid", item.optDouble("max_bid")).put("minimum_bid_amount", item.optDouble("minimum_bid_amount"))
                .put("postage_amount", free ? 0 : item.optDouble("postage_amount"))
                .put("postage_free", item.optInt("postage_free"))
                .put("shipping_conditions", MarketServer.pt(item.optString("shipping_conditions")))
                .put("location", location)
                .put("condition", MarketServer.pt(item.optString("condition")))
                .put("time_left", MarketServer.pt(item.optString("time_left")))
                .put("categories", MarketServer.pt(categoryPath(s, item.getInt("category_id"))))
                .put("description", Base64.getEncoder().encodeToString(
                        item.optString("description_html").getBytes(StandardCharsets.UTF_8)))
                .put("payments", payments(s, item))
                .put("payment_methods", new JSONObject().put("pt", names).put("en", names))
                .put("shipping", new JSONObject().put("pt", shipping).put("en", shipping));
    }

    /** The item's payment methods, from the payment_methods collection, in its order. */
    static List<JSONObject> paymentMethods(MarketServer s, JSONObject item) throws JSONException {
        List<JSONObject> methods = new ArrayList<>();
        JSONArray ids = item.optJSONArray("payments");
        for (JSONObject method : list(s, "payment_methods")) {
            for (int i = 0; ids != null && i < ids.length(); i++) {
                if (ids.getInt(i) == method.getInt("id")) {
                    methods.add(method);
                }
            }
        }
        return methods;
    }

    /** The item's payment methods grouped as the app reads "payments": {group: [method, ...]}. */
    static JSONObject payments(MarketServer s, JSONObject item) throws JSONException {
        JSONObject groups = new JSONObject();
        for (JSONObject method : paymentMethods(s, item)) {
            if (!groups.has(method.getString("group"))) {
                groups.put(method.getString("group"), new JSONArray());
            }
            groups.getJSONArray(method.getString("group")).put(new JSONObject()
                    .put("id", method.getInt("id")).put("name", method.getString("name"))
                    .put("logo", s.imageUrl(method.getString("logo")))
                    .put("warning", method.optString("warning"))
                    .put("view_description", method.optInt("view_description")));
        }
        return groups;
    }

    private static JSONObject item(MarketServer s, MarketServer.Request r) throws JSONException {
        JSONObject item = s.find("items", "auction_id", r.get("auction_id"));
        if (item == null) {
            return MarketServer.failed("Este negócio não existe.");
        }
        JSONObject answer = business(s, item);
        JSONArray images = new JSONArray();
        JSONArray names = item.optJSONArray("images");
        for (int i = 0; names != null && i < names.length(); i++) {
            images.put(s.imageUrl(names.getString(i)));
        }
        answer.put("images", new JSONObject().put("medium", images).put("large", images));
        JSONArray attributes = item.optJSONArray("attributes");
        if (attributes != null && attributes.length() > 0) {
            answer.put("attributes", attributes);
        }
        JSONObject seller = s.user(item.getInt("user_id"));
        answer.put("user", new JSONObject().put("user_id", String.valueOf(seller.getInt("user_id")))
                .put("username", seller.getString("username"))
                .put("rep_score", String.valueOf(seller.optInt("rep_score"))).put("icon", seller.optString("icon")));
        answer.put("watched", r.user != null && watching(s, r.user, item) != null ? 1 : 0);
        JSONObject sale = r.user == null ? null : sale(s, item, r.user.getInt("user_id"));
        answer.put("winner_id", sale == null ? "" : sale.get("winner_id").toString());
        JSONObject top = r.user == null ? null : topInfo(s, item, r.user, sale);
        answer.put("show_top_info", top == null ? 0 : 1);
        if (top != null) {
            answer.put("top_info", top);
        }
        return answer;
    }

    /** The viewer's latest purchase of the item, or null. */
    private static JSONObject sale(MarketServer s, JSONObject item, int buyerId) throws JSONException {
        JSONObject found = null;
        for (JSONObject sale : list(s, "sales")) {
            if (sale.getInt("auction_id") == item.getInt("auction_id") && sale.getInt("buyer_id") == buyerId) {
                found = sale;
            }
        }
        return found;
    }

    /** The coloured panel telling the viewer where they stand with the business, or null. */
    private static JSONObject topInfo(MarketServer s, JSONObject item, JSONObject viewer, JSONObject sale) throws JSONException {
        int viewerId = viewer.getInt("user_id");
        JSONObject top = new JSONObject();
        JSONArray details = new JSONArray();
        String status;
        String msg;
        String msg2 = "";
        if (item.getInt("user_id") == viewerId) {
            int sold = 0;
            for (JSONObject each : list(s, "sales")) {
                sold += each.getInt("auction_id") == item.getInt("auction_id") ? each.optInt("qty", 1) : 0;
            }
            status = "info";
            msg = "Este negócio é seu";
            msg2 = item.optInt("is_active") == 1 ? "Ativo" : "Terminado";
            details.put(new JSONArray().put("Licitações").put(String.valueOf(item.optInt("bids"))));
            details.put(new JSONArray().put("Vendidos").put(String.valueOf(sold)));
        } else if (sale != null) {
            boolean feedbackGiven = sale.optInt("feedback_from_buyer") == 1;
            status = "ok";
            msg = "Comprou este negócio";
            details.put(new JSONArray().put("Preço").put(money(sale.optDouble("price"))).put("bold").put("green"));
            details.put(new JSONArray().put("Quantidade").put(String.valueOf(sale.optInt("qty", 1))));
            details.put(new JSONArray().put("Pago").put(sale.optInt("paid") == 1 ? "Sim" : "Não"));
            details.put(new JSONArray().put("Enviado").put(sale.optInt("posted") == 1 ? "Sim" : "Não"));
            top.put("show_feedback_button", feedbackGiven ? 0 : 1)
                    .put("reputation_id", sale.get("winner_id").toString());
        } else {
            double mine = 0;
            for (JSONObject bid : list(s, "bids")) {
                if (bid.getInt("auction_id") == item.getInt("auction_id") && bid.getInt("user_id") == viewerId) {
                    mine = Math.max(mine, bid.getDouble("amount"));
                }
            }
            if (mine == 0) {
                return null;
            }
            details.put(new JSONArray().put("A sua licitação").put(money(mine)));
            if (item.optInt("is_active") != 1) {
                status = "error";
                msg = "Não ganhou este leilão";
            } else if (mine >= item.optDouble("max_bid")) {
                status = "ok";
                msg = "A sua licitação é a mais alta";
            } else {
                status = "error";
                msg = "A sua licitação foi ultrapassada";
                msg2 = "Licite mais alto para voltar à frente.";
                details.put(new JSONArray().put("Licitação atual").put(money(item.optDouble("max_bid"))).put("bold").put("red"));
                top.put("show_bid_button", 1);
            }
        }
        JSONObject text = new JSONObject().put("msg", msg).put("msg2", msg2).put("details", details);
        return top.put("status", status).put("pt", text).put("en", text);
    }

    // ---- watching ----

    /** The user's watch record of the item, or null. */
    private static JSONObject watching(MarketServer s, JSONObject user, JSONObject item) throws JSONException {
        for (JSONObject watch : list(s, "watches")) {
            if (watch.getInt("user_id") == user.getInt("user_id") && watch.getInt("auction_id") == item.getInt("auction_id")) {
                return watch;
            }
        }
        return null;
    }

    private static JSONObject watch(MarketServer s, MarketServer.Request r, boolean add) throws JSONException {
        if (r.user == null) {
            return MarketServer.failed("Inicie sessão para seguir negócios.");
        }
        JSONObject item = s.find("items", "auction_id", r.get("auction_id"));
        if (item == null) {
            return MarketServer.failed("Este negócio não existe.");
        }
        JSONObject watch = watching(s, r.user, item);
        if (watch != null) {
            if (add) {
                return MarketServer.ok("Já segue este negócio.");
            }
            Accounts.remove(s, "watches", watch);
            return MarketServer.ok("Deixou de seguir este negócio.");
        }
        if (!add) {
            return MarketServer.failed("Não segue este negócio.");
        }
        s.state.getJSONArray("watches").put(new JSONObject().put("user_id", r.user.getInt("user_id"))
                .put("auction_id", item.getInt("auction_id")));
        return MarketServer.ok("Passou a seguir este negócio.");
    }

    // ---- shops and apps ----

    private static JSONArray shopCategories(MarketServer s) throws JSONException {
        JSONArray answer = new JSONArray();
        for (JSONObject category : list(s, "shop_categories")) {
            JSONArray shops = new JSONArray();
            JSONArray ids = category.getJSONArray("user_ids");
            for (int i = 0; i < ids.length(); i++) {
                JSONObject user = s.user(ids.getInt(i));
                if (user != null && user.optInt("has_active_shop") == 1) {
                    shops.put(new JSONObject().put("user_id", user.getInt("user_id"))
                            .put("shop_title", user.getString("shop_title")).put("name", user.getString("username"))
                            .put("image_normal", s.imageUrl(user.getString("shop_image"))));
                }
            }
            answer.put(new JSONObject().put("category_id", String.valueOf(category.getInt("category_id")))
                    .put("name", MarketServer.pt(category.getString("name")))
                    .put("image_normal", s.imageUrl(category.getString("image"))).put("shops", shops));
        }
        return answer;
    }

    private static JSONArray otherApps(MarketServer s) throws JSONException {
        JSONArray answer = new JSONArray();
        for (JSONObject app : list(s, "apps")) {
            answer.put(new JSONObject().put("app_name", app.getString("app_name"))
                    .put("app_description", app.getString("app_description"))
                    .put("app_image_url", s.imageUrl(app.getString("app_image")))
                    .put("app_android_store_url", app.getString("app_android_store_url")));
        }
        return answer;
    }

    // ---- helpers ----

    static List<JSONObject> list(MarketServer s, String collection) throws JSONException {
        List<JSONObject> list = new ArrayList<>();
        JSONArray array = s.state.getJSONArray(collection);
        for (int i = 0; i < array.length(); i++) {
            list.add(array.getJSONObject(i));
        }
        return list;
    }

    /** The URL of the item's first image, "" when it has none. */
    static String image(MarketServer s, JSONObject item) throws JSONException {
        JSONArray images = item.optJSONArray("images");
        return images == null || images.length() == 0 ? "" : s.imageUrl(images.getString(0));
    }

    /** Euro amount as the site writes it, e.g. "12,50 €". */
    static String money(double amount) {
        return String.format(Locale.ROOT, "%.2f €", amount).replace('.', ',');
    }

    static String now() {
        return LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm"));
    }

    static boolean contains(JSONArray array, Object value) {
        for (int i = 0; array != null && i < array.length(); i++) {
            if (array.opt(i).toString().equals(String.valueOf(value))) {
                return true;
            }
        }
        return false;
    }

    private static double number(String text) {
        try {
            return Double.parseDouble(text.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /** Lower case without accents, and HTML tags dropped, for matching typed text. */
    private static String plain(String text) {
        return Normalizer.normalize(text.replaceAll("<[^>]*>", " "), Normalizer.Form.NFD)
                .replaceAll("\\p{M}", "").toLowerCase();
    }

    private static String md5(String text) throws Exception {
        byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
        return String.format("%032x", new BigInteger(1, digest));
    }
}
