package server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the platform's exam service (the examkit module's calls): the questions of an exam
 * from seed.json "examQuestions" (without their answers), and the score of submitted answers.
 */
public class ExamRoutes {

    public ExamRoutes(PlatformServer server) {
        JsonObject exams = server.data.getAsJsonObject("examQuestions");
        server.route("GET exam/questions", args -> {
            if (!exams.has(args.get("exam_id"))) {
                return PlatformServer.answer(1, "考试不存在");
            }
            JsonArray questions = new JsonArray();
            for (JsonElement e : exams.getAsJsonArray(args.get("exam_id"))) {
                JsonObject question = e.getAsJsonObject().deepCopy();
                question.remove("answer");
                questions.add(question);
            }
            return PlatformServer.ok("questions", questions);
        });
        // answers: "questionId:optionIndex" pairs, comma-separated; a question left out is wrong.
        server.route("POST exam/submit", args -> {
            String examId = args.get("exam_id");
            if (!exams.has(examId)) {
                return PlatformServer.answer(1, "考试不存在");
            }
            Map<String, String> answers = new HashMap<>();
            for (String pair : args.getOrDefault("answers", "").split(",")) {
                String[] parts = pair.split(":");
                if (parts.length == 2) {
                    answers.put(parts[0].trim(), parts[1].trim());
                }
            }
            JsonArray questions = exams.getAsJsonArray(examId);
            int correct = 0;
            for (JsonElement e : questions) {
                JsonObject question = e.getAsJsonObject();
                if (question.get("answer").getAsString().equals(answers.get(question.get("id").getAsString()))) {
                    correct++;
                }
            }
            int score = questions.size() == 0 ? 0 : 100 * correct / questions.size();
            server.examScores.computeIfAbsent(args.get("login_name") + "/" + examId,
                    key -> Collections.synchronizedList(new ArrayList<>())).add(score);
            return PlatformServer.ok("score", score);
        });
    }
}
