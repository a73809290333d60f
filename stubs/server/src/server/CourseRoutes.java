/*
 * Registers the course routes and sets itself as server.courses so that other routes can read
 * ownership. course/list keeps a course when the category is empty, equal, or one character longer
 * than the category asked for: "2" matches "2" and "21" but not "213". A user owns a course
 * directly or through package_id. model recurses into a package's courses and passes the package
 * id only when the package is owned. Progress keeps the highest second reached, and a section
 * counts as finished within 5 seconds of its duration: with a duration of 300, a reach of 295 is
 * finished. study_time adds the seconds before it checks the limit, so seconds sent with a refused
 * report still count.
 */
package server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Courses from the seed's "courses": what each user bought (free join, a paid order or a test's
 * own call), where they got to in each section, their study time against the daily limit, and the
 * face checks opened while studying.
 */
public class CourseRoutes {

    private final PlatformServer server;

    /** Courses owned, as loginName + "/" + courseId. */
    public final Set<String> bought = ConcurrentHashMap.newKeySet();

    /** Owned courses whose time ran out, as loginName + "/" + courseId. */
    public final Set<String> expired = ConcurrentHashMap.newKeySet();

    /** The second reached per loginName + "/" + courseId + "/" + sectionId. */
    public final Map<String, Integer> progress = new ConcurrentHashMap<>();

    /** Seconds studied per user id, against the seed's "studyLimitSeconds". */
    public final Map<String, Integer> studyTime = new ConcurrentHashMap<>();

    /** Face checks opened, as userId + "/" + sectionId. */
    public final Set<String> faceChecks = ConcurrentHashMap.newKeySet();

    public CourseRoutes(PlatformServer server) {
        this.server = server;
        server.courses = this;
        server.route("GET course/category", args -> PlatformServer.ok("data", server.data.get("categories")));
        server.route("GET course/list", args -> {
            java.util.List<JsonObject> found = new java.util.ArrayList<>();
            String category = args.getOrDefault("category_id", "");
            for (JsonObject course : server.list("courses")) {
                String courseCategory = course.get("categoryId").getAsString();
                boolean isPackage = "package".equals(course.get("type").getAsString());
                if ((category.isEmpty() || courseCategory.equals(category) || courseCategory.startsWith(category) && courseCategory.length() == category.length() + 1)
                        && course.get("name").getAsString().contains(args.getOrDefault("word", ""))
                        && (args.getOrDefault("is_package", "").isEmpty() || isPackage == "1".equals(args.get("is_package")))) {
                    JsonObject row = new JsonObject();
                    for (String key : new String[]{"id", "name", "plays", "testHours", "orgName"}) {
                        row.add(key, course.get(key));
                    }
                    row.addProperty("imageUrl", args.get("host") + course.get("imageUrl").getAsString());
                    found.add(row);
                }
            }
            return PlatformServer.ok("data", PlatformServer.page(found, args));
        });
        server.route("GET course/info", args -> {
            JsonObject course = server.find("courses", args.get("course_id"));
            if (course == null) {
                return PlatformServer.answer(1, "课程不存在");
            }
            if (expired.contains(args.get("login_name") + "/" + args.get("course_id"))) {
                return PlatformServer.answer(2, "课程已过期");
            }
            return PlatformServer.ok("data", model(args, course));
        });
        server.route("POST course/join", args -> {
            JsonObject course = server.find("courses", args.get("course_id"));
            if (course == null) {
                return PlatformServer.answer(1, "课程不存在");
            }
            if (course.get("price").getAsDouble() > 0) {
                return PlatformServer.answer(1, "该课程需要购买");
            }
            bought.add(args.get("login_name") + "/" + args.get("course_id"));
            return PlatformServer.ok("data", "加入学习成功");
        });
        server.route("GET course/section", args -> {
            JsonObject section = section(server.find("courses", args.get("course_id")), args.get("section_id"));
            if (section == null) {
                return PlatformServer.answer(1, "章节不存在");
            }
            JsonObject info = new JsonObject();
            info.addProperty("videoUrl", args.get("host") + section.get("video").getAsString());
            info.add("timeList", section.has("timeList") ? section.get("timeList") : new JsonArray());
            info.add("questionTimeList", section.has("questionTimeList") ? section.get("questionTimeList") : new JsonArray());
            return PlatformServer.ok("data", info);
        });
        server.route("POST course/progress", args -> {
            String key = args.get("login_name") + "/" + args.get("course_id");
            if (!owns(args.get("login_name"), args.get("course_id"), args.get("package_id"))) {
                return PlatformServer.answer(1, "请先加入学习");
            }
            progress.merge(key + "/" + args.get("section_id"), Integer.parseInt(args.get("play_position")), Math::max);
            return PlatformServer.ok();
        });
        server.route("POST course/study_time", args -> {
            int total = studyTime.merge(args.get("user_id"), Integer.parseInt(args.get("study_time")), Integer::sum);
            if (total > server.data.get("studyLimitSeconds").getAsInt()) {
                return PlatformServer.answer(1, "今日学习时长已达上限，请明天再来");
            }
            return PlatformServer.ok();
        });
        server.route("POST course/take_start", args -> {
            if (section(server.find("courses", args.get("course_id")), args.get("section_id")) == null) {
                return PlatformServer.answer(1, "章节不存在");
            }
            faceChecks.add(args.get("user_id") + "/" + args.get("section_id"));
            return PlatformServer.ok();
        });
    }

    /** Whether the user owns the course, or the package it was opened from. */
    public boolean owns(String loginName, String courseId, String packageId) {
        return bought.contains(loginName + "/" + courseId)
                || packageId != null && !packageId.isEmpty() && bought.contains(loginName + "/" + packageId);
    }

    private JsonObject model(Map<String, String> args, JsonObject course) {
        String login = args.get("login_name");
        String id = course.get("id").getAsString();
        boolean owned = owns(login, id, args.get("package_id"));
        JsonObject model = new JsonObject();
        for (String key : new String[]{"id", "name", "type", "testHours", "teacher", "desc", "plays", "expiryDate", "relatedCount"}) {
            if (course.has(key)) {
                model.add(key, course.get(key));
            }
        }
        model.addProperty("imageUrl", args.get("host") + course.get("imageUrl").getAsString());
        if (course.has("preview")) {
            model.addProperty("preview", args.get("host") + course.get("preview").getAsString());
        }
        model.addProperty("currentPrice", course.get("price").getAsDouble());
        model.addProperty("isShowBuy", course.get("price").getAsDouble() > 0);
        model.addProperty("isBuy", owned);
        model.addProperty("isFavor", server.comments != null && server.comments.isFavor(login, id));
        model.addProperty("studyId", owned ? login + "-" + id : null);
        if (owned) {
            model.addProperty("userExpiryDate", course.has("expiryDate") ? course.get("expiryDate").getAsString() : "-1");
        }
        int done = 0;
        int total = 0;
        JsonArray chapters = new JsonArray();
        for (JsonElement c : course.has("chapters") ? course.getAsJsonArray("chapters") : new JsonArray()) {
            JsonObject chapter = c.getAsJsonObject().deepCopy();
            for (JsonElement s : chapter.getAsJsonArray("sections")) {
                JsonObject section = s.getAsJsonObject();
                section.addProperty("video", args.get("host") + section.get("video").getAsString());
                Integer reached = progress.get(login + "/" + id + "/" + section.get("id").getAsString());
                total++;
                if (reached != null) {
                    section.addProperty("studyTime", reached);
                    boolean finished = reached >= section.get("duration").getAsInt() - 5;
                    section.addProperty("studyStatus", finished ? "已学完" : "学习中");
                    done += finished ? 1 : 0;
                }
                section.remove("timeList");
                section.remove("questionTimeList");
            }
            chapters.add(chapter);
        }
        model.add("chapters", chapters);
        model.addProperty("res_count", total);
        model.addProperty("progressPercent", total == 0 ? 0.0 : (double) done / total);
        if (course.has("courses")) {
            JsonArray courses = new JsonArray();
            for (JsonElement child : course.getAsJsonArray("courses")) {
                Map<String, String> childArgs = new java.util.HashMap<>(args);
                childArgs.put("package_id", owned ? id : "");
                courses.add(model(childArgs, server.find("courses", child.getAsString())));
            }
            model.add("courses", courses);
        }
        return model;
    }

    private static JsonObject section(JsonObject course, String sectionId) {
        if (course == null || !course.has("chapters")) {
            return null;
        }
        for (JsonElement c : course.getAsJsonArray("chapters")) {
            for (JsonElement s : c.getAsJsonObject().getAsJsonArray("sections")) {
                if (s.getAsJsonObject().get("id").getAsString().equals(sectionId)) {
                    return s.getAsJsonObject();
                }
            }
        }
        return null;
    }
}
