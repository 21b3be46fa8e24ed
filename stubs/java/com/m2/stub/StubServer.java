/*
 * StubServer: a local stand-in for the game company's servers, used by the com.m2.motusdk
 * Robolectric tests and the example run. One JDK HttpServer on 127.0.0.1 plays
 *   - the address list      GET  /m2sdk.json
 *   - the FAQ pages         GET  /faq/ (gameprompt/..., feedback/...), /faqback/
 *   - the account server    POST /account/...
 *   - the BI server         POST /bi/receive/tkio/{install,startup,register,loggedin,event}
 *   - the charge server     POST /charge/google/pay
 *   - admin endpoints       /stub/... (what the game's own server or a tester would do)
 * Accounts, codes, bindings, orders and BI reports are kept in memory only; verification codes
 * are "sent" by printing "[stub] code <code> for <target> (type <type>)" to stdout.
 *
 * Contract (bodies are UTF-8 JSON; replies are JSON except the HTML FAQ pages; unknown path 404):
 *   /m2sdk.json          -> {m2_url, bi_url, charge_url, faq_url, faq_http} pointing here.
 *   /account/*           -> {"code":0,...} or {"code":n,"msg":reason}; a stale token gives
 *                           {"code":2,"msg":"please sign in again"}.
 *     getgameconfig      -> {"gameconfig":"<config as a string>"}
 *     getcode {phone|email,type}  type 1 login/bind phone, 5 phone pwd reset (bound only),
 *                                 7 bind email, 8 email pwd reset (bound only).
 *     register {username,password}          account of accounttype 8.
 *     newlogin {username,password,logintype,accounttype}  1 name+pwd, 2 phone+code,
 *                           3 guest id or "", 4 third party (accounttype 12 facebook, 5 google);
 *                           -> {accountid,token,username,accounttype,phone,email}; new token each time.
 *     getbindinfo, newbind (bindtype 1 name+pwd, 2 phone+code), bindemail, modifypwd,
 *     checkbind, changepwd (phone+type 5 code or email+type 8 code), checkrealname, addrealname.
 *   /bi/receive/tkio/*   -> {"status":0} when appid, context._deviceid (and for event "what") are
 *                           non-empty, the report is kept; else {"status":1,"msg":..}.
 *   /charge/google/pay {orderid,productid,purchasetoken} -> {"code":0} once per order made by
 *                           /stub/order with the same product; else {"code":1,"msg":..}.
 *   /stub/order {productid}, /stub/code?to=&type=, /stub/config {..}, /stub/reports?kind=,
 *   /stub/charged?orderid=, /stub/reset.
 * The game config starts from DEFAULT_CONFIG, merged with the JSON file named by the system
 * property stub.config (main() uses stubs/gameconfig.json or gameconfig.json when present).
 */
package com.m2.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public final class StubServer {

    static final String DEFAULT_CONFIG = "{\"loginlist\":[0,1,8,12,5],\"autologin\":0,\"useragr\":0,"
            + "\"realname\":0,\"bindemail\":1,\"paylist\":[],\"sharelist\":[]}";
    static final String[] BI_KINDS = {"install", "startup", "register", "loggedin", "event"};

    /** One account. name/password may be changed by binding; ext is the guest or third-party id. */
    static final class Account {
        String id, name, password, phone = "", email = "", ext = "", token = "";
        int type;
        boolean verified;
    }

    static final class Order {
        String productid, purchasetoken;
    }

    /** A refused request: becomes {"code":code,"msg":msg}. */
    static final class Fail extends RuntimeException {
        private static final long serialVersionUID = 1L;
        final int code;

        Fail(int code, String msg) {
            super(msg);
            this.code = code;
        }

        Fail(String msg) {
            this(1, msg);
        }
    }

    private static HttpServer server;
    private static int port;
    private static final SecureRandom RND = new SecureRandom();
    private static long nextId = 100001;

    private static final Map<String, Account> accounts = new LinkedHashMap<>();
    private static final Map<String, String> codes = new HashMap<>();   // "target|type" -> code
    private static final Map<String, Order> orders = new LinkedHashMap<>();
    private static final Map<String, List<JSONObject>> reports = new HashMap<>();
    private static JSONObject config;

    private StubServer() {
    }

    /** Starts the stub on 127.0.0.1:wanted (0 = any free port) once per class loader; returns the port. */
    public static synchronized int start(int wanted) {
        if (server != null) return port;
        HttpServer s;
        try {
            s = HttpServer.create(new InetSocketAddress("127.0.0.1", wanted), 0);
            reset();
        } catch (BindException e) {
            return wanted; // another instance (e.g. another class loader) already serves it
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        } catch (JSONException e) {
            throw new IllegalStateException("bad game config in stub.config", e);
        }
        s.createContext("/", StubServer::handle);
        s.start();
        server = s;
        port = s.getAddress().getPort();
        System.out.println("[stub] listening on http://127.0.0.1:" + port);
        return port;
    }

    public static void main(String[] args) throws Exception {
        if (System.getProperty("stub.config") == null) {
            for (String f : new String[]{"stubs/gameconfig.json", "gameconfig.json"}) {
                if (new File(f).isFile()) {
                    System.setProperty("stub.config", f);
                    break;
                }
            }
        }
        start(args.length > 0 ? Integer.parseInt(args[0]) : 18089);
        Thread.currentThread().join();
    }

    // ---------------------------------------------------------------- plumbing

    private static synchronized void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        String method = ex.getRequestMethod();
        try {
            if (method.equals("GET") && path.startsWith("/faq")) {
                String html = faq(path);
                if (html == null) send(ex, 404, "{\"msg\":\"not found\"}", false);
                else send(ex, 200, html, true);
                return;
            }
            Map<String, String> q = query(ex.getRequestURI().getRawQuery());
            String body = method.equals("POST") ? read(ex.getRequestBody()) : "";
            JSONObject reply;
            if (method.equals("POST") && path.startsWith("/account/")) {
                reply = account(path.substring("/account".length()), body);
            } else if (method.equals("POST") && path.startsWith("/bi/receive/tkio/")) {
                reply = bi(path.substring("/bi/receive/tkio/".length()), body);
            } else if (method.equals("POST") && path.equals("/charge/google/pay")) {
                reply = guarded(body, StubServer::charge);
            } else {
                reply = other(method + " " + path, q, body);
            }
            if (reply == null) send(ex, 404, "{\"msg\":\"not found\"}", false);
            else send(ex, 200, reply.toString(), false);
        } catch (Exception e) {
            send(ex, 500, "{\"msg\":" + JSONObject.quote(String.valueOf(e)) + "}", false);
        }
    }

    private static void send(HttpExchange ex, int status, String text, boolean html) throws IOException {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type",
                (html ? "text/html" : "application/json") + "; charset=utf-8");
        ex.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        byte[] chunk = new byte[4096];
        for (int n; (n = in.read(chunk)) > 0; ) buf.write(chunk, 0, n);
        return new String(buf.toByteArray(), StandardCharsets.UTF_8);
    }

    private static Map<String, String> query(String raw) throws IOException {
        Map<String, String> q = new HashMap<>();
        if (raw == null) return q;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq < 0) q.put(URLDecoder.decode(pair, "UTF-8"), "");
            else q.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"),
                    URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
        }
        return q;
    }

    private static JSONObject parse(String body) {
        try {
            return body.trim().isEmpty() ? new JSONObject() : new JSONObject(body);
        } catch (JSONException e) {
            throw new Fail("bad request: body is not a JSON object");
        }
    }

    interface Op {
        JSONObject run(JSONObject in) throws JSONException;
    }

    /** Runs op on the parsed body, turning a Fail into {"code":n,"msg":..}. */
    private static JSONObject guarded(String body, Op op) throws JSONException {
        try {
            return op.run(parse(body));
        } catch (Fail f) {
            return new JSONObject().put("code", f.code).put("msg", f.getMessage());
        }
    }

    private static JSONObject ok() throws JSONException {
        return new JSONObject().put("code", 0);
    }

    // ---------------------------------------------------------------- address list, FAQ, admin

    private static String base() {
        return "http://127.0.0.1:" + port;
    }

    private static String faq(String path) {
        if (path.startsWith("/faq/gameprompt/")) {
            return page("User agreement", "<h1>User agreement</h1><p>By playing you accept the terms "
                    + "of service and the privacy policy of this game.</p>");
        }
        if (path.startsWith("/faq/feedback/")) {
            return page("Feedback", "<h1>Feedback</h1><form><textarea name=\"text\"></textarea>"
                    + "<button type=\"submit\">Send</button></form>");
        }
        if (path.equals("/faq/") || path.equals("/faqback/")) {
            return page("FAQ", "<h1>FAQ</h1><p>Stub help pages.</p>");
        }
        return null;
    }

    private static String page(String title, String content) {
        return "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + title
                + "</title></head><body>" + content + "</body></html>";
    }

    private static JSONObject other(String route, Map<String, String> q, String body) throws Exception {
        switch (route) {
            case "GET /m2sdk.json":
                return new JSONObject().put("m2_url", base() + "/account").put("bi_url", base() + "/bi")
                        .put("charge_url", base() + "/charge").put("faq_url", base() + "/faq/")
                        .put("faq_http", base() + "/faqback/");
            case "POST /stub/order": {
                String product = parse(body).optString("productid", "");
                String id = "order" + (nextId++);
                Order o = new Order();
                o.productid = product;
                orders.put(id, o);
                return new JSONObject().put("orderid", id).put("productid", product);
            }
            case "GET /stub/code": {
                String code = codes.get(q.get("to") + "|" + q.get("type"));
                return new JSONObject().put("code", code == null ? "" : code);
            }
            case "POST /stub/config":
                merge(config, parse(body));
                return config;
            case "GET /stub/reports": {
                List<JSONObject> list = reports.get(q.get("kind"));
                return new JSONObject().put("reports", list == null ? new JSONArray() : new JSONArray(list));
            }
            case "GET /stub/charged": {
                Order o = orders.get(q.get("orderid"));
                return new JSONObject().put("charged", o != null && o.purchasetoken != null);
            }
            case "POST /stub/reset":
                reset();
                return ok();
            default:
                return null;
        }
    }

    private static void reset() throws IOException, JSONException {
        accounts.clear();
        codes.clear();
        orders.clear();
        reports.clear();
        for (String kind : BI_KINDS) reports.put(kind, new ArrayList<JSONObject>());
        config = new JSONObject(DEFAULT_CONFIG);
        String file = System.getProperty("stub.config");
        if (file != null && !file.isEmpty()) {
            merge(config, new JSONObject(new String(Files.readAllBytes(new File(file).toPath()),
                    StandardCharsets.UTF_8)));
        }
    }

    private static void merge(JSONObject into, JSONObject from) throws JSONException {
        for (Iterator<String> it = from.keys(); it.hasNext(); ) {
            String key = it.next();
            into.put(key, from.get(key));
        }
    }

    // ---------------------------------------------------------------- BI and charge servers

    private static JSONObject bi(String kind, String body) throws JSONException {
        if (!reports.containsKey(kind)) return null;
        String why;
        JSONObject in = null;
        try {
            in = new JSONObject(body);
            JSONObject ctx = in.optJSONObject("context");
            if (!(in.opt("appid") instanceof String) || in.getString("appid").isEmpty()) why = "missing appid";
            else if (ctx == null) why = "missing context";
            else if (ctx.optString("_deviceid", "").isEmpty()) why = "missing context._deviceid";
            else if (kind.equals("event") && in.optString("what", "").isEmpty()) why = "missing what";
            else why = null;
        } catch (JSONException e) {
            why = "body is not a JSON object";
        }
        if (why != null) return new JSONObject().put("status", 1).put("msg", why);
        reports.get(kind).add(in);
        return new JSONObject().put("status", 0);
    }

    private static JSONObject charge(JSONObject in) throws JSONException {
        Order o = orders.get(in.optString("orderid", ""));
        if (o == null) throw new Fail("unknown order");
        if (!o.productid.equals(in.optString("productid", ""))) throw new Fail("product does not match the order");
        String token = in.optString("purchasetoken", "");
        if (token.isEmpty()) throw new Fail("missing purchase token");
        if (o.purchasetoken != null) throw new Fail("order already charged");
        o.purchasetoken = token;
        return ok();
    }

    // ---------------------------------------------------------------- account server

    private static JSONObject account(String op, String body) throws JSONException {
        switch (op) {
            case "/getgameconfig":
                return guarded(body, in -> ok().put("gameconfig", config.toString()));
            case "/getcode":
                return guarded(body, StubServer::getCode);
            case "/register":
                return guarded(body, StubServer::register);
            case "/newlogin":
                return guarded(body, StubServer::login);
            case "/getbindinfo":
                return guarded(body, in -> {
                    Account a = auth(in);
                    return ok().put("accounttype", a.type).put("username", a.password != null ? a.name : "")
                            .put("phone", a.phone).put("email", a.email);
                });
            case "/newbind":
                return guarded(body, StubServer::bind);
            case "/bindemail":
                return guarded(body, StubServer::bindEmail);
            case "/modifypwd":
                return guarded(body, in -> {
                    Account a = byName(in.optString("username", ""));
                    if (a == null || a.password == null || !a.password.equals(in.optString("password", ""))) {
                        throw new Fail("wrong account or password");
                    }
                    a.password = nonEmpty(in.optString("newpassword", ""), "empty new password");
                    return ok();
                });
            case "/checkbind":
                return guarded(body, in -> {
                    Account a = byName(in.optString("username", ""));
                    if (a == null) throw new Fail("account not found");
                    return ok().put("phone", a.phone).put("email", a.email);
                });
            case "/changepwd":
                return guarded(body, StubServer::changePwd);
            case "/checkrealname":
                return guarded(body, in -> ok().put("realname", auth(in).verified ? 1 : 0));
            case "/addrealname":
                return guarded(body, in -> {
                    Account a = auth(in);
                    nonEmpty(in.optString("name", ""), "empty name");
                    if (!in.optString("idcard", "").matches("[0-9]{17}[0-9X]")) throw new Fail("invalid id card");
                    a.verified = true;
                    return ok();
                });
            default:
                return null;
        }
    }

    private static JSONObject getCode(JSONObject in) throws JSONException {
        int type = in.optInt("type", -1);
        String target = type == 1 || type == 5 ? in.optString("phone", "")
                : type == 7 || type == 8 ? in.optString("email", "") : null;
        if (target == null) throw new Fail("unknown code type");
        nonEmpty(target, type == 7 || type == 8 ? "empty email" : "empty phone");
        if (type == 5 && byPhone(target) == null) throw new Fail("phone not bound");
        if (type == 8 && byEmail(target) == null) throw new Fail("email not bound");
        String code = String.format("%06d", RND.nextInt(1000000));
        codes.put(target + "|" + type, code);
        System.out.println("[stub] code " + code + " for " + target + " (type " + type + ")");
        return ok();
    }

    private static JSONObject register(JSONObject in) throws JSONException {
        String name = nonEmpty(in.optString("username", ""), "empty account name");
        String pwd = nonEmpty(in.optString("password", ""), "empty password");
        if (byName(name) != null) throw new Fail("account exists");
        Account a = create(8, name);
        a.password = pwd;
        return ok();
    }

    private static JSONObject login(JSONObject in) throws JSONException {
        String user = in.optString("username", "");
        String pwd = in.optString("password", "");
        Account a;
        switch (in.optInt("logintype", -1)) {
            case 1:
                a = byName(user);
                if (a == null || a.password == null || !a.password.equals(pwd)) {
                    throw new Fail("wrong account or password");
                }
                break;
            case 2:
                nonEmpty(user, "empty phone");
                useCode(user, 1, pwd);
                a = byPhone(user);
                if (a == null) {
                    a = create(1, user);
                    a.phone = user;
                }
                break;
            case 3:
                a = user.isEmpty() ? null : byExt(0, user);
                if (a == null) {
                    String gid = "g" + (nextId++);
                    a = create(0, gid);
                    a.ext = gid;
                }
                break;
            case 4: {
                int type = in.optInt("accounttype", -1);
                if (type != 12 && type != 5) throw new Fail("unsupported third-party account type");
                nonEmpty(user, "empty third-party user id");
                a = byExt(type, user);
                if (a == null) {
                    a = create(type, user);
                    a.ext = user;
                }
                break;
            }
            default:
                throw new Fail("unknown login type");
        }
        a.token = UUID.randomUUID().toString().replace("-", "");
        return ok().put("accountid", a.id).put("token", a.token).put("username", a.name)
                .put("accounttype", a.type).put("phone", a.phone).put("email", a.email);
    }

    private static JSONObject bind(JSONObject in) throws JSONException {
        Account a = auth(in);
        String user = in.optString("username", "");
        String pwd = in.optString("password", "");
        switch (in.optInt("bindtype", -1)) {
            case 1: {
                if (a.password != null) throw new Fail("account already has a name and password");
                nonEmpty(user, "empty account name");
                nonEmpty(pwd, "empty password");
                Account other = byName(user);
                if (other != null && other != a) throw new Fail("account exists");
                a.name = user;
                a.password = pwd;
                return ok();
            }
            case 2: {
                nonEmpty(user, "empty phone");
                useCode(user, 1, pwd);
                Account other = byPhone(user);
                if (other != null && other != a) throw new Fail("phone bound to another account");
                if (!a.phone.isEmpty()) throw new Fail("account already has a phone");
                a.phone = user;
                return ok();
            }
            default:
                throw new Fail("unknown bind type");
        }
    }

    private static JSONObject bindEmail(JSONObject in) throws JSONException {
        Account a = auth(in);
        if (a.password == null || !a.name.equals(in.optString("username", ""))
                || !a.password.equals(in.optString("password", ""))) {
            throw new Fail("wrong account or password");
        }
        String email = nonEmpty(in.optString("email", ""), "empty email");
        useCode(email, 7, in.optString("code", ""));
        Account other = byEmail(email);
        if (other != null && other != a) throw new Fail("email bound to another account");
        a.email = email;
        return ok();
    }

    private static JSONObject changePwd(JSONObject in) throws JSONException {
        Account a = byName(in.optString("username", ""));
        if (a == null) throw new Fail("account not found");
        String pwd = nonEmpty(in.optString("password", ""), "empty password");
        String phone = in.optString("phone", "");
        String email = in.optString("email", "");
        if (!phone.isEmpty()) {
            if (!phone.equals(a.phone)) throw new Fail("phone not bound to this account");
            useCode(phone, 5, in.optString("code", ""));
        } else if (!email.isEmpty()) {
            if (!email.equals(a.email)) throw new Fail("email not bound to this account");
            useCode(email, 8, in.optString("code", ""));
        } else {
            throw new Fail("phone or email required");
        }
        a.password = pwd;
        return ok();
    }

    // ---------------------------------------------------------------- helpers

    private static Account create(int type, String name) {
        Account a = new Account();
        a.id = String.valueOf(nextId++);
        a.type = type;
        a.name = name;
        accounts.put(a.id, a);
        return a;
    }

    /** The account named by accountid whose current token is the one sent, else code 2. */
    private static Account auth(JSONObject in) {
        Account a = accounts.get(in.optString("accountid", ""));
        if (a == null || a.token.isEmpty() || !a.token.equals(in.optString("token", ""))) {
            throw new Fail(2, "please sign in again");
        }
        return a;
    }

    /** Consumes the pending code for (target, type) when it equals the one sent, else fails. */
    private static void useCode(String target, int type, String code) {
        String key = target + "|" + type;
        if (code.isEmpty() || !code.equals(codes.get(key))) throw new Fail("wrong code");
        codes.remove(key);
    }

    private static String nonEmpty(String s, String msg) {
        if (s.isEmpty()) throw new Fail(msg);
        return s;
    }

    private static Account byName(String name) {
        for (Account a : accounts.values()) if (a.name.equals(name)) return a;
        return null;
    }

    private static Account byPhone(String phone) {
        for (Account a : accounts.values()) if (!phone.isEmpty() && a.phone.equals(phone)) return a;
        return null;
    }

    private static Account byEmail(String email) {
        for (Account a : accounts.values()) if (!email.isEmpty() && a.email.equals(email)) return a;
        return null;
    }

    private static Account byExt(int type, String ext) {
        for (Account a : accounts.values()) if (a.type == type && a.ext.equals(ext)) return a;
        return null;
    }
}
