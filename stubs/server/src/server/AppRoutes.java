/*
 * Registers the app and account routes on the server when constructed. syncConfig records each
 * call's arguments and answers with the seed's tokenExpires and latestVersion, a deep copy that a
 * test may change. Each profile callback handed to server.users.change returns a message on bad
 * input, and null after it has edited the user object. Uploaded avatars stay in memory under the
 * user id and the upload count, for example "7-0.jpg" for the first upload, and are served back by
 * that name.
 */
package server;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the platform's app configuration and the account's own data: syncConfig hands out a
 * configuration token (its lifetime in seconds) and the latest version, from the seed's "app"; user
 * info counts the user's courses and unread messages; avatar, sex, platform, signature and nick name
 * changes go to the user store, and each answers the user.
 */
public class AppRoutes {

    /** Every syncConfig received: its arguments, in order. */
    public final List<Map<String, String>> syncs = Collections.synchronizedList(new ArrayList<>());

    /** The latest version offered; a test may raise it. */
    public final JsonObject latestVersion;

    /** Avatars uploaded, by file name. */
    public final Map<String, byte[]> avatars = new ConcurrentHashMap<>();

    public AppRoutes(PlatformServer server) {
        JsonObject app = server.data.getAsJsonObject("app");
        latestVersion = app.getAsJsonObject("latestVersion").deepCopy();
        server.route("POST app/syncConfig", args -> {
            syncs.add(args);
            JsonObject token = new JsonObject();
            token.add("expires", app.get("tokenExpires"));
            JsonObject data = new JsonObject();
            data.add("token", token);
            data.add("latestVersion", latestVersion);
            return PlatformServer.ok("data", data);
        });
        server.route("GET user/info", args -> {
            JsonObject user = server.users.byLogin(args.getOrDefault("login_name", ""));
            if (user == null) {
                return PlatformServer.answer(2, "登录已失效，请重新登录");
            }
            String login = user.get("loginName").getAsString();
            JsonObject count = new JsonObject();
            count.addProperty("course", server.courses.bought.stream().filter(k -> k.startsWith(login + "/")).count());
            count.addProperty("message", server.messages.unread(server, login));
            JsonObject data = new JsonObject();
            data.add("userInfo", server.users.view(user));
            data.add("count", count);
            return PlatformServer.ok("data", data);
        });
        server.route("GET user/avatar/*", args -> avatars.containsKey(args.get("path").substring(12))
                ? avatars.get(args.get("path").substring(12)) : PlatformServer.answer(1, "头像不存在"));
        server.route("POST user/avatar", args -> server.users.change(args, user -> {
            byte[] image = Base64.getDecoder().decode(args.getOrDefault("avatar", ""));
            if (image.length == 0) {
                return "头像不能为空";
            }
            String name = user.get("id").getAsString() + "-" + avatars.size() + ".jpg";
            avatars.put(name, image);
            user.addProperty("avatarUrl", args.get("host") + "/user/avatar/" + name);
            return null;
        }));
        server.route("POST user/sex", args -> server.users.change(args, user -> {
            String sex = args.getOrDefault("sex", "");
            if (!sex.equals("M") && !sex.equals("F")) {
                return "性别不正确";
            }
            user.addProperty("sex", sex);
            return null;
        }));
        server.route("POST user/platform", args -> server.users.change(args, user -> {
            String id = args.getOrDefault("platform_id", "");
            for (JsonElement platform : user.getAsJsonArray("platforms")) {
                if (platform.getAsJsonObject().get("platformId").getAsString().equals(id)) {
                    user.addProperty("activePlatform", id);
                    return null;
                }
            }
            return "平台不存在";
        }));
        server.route("POST user/signature", args -> server.users.change(args, user -> {
            String signature = args.getOrDefault("signature", "");
            if (signature.length() > 28) {
                return "个性签名不能超过28个字";
            }
            user.addProperty("signature", signature);
            return null;
        }));
        server.route("POST user/nickName", args -> server.users.change(args, user -> {
            String nickName = args.getOrDefault("nick_name", "");
            if (nickName.isBlank() || nickName.length() > 10) {
                return "昵称须为1到10个字";
            }
            user.addProperty("nickName", nickName);
            user.addProperty("isNeedUpdate", false);
            return null;
        }));
    }
}
