// Stands in for the cloud account server that util.NinjaLockApi calls.
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.*;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Stand-in for the NinjaLock account server, the cloud service that util.NinjaLockApi calls.
 * A real HTTP server on loopback: each call is POST /&lt;method&gt; with a JSON body (header
 * "Authorization: Bearer &lt;token&gt;" after login), answered {"code": 0 or an error code, "data": ...};
 * GET serves the files it holds (the web pages, /files/firmware/TYPE-version.zip, /files/images/...).
 * It keeps accounts, locks, rights, logs, notices and keys in memory. What the real server sends by
 * SMS or mail is printed here and kept in {@link #outbox}.
 * Start: java server.AccountServer [port, default 8080] [folder of firmware files TYPE-version.zip]
 */
public final class AccountServer {
    static final int INVALID_ID_OR_PASSWORD = 10000001, NOT_FOUND = 10000002, INVALID_PASSCODE = 10000003,
            NOT_LOGGED_IN = 10000004, NO_RIGHT = 10000005, ALREADY_USED = 10000006, TRIAL_LOCKED = 10000021,
            TRIAL_LIMIT_EXCEEDED = 10000022, LAST_OWNER = 10000031, ALREADY_INVITED = 10000101, REGISTERED = 220;
    static final List<String> COMMANDS = List.of("READ_PWD_SEED", "READ_STATUS", "LOCK", "UNLOCK", "AUTOLOCK",
            "LEFT_LOCK_MODE", "RIGHT_LOCK_MODE", "OPEN_WIFI", "CLOSE_WIFI", "IP", "PORT", "SSID", "KEY", "SET_BT_NAME",
            "SET_BT_PWD", "LOCKDEGREE");
    static final SecureRandom RANDOM = new SecureRandom();

    /** Last passcode sent to each phone number or mail address. */
    public final Map<String, String> outbox = new ConcurrentHashMap<>();
    /** Files served under /files/ (firmware/TYPE-version.zip, images/lock|user&lt;id&gt;.jpg) and the web pages. */
    public final Map<String, byte[]> files = new ConcurrentHashMap<>();
    /** App release and maintenance notice: minVersionCode, version, onSale, onPreparing, isMaintenance, title, body. */
    public final Map<String, Object> conf = new ConcurrentHashMap<>(Map.of("minVersionCode", 0, "isMaintenance", false));
    /** Factory key of every keypad (its key 1) and first password of every type-1 lock. */
    public final String factoryKey = random(16);
    final Map<String, Object> hardware = new HashMap<>();
    /** Accounts, locks and keypads by id; the operator makes a lock an entrance here (isEntrance, inhibitRemoteOperation). */
    public final Map<Integer, Map<String, Object>> users = new HashMap<>(), locks = new HashMap<>(), keypads = new HashMap<>();
    final List<Map<String, Object>> relations = new ArrayList<>(), logs = new ArrayList<>(), notices = new ArrayList<>();
    final Map<String, Integer> sessions = new HashMap<>();
    final Map<String, Map<String, Object>> temps = new HashMap<>();
    final Map<String, Code> codes = new HashMap<>();
    final Map<String, String> keys = new HashMap<>();
    final Set<String> keyboxUsers = ConcurrentHashMap.newKeySet();
    final HttpServer http;
    int ids;

    static final class Code { String code; int tries, issued; }

    static final class Fail extends RuntimeException { final int code; Fail(int code) { this.code = code; } }

    record Req(Map<String, Object> b, String token, Integer uid, String base) {
        Object get(String key) { return b.get(key); }
        String str(String key) { return (String) b.get(key); }
        int num(String key) { return b.get(key) instanceof Number n ? n.intValue() : b.get(key) == null ? 0 : Integer.parseInt(str(key)); }
        boolean has(String key) { return b.get(key) != null; }
    }

    public AccountServer(int port) throws IOException {
        for (String page : List.of("eula", "faq", "keypad_cycle_password")) {
            files.put(page + ".html", ("<html><body><h1>NinjaLock " + page.replace('_', ' ')
                    + "</h1><p>Page of the account server stand-in.</p></body></html>").getBytes(StandardCharsets.UTF_8));
        }
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.createContext("/", this::exchange);
        http.start();
    }

    public static void main(String[] args) throws IOException {
        AccountServer server = new AccountServer(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        for (File file : args.length > 1 ? new File(args[1]).listFiles() : new File[0]) {
            server.files.put("firmware/" + file.getName(), Files.readAllBytes(file.toPath()));
        }
        System.out.println("NinjaLock account server stand-in at " + server.url());
    }

    public String url() { return "http://localhost:" + http.getAddress().getPort() + "/"; }

    public void stop() { http.stop(0); }

    /** One exchange; the default executor runs them one at a time, so the store needs no locks. */
    @SuppressWarnings("unchecked")
    void exchange(HttpExchange x) throws IOException {
        String path = x.getRequestURI().getPath().substring(1), auth = x.getRequestHeaders().getFirst("Authorization");
        byte[] out = files.get(path.replaceFirst("^files/", ""));
        if (x.getRequestMethod().equals("POST")) {
            Map<String, Object> reply = map("code", 0);
            try {
                String token = auth == null ? null : auth.replace("Bearer ", "");
                reply.put("data", call(path, new Req((Map<String, Object>) new Json(new String(x.getRequestBody().readAllBytes(),
                        StandardCharsets.UTF_8)).value(), token, token == null ? null : sessions.get(token),
                        "http://" + x.getRequestHeaders().getFirst("Host") + "/")));
            } catch (RuntimeException e) {
                reply.put("code", e instanceof Fail f ? f.code : 500);
                if (!(e instanceof Fail)) e.printStackTrace();
            }
            out = json(reply).getBytes(StandardCharsets.UTF_8);
        }
        x.sendResponseHeaders(out == null ? 404 : 200, out == null ? -1 : out.length);
        if (out != null) x.getResponseBody().write(out);
        x.close();
    }

    /** The dispatch table: one case per method NinjaLockApi calls (plus "hardware" for the device stand-ins). */
    @SuppressWarnings("unchecked")
    Object call(String method, Req r) {
        switch (method) {
            case "login": {
                if (r.num("versionCode") < ((Number) conf.get("minVersionCode")).intValue()) throw new Fail(-100);
                Map<String, Object> u = account(r);
                Object udid = u.putIfAbsent("udid", r.get("udid"));
                if (udid != null && !udid.equals(r.get("udid"))) {
                    throw new Fail(u.get("telNumber") == null ? 10000012 : u.get("mailAddress") == null ? 10000011 : 10000013);
                }
                String token = random(16);
                sessions.put(token, (Integer) u.get("id"));
                Map<String, Object> contact = contact(u);
                contact.put("token", token);
                return contact;
            }
            case "logout": return sessions.remove(r.token());
            case "getUser": return contact(me(r));
            case "registerTempUser": {
                String to = r.str("id");
                if (!r.has("passcode")) {
                    if (user(to) != null) throw new Fail(ALREADY_USED);
                    temps.put(to, r.b());
                    return issue("register", to);
                }
                check("register", to, r, true);
                Map<String, Object> temp = temps.remove(to);
                int id = ++ids;
                users.put(id, map("id", id, "ninjaID", String.format("NJ%06d", id), "displayName", temp.get("displayName"),
                        to.contains("@") ? "mailAddress" : "telNumber", to, "password", temp.get("password")));
                // invitations sent to this phone number or address become the new user's rights
                for (Map<String, Object> rel : relations) if (rel.remove("invitee", to)) rel.put("userGroupID", id);
                return null;
            }
            case "resetPassword": {
                Map<String, Object> u = user(r.get("id"));
                if (u == null) throw new Fail(NOT_FOUND);
                if (!r.has("passcode")) return issue("reset", r.str("id"));
                check("reset", r.str("id"), r, r.has("password"));
                if (r.has("password")) u.put("password", r.get("password"));
                return null;
            }
            case "reissueAuth": {
                Map<String, Object> u = account(r);
                String to = (String) u.get(r.num("channel") == 2 ? "mailAddress" : "telNumber");
                if (!r.has("passcode")) return issue("reissue", to);
                check("reissue", to, r, true);
                u.put("udid", r.get("udid"));
                return null;
            }
            case "changeIdentifier": {
                Map<String, Object> u = me(r);
                if (!r.has("passcode")) {
                    if (user(r.get("telNumber")) != null) throw new Fail(ALREADY_USED);
                    return issue("tel" + u.get("id"), r.str("telNumber"));
                }
                check("tel" + u.get("id"), r.str("telNumber"), r, true);
                u.put("telNumber", r.get("telNumber"));
                return null;
            }
            case "updateProfile": {
                Map<String, Object> u = me(r);
                if (r.has("displayName")) u.put("displayName", r.get("displayName"));
                if (r.b().containsKey("telNumber")) {
                    if (u.get("mailAddress") == null) throw new Fail(NO_RIGHT);
                    u.remove("telNumber");
                }
                return null;
            }
            case "findUser": {
                me(r);
                Map<String, Object> u = find(users.values(), "ninjaID", r.get("ninjaID"));
                if (u == null) throw new Fail(NOT_FOUND);
                return map("id", u.get("id"), "ninjaID", u.get("ninjaID"), "displayName", u.get("displayName"));
            }
            case "getUsers": {
                Object id = lock(r, null).get("id");
                return relations.stream().filter(x -> id.equals(x.get("ninjalockGroupID"))).map(this::relJson).toList();
            }
            case "invite": {
                Map<String, Object> lock = lock(r, "authRelationMaster"), me = me(r);
                String target = r.str("target");
                List<Object> targets = new ArrayList<>();
                if (r.num("type") == 3) {
                    for (String id : target.split(",")) targets.add(Integer.valueOf(id.trim()));
                } else {
                    Map<String, Object> u = find(users.values(), List.of("telNumber", "mailAddress", "ninjaID").get(r.num("type")), target);
                    if (u == null && r.num("type") == 2) throw new Fail(NOT_FOUND);
                    targets.add(u == null ? null : u.get("id"));
                }
                for (Object uid : targets) {
                    // an address that has no account yet keeps the invitation until it signs up
                    if (uid == null ? relations.stream().anyMatch(x -> target.equals(x.get("invitee")) && lock.get("id").equals(x.get("ninjalockGroupID")))
                            : rel(lock.get("id"), uid) != null) throw new Fail(ALREADY_INVITED);
                    Map<String, Object> rel = new LinkedHashMap<>((Map<String, Object>) r.get("auth"));
                    rel.putAll(map("userGroupID", uid == null ? ++ids : uid, "ninjalockGroupID", lock.get("id"), "isAvailable", true));
                    if (uid == null) rel.put("invitee", target);
                    else notice(uid, "Invitation", me.get("displayName") + " invited you to " + lock.get("displayName"));
                    relations.add(rel);
                }
                return null;
            }
            case "updateAuth": {
                Map<String, Object> auth = (Map<String, Object>) r.get("auth");
                Map<String, Object> lock = lock(r, auth.get("userGroupID").equals(me(r).get("id")) ? null : "authRelationMaster");
                Map<String, Object> rel = rel(lock.get("id"), auth.get("userGroupID"));
                if (rel == null) throw new Fail(NOT_FOUND);
                if (on(rel, "ninjalockGroupOwner") && (r.has("delete") || !on(auth, "ninjalockGroupOwner"))
                        && relations.stream().noneMatch(x -> x != rel && lock.get("id").equals(x.get("ninjalockGroupID")) && on(x, "ninjalockGroupOwner"))) {
                    throw new Fail(LAST_OWNER);
                }
                if (r.has("delete")) relations.remove(rel); else rel.putAll(auth);
                return null;
            }
            case "getNinjaLocks": {
                Object uid = me(r).get("id");
                return relations.stream().filter(x -> uid.equals(x.get("userGroupID"))).map(x -> lockJson(locks.get(x.get("ninjalockGroupID")), x)).toList();
            }
            case "getNinjaLock": {
                Map<String, Object> lock = lock(r, null);
                return lockJson(lock, rel(lock.get("id"), me(r).get("id")));
            }
            case "createNinjaLock": {
                Map<String, Object> u = me(r);
                if (find(locks.values(), "bleName", r.get("bleName")) != null) throw new Fail(REGISTERED);
                int id = ++ids;
                // registerKey (type 2) sends no version: the device's own, else 2
                double version = ((Number) (r.has("version") ? r.get("version") : hardware.getOrDefault(r.str("bleName"), 2))).doubleValue();
                Map<String, Object> lock = map("id", id, "version", version, "displayName", r.get("displayName"), "bleName", r.get("bleName"),
                        "serialNumber", r.get("address"), "timeZoneInfo", Objects.requireNonNullElse(r.get("timeZoneInfo"), ""),
                        "autoLockTime", 10, "turnMode", 0, "turnAngle", version < 2 ? 3 : 90, "NinjaLockForOptionDevice", map("ninjalockGroupID", id));
                locks.put(id, lock);
                keys.put("lock" + id, r.str("cipherKey"));
                keys.put("protocol" + id, factoryKey);
                keys.put("default" + id, factoryKey);
                Map<String, Object> rel = map("userGroupID", u.get("id"), "ninjalockGroupID", id, "logLevel", 10, "isAvailable", true);
                for (String right : List.of("ninjalockGroupOwner", "ninjalockOperationEnable", "ninjalockSettingEnable", "initializeEnable",
                        "authRelationMaster", "authRelationObserver")) rel.put(right, true);
                relations.add(rel);
                return lockJson(lock, rel);
            }
            case "deleteNinjaLock": {
                Object id = lock(r, "initializeEnable").get("id");
                locks.remove(id);
                relations.removeIf(x -> id.equals(x.get("ninjalockGroupID")));
                keypads.values().removeIf(k -> id.equals(group(k)));
                return null;
            }
            case "updateNinjaLock": {
                Map<String, Object> lock = lock(r, "ninjalockSettingEnable");
                Object cipherKey = r.b().remove("cipherKey");
                if (cipherKey != null) keys.put("lock" + lock.get("id"), (String) cipherKey);
                r.b().remove("id");
                lock.putAll(r.b());
                return null;
            }
            case "updateGroupOptions": {
                // GroupOptions.toMap() form keys (pin_no_limit_enable, passes[i][pin_code]...) to the keys GroupOptions.fromJson reads
                Map<String, Object> lock = lock(r, "ninjalockSettingEnable"), options = map("ninjalockGroupID", lock.get("id"));
                Map<Integer, Map<String, Object>> passes = new TreeMap<>();
                ((Map<String, Object>) r.get("options")).forEach((key, value) -> {
                    Matcher m = Pattern.compile("passes\\[(\\d+)]\\[(\\w+)]").matcher(key);
                    Map<String, Object> into = m.matches() ? passes.computeIfAbsent(Integer.valueOf(m.group(1)), i -> new LinkedHashMap<>()) : options;
                    String name = m.matches() ? m.group(2) : key;
                    if (name.equals("id")) into.put("passId", ((Number) value).intValue() == 0 ? ++ids : value);
                    else if (name.equals("nfc_serial")) into.put("NFC", map("serial", value));
                    else if (!name.equals("ninjalock_group_id")) into.put(Pattern.compile("_(\\w)").matcher(name).replaceAll(c -> c.group(1).toUpperCase()), value);
                });
                options.put("NinjaLockForOptionDevicePasses", new ArrayList<>(passes.values()));
                lock.put("NinjaLockForOptionDevice", options);
                return null;
            }
            case "readWifiStatus": {
                Map<String, Object> lock = lock(r, null);
                if (!on(lock, "wifiUse") || lock.get("wifiSsid") == null) throw new Fail(NOT_FOUND);
                return null;
            }
            case "getOperationLogs": {
                Object id = lock(r, null).get("id");
                return logs.stream().filter(l -> id.equals(l.get("lockId")) && !on(l, "hidden")).skip(20L * (r.num("page") - 1)).limit(20).toList();
            }
            case "uploadOperationLogs": {
                Map<String, Object> lock = lock(r, null);
                for (Map<String, Object> log : (List<Map<String, Object>>) r.get("logs")) log(lock, r, log);
                return null;
            }
            case "open": {
                Map<String, Object> lock = lock(r, "ninjalockOperationEnable");
                return log(lock, r, map("operationDate", now("yyyy-MM-dd HH:mm:ss", "UTC"), "operationInfo", "OPEN", "isSuccess", true,
                        "registrantType", on(r.b(), "auto") ? 2 : 1, "trigger", r.has("keyboxId") ? 10 : 1, "hardwareType", 2, "operationType", "0x00E0"));
            }
            case "getInformations": {
                Object uid = me(r).get("id");
                Stream<Map<String, Object>> mine = notices.stream().filter(n -> uid.equals(n.get("userId")));
                // without a page: the notices not handed out before, each once
                return r.has("page") ? mine.skip(20L * (r.num("page") - 1)).limit(20).toList() : mine.filter(n -> n.put("sent", true) == null).toList();
            }
            case "getInformationCount": {
                Object uid = me(r).get("id");
                return notices.stream().filter(n -> uid.equals(n.get("userId")) && !on(n, "isRead")).count();
            }
            case "markInformationRead": {
                Object uid = me(r).get("id");
                notices.stream().filter(n -> uid.equals(n.get("userId")) && (!r.has("id") || r.get("id").equals(n.get("id")))).forEach(n -> n.put("isRead", true));
                return null;
            }
            case "getFirmwares": {
                // the newest file per device type, newer than baseVersion if given
                Map<String, Object> latest = new HashMap<>();
                for (String name : files.keySet()) {
                    String[] part = name.replaceFirst("^firmware/(\\w+)-([\\d.]+)\\.\\w+$", "$1 $2").split(" ");
                    Map<String, Object> known = (Map<String, Object>) latest.get(part[0]);
                    if (part.length == 2 && newer(part[1], r.has("baseVersion") ? r.str("baseVersion") : "0")
                            && (known == null || newer(part[1], (String) known.get("version")))) {
                        latest.put(part[0], map("version", part[1], "url", r.base() + "files/" + name));
                    }
                }
                return latest;
            }
            case "getDeviceVersion": {
                boolean registered = find(locks.values(), "bleName", r.get("bleName")) != null || find(keypads.values(), "bleName", r.get("bleName")) != null;
                return registered ? -1 : hardware.getOrDefault(r.str("bleName"), 0);
            }
            case "hardware": {
                hardware.put(r.str("bleName"), r.get("version"));
                return factoryKey;
            }
            case "uploadImage": {
                files.put("images/lock" + lock(r, "ninjalockSettingEnable").get("id") + ".jpg", Base64.getDecoder().decode(r.str("image")));
                return null;
            }
            case "getImage": {
                String name = "images/" + (r.has("userId") ? "user" + r.num("userId") : "lock" + lock(r, null).get("id")) + ".jpg";
                byte[] image = files.get(name);
                if (image == null) throw new Fail(NOT_FOUND);
                String url = r.base() + "files/" + name + "?v=" + Integer.toHexString(Arrays.hashCode(image));
                return map("url", url, "image", url.equals(r.get("url")) ? null : Base64.getEncoder().encodeToString(image));
            }
            case "getKeybox": {
                // the keybox password lets the account that gave it operate that lock (its keys and protocol)
                Map<String, Object> lock = lock(r, null);
                if (r.uid() != null) keyboxUsers.add(r.uid() + "/" + lock.get("id"));
                return lockJson(lock, null);
            }
            case "addKeypad": {
                Map<String, Object> lock = lock(r, "ninjalockSettingEnable"), old = find(keypads.values(), "bleName", r.get("bleName"));
                int id = old != null ? (Integer) old.get("id") : ++ids;
                keypads.put(id, map("id", id, "bleName", r.get("bleName"), "displayName", r.get("displayName"),
                        "NinjaLockOptionDeviceRelation", map("ninjalockGroupID", lock.get("id"), "ninjalockPaired", false, "keypadPaired", false)));
                keys.put("keypad" + id, keys.remove("new" + r.get("bleName") + r.get("key")));
                return id;
            }
            case "getKeypad": return keypad(r);
            case "updateKeypad": {
                Map<String, Object> keypad = keypad(r);
                r.b().keySet().removeAll(List.of("id", "keypadId"));
                merge(keypad, r.b());
                return null;
            }
            case "deleteKeypad": {
                keys.remove("keypad" + keypad(r).get("id"));
                return keypads.remove(r.num("keypadId"));
            }
            case "updateNinjaId": {
                // the current cycled PIN of the lock's keypads, a new random one once its interval is over
                Map<String, Object> lock = lock(r, null), options = (Map<String, Object>) lock.get("NinjaLockForOptionDevice");
                if (!on(options, "pinCycleEnable")) return "";
                long now = System.currentTimeMillis() / 1000;
                if (((Number) lock.getOrDefault("cyclePinUntil", 0)).longValue() <= now) {
                    int digits = Math.max(4, ((Number) options.getOrDefault("pinCycleNumberOfDigits", 4)).intValue());
                    lock.put("cyclePin", String.format("%0" + digits + "d", RANDOM.nextLong((long) Math.pow(10, digits))));
                    lock.put("cyclePinUntil", now + new long[]{3600, 86400, 604800, 2592000}[Math.floorMod(((Number) options.getOrDefault("pinCycleIntervalType", 1)).intValue() - 1, 4)]);
                }
                return lock.get("cyclePin");
            }
            case "getKey": {
                me(r);
                // a keypad's key 2 is issued here for its registration to lock "id" (its keypadCode), bound by addKeypad
                if (r.has("bleName")) return r.num("keyNo") != 2 ? factoryKey
                        : keys.computeIfAbsent("new" + r.get("bleName") + lock(r, "ninjalockSettingEnable").get("id"), k -> random(16));
                if (r.num("keypadId") != 0 && !r.has("bond")) return keys.get("keypad" + keypad(r).get("id"));
                Object id = lock(r, "ninjalockOperationEnable").get("id");
                return r.has("bond") ? keys.computeIfAbsent("bond" + id + "-" + r.num("keypadId"), k -> random(16))
                        : keys.get((r.has("default") ? "default" : "lock") + id);
            }
            case "getCommands": {
                Map<String, Object> commands = new LinkedHashMap<>();
                for (int i = 0; i < COMMANDS.size(); i++) commands.put(String.valueOf(i + 1), COMMANDS.get(i) + ":");
                return commands;
            }
            case "getProtocol": {
                if (!r.has("id")) return map("protocol", mac(factoryKey, r.str("seed")));
                Object id = lock(r, "ninjalockOperationEnable").get("id");
                return map("protocol", mac(keys.get("protocol" + id), r.str("seed")), "protocol_default", mac(keys.get("default" + id), r.str("seed")));
            }
            case "getNextProtocolKey": {
                Object id = lock(r, "ninjalockOperationEnable").get("id");
                String token = random(8), key = random(16);
                keys.put("pending" + id + token, key);
                return map("key", key, "token", token);
            }
            case "setProtocol": {
                Object id = lock(r, "ninjalockOperationEnable").get("id");
                String key = keys.remove("pending" + id + r.str("token"));
                if (key != null) keys.put("protocol" + id, key);
                return null;
            }
            case "getAppInfo": return conf;
            default: throw new Fail(404);
        }
    }

    Map<String, Object> me(Req r) {
        Map<String, Object> u = r.uid() == null ? null : users.get(r.uid());
        if (u == null) throw new Fail(NOT_LOGGED_IN);
        return u;
    }

    /** The account whose phone number, mail address or NinjaID is id. */
    Map<String, Object> user(Object id) {
        return Stream.of("telNumber", "mailAddress", "ninjaID").map(k -> find(users.values(), k, id)).filter(Objects::nonNull).findFirst().orElse(null);
    }

    Map<String, Object> account(Req r) {
        Map<String, Object> u = user(r.get("id"));
        if (u == null) throw new Fail(NOT_FOUND);
        if (!u.get("password").equals(r.get("password"))) throw new Fail(INVALID_ID_OR_PASSWORD);
        return u;
    }

    static Map<String, Object> contact(Map<String, Object> u) {
        Map<String, Object> contact = new LinkedHashMap<>(u);
        contact.keySet().removeAll(List.of("password", "udid"));
        return contact;
    }

    Object issue(String purpose, String to) {
        Code code = codes.computeIfAbsent(purpose + to, k -> new Code());
        if (++code.issued > 5) throw new Fail(TRIAL_LOCKED);
        code.code = String.format("%06d", RANDOM.nextInt(1000000));
        code.tries = 0;
        outbox.put(to, code.code);
        System.out.println((to.contains("@") ? "Mail to " : "SMS to ") + to + ": " + code.code);
        return null;
    }

    void check(String purpose, String to, Req r, boolean consume) {
        Code code = codes.get(purpose + to);
        if (code == null || code.tries >= 5) throw new Fail(code == null ? INVALID_PASSCODE : TRIAL_LIMIT_EXCEEDED);
        if (!code.code.equals(r.get("passcode"))) throw new Fail(++code.tries >= 5 ? TRIAL_LIMIT_EXCEEDED : INVALID_PASSCODE);
        if (consume) codes.remove(purpose + to);
    }

    Map<String, Object> rel(Object lockId, Object uid) {
        return relations.stream().filter(x -> lockId.equals(x.get("ninjalockGroupID")) && x.get("userGroupID").equals(uid)).findFirst().orElse(null);
    }

    /**
     * The lock a call names: a keybox by its credentials (bleName or serial number, and keyboxId), else
     * lock "id" for a user who holds right (null: any right) now.
     */
    Map<String, Object> lock(Req r, String right) {
        Object name = r.get("bleName"), pass = r.get("keyboxId");
        Map<String, Object> lock = pass != null ? locks.values().stream().filter(l -> on(l, "keyboxEnable")
                && (name.equals(l.get("bleName")) || name.equals(l.get("serialNumber")))
                && pass.equals(((Map<?, ?>) l.getOrDefault("KeyboxSetting", Map.of())).get("fixedPassword"))).findFirst().orElse(null)
                : locks.get(r.num("id"));
        if (lock == null) throw new Fail(NOT_FOUND);
        Map<String, Object> rel = pass != null ? null : rel(lock.get("id"), me(r).get("id"));
        if (pass == null && (rel == null || right != null && !allowed(rel, right, lock))
                && !("ninjalockOperationEnable".equals(right) && keyboxUsers.contains(r.uid() + "/" + lock.get("id")))) throw new Fail(NO_RIGHT);
        return lock;
    }

    /** Whether rel grants right now: available, the right set, inside its period and its weekday times (lock's zone). */
    @SuppressWarnings("unchecked")
    static boolean allowed(Map<String, Object> rel, String right, Map<String, Object> lock) {
        String now = now("yyyy-MM-dd HH:mm:ss", "UTC"), day = now("EEEE HH:mm:ss", (String) lock.get("timeZoneInfo"));
        return on(rel, "isAvailable") && on(rel, right)
                && (!on(rel, "limitPeriod") || now.compareTo(String.valueOf(rel.get("limitDateFrom"))) >= 0 && now.compareTo(String.valueOf(rel.get("limitDateTo"))) <= 0)
                && (!on(rel, "enableAdditionalAuthPeriod") || ((List<Map<String, Object>>) rel.getOrDefault("AdditionalAuthPeriods", List.of())).stream()
                        .anyMatch(p -> day.compareTo(p.get("tag") + " " + p.get("localTimeFrom")) >= 0 && day.compareTo(p.get("tag") + " " + p.get("localTimeTo").toString().replace("00:00:00", "24:00:00")) <= 0));
    }

    Map<String, Object> relJson(Map<String, Object> rel) {
        Map<String, Object> out = new LinkedHashMap<>(rel), u = users.get(rel.get("userGroupID"));
        out.put("UserGroup", u == null ? map("displayName", rel.get("invitee"), "isRegistered", false) : map("displayName", u.get("displayName"), "isRegistered", true));
        out.put("NinjaLockGroup", map("displayName", locks.get(rel.get("ninjalockGroupID")).get("displayName")));
        return out;
    }

    Map<String, Object> lockJson(Map<String, Object> lock, Map<String, Object> rel) {
        Map<String, Object> out = new LinkedHashMap<>(lock);
        if (rel != null) out.put("NinjaLockAuthRelation", relJson(rel));
        out.put("Keypads", keypads.values().stream().filter(k -> lock.get("id").equals(group(k))).toList());
        return out;
    }

    static Object group(Map<String, Object> keypad) {
        return ((Map<?, ?>) keypad.get("NinjaLockOptionDeviceRelation")).get("ninjalockGroupID");
    }

    Map<String, Object> keypad(Req r) {
        Map<String, Object> keypad = keypads.get(r.num("keypadId"));
        if (keypad == null || rel(group(keypad), me(r).get("id")) == null) throw new Fail(keypad == null ? NOT_FOUND : NO_RIGHT);
        return keypad;
    }

    Object log(Map<String, Object> lock, Req r, Map<String, Object> log) {
        Map<String, Object> u = r.uid() == null ? null : users.get(r.uid());
        log.putAll(map("lockId", lock.get("id"), "hidden", r.get("hidden"), "NinjaLockGroup", map("displayName", lock.get("displayName")),
                "UserGroup", u == null ? null : map("displayName", u.get("displayName"))));
        logs.add(0, log);
        return null;
    }

    void notice(Object uid, String title, String message) {
        notices.add(0, map("id", ++ids, "userId", uid, "title", title, "message", message, "detail", message,
                "time", now("yyyy-MM-dd HH:mm:ss", "UTC"), "isRead", false, "system", false));
    }

    static String now(String pattern, String zone) {
        SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.ENGLISH);
        format.setTimeZone(TimeZone.getTimeZone(zone));
        return format.format(new Date());
    }

    static boolean newer(String a, String b) {
        String[] x = a.split("\\."), y = b.split("\\.");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            int d = Integer.compare(i < x.length ? Integer.parseInt(x[i]) : 0, i < y.length ? Integer.parseInt(y[i]) : 0);
            if (d != 0) return d > 0;
        }
        return false;
    }

    /** Type-1 lock command prefix: the first 8 bytes of HMAC-SHA256(password, seed), upper-case hex. */
    static String mac(String keyHex, String seedHex) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(HexFormat.of().parseHex(keyHex), "HmacSHA256"));
            return HexFormat.of().withUpperCase().formatHex(mac.doFinal(HexFormat.of().parseHex(seedHex)), 0, 8);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    static String random(int bytes) {
        byte[] b = new byte[bytes];
        RANDOM.nextBytes(b);
        return HexFormat.of().withUpperCase().formatHex(b);
    }

    static boolean on(Map<String, Object> m, String key) { return Boolean.TRUE.equals(m.get(key)); }

    static Map<String, Object> find(Collection<Map<String, Object>> items, String key, Object value) {
        return items.stream().filter(m -> value != null && value.equals(m.get(key))).findFirst().orElse(null);
    }

    @SuppressWarnings("unchecked")
    static void merge(Map<String, Object> into, Map<String, Object> from) {
        from.forEach((k, v) -> {
            if (v instanceof Map && into.get(k) instanceof Map) merge((Map<String, Object>) into.get(k), (Map<String, Object>) v);
            else into.put(k, v);
        });
    }

    static Map<String, Object> map(Object... keyValues) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < keyValues.length; i += 2) m.put((String) keyValues[i], keyValues[i + 1]);
        return m;
    }

    static String json(Object o) {
        if (o instanceof Map<?, ?> m) return m.entrySet().stream().map(e -> json(e.getKey()) + ":" + json(e.getValue())).collect(Collectors.joining(",", "{", "}"));
        if (o instanceof Collection<?> c) return c.stream().map(AccountServer::json).collect(Collectors.joining(",", "[", "]"));
        if (!(o instanceof String s)) return String.valueOf(o);
        StringBuilder b = new StringBuilder("\"");
        for (char c : s.toCharArray()) b.append(c == '"' || c == '\\' ? "\\" + c : c < ' ' ? String.format("\\u%04x", (int) c) : String.valueOf(c));
        return b.append('"').toString();
    }

    /** JSON text to Map, List, String, Integer/Long/Double, Boolean or null. */
    static final class Json {
        final String s;
        int i;

        Json(String s) { this.s = s; }

        Object value() {
            char c = peek();
            if (c == '{' || c == '[') {
                Map<String, Object> map = new LinkedHashMap<>();
                List<Object> list = new ArrayList<>();
                for (i++; peek() != (c == '{' ? '}' : ']'); ) {
                    if (c == '[') {
                        list.add(value());
                    } else {
                        String key = (String) value();
                        peek();
                        i++;
                        map.put(key, value());
                    }
                    if (peek() == ',') i++;
                }
                i++;
                return c == '{' ? map : list;
            }
            if (c == '"') {
                StringBuilder b = new StringBuilder();
                for (i++; (c = s.charAt(i++)) != '"'; ) {
                    if (c == '\\') {
                        c = s.charAt(i++);
                        if (c == 'u') {
                            c = (char) Integer.parseInt(s.substring(i, i + 4), 16);
                            i += 4;
                        } else {
                            c = switch (c) { case 'n' -> '\n'; case 'r' -> '\r'; case 't' -> '\t'; case 'b' -> '\b'; case 'f' -> '\f'; default -> c; };
                        }
                    }
                    b.append(c);
                }
                return b.toString();
            }
            int start = i;
            while (i < s.length() && ",}] \t\r\n".indexOf(s.charAt(i)) < 0) i++;
            String t = s.substring(start, i);
            if (t.equals("true") || t.equals("false")) return Boolean.valueOf(t);
            if (t.equals("null")) return null;
            if (t.contains(".") || t.contains("e") || t.contains("E")) return Double.valueOf(t);
            long n = Long.parseLong(t);
            return n == (int) n ? (Object) (int) n : n;
        }

        /** The next non-blank character, not consumed. */
        char peek() {
            while (Character.isWhitespace(s.charAt(i))) i++;
            return s.charAt(i);
        }
    }
}
