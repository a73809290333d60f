/*
 * Registers message and paper routes on the server. Categories come from the seed's "messages",
 * and reads sit in one in-memory set keyed by login name and message id, which unread() shares.
 * Listing a category flags each message as read or not, and marking a category read adds all of
 * its messages. Papers are filtered by type, paged ten at a time, and shown FINISHED once any
 * score exists for their exam.
 */
package server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the platform's message centre and the user's exam papers: the seed's "messages"
 * categories (each with its messages, newest first) with what each user has read, kept in memory;
 * the seed's "papers" with the user's status from the scores of the exams taken.
 */
public class MessageRoutes {

    /** Messages read, as loginName + "/" + messageId. */
    private final Set<String> read = ConcurrentHashMap.newKeySet();

    public MessageRoutes(PlatformServer server) {
        List<JsonObject> categories = server.list("messages");
        server.route("GET message/category", args -> {
            JsonArray list = new JsonArray();
            for (JsonObject category : categories) {
                JsonArray messages = category.getAsJsonArray("messages");
                int unread = 0;
                for (JsonElement message : messages) {
                    if (!read.contains(key(args, message))) {
                        unread++;
                    }
                }
                JsonObject item = new JsonObject();
                item.add("title", category.get("title"));
                item.add("type", category.get("type"));
                item.addProperty("count", messages.size());
                item.addProperty("newCount", unread);
                if (messages.size() > 0) {
                    item.add("content", messages.get(0).getAsJsonObject().get("content"));
                    item.add("time", messages.get(0).getAsJsonObject().get("time"));
                }
                list.add(item);
            }
            return PlatformServer.ok("data", list);
        });
        server.route("GET message/list", args -> {
            JsonObject category = find(categories, args.get("type"));
            if (category == null) {
                return PlatformServer.answer(1, "消息分类不存在");
            }
            JsonArray list = new JsonArray();
            for (JsonElement e : category.getAsJsonArray("messages")) {
                JsonObject message = e.getAsJsonObject().deepCopy();
                message.addProperty("read", read.contains(key(args, e)));
                list.add(message);
            }
            return PlatformServer.ok("data", list);
        });
        server.route("POST message/read", args -> {
            JsonObject category = find(categories, args.get("type"));
            if (category == null) {
                return PlatformServer.answer(1, "消息分类不存在");
            }
            for (JsonElement message : category.getAsJsonArray("messages")) {
                read.add(key(args, message));
            }
            return PlatformServer.ok();
        });
        // Pages of 10; a paper is FINISHED once the user has a score for its exam.
        server.route("GET paper/list", args -> {
            List<JsonObject> papers = new ArrayList<>();
            for (JsonObject paper : server.list("papers")) {
                if (paper.get("type").getAsString().equals(args.get("type"))) {
                    JsonObject row = paper.deepCopy();
                    row.addProperty("courseLogoUrl", args.get("host") + paper.get("courseLogoUrl").getAsString());
                    row.addProperty("userExamStatus", server.examScores.containsKey(
                            args.get("login_name") + "/" + paper.get("examId").getAsString()) ? "FINISHED" : "NOT_STARTED");
                    papers.add(row);
                }
            }
            JsonObject data = new JsonObject();
            data.add("rows", PlatformServer.array(PlatformServer.page(papers, args)));
            data.addProperty("total", papers.size());
            return PlatformServer.ok("data", data);
        });
    }

    /** How many messages loginName has not read. */
    public int unread(PlatformServer server, String loginName) {
        int unread = 0;
        for (JsonObject category : server.list("messages")) {
            for (JsonElement message : category.getAsJsonArray("messages")) {
                if (!read.contains(loginName + "/" + message.getAsJsonObject().get("id").getAsString())) {
                    unread++;
                }
            }
        }
        return unread;
    }

    private static String key(Map<String, String> args, JsonElement message) {
        return args.get("login_name") + "/" + message.getAsJsonObject().get("id").getAsString();
    }

    private static JsonObject find(List<JsonObject> categories, String type) {
        for (JsonObject category : categories) {
            if (category.get("type").getAsString().equals(type)) {
                return category;
            }
        }
        return null;
    }
}
