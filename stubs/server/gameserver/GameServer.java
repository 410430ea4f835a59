// Stand-in for the SDK's game server (the base URL HYGameConstants.SERVER_URL_USE points at): every
// path HYGameWebApi, the pay page (HYGameFunctionView) and the user-centre page (HYGameUserCenterView)
// use, kept in memory. Plain JDK (com.sun.net.httpserver), so it also runs alone:
//   mvn -B -q test-compile && java -cp target/test-classes gameserver.GameServer [port]
// Orders stay unpaid unless a test calls markPaid.
package gameserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class GameServer {
    public static final int PORT = 18080;
    private static GameServer shared;

    /** Server settings a test may change: device login protection, account registration open. */
    public volatile boolean deviceProtection = false;
    public volatile boolean accountRegisterOpen = true;
    /** A test's own reply for a path (such as a bad or error answer), given ahead of the server's. */
    public final Map<String, String> replies = new ConcurrentHashMap<>();

    static class User {
        String id, name, password, phone = "", identity = "0";
    }

    static class Order {
        String id, appOrderId, amount;
        boolean paid;
    }

    private final HttpServer server;
    private final SecureRandom random = new SecureRandom();
    private final Map<String, User> users = new HashMap<>();
    private final Map<String, User> codes = new HashMap<>();
    private final Map<String, User> tokens = new HashMap<>();
    private final Map<String, User> wxUsers = new HashMap<>();
    private final Map<String, String> sms = new HashMap<>();
    private final Map<String, Order> orders = new HashMap<>();
    private final Map<String, Map<String, String>> lastRequests = new HashMap<>();
    private int nextId = 10000;

    public GameServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    /** The one server on 127.0.0.1:18080 that all test classes share; started on first use. */
    public static synchronized GameServer shared() {
        if (shared == null) {
            try {
                shared = new GameServer(PORT);
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }
        return shared;
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : PORT;
        new GameServer(port);
        System.out.println("game server stand-in on http://127.0.0.1:" + port + "/");
    }

    public synchronized String lastSmsCode(String phone) {
        return sms.get(phone);
    }

    /** Marks an order paid, found by the server's order id or the game's own order id. */
    public synchronized void markPaid(String orderId) {
        for (Order o : orders.values()) {
            if (o.id.equals(orderId) || orderId.equals(o.appOrderId)) {
                o.paid = true;
            }
        }
    }

    /** The parameters of the last request to a path such as "data/heart", or null. */
    public synchronized Map<String, String> lastRequest(String path) {
        return lastRequests.get(path);
    }

    /** Adds an account (password in plain text, phone may be ""); returns its user id. */
    public synchronized String addUser(String name, String password, String phone) {
        User u = newUser(name, md5(password));
        u.phone = phone;
        return u.id;
    }

    private void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath().substring(1);
        Map<String, String> p = new HashMap<>();
        parse(ex.getRequestURI().getRawQuery(), p);
        parse(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8), p);
        String body;
        String type = "application/json;charset=UTF-8";
        synchronized (this) {
            lastRequests.put(path, p);
            body = answer(path, p);
        }
        if (body == null) {
            ex.sendResponseHeaders(404, -1);
            ex.close();
            return;
        }
        if (body.startsWith("<")) {
            type = "text/html;charset=UTF-8";
        }
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(200, bytes.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(bytes);
        }
    }

    private String answer(String path, Map<String, String> p) {
        if (replies.containsKey(path)) {
            return replies.get(path);
        }
        String phone = p.getOrDefault("phone", "");
        User u;
        switch (path) {
            case "":
                return "{\"ok\":\"1\"}";
            case "internal/checkDeviceLogin":
                return json("ok", deviceProtection ? "1" : "0");
            case "internal/checkPhoneIsBind":
                u = byNameOrPhone(p.get("username"));
                return u == null ? error("用户不存在") : json("phone", u.phone);
            case "internal/sendSms":
            case "oauth2/fastregisterphone":
            case "oauth2/fastLoginToken":
                if (!validPhone(phone)) {
                    return error("手机号码格式不正确");
                } else if (path.equals("oauth2/fastregisterphone") && byPhone(phone) != null) {
                    return error("该手机号已注册");
                } else if (path.equals("oauth2/fastLoginToken") && byPhone(phone) == null) {
                    return error("该手机号未注册");
                }
                sms.put(phone, String.format("%06d", random.nextInt(1000000)));
                return json("ok", "1");
            case "internal/checkPhoneToken":
                return checkSms(phone, p.get("token")) ? json("ok", "1") : error("验证码错误");
            case "interface/getTerms":
            case "data/install":
            case "data/create_role":
            case "data/login":
            case "data/level":
            case "data/heart":
            case "oauth2/logout":
                return json("ok", "1");
            case "oauth2/login":
                u = users.get(p.get("username"));
                return passwordOk(u, p.get("password")) ? json("code", newCode(u)) : error("用户名或密码错误");
            case "oauth2/phonelogin":
                u = byPhone(phone);
                if (u == null) {
                    return error("该手机号未注册");
                }
                return passwordOk(u, p.get("password")) ? json("code", newCode(u)) : error("用户名或密码错误");
            case "oauth2/fastPhoneLogin":
                u = byPhone(phone);
                if (u == null || !checkSms(phone, p.get("token"))) {
                    return error("验证码错误");
                }
                return json("code", newCode(u), "password", u.password);
            case "oauth2/weiXinLogin":
                return weiXinLogin(p.getOrDefault("code", ""));
            case "oauth2/token":
                u = codes.remove(p.get("code"));
                if (u == null) {
                    return error("invalid_grant");
                }
                String token = randomString(32);
                tokens.put(token, u);
                return json("access_token", token);
            case "user/me":
                u = tokens.get(p.get("access_token"));
                return u == null ? error("invalid_token")
                        : json("id", u.id, "name", u.name, "isbindphone", u.phone.isEmpty() ? "0" : "1", "isidentity", u.identity);
            case "oauth2/checkphone":
                return validPhone(phone) ? json("ok", "1") : error("手机号码格式不正确");
            case "oauth2/checkphoneregister":
                if (!validPhone(phone)) {
                    return error("手机号码格式不正确");
                }
                return byPhone(phone) == null ? json("ok", "1") : error("该手机号已注册");
            case "Oauth2/randomMember":
                String name;
                do {
                    name = "yx" + String.format("%08d", random.nextInt(100000000));
                } while (users.containsKey(name));
                return json("userName", name, "passWord", randomString(8));
            case "oauth2/register":
                String username = p.getOrDefault("username", "");
                if (!accountRegisterOpen) {
                    return json("error", "帐号注册已关闭，请使用手机注册", "state", "-1000");
                } else if (!username.matches("[A-Za-z0-9]{6,20}")) {
                    return json("error", "用户名格式不正确", "state", "-1001");
                } else if (users.containsKey(username)) {
                    return json("error", "用户名已存在", "state", "-1002");
                }
                u = newUser(username, p.get("password"));
                return json("ok", "1", "id", u.id, "username", u.name);
            case "oauth2/phoneregister":
                if (!validPhone(phone) || byPhone(phone) != null || users.containsKey(phone)) {
                    return error("该手机号已注册");
                } else if (!checkSms(phone, p.get("token"))) {
                    return error("验证码错误");
                }
                u = newUser(phone, p.get("password"));
                u.phone = phone;
                return json("ok", "1", "id", u.id, "username", u.name);
            case "oauth2/bind_username":
                u = users.get(p.get("username"));
                String newName = p.getOrDefault("bind_username", "");
                if (u == null) {
                    return error("用户不存在");
                } else if (users.containsKey(newName)) {
                    return error("用户名已存在");
                }
                users.remove(u.name);
                u.name = newName;
                u.password = p.get("bind_password");
                users.put(newName, u);
                return json("ok", "1");
            case "pay/create_order_new":
                u = tokens.get(p.get("access_token"));
                if (u == null) {
                    return error("invalid_token");
                }
                Order o = new Order();
                o.id = "SO" + (nextId++);
                o.appOrderId = p.get("app_order_id");
                o.amount = p.get("account");
                orders.put(o.id, o);
                return json("order_id", o.id);
            case "nordevik/unifiedCheck":
                Order order = orders.get(p.get("orderId"));
                if (order == null) {
                    return error("订单不存在");
                }
                return "{\"status\":" + (order.paid ? 201 : 200) + ",\"order_id\":\"" + order.id + "\",\"amount\":\"" + esc(order.amount) + "\"}";
            case "user/check_phone":
                u = tokens.get(p.get("access_token"));
                if (u == null) {
                    return error("invalid_token");
                }
                return u.phone.isEmpty() ? json("state", "0", "msg", "未绑定手机") : json("ok", "1", "phone", u.phone);
            case "user/identity":
                u = tokens.get(p.get("access_token"));
                if (u == null) {
                    return error("invalid_token");
                } else if (p.getOrDefault("name", "").trim().isEmpty() || !validIdentity(p.getOrDefault("identity", ""))) {
                    return error("姓名或身份证号码有误");
                }
                u.identity = "1";
                return json("ok", "1");
            case "center/index":
                u = tokens.get(p.get("access_token"));
                return page("用户中心", u == null ? "登录已失效" : "帐号：" + u.name,
                        "<button onclick=\"android.startTitle('{&quot;title&quot;:&quot;用户中心&quot;}')\">标题</button>"
                        + "<button onclick=\"android.startSwitchUser('{}')\">切换帐号</button>"
                        + "<button onclick=\"android.startLoginOut('{}')\">注销</button>"
                        + "<button onclick=\"android.startCallPhone('{&quot;phone&quot;:&quot;4000000000&quot;}')\">客服电话</button>");
            case "nordevik/index":
                Order shown = orders.get(p.get("orderId"));
                if (shown == null) {
                    return page("支付", "订单不存在", "");
                }
                String result = shown.paid ? "0" : "1";
                return page("支付", "订单 " + shown.id + " 金额 " + esc(shown.amount) + (shown.paid ? " 已支付" : " 未支付"),
                        "<button onclick=\"android.payResult('{&quot;code&quot;:&quot;" + result + "&quot;}')\">完成</button>");
            default:
                return null;
        }
    }

    /** A WeChat code names its WeChat user; a new one gets an account to bind (type 1). */
    private String weiXinLogin(String code) {
        if (code.isEmpty()) {
            return error("微信授权失败");
        }
        User u = wxUsers.get(code);
        if (u == null || u.password == null) {
            u = newUser("wx" + randomString(10), null);
            wxUsers.put(code, u);
            return json("type", "1", "id", u.id, "username", u.name, "password", "");
        }
        return json("type", "0", "id", u.id, "username", u.name, "password", u.password);
    }

    private User newUser(String name, String passwordMd5) {
        User u = new User();
        u.id = String.valueOf(nextId++);
        u.name = name;
        u.password = passwordMd5;
        users.put(name, u);
        return u;
    }

    private User byPhone(String phone) {
        for (User u : users.values()) {
            if (!u.phone.isEmpty() && u.phone.equals(phone)) {
                return u;
            }
        }
        return null;
    }

    private User byNameOrPhone(String name) {
        User u = users.get(name);
        return u != null ? u : byPhone(name);
    }

    /** Passwords are kept as upper-case MD5; a login may send the plain password or that MD5. */
    private boolean passwordOk(User u, String password) {
        return u != null && u.password != null && password != null
                && (u.password.equals(password) || u.password.equals(md5(password)));
    }

    private boolean checkSms(String phone, String token) {
        return token != null && token.equals(sms.get(phone));
    }

    private String newCode(User u) {
        String code = randomString(16);
        codes.put(code, u);
        return code;
    }

    static boolean validPhone(String phone) {
        return phone.matches("1[3-9][0-9]{9}");
    }

    /** Chinese resident ID: 17 digits and a check character (ISO 7064 MOD 11-2). */
    static boolean validIdentity(String id) {
        if (!id.matches("[0-9]{17}[0-9Xx]")) {
            return false;
        }
        int[] weights = {7, 9, 10, 5, 8, 4, 2, 1, 6, 3, 7, 9, 10, 5, 8, 4, 2};
        int sum = 0;
        for (int i = 0; i < 17; i++) {
            sum += (id.charAt(i) - '0') * weights[i];
        }
        return "10X98765432".charAt(sum % 11) == Character.toUpperCase(id.charAt(17));
    }

    private String randomString(int length) {
        String chars = "abcdefghijkmnpqrstuvwxyz23456789";
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < length; i++) {
            sb.append(chars.charAt(random.nextInt(chars.length())));
        }
        return sb.toString();
    }

    static String md5(String s) {
        try {
            StringBuilder sb = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8))) {
                sb.append(String.format("%02X", b & 0xff));
            }
            return sb.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static void parse(String query, Map<String, String> into) {
        if (query == null || query.isEmpty()) {
            return;
        }
        for (String pair : query.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                into.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
    }

    private static String page(String title, String text, String buttons) {
        return "<html><head><meta charset=\"utf-8\"><title>" + title + "</title></head><body><p>"
                + text + "</p>" + buttons + "</body></html>";
    }

    private static String error(String message) {
        return json("error", message);
    }

    private static String json(String... kv) {
        StringBuilder sb = new StringBuilder("{");
        for (int i = 0; i < kv.length; i += 2) {
            sb.append(i == 0 ? "" : ",").append('"').append(kv[i]).append("\":\"").append(esc(kv[i + 1])).append('"');
        }
        return sb.append('}').toString();
    }

    private static String esc(String s) {
        return s == null ? "" : s.replace("\\", "\\\\").replace("\"", "\\\"");
    }
}
