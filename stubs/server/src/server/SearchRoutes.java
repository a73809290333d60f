package server;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

/**
 * The global search over the names of the seed's "courses", and the courses a user owns or keeps
 * among their favourites, 10 a page.
 */
public class SearchRoutes {

    private final PlatformServer server;

    public SearchRoutes(PlatformServer server) {
        this.server = server;
        server.route("GET home/search", args -> {
            String word = args.getOrDefault("word", "");
            JsonArray list = new JsonArray();
            for (JsonObject course : server.list("courses")) {
                if (!word.isEmpty() && course.get("name").getAsString().contains(word)) {
                    JsonObject item = new JsonObject();
                    item.add("id", course.get("id"));
                    item.add("title", course.get("name"));
                    item.addProperty("image", args.get("host") + course.get("imageUrl").getAsString());
                    list.add(item);
                }
            }
            return PlatformServer.ok("data", list);
        });
        server.route("GET user/course", args -> page(args, id -> server.courses.bought.contains(args.get("login_name") + "/" + id)));
        server.route("GET user/favor", args -> page(args, id -> server.comments.isFavor(args.get("login_name"), id)));
    }

    /** The page asked for (from 1) of the courses whose id passes, in the seed's order. */
    private JsonObject page(Map<String, String> args, Predicate<String> pass) {
        List<JsonObject> courses = new ArrayList<>();
        for (JsonObject course : server.list("courses")) {
            if (pass.test(course.get("id").getAsString())) {
                courses.add(course);
            }
        }
        JsonArray list = new JsonArray();
        for (JsonObject course : PlatformServer.page(courses, args)) {
            JsonObject item = new JsonObject();
            item.add("id", course.get("id"));
            item.add("name", course.get("name"));
            item.addProperty("imageUrl", args.get("host") + course.get("imageUrl").getAsString());
            list.add(item);
        }
        return PlatformServer.ok("data", list);
    }
}
