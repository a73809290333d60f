/*
 * Keeps comments in the server's "comments" list and locks on that list for every read and write.
 * Favourites are keys in a concurrent set, which isFavor reads for course pages. comment/list
 * picks one course's comments, sorts them newest first by create_time and then pages them.
 * Removing a comment is refused unless login_name matches its author, and removing a favourite
 * always answers ok, even when the key was absent.
 */
package server;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Comments on courses, from the seed's "comments" and those users add, and each user's favourites.
 */
public class CommentRoutes {

    /** All comments, in the order they were made. */
    private final List<JsonObject> comments;

    /** Favourites, as loginName + "/" + type + "/" + id. */
    private final Set<String> favors = ConcurrentHashMap.newKeySet();

    public CommentRoutes(PlatformServer server) {
        comments = server.list("comments");
        server.route("GET comment/list", args -> {
            List<JsonObject> list = new ArrayList<>();
            synchronized (comments) {
                for (JsonObject comment : comments) {
                    if (comment.get("course_id").getAsString().equals(args.get("course_id"))) {
                        list.add(0, comment);
                    }
                }
            }
            // Newest first; of two made in the same second the later one
            list.sort(Comparator.comparing((JsonObject c) -> c.get("create_time").getAsString()).reversed());
            JsonArray items = new JsonArray();
            for (JsonObject comment : PlatformServer.page(list, args)) {
                JsonObject author = new JsonObject();
                author.add("login_name", comment.get("login_name"));
                author.add("name", comment.get("name"));
                JsonObject item = new JsonObject();
                item.add("id", comment.get("id"));
                item.add("content", comment.get("content"));
                item.add("create_time", comment.get("create_time"));
                item.add("author", author);
                items.add(item);
            }
            JsonObject data = new JsonObject();
            data.addProperty("count", list.size());
            data.add("list", items);
            return PlatformServer.ok("data", data);
        });
        server.route("POST comment/add", args -> {
            String loginName = args.getOrDefault("login_name", "");
            String content = args.getOrDefault("content", "");
            if (loginName.isEmpty()) {
                return PlatformServer.answer(2, "请先登录");
            }
            if (content.trim().isEmpty()) {
                return PlatformServer.answer(1, "评论内容不能为空");
            }
            JsonObject comment = new JsonObject();
            comment.addProperty("id", UUID.randomUUID().toString());
            comment.addProperty("course_id", args.get("course_id"));
            comment.addProperty("login_name", loginName);
            String nickName = args.getOrDefault("nick_name", "");
            comment.addProperty("name", nickName.isEmpty() ? loginName : nickName);
            comment.addProperty("content", content);
            comment.addProperty("create_time", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA).format(new Date()));
            synchronized (comments) {
                comments.add(comment);
            }
            return PlatformServer.ok();
        });
        server.route("POST comment/remove", args -> {
            synchronized (comments) {
                for (JsonObject comment : comments) {
                    if (comment.get("id").getAsString().equals(args.get("comment_id"))) {
                        if (!comment.get("login_name").getAsString().equals(args.get("login_name"))) {
                            return PlatformServer.answer(1, "只能删除自己的评论");
                        }
                        comments.remove(comment);
                        return PlatformServer.ok();
                    }
                }
            }
            return PlatformServer.answer(1, "评论不存在");
        });
        server.route("POST favor/add", args -> {
            if (args.getOrDefault("login_name", "").isEmpty() || !args.containsKey("id")) {
                return PlatformServer.answer(1, "收藏失败");
            }
            favors.add(args.get("login_name") + "/" + args.get("type") + "/" + args.get("id"));
            return PlatformServer.ok();
        });
        server.route("POST favor/remove", args -> {
            favors.remove(args.get("login_name") + "/" + args.get("type") + "/" + args.get("id"));
            return PlatformServer.ok();
        });
    }

    /** Whether the user keeps the course among their favourites. */
    public boolean isFavor(String loginName, String courseId) {
        return favors.contains(loginName + "/course/" + courseId);
    }
}
