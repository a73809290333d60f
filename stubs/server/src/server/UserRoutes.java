package server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.imageio.ImageIO;

/**
 * The platform's accounts (seeded from seed.json "users"), kept in memory: sign in by login name or
 * mobile and password, or by a linked account's id without one; sign up with an SMS code; image codes
 * (an arithmetic captcha PNG, Base64, with the client's token put inside as the app strips it); SMS
 * codes per phone and purpose, which a test reads with {@link #smsCode}; password and mobile changes.
 * Passwords are kept as their MD5, upper case, the form in which a reset password arrives.
 */
public class UserRoutes {

    public final List<JsonObject> users = new CopyOnWriteArrayList<>();

    /** The answer of the last image code per client token. */
    private final Map<String, String> imageCodes = new ConcurrentHashMap<>();

    /** The last SMS code per phone + "/" + purpose. */
    private final Map<String, String> smsCodes = new ConcurrentHashMap<>();

    /** Phones whose reset-password SMS code was verified. */
    private final Set<String> verified = ConcurrentHashMap.newKeySet();

    private final Random random = new Random();
    private final PlatformServer server;

    public UserRoutes(PlatformServer server) {
        this.server = server;
        server.users = this;
        server.list("users").forEach(user -> users.add(user.deepCopy()));
        server.route("POST user/signIn", args -> {
            JsonObject user = byLogin(args.getOrDefault("login_name", ""));
            String password = args.getOrDefault("password", "");
            JsonObject caller = byId(args.getOrDefault("userId", ""));
            boolean linked = password.isEmpty() && user != null && caller != null && user.get("id").getAsString().equals(args.get("id"))
                    && links(caller, args.get("id"));
            if (user == null || !(linked || !password.isEmpty() && md5(password).equals(user.get("password").getAsString()))) {
                return PlatformServer.answer(1, "用户名或密码错误");
            }
            return PlatformServer.ok("data", view(user));
        });
        server.route("POST user/signUp", args -> {
            String phone = args.getOrDefault("login_name", "");
            if (byLogin(phone) != null) {
                return PlatformServer.answer(1, "该手机号已注册");
            }
            if (!takeSms(phone, "register", args.get("sms_code"))) {
                return PlatformServer.answer(1, "短信验证码错误");
            }
            JsonObject user = new JsonObject();
            user.addProperty("id", "u" + (2000 + users.size()));
            user.addProperty("loginName", phone);
            user.addProperty("mobile", phone);
            user.addProperty("nickName", args.get("nick_name"));
            user.addProperty("password", md5(args.getOrDefault("password", "")));
            user.addProperty("isGatherFace", 0);
            JsonObject self = new JsonObject();
            self.add("id", user.get("id"));
            self.addProperty("login_name", phone);
            JsonArray accounts = new JsonArray();
            accounts.add(self);
            user.add("accountList", accounts);
            users.add(user);
            return PlatformServer.ok("data", view(user));
        });
        server.route("POST user/verificationCode", args -> {
            String phone = args.getOrDefault("phone", "");
            if (!takeSms(phone, args.get("type"), args.get("code"))) {
                return PlatformServer.answer(1, "验证码错误");
            }
            verified.add(phone);
            return PlatformServer.ok();
        });
        server.route("POST user/resetPassword", args -> {
            JsonObject user = byLogin(args.getOrDefault("phone", ""));
            if (user == null || !verified.remove(args.get("phone"))) {
                return PlatformServer.answer(1, "请先验证手机号");
            }
            user.addProperty("password", args.get("password"));
            return PlatformServer.ok();
        });
        server.route("POST user/updatePassword", args -> {
            JsonObject user = byLogin(args.getOrDefault("login_name", ""));
            if (user == null || !md5(args.getOrDefault("old_password", "")).equals(user.get("password").getAsString())) {
                return PlatformServer.answer(1, "原密码错误");
            }
            user.addProperty("password", md5(args.getOrDefault("new_password", "")));
            return PlatformServer.ok("data", view(user));
        });
        for (String purpose : new String[]{"update_mobile", "bind"}) {
            server.route(purpose.equals("bind") ? "POST user/bindMobile" : "POST user/updateMobile", args -> change(args, user -> {
                String mobile = args.getOrDefault("mobile", "");
                if (byLogin(mobile) != null) {
                    return "该手机号已被使用";
                }
                if (!takeSms(mobile, purpose, args.get("sms_code"))) {
                    return "短信验证码错误";
                }
                user.addProperty("mobile", mobile);
                return null;
            }));
        }
        server.route("POST app/imageCode", args -> {
            int a = 1 + random.nextInt(9);
            int b = 1 + random.nextInt(9);
            imageCodes.put(args.getOrDefault("token", ""), String.valueOf(a + b));
            String png = Base64.getEncoder().encodeToString(captcha(a + "+" + b + "=?"));
            JsonObject code = new JsonObject();
            code.addProperty("code", png.substring(0, png.length() / 2) + args.getOrDefault("token", "") + png.substring(png.length() / 2));
            return PlatformServer.ok("data", code);
        });
        server.route("POST app/smsCode", args -> {
            String phone = args.getOrDefault("phone", "");
            String type = args.getOrDefault("type", "");
            String answer = imageCodes.remove(args.getOrDefault("token", ""));
            if (answer == null || !answer.equals(args.get("image_code"))) {
                return PlatformServer.answer(1, "图形验证码错误");
            }
            if (!phone.matches("1\\d{10}")) {
                return PlatformServer.answer(1, "手机号码不正确");
            }
            boolean known = byLogin(phone) != null;
            if (type.equals("resetPassword") != known) {
                return PlatformServer.answer(1, known ? "该手机号已被使用" : "该手机号未注册");
            }
            smsCodes.put(phone + "/" + type, String.format("%06d", random.nextInt(1000000)));
            return PlatformServer.ok("data", "");
        });
    }

    /** The last SMS code sent to phone for purpose (register, resetPassword, update_mobile, bind), as the phone shows it. */
    public String smsCode(String phone, String purpose) {
        return smsCodes.get(phone + "/" + purpose);
    }

    /** The answer of the last image code shown to the client with this token, as its user reads it. */
    public String imageCode(String token) {
        return imageCodes.get(token);
    }

    /** The user with this login name or mobile, or null. */
    public JsonObject byLogin(String login) {
        for (JsonObject user : users) {
            if (!login.isEmpty() && (login.equals(str(user, "loginName")) || login.equals(str(user, "mobile")))) {
                return user;
            }
        }
        return null;
    }

    public JsonObject byId(String id) {
        for (JsonObject user : users) {
            if (user.get("id").getAsString().equals(id)) {
                return user;
            }
        }
        return null;
    }

    /** The user as the app reads it: no password; face, real name, title and job type as the other routes keep them. */
    public JsonObject view(JsonObject user) {
        JsonObject view = user.deepCopy();
        view.remove("password");
        String id = user.get("id").getAsString();
        if (server.face.enrolled.contains(id)) {
            view.addProperty("isGatherFace", 1);
        }
        if (server.face.realNames.containsKey(id)) {
            view.addProperty("realName", server.face.realNames.get(id));
            view.addProperty("idCard", server.face.idCards.get(id));
        }
        view.addProperty("isUpdateTitle", server.profile.titles.containsKey(id));
        JsonObject jobType = server.find("jobTypes", server.profile.jobTypes.getOrDefault(str(user, "loginName"), ""));
        if (jobType != null) {
            view.add("jobTypeStr", jobType.get("name"));
        }
        return view;
    }

    /** A change of one user's data: answers why it is refused, or null once made. */
    public interface Change {
        String apply(JsonObject user);
    }

    /** Makes a change to the user that login_name names: answers the user, or why it is refused. */
    public Object change(Map<String, String> args, Change change) {
        JsonObject user = byLogin(args.getOrDefault("login_name", ""));
        if (user == null) {
            return PlatformServer.answer(1, "用户不存在");
        }
        String refused;
        synchronized (user) {
            refused = change.apply(user);
        }
        return refused != null ? PlatformServer.answer(1, refused) : PlatformServer.ok("data", view(user));
    }

    /** Whether account id is one of the user's linked accounts. */
    private static boolean links(JsonObject user, String id) {
        for (JsonElement account : user.getAsJsonArray("accountList")) {
            if (account.getAsJsonObject().get("id").getAsString().equals(id)) {
                return true;
            }
        }
        return false;
    }

    private boolean takeSms(String phone, String purpose, String code) {
        return code != null && smsCodes.remove(phone + "/" + purpose, code);
    }

    private static String str(JsonObject o, String key) {
        return o.has(key) && !o.get(key).isJsonNull() ? o.get(key).getAsString() : null;
    }

    static String md5(String text) throws Exception {
        byte[] hash = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
        return String.format("%032X", new BigInteger(1, hash));
    }

    private static byte[] captcha(String text) throws Exception {
        BufferedImage image = new BufferedImage(100, 40, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(Color.WHITE);
        g.fillRect(0, 0, 100, 40);
        g.setColor(Color.DARK_GRAY);
        g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, 24));
        g.drawString(text, 8, 30);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }
}
