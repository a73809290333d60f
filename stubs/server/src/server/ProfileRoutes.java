package server;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the platform's profile choices: titles (the seed's top "categories"), the tags a user
 * picks (from the seed's "tags") and job types (the seed's "jobTypes", pages of 10), kept per user
 * in memory.
 */
public class ProfileRoutes {

    /** Title id by user id. */
    public final Map<String, String> titles = new ConcurrentHashMap<>();

    /** Tags by login name. */
    public final Map<String, List<String>> tags = new ConcurrentHashMap<>();

    /** Job type id by login name. */
    public final Map<String, String> jobTypes = new ConcurrentHashMap<>();

    public ProfileRoutes(PlatformServer server) {
        server.route("GET user/title", args -> {
            JsonArray list = new JsonArray();
            for (JsonObject category : server.list("categories")) {
                JsonObject title = new JsonObject();
                title.add("id", category.get("id"));
                title.add("name", category.get("name"));
                list.add(title);
            }
            return PlatformServer.ok("data", list);
        });
        server.route("POST user/title", args -> {
            String title = args.getOrDefault("title", "");
            if (!title.isEmpty() && server.find("categories", title) == null) {
                return PlatformServer.answer(1, "身份不存在");
            }
            if (title.isEmpty()) {
                titles.remove(args.getOrDefault("user_id", ""));
            } else {
                titles.put(args.getOrDefault("user_id", ""), title);
            }
            return PlatformServer.ok();
        });
        server.route("POST user/tags", args -> {
            String login = args.getOrDefault("login_name", "");
            if (login.isEmpty()) {
                return PlatformServer.answer(1, "用户名不能为空");
            }
            List<String> chosen = Arrays.asList(args.getOrDefault("tags", "").split(","));
            for (String tag : chosen) {
                if (!tag.isEmpty() && !server.data.getAsJsonArray("tags").contains(new JsonPrimitive(tag))) {
                    return PlatformServer.answer(1, "标签不存在");
                }
            }
            tags.put(login, chosen);
            return PlatformServer.ok("data", user(server, args, login));
        });
        server.route("GET user/jobType", args -> {
            List<JsonObject> all = server.list("jobTypes");
            JsonObject page = new JsonObject();
            page.add("rows", PlatformServer.array(PlatformServer.page(all, args)));
            page.addProperty("total", all.size());
            return PlatformServer.ok("data", page);
        });
        server.route("POST user/jobType", args -> {
            String login = args.getOrDefault("login_name", "");
            JsonObject jobType = server.find("jobTypes", args.getOrDefault("job_type_id", ""));
            if (login.isEmpty()) {
                return PlatformServer.answer(1, "用户名不能为空");
            }
            if (jobType == null) {
                return PlatformServer.answer(1, "职业类型不存在");
            }
            jobTypes.put(login, jobType.get("id").getAsString());
            return PlatformServer.ok("data", user(server, args, login));
        });
    }

    /** The caller as the app knows it: the stored user, or its user id and login name with the job type chosen. */
    private JsonObject user(PlatformServer server, Map<String, String> args, String login) {
        JsonObject stored = server.users.byLogin(login);
        if (stored != null) {
            return server.users.view(stored);
        }
        JsonObject user = new JsonObject();
        JsonObject jobType = server.find("jobTypes", jobTypes.getOrDefault(login, ""));
        if (jobType != null) {
            user.add("jobTypeStr", jobType.get("name"));
        }
        user.addProperty("id", args.getOrDefault("user_id", ""));
        user.addProperty("loginName", login);
        user.addProperty("isUpdateTitle", titles.containsKey(args.getOrDefault("user_id", "")));
        return user;
    }
}
