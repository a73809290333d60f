/*
 * Registers the plan routes and hooks itself into server.plans, so every answer derives from the
 * seed's "plans" and "planCourses" plus three in-memory stores: the courses each user added,
 * progress seconds and feedback. A user's selected courses are the plan's own list followed by
 * those they added. Adding a course is refused unless the plan is active for that user and the
 * course is in the plan's pool and not yet selected. Progress keeps the highest second reported
 * per user, plan and chapter, and a chapter is completed once that second reaches its "mm:ss"
 * length; a course's percent is completed chapters over all chapters, rounded down, so 2 of 3
 * gives 66. A plan passes its assessment only when every selected course is at 100 and each exam's
 * best score reaches its pass mark, while exam status is 0 with no scores, 2 once retries run out
 * and 1 otherwise, with a retest value of -1 meaning unlimited.
 */
package server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Training plans: each user's plans with their selected courses, progress and exams, from the seed's
 * "plans" and "planCourses". A plan is active only once a paid order or a test's own call put it in
 * the server's activatedPlans.
 */
public class PlanRoutes {

    private final PlatformServer server;

    /** Courses a user added to a plan, per loginName + "/" + planId. */
    private final Map<String, List<String>> added = new ConcurrentHashMap<>();

    /** The second reached per loginName + "/" + planId + "/" + chapterId. */
    public final Map<String, Integer> progress = new ConcurrentHashMap<>();

    /** Feedback the users sent, each the arguments of one report. */
    public final List<Map<String, String>> opinions = new ArrayList<>();

    public PlanRoutes(PlatformServer server) {
        this.server = server;
        server.plans = this;
        server.route("GET plan/list", args -> {
            JsonArray list = new JsonArray();
            for (JsonObject plan : server.list("plans")) {
                if (contains(plan.getAsJsonArray("users"), args.get("login_name"))) {
                    list.add(planEntity(args, plan));
                }
            }
            return PlatformServer.ok("data", list);
        });
        server.route("GET plan/info", args -> {
            JsonObject plan = server.find("plans", args.get("plan_id"));
            if (plan == null) {
                return PlatformServer.answer(1, "计划不存在");
            }
            JsonObject info = new JsonObject();
            info.addProperty("status", active(args, plan) ? 1 : 0);
            for (String key : new String[]{"tips", "select_tips", "show_price", "payMethod"}) {
                info.add(key, plan.get(key));
            }
            info.add("assessValue", plan.get("assess_value"));
            JsonArray courses = new JsonArray();
            for (String id : selected(args, plan)) {
                courses.add(courseEntity(args, plan, server.find("planCourses", id)));
            }
            info.add("courses", courses);
            if (plan.has("exams")) {
                JsonArray exams = new JsonArray();
                for (JsonElement e : plan.getAsJsonArray("exams")) {
                    exams.add(exam(args, e.getAsJsonObject()));
                }
                info.add("exams", exams);
            }
            return PlatformServer.ok("data", info);
        });
        server.route("GET plan/unselected", args -> {
            JsonObject plan = server.find("plans", args.get("plan_id"));
            if (plan == null) {
                return PlatformServer.answer(1, "计划不存在");
            }
            List<JsonObject> pool = new ArrayList<>();
            for (JsonElement id : plan.getAsJsonArray("pool")) {
                JsonObject course = server.find("planCourses", id.getAsString());
                String required = args.get("required");
                if (!selected(args, plan).contains(id.getAsString())
                        && (required == null || course.get("is_required").getAsBoolean() == Boolean.parseBoolean(required))) {
                    pool.add(course);
                }
            }
            sort(pool, "class_fee", args.get("fee_sort"));
            sort(pool, "class_hours", args.get("hour_sort"));
            JsonArray courses = new JsonArray();
            for (JsonObject course : PlatformServer.page(pool, args)) {
                courses.add(courseEntity(args, plan, course));
            }
            JsonObject info = new JsonObject();
            info.add("unselect_tips", plan.get("unselect_tips"));
            info.add("unselected_course", courses);
            return PlatformServer.ok("data", info);
        });
        server.route("POST plan/add_course", args -> {
            JsonObject plan = server.find("plans", args.get("plan_id"));
            if (plan == null) {
                return PlatformServer.answer(1, "计划不存在");
            }
            if (!active(args, plan)) {
                return PlatformServer.answer(1, "计划未激活");
            }
            String id = args.get("course_id");
            if (!contains(plan.getAsJsonArray("pool"), id) || selected(args, plan).contains(id)) {
                return PlatformServer.answer(1, "该课程不可添加");
            }
            added.computeIfAbsent(key(args), k -> new ArrayList<>()).add(id);
            return PlatformServer.ok();
        });
        server.route("GET plan/course", args -> {
            JsonObject plan = server.find("plans", args.get("plan_id"));
            JsonObject course = server.find("planCourses", args.get("course_id"));
            if (plan == null || course == null || !selected(args, plan).contains(args.get("course_id"))) {
                return PlatformServer.answer(1, "课程不存在");
            }
            JsonObject detail = new JsonObject();
            detail.add("name", course.get("name"));
            detail.addProperty("image_url", args.get("host") + course.get("image_url_s").getAsString());
            JsonObject teacher = new JsonObject();
            teacher.add("name", course.get("teacher"));
            detail.add("teacher", teacher);
            detail.add("duration", course.get("duration"));
            detail.add("desc", course.get("desc"));
            JsonArray chapters = new JsonArray();
            for (JsonElement e : course.getAsJsonArray("chapters")) {
                JsonObject chapter = e.getAsJsonObject().deepCopy();
                chapter.addProperty("video", args.get("host") + chapter.get("video").getAsString());
                Integer location = progress.get(key(args) + "/" + chapter.get("id").getAsString());
                JsonObject studyProgress = new JsonObject();
                if (location != null) {
                    studyProgress.addProperty("location", location);
                }
                studyProgress.addProperty("status", location == null ? "not attempted"
                        : location >= seconds(chapter) ? "completed" : "incomplete");
                chapter.add("study_progress", studyProgress);
                chapters.add(chapter);
            }
            detail.add("chapters", chapters);
            return PlatformServer.ok("data", detail);
        });
        server.route("POST plan/progress", args -> {
            JsonObject plan = server.find("plans", args.get("plan_id"));
            if (plan == null || !selected(args, plan).contains(args.get("course_id"))) {
                return PlatformServer.answer(1, "课程不存在");
            }
            progress.merge(key(args) + "/" + args.get("chapter_id"), Integer.parseInt(args.get("location")), Math::max);
            return PlatformServer.ok();
        });
        server.route("POST opinion", args -> {
            synchronized (opinions) {
                opinions.add(args);
            }
            return PlatformServer.ok();
        });
    }

    private JsonObject planEntity(Map<String, String> args, JsonObject plan) {
        Map<String, String> planArgs = new java.util.HashMap<>(args);
        planArgs.put("plan_id", plan.get("id").getAsString());
        JsonObject entity = new JsonObject();
        for (String key : new String[]{"id", "name", "end_at", "assess_value"}) {
            entity.add(key, plan.get(key));
        }
        entity.addProperty("image_url", args.get("host") + plan.get("image_url").getAsString());
        boolean active = active(planArgs, plan);
        entity.addProperty("status", active ? 1 : 0);
        if (active) {
            int done = 0;
            List<String> courses = selected(planArgs, plan);
            for (String id : courses) {
                done += percent(planArgs, server.find("planCourses", id)) == 100 ? 1 : 0;
            }
            entity.addProperty("plan_finish_progress", done + "/" + courses.size());
            boolean passed = done == courses.size();
            for (JsonElement e : plan.has("exams") ? plan.getAsJsonArray("exams") : new JsonArray()) {
                passed &= exam(planArgs, e.getAsJsonObject()).get("pass_status").getAsInt() == 1;
            }
            entity.addProperty("assess_status", passed ? "1" : "0");
        }
        return entity;
    }

    private JsonObject courseEntity(Map<String, String> args, JsonObject plan, JsonObject course) {
        JsonObject entity = new JsonObject();
        for (String key : new String[]{"id", "name", "class_hours", "class_fee", "is_required"}) {
            entity.add(key, course.get(key));
        }
        entity.addProperty("image_url_s", args.get("host") + course.get("image_url_s").getAsString());
        entity.addProperty("study_progress", (double) percent(args, course));
        return entity;
    }

    /** The share of a course's chapters completed, in percent. */
    private int percent(Map<String, String> args, JsonObject course) {
        JsonArray chapters = course.getAsJsonArray("chapters");
        int done = 0;
        for (JsonElement e : chapters) {
            Integer location = progress.get(key(args) + "/" + e.getAsJsonObject().get("id").getAsString());
            done += location != null && location >= seconds(e.getAsJsonObject()) ? 1 : 0;
        }
        return chapters.size() == 0 ? 0 : 100 * done / chapters.size();
    }

    /**
     * An exam with the user's best score: status 0 not taken, 1 may be taken again, 2 no tries
     * left.
     */
    private JsonObject exam(Map<String, String> args, JsonObject exam) {
        JsonObject entity = new JsonObject();
        for (String key : new String[]{"id", "name", "open_till", "duration", "pass_scores"}) {
            entity.add(key, exam.get(key));
        }
        List<Integer> scores = server.examScores.getOrDefault(args.get("login_name") + "/" + exam.get("id").getAsString(), new ArrayList<>());
        int best = scores.stream().max(Integer::compare).orElse(0);
        int retest = exam.get("retest").getAsInt();
        int remains = retest == -1 ? -1 : Math.max(0, retest - scores.size());
        entity.addProperty("score", best);
        entity.addProperty("pass_status", best >= exam.get("pass_scores").getAsInt() ? 1 : 0);
        entity.addProperty("retest_remains", remains);
        entity.addProperty("status", scores.isEmpty() ? 0 : remains == 0 ? 2 : 1);
        if (remains == 0) {
            entity.addProperty("reason", "考试次数已用完");
        }
        return entity;
    }

    private boolean active(Map<String, String> args, JsonObject plan) {
        return server.activatedPlans.contains(args.get("login_name") + "/" + plan.get("id").getAsString());
    }

    /** The plan's own courses, then those the user added. */
    private List<String> selected(Map<String, String> args, JsonObject plan) {
        List<String> ids = new ArrayList<>();
        for (JsonElement id : plan.getAsJsonArray("courses")) {
            ids.add(id.getAsString());
        }
        ids.addAll(added.getOrDefault(args.get("login_name") + "/" + plan.get("id").getAsString(), new ArrayList<>()));
        return ids;
    }

    private static String key(Map<String, String> args) {
        return args.get("login_name") + "/" + args.get("plan_id");
    }

    private static void sort(List<JsonObject> list, String field, String order) {
        if (order != null) {
            Comparator<JsonObject> by = Comparator.comparingDouble(o -> o.get(field).getAsDouble());
            list.sort("descend".equals(order) ? by.reversed() : by);
        }
    }

    /** A chapter's length in seconds, from its "mm:ss" duration. */
    private static int seconds(JsonObject chapter) {
        String[] parts = chapter.get("duration").getAsString().split(":");
        return Integer.parseInt(parts[0]) * 60 + Integer.parseInt(parts[1]);
    }

    private static boolean contains(JsonArray array, String id) {
        for (JsonElement e : array) {
            if (e.getAsString().equals(id)) {
                return true;
            }
        }
        return false;
    }
}
