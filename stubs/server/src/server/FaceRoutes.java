package server;

import com.google.gson.JsonObject;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Face checks of the user the default args name (userId). Face comparison is a service no package
 * does: any non-empty image passes, an empty one is refused. The check during a course video answers
 * status 2 on the user's third failure in the same section, and then counts from naught again.
 */
public class FaceRoutes {

    /** The users whose face is enrolled. */
    public final Set<String> enrolled = ConcurrentHashMap.newKeySet();

    /** Real name and id card per user, as the real-name check sent them. */
    public final Map<String, String> realNames = new ConcurrentHashMap<>();
    public final Map<String, String> idCards = new ConcurrentHashMap<>();

    /** The QR tokens the platform issued; a scan verification must name one. */
    public final Set<String> scanTokens = ConcurrentHashMap.newKeySet();

    /** Failed video checks per userId + "/" + sectionId. */
    private final Map<String, Integer> videoFailures = new ConcurrentHashMap<>();

    public FaceRoutes(PlatformServer server) {
        server.face = this;
        server.route("POST face/verify", args -> noFace(args) ? refused() : PlatformServer.ok());
        server.route("POST face/add", args -> {
            if (noFace(args)) {
                return refused();
            }
            enrolled.add(args.get("userId"));
            return PlatformServer.ok();
        });
        server.route("POST face/realNameAuth", args -> {
            if (noFace(args)) {
                return refused();
            }
            realNames.put(args.get("userId"), args.get("realName"));
            idCards.put(args.get("userId"), args.get("idCard"));
            enrolled.add(args.get("userId"));
            return PlatformServer.ok();
        });
        server.route("POST face/videoVerify", args -> {
            if (!noFace(args)) {
                return PlatformServer.ok();
            }
            String key = args.get("userId") + "/" + args.get("sectionId");
            if (videoFailures.merge(key, 1, Integer::sum) < 3) {
                return refused();
            }
            videoFailures.remove(key);
            return PlatformServer.answer(2, "验证次数过多");
        });
        server.route("POST scan/verifyFace", args -> !scanTokens.contains(String.valueOf(args.get("token")))
                ? PlatformServer.answer(1, "二维码已失效") : noFace(args) ? refused() : PlatformServer.ok());
    }

    private static boolean noFace(Map<String, String> args) {
        String image = args.get("imageBase64");
        return image == null || image.isEmpty();
    }

    private static JsonObject refused() {
        return PlatformServer.answer(1, "未检测到人脸");
    }
}
