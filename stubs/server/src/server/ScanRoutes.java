package server;

import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Scan checks: a verify token is valid while it is in the face routes' scanTokens; a login QR
 * (http://host/qr/login?uuid=...) is first reported scanned (step=scan), then logged in by the
 * user who confirms it (step=login with login_name). QRs are issued only by a test's own call.
 */
public class ScanRoutes {

    /** The login QRs issued, by uuid, and whether the app reported each scanned. */
    private final Map<String, Boolean> loginQr = new ConcurrentHashMap<>();

    /** The login QRs whose session a user has logged in, by uuid. */
    public final Set<String> loggedInQr = ConcurrentHashMap.newKeySet();

    private final PlatformServer server;

    public ScanRoutes(PlatformServer server) {
        this.server = server;
        server.scan = this;
        server.route("POST scan/verifyToken", args -> server.face.scanTokens.contains(String.valueOf(args.get("token")))
                ? PlatformServer.ok() : PlatformServer.answer(1, "二维码已失效"));
        server.route("POST qr/login", args -> {
            String uuid = String.valueOf(args.get("uuid"));
            if (!loginQr.containsKey(uuid) || loggedInQr.contains(uuid)) {
                return PlatformServer.answer(1, "二维码已失效");
            }
            if ("scan".equals(args.get("step"))) {
                loginQr.put(uuid, true);
                return PlatformServer.ok();
            }
            String loginName = args.get("login_name");
            if (!"login".equals(args.get("step")) || !loginQr.get(uuid) || loginName == null || loginName.isEmpty()) {
                return PlatformServer.answer(1, "请重新扫码");
            }
            loggedInQr.add(uuid);
            return PlatformServer.ok();
        });
    }

    /** Issues a login QR and returns the text it holds. */
    public String issueLoginQr() {
        String uuid = UUID.randomUUID().toString();
        loginQr.put(uuid, false);
        return "http://127.0.0.1:" + server.port() + "/qr/login?uuid=" + uuid;
    }
}
