package server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.List;

/**
 * The home page as Tangram cards, from the seed's "courses" and "categories": recommended courses,
 * a row of categories, the platform guide and the service protocol (opened outside the app), a
 * card whose header brings another batch of courses, the newest courses loaded after the page, a
 * tab for each of the first two categories with its courses, and all courses in pages. With
 * card_id it answers that card's batch, tab or page (arg page) alone.
 */
public class HomeRoutes {

    private static final int BATCH = 4;
    private static final int PAGE = 6;

    public HomeRoutes(PlatformServer server) {
        server.route("GET home/page", args -> {
            String host = args.get("host");
            int page = Integer.parseInt(args.getOrDefault("page", "0"));
            List<JsonObject> courses = server.list("courses");
            String cardId = args.getOrDefault("card_id", "");
            if (cardId.equals("guess")) {
                return PlatformServer.ok("data", part(batch(host, courses, page), false));
            }
            if (cardId.equals("latest")) {
                return PlatformServer.ok("data", part(courses(host, courses, courses.size() - BATCH, BATCH), false));
            }
            if (cardId.equals("tabs")) {
                return PlatformServer.ok("data", part(tab(host, server.list("categories"), courses, page), false));
            }
            if (cardId.equals("all")) {
                return PlatformServer.ok("data", part(courses(host, courses, page * PAGE, PAGE), (page + 1) * PAGE < courses.size()));
            }
            JsonArray cards = new JsonArray();
            cards.add(card("container-twoColumn", "recommend", header("推荐课程", null), courses(host, courses, 0, BATCH)));
            JsonArray icons = new JsonArray();
            for (JsonObject category : server.list("categories")) {
                JsonObject icon = cell("IconView", category.get("name").getAsString(),
                        train(category) ? "train" : "course_categories", category.get("id").getAsString());
                icon.addProperty("imgUrl", host + "/media/category-" + category.get("id").getAsString() + ".png");
                icon.getAsJsonObject("style").addProperty("textColor", "#333333");
                icons.add(icon);
            }
            cards.add(card("container-fourColumn", "categories", null, icons));
            JsonObject guide = cell("CornerBackgroundTextView", "平台使用指南", "internal_url", host + "/h5/app/protocol.html?type=guide");
            guide.addProperty("layoutHeight", 96);
            guide.addProperty("bgColor", "#E0F7F2");
            guide.addProperty("cornerRadius", 16);
            guide.addProperty("gravity", "center");
            guide.getAsJsonObject("style").addProperty("textColor", "#02A88B");
            JsonObject service = guide.deepCopy();
            service.addProperty("title", "服务协议");
            service.addProperty("businessData", host + "/h5/app/protocol.html?type=service");
            service.getAsJsonObject("style").addProperty("action", "external_url");
            JsonArray guides = new JsonArray();
            guides.add(guide);
            guides.add(service);
            cards.add(card("container-oneColumn", "guide", null, guides));
            cards.add(card("container-twoColumn", "guess", header("猜你喜欢", "换一批"), batch(host, courses, 0)));
            JsonObject latest = card("container-twoColumn", "latest", header("最新课程", null), new JsonArray());
            latest.addProperty("load", "home/page");
            cards.add(latest);
            cards.add(card("container-twoColumn", "tabs", header("分类课程", null), tab(host, server.list("categories"), courses, 0)));
            JsonObject all = card("container-twoColumn", "all", header("全部课程", null), courses(host, courses, 0, PAGE));
            all.addProperty("load", "home/page");
            all.addProperty("loadType", 1);
            all.addProperty("loaded", true);
            all.addProperty("hasMore", PAGE < courses.size());
            cards.add(all);
            return PlatformServer.ok("data", cards);
        });
    }

    /** Whether a category holds the training plans (sub-category 6131), as the category screen decides. */
    private static boolean train(JsonObject category) {
        return category.has("list") && category.getAsJsonArray("list").toString().contains("\"6131\"");
    }

    /** The batch-th set of BATCH courses, going round the list, starting after the recommended ones. */
    private static JsonArray batch(String host, List<JsonObject> courses, int batch) {
        JsonArray cells = new JsonArray();
        for (int i = 0; i < BATCH; i++) {
            cells.add(course(host, courses.get((BATCH + batch * BATCH + i) % courses.size())));
        }
        return cells;
    }

    /** A tab for each of the first two categories, the tab-th selected, then its first BATCH courses. */
    private static JsonArray tab(String host, List<JsonObject> categories, List<JsonObject> courses, int tab) {
        JsonArray cells = new JsonArray();
        for (int i = 0; i < 2; i++) {
            JsonObject cell = cell("CornerBackgroundTextView", categories.get(i).get("name").getAsString(), "switch_tab", String.valueOf(i));
            cell.addProperty("layoutHeight", 96);
            cell.addProperty("gravity", "center");
            cell.addProperty("bgColor", "#F5F5F5");
            cell.addProperty("selectedBgColor", "#03CCA9");
            cell.addProperty("selected", i == tab);
            cell.getAsJsonObject("style").addProperty("textColor", "#333333");
            cell.getAsJsonObject("style").addProperty("selectedTextColor", "#FFFFFF");
            cells.add(cell);
        }
        for (JsonElement sub : categories.get(tab).getAsJsonArray("list")) {
            for (JsonObject course : courses) {
                if (cells.size() < 2 + BATCH && course.get("categoryId").equals(sub.getAsJsonObject().get("id"))) {
                    cells.add(course(host, course));
                }
            }
        }
        return cells;
    }

    private static JsonArray courses(String host, List<JsonObject> courses, int from, int count) {
        JsonArray cells = new JsonArray();
        for (JsonObject course : courses.subList(Math.min(from, courses.size()), Math.min(from + count, courses.size()))) {
            cells.add(course(host, course));
        }
        return cells;
    }

    private static JsonObject course(String host, JsonObject course) {
        JsonObject cell = cell("CourseView", course.get("name").getAsString(), "course_info", course.get("id").getAsString());
        double price = course.get("price").getAsDouble();
        cell.addProperty("imgUrl", host + course.get("imageUrl").getAsString());
        cell.addProperty("price", price > 0 ? "¥" + price : "免费");
        cell.addProperty("count", course.get("plays").getAsInt() + "次学习");
        JsonObject style = cell.getAsJsonObject("style");
        style.addProperty("coverCornerRadius", 4);
        style.addProperty("titleTextColor", "#333333");
        style.addProperty("priceTextColor", "#E53935");
        style.addProperty("countTextColor", "#999999");
        return cell;
    }

    /** A card header; with a right item it brings the card's next batch. */
    private static JsonObject header(String title, String rightItemTitle) {
        JsonObject header = cell("CardHeaderView", title, rightItemTitle == null ? null : "refresh", null);
        if (rightItemTitle != null) {
            header.addProperty("rightItemTitle", rightItemTitle);
            header.getAsJsonObject("style").addProperty("rightItemTextColor", "#03CCA9");
        }
        JsonObject style = header.getAsJsonObject("style");
        style.addProperty("textSize", 17);
        style.addProperty("textColor", "#333333");
        style.addProperty("bottomLineHeight", 1);
        style.addProperty("bottomLineBgColor", "#EEEEEE");
        return header;
    }

    private static JsonObject cell(String type, String title, String action, String businessData) {
        JsonObject cell = new JsonObject();
        cell.addProperty("type", type);
        cell.addProperty("title", title);
        if (businessData != null) {
            cell.addProperty("businessData", businessData);
        }
        JsonObject style = new JsonObject();
        if (action != null) {
            style.addProperty("action", action);
        }
        cell.add("style", style);
        return cell;
    }

    private static JsonObject card(String type, String id, JsonObject header, JsonArray items) {
        JsonObject card = new JsonObject();
        card.addProperty("type", type);
        card.addProperty("id", id);
        if (header != null) {
            card.add("header", header);
        }
        card.add("items", items);
        return card;
    }

    private static JsonObject part(JsonArray items, boolean hasMore) {
        JsonObject part = new JsonObject();
        part.add("items", items);
        part.addProperty("hasMore", hasMore);
        return part;
    }
}
