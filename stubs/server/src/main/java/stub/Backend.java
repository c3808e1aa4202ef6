package stub;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.SecureRandom;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;

import stub.StubServer.Part;
import stub.StubServer.Req;
import stub.StubServer.Resp;

/**
 * The stand-in backend's state and answers (stubs/server): users, corporations with their
 * departments, members and contacts, sessions, rooms and messages, reminders, uploaded files.
 * It starts from stubs/data.json and keeps every change in memory. Every api_00xx answer is
 * computed from that state and the request; the caller is known by the ACCESSTOKEN header
 * that the login answer issued.
 */
final class Backend {
    private static final String API = "/echat-system/api/";
    private static final int PAGE = 20;

    private final JSONObject config;
    private final String base;
    private final Path uploads;
    private final Notifier notifier;
    private final SecureRandom random = new SecureRandom();
    private long sequence = 1000;

    private final Map<String, User> users = new LinkedHashMap<>();
    private final Map<String, Corp> corps = new LinkedHashMap<>();
    private final Map<String, Contact> members = new HashMap<>();
    private final Map<String, Session> sessions = new HashMap<>();
    private final Map<String, String> smsCodes = new HashMap<>();
    private final Map<String, Set<String>> starred = new HashMap<>();
    private final Map<String, Room> rooms = new LinkedHashMap<>();
    private final Map<String, Msg> messages = new HashMap<>();
    private final Map<String, JSONArray> articles = new HashMap<>();
    private final Map<String, Alert> alerts = new LinkedHashMap<>();
    private final Map<String, byte[]> icons = new HashMap<>();

    Backend(JSONObject config, Path uploads, Notifier notifier) throws IOException {
        this.config = config;
        this.uploads = uploads;
        this.notifier = notifier;
        this.base = config.getString("publicBase") + "/echat-system/";
        Files.createDirectories(uploads);
        long now = System.currentTimeMillis();
        for (JSONObject u : objects(config.getJSONArray("users"))) {
            addUser(u.getString("userId"), u.getString("mobile"), u.getString("password"));
        }
        for (JSONObject c : objects(config.getJSONArray("corps"))) {
            Corp corp = new Corp();
            corp.corpId = c.getString("corpId");
            corp.fullName = c.getString("fullName");
            corp.color = c.getString("color");
            corp.departments = c.getJSONArray("departments");
            corp.workbench = c.getJSONArray("workbench");
            corps.put(corp.corpId, corp);
            for (JSONObject m : objects(c.getJSONArray("members"))) {
                Contact member = addContact(corp, m, now);
                member.memberId = m.getString("memberId");
                member.contactId = "k-" + member.memberId;
                members.put(member.memberId, member);
            }
            for (JSONObject k : objects(c.getJSONArray("contacts"))) {
                addContact(corp, k, now).contactId = k.getString("contactId");
            }
            for (JSONObject r : objects(c.getJSONArray("rooms"))) {
                seedRoom(corp, r, now);
            }
        }
    }

    /** The XMPP account names of all users, for the notifier to create. */
    List<String> xmppAccounts() {
        return users.values().stream().map(Backend::account).collect(Collectors.toList());
    }

    synchronized Resp handle(Req req) throws Exception {
        String path = req.path;
        if (path.equals("/echat-system/api-config")) {
            return Resp.json(apiConfig());
        } else if (path.startsWith(API)) {
            return api(path.substring(API.length()), req);
        } else if (path.startsWith("/echat-system/files/") || path.startsWith("/echat-system/filegw/")) {
            return uploaded(path.substring(path.lastIndexOf('/') + 1), req);
        } else if (path.startsWith("/echat-system/icons/") && path.endsWith(".png")) {
            return new Resp(200, "image/png", icon(path.substring(20, path.length() - 4)));
        } else if (path.startsWith("/echat-system/download/app-") && path.endsWith(".apk")) {
            return ranged(req, "application/vnd.android.package-archive", apk(path.substring(27, path.length() - 4)));
        } else if (path.startsWith("/echat-system/page/")) {
            return page(path.substring(19).split("/"), req);
        }
        return notFound();
    }

    // ---------------------------------------------------------------- api-config

    private JSONObject apiConfig() {
        JSONObject api = new JSONObject(true);
        String[] keys = {"api_0001", "api_0002", "api_0003", "api_0004", "api_0006", "api_0007", "api_0008",
                "api_0009", "api_0010", "api_0011"};
        for (String key : keys) {
            api.put(key, base + "api/" + key);
        }
        for (int i = 13; i <= 44; i++) {
            String key = String.format("api_%04d", i);
            api.put(key, base + "api/" + key);
        }
        api.put("api_0036", base + "page/share");
        JSONObject footer = config.getJSONObject("footer");
        JSONArray tabs = new JSONArray();
        int index = 0;
        for (JSONObject tab : objects(footer.getJSONArray("tabs"))) {
            JSONObject item = new JSONObject(true);
            item.putAll(tab);
            item.put("index", String.valueOf(index++));
            item.put("iconNormal", iconUrl(footer.getString("normalColor")));
            item.put("iconActive", iconUrl(footer.getString("activeColor")));
            item.put("textNormalColor", argb(footer.getString("normalColor")));
            item.put("textActiveColor", argb(footer.getString("activeColor")));
            tabs.add(item);
        }
        JSONObject answer = ok();
        answer.put("api", api);
        answer.put("loginType", config.getString("loginType"));
        answer.put("headerColor", config.getJSONObject("headerColor"));
        answer.put("footer", tabs);
        return answer;
    }

    private static JSONObject argb(String hex) {
        Color color = new Color(Integer.parseInt(hex, 16));
        JSONObject o = new JSONObject(true);
        o.put("a", 1);
        o.put("r", color.getRed());
        o.put("g", color.getGreen());
        o.put("b", color.getBlue());
        return o;
    }

    // ---------------------------------------------------------------- api dispatch

    private Resp api(String key, Req req) throws Exception {
        switch (key) {
            case "api_0001": return json(register(req));
            case "api_0002": return loginPassword(req);
            case "api_0003": return loginSms(req);
            case "api_0006": return json(sendSmsCode(req));
            case "api_0007": return json(smsCodes.containsKey(req.param("mobile"))
                    && req.param("smsCode").equals(smsCodes.get(req.param("mobile"))) ? ok() : error("验证码错误"));
            case "api_0010":
            case "api_0011": return json(resetPassword(req));
            default:
        }
        String token = req.header("ACCESSTOKEN");
        Session session = sessions.get(token);
        if (session == null) {
            return json(error("4011", "登录已失效，请重新登录"));
        }
        User user = users.get(session.userId);
        switch (key) {
            case "api_0004":
                sessions.remove(token);
                return json(ok());
            case "api_0008": {
                JSONObject answer = ok();
                answer.put("corps", corpList(user));
                return json(answer);
            }
            case "api_0013": return json(contactVersion(session, user, req));
            case "api_0014": return contactsZip(session, user, req);
            default:
        }
        boolean selfParam = key.equals("api_0009") || key.equals("api_0033") || key.equals("api_0040") || key.equals("api_0041");
        Contact asked = members.get(req.param("memberId"));
        if (selfParam && asked != null && asked.mobile.equals(user.mobile)) {
            session.memberId = asked.memberId;
        }
        Contact me = members.get(session.memberId);
        if (me == null) {
            return json(error("请先选择企业"));
        }
        switch (key) {
            case "api_0009": return json(uploadAvatar(me, req));
            case "api_0015": return json(workbench(me));
            case "api_0016": return json(memberInfo(req.param("memberId")));
            case "api_0017":
            case "api_0018": return json(favourite(me, req.param("contactId"), key.equals("api_0017")));
            case "api_0019": return json(roomList(me, req));
            case "api_0020":
            case "api_0021":
            case "api_0037": return json(messageList(key, me, req));
            case "api_0022": return json(visited(me, req.param("messageId")));
            case "api_0023": return json(upload(req, "url", "0"));
            case "api_0024": return json(sendMessage(me, req));
            case "api_0025": return json(createRoom(me, req));
            case "api_0026": case "api_0027": case "api_0028": case "api_0029":
            case "api_0030": case "api_0031": case "api_0032": case "api_0033":
                return json(roomAction(key, me, req));
            case "api_0034": return json(versionCheck(req.param("version")));
            case "api_0035": return json(upload(req, "url", "200"));
            case "api_0038": return json(qrLookup(me, req.param("qrText")));
            case "api_0039": return json(sendAlert(me, req));
            case "api_0040": return json(alertList(me, req));
            case "api_0041": case "api_0042": case "api_0043": case "api_0044":
                return json(alertAction(key, me, req.param("alertId")));
            default: return notFound();
        }
    }

    // ---------------------------------------------------------------- accounts and login

    private JSONObject sendSmsCode(Req req) {
        String mobile = req.param("mobile");
        if (!mobile.matches("\\d{5,15}")) {
            return error("请输入正确的手机号");
        }
        String code = String.format("%06d", random.nextInt(1_000_000));
        smsCodes.put(mobile, code);
        // The code is only written to the server log and no text message goes out, unlike a real
        // SMS verification service, which delivers the code to the phone, so testers read it from
        // the log.
        StubServer.log("SMS code for " + mobile + ": " + code);
        return ok();
    }

    /** A code is used up by the login, registration or password change that accepts it. */
    private boolean useSmsCode(String mobile, String code) {
        if (!code.isEmpty() && code.equals(smsCodes.get(mobile))) {
            smsCodes.remove(mobile);
            return true;
        }
        return false;
    }

    private JSONObject register(Req req) throws Exception {
        String mobile = req.param("mobile");
        if (userByMobile(mobile) != null) {
            return error("该手机号已注册");
        }
        if (req.param("password").isEmpty()) {
            return error("请输入密码");
        }
        if (!useSmsCode(mobile, req.param("smsCode"))) {
            return error("验证码错误");
        }
        User user = addUser("user-" + (++sequence), mobile, req.param("password"));
        notifier.ensureAccount(account(user));
        JSONObject answer = ok();
        answer.put("userId", user.userId);
        return answer;
    }

    private JSONObject resetPassword(Req req) {
        User user = userByMobile(req.param("mobile"));
        if (user == null) {
            return error("该手机号未注册");
        }
        if (req.param("password").isEmpty()) {
            return error("请输入密码");
        }
        if (!useSmsCode(user.mobile, req.param("smsCode"))) {
            return error("验证码错误");
        }
        user.password = req.param("password");
        return ok();
    }

    private Resp loginPassword(Req req) {
        User user = userByMobile(req.param("loginId"));
        if (user == null || user.password.isEmpty() || !user.password.equals(req.param("password"))) {
            return json(error("手机号或密码错误"));
        }
        return login(user);
    }

    private Resp loginSms(Req req) throws Exception {
        String mobile = req.param("loginId");
        if (!useSmsCode(mobile, req.param("smsCode"))) {
            return json(error("验证码错误"));
        }
        User user = userByMobile(mobile);
        if (user == null) {
            if (memberships(mobile).isEmpty()) {
                return json(error("该手机号未注册"));
            }
            user = addUser("user-" + (++sequence), mobile, "");
            notifier.ensureAccount(account(user));
        }
        return login(user);
    }

    private Resp login(User user) {
        byte[] bytes = new byte[16];
        random.nextBytes(bytes);
        String token = HexFormat.of().formatHex(bytes);
        Session session = new Session();
        session.userId = user.userId;
        List<Contact> mine = memberships(user.mobile);
        session.memberId = mine.isEmpty() ? "" : mine.get(0).memberId;
        sessions.put(token, session);
        JSONObject answer = ok();
        answer.put("userId", user.userId);
        answer.put("corps", corpList(user));
        answer.put("host", notifier.host);
        answer.put("port", String.valueOf(notifier.port));
        answer.put("domain", notifier.domain);
        answer.put("account", account(user));
        answer.put("password", notifier.password(account(user)));
        answer.put("filegw_url", base + "filegw");
        return json(answer).header("ACCESSTOKEN", token);
    }

    private JSONArray corpList(User user) {
        JSONArray list = new JSONArray();
        for (Contact member : memberships(user.mobile)) {
            Corp corp = corps.get(member.corpId);
            JSONObject o = new JSONObject(true);
            o.put("corpId", corp.corpId);
            o.put("memberId", member.memberId);
            o.put("fullName", corp.fullName);
            o.put("icon", iconUrl(corp.color));
            o.put("user_count", user.mobile);
            list.add(o);
        }
        return list;
    }

    // ---------------------------------------------------------------- contacts

    private JSONObject contactVersion(Session session, User user, Req req) {
        Contact member = membership(user, req.param("corpId"));
        if (member == null) {
            return error("您不是该企业的成员");
        }
        session.memberId = member.memberId;
        JSONObject answer = ok();
        answer.put("version", String.valueOf(corps.get(member.corpId).version));
        return answer;
    }

    /** The member's view of the corporation's contacts, as a zip holding contacts.sqlite. */
    private Resp contactsZip(Session session, User user, Req req) throws Exception {
        Contact me = members.get(req.param("memberId"));
        if (me == null || !me.mobile.equals(user.mobile) || !me.corpId.equals(req.param("corpId"))) {
            return json(error("您不是该企业的成员"));
        }
        session.memberId = me.memberId;
        Corp corp = corps.get(me.corpId);
        Set<String> stars = starred.getOrDefault(me.memberId, Set.of());
        Path file = Files.createTempFile(uploads.getParent(), "contacts", ".sqlite");
        try {
            try (Connection db = DriverManager.getConnection("jdbc:sqlite:" + file)) {
                try (Statement st = db.createStatement()) {
                    st.executeUpdate("CREATE TABLE corp_user (contactId TEXT, memberId TEXT, name TEXT, pinyin TEXT, sort TEXT,"
                            + " gender TEXT, mobile TEXT, email TEXT, avatar TEXT, post TEXT, ext TEXT, search TEXT, stared TEXT,"
                            + " dateCreated TEXT, dateUpdated TEXT)");
                    st.executeUpdate("CREATE TABLE corp_department (deptId TEXT, parent TEXT, name TEXT, pinyin TEXT, sort TEXT)");
                    st.executeUpdate("CREATE TABLE corp_department_user (deptId TEXT, contactId TEXT, topped TEXT)");
                }
                db.setAutoCommit(false);
                try (PreparedStatement users = db.prepareStatement("INSERT INTO corp_user VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)");
                     PreparedStatement depts = db.prepareStatement("INSERT INTO corp_department VALUES (?,?,?,?,?)");
                     PreparedStatement links = db.prepareStatement("INSERT INTO corp_department_user VALUES (?,?,?)")) {
                    for (Contact k : corp.contacts) {
                        String[] row = {k.contactId, k.memberId, k.name, k.pinyin, k.sort, k.gender, k.mobile, k.email, k.avatar,
                                k.post, k.ext, String.join(" ", k.name, k.pinyin, initials(k.pinyin), k.mobile),
                                stars.contains(k.contactId) ? "Y" : "N", String.valueOf(k.created), String.valueOf(k.updated)};
                        for (int i = 0; i < row.length; i++) {
                            users.setString(i + 1, row[i]);
                        }
                        users.executeUpdate();
                        for (String deptId : k.depts) {
                            links.setString(1, deptId);
                            links.setString(2, k.contactId);
                            links.setString(3, k.topped);
                            links.executeUpdate();
                        }
                    }
                    for (JSONObject d : objects(corp.departments)) {
                        String[] row = {d.getString("deptId"), d.getString("parent"), d.getString("name"), d.getString("pinyin"),
                                d.getString("sort")};
                        for (int i = 0; i < row.length; i++) {
                            depts.setString(i + 1, row[i]);
                        }
                        depts.executeUpdate();
                    }
                }
                db.commit();
            }
            ByteArrayOutputStream zip = new ByteArrayOutputStream();
            try (ZipOutputStream out = new ZipOutputStream(zip)) {
                out.putNextEntry(new ZipEntry("contacts.sqlite"));
                Files.copy(file, out);
                out.closeEntry();
            }
            return new Resp(200, "application/zip", zip.toByteArray());
        } finally {
            Files.deleteIfExists(file);
        }
    }

    private static String initials(String pinyin) {
        return pinyin.isEmpty() ? "" : pinyin.substring(0, 1);
    }

    private JSONObject memberInfo(String memberId) {
        Contact k = members.get(memberId);
        if (k == null) {
            return error("成员不存在");
        }
        JSONObject answer = ok();
        answer.put("memberId", k.memberId);
        answer.put("contactId", k.contactId);
        answer.put("name", k.name);
        answer.put("avatar", k.avatar);
        answer.put("icon", k.avatar);
        answer.put("gender", k.gender);
        answer.put("email", k.email);
        answer.put("mobile", k.mobile);
        answer.put("post", k.post);
        answer.put("ext", k.ext);
        return answer;
    }

    private JSONObject favourite(Contact me, String contactId, boolean add) {
        Corp corp = corps.get(me.corpId);
        if (corp.contacts.stream().noneMatch(k -> k.contactId.equals(contactId))) {
            return error("联系人不存在");
        }
        Set<String> stars = starred.computeIfAbsent(me.memberId, id -> new HashSet<>());
        if (add ? stars.add(contactId) : stars.remove(contactId)) {
            corp.version++;
        }
        return ok();
    }

    private JSONObject uploadAvatar(Contact me, Req req) throws IOException {
        if (req.files.isEmpty()) {
            return error("没有上传文件");
        }
        me.avatar = store(req.files.get(0));
        me.updated = System.currentTimeMillis();
        corps.get(me.corpId).version++;
        JSONObject answer = ok();
        answer.put("avatar", me.avatar);
        return answer;
    }

    // ---------------------------------------------------------------- workbench, version, QR

    private JSONObject workbench(Contact me) {
        JSONArray groups = new JSONArray();
        int sort = 0;
        for (JSONObject g : objects(corps.get(me.corpId).workbench)) {
            JSONArray businesses = new JSONArray();
            for (JSONObject b : objects(g.getJSONArray("businesses"))) {
                JSONObject item = new JSONObject(true);
                item.put("businessId", b.getString("businessId"));
                item.put("name", b.getString("name"));
                item.put("icon", iconUrl(b.getString("color")));
                item.put("url", base + "page/app/" + b.getString("businessId"));
                item.put("status", b.getString("status"));
                businesses.add(item);
            }
            JSONObject group = new JSONObject(true);
            group.put("groupName", g.getString("groupName"));
            group.put("groupsort", String.valueOf(sort++));
            group.put("businesses", businesses);
            groups.add(group);
        }
        JSONObject answer = ok();
        answer.put("bizGroups", groups);
        return answer;
    }

    private JSONObject versionCheck(String version) {
        JSONObject v = config.getJSONObject("version");
        String latest = v.getString("latest");
        JSONObject answer = ok();
        answer.put("type", compareVersions(version, latest) >= 0 ? "none"
                : compareVersions(version, v.getString("minimum")) < 0 ? "mandatory" : "optional");
        answer.put("version", latest);
        answer.put("url", base + "download/app-" + latest + ".apk");
        return answer;
    }

    private static int compareVersions(String a, String b) {
        String[] x = a.split("\\.");
        String[] y = b.split("\\.");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            int p = i < x.length && x[i].matches("\\d+") ? Integer.parseInt(x[i]) : 0;
            int q = i < y.length && y[i].matches("\\d+") ? Integer.parseInt(y[i]) : 0;
            if (p != q) {
                return Integer.compare(p, q);
            }
        }
        return 0;
    }

    /** QR texts: ums://business/ID, ums://member/ID (both of the caller's corporation), ums://download, or a page of this server. */
    private JSONObject qrLookup(Contact me, String text) {
        String url = null;
        if (text.startsWith("ums://business/") && business(me.corpId, text.substring(15)) != null) {
            url = base + "page/app/" + text.substring(15);
        } else if (text.startsWith("ums://member/") && members.containsKey(text.substring(13))
                && members.get(text.substring(13)).corpId.equals(me.corpId)) {
            url = base + "page/member/" + text.substring(13);
        } else if (text.equals("ums://download")) {
            url = base + "page/share";
        } else if (text.startsWith(base)) {
            url = text;
        }
        if (url == null) {
            return error("无法识别的二维码");
        }
        JSONObject answer = ok();
        answer.put("url", url);
        return answer;
    }

    private JSONObject business(String corpId, String businessId) {
        for (JSONObject g : objects(corps.get(corpId).workbench)) {
            for (JSONObject b : objects(g.getJSONArray("businesses"))) {
                if (b.getString("businessId").equals(businessId)) {
                    return b;
                }
            }
        }
        return null;
    }

    // ---------------------------------------------------------------- rooms and messages

    private JSONObject roomList(Contact me, Req req) {
        List<Room> list = rooms.values().stream()
                .filter(r -> !r.deleted && r.members.contains(me.memberId) && !r.hidden.contains(me.memberId))
                .sorted(Comparator.comparing((Room r) -> !r.pinned.contains(me.memberId))
                        .thenComparing(Comparator.comparingLong(Backend::lastTime).reversed()))
                .collect(Collectors.toList());
        int from = 0;
        String after = req.param("roomId");
        if (!after.isEmpty()) {
            from = list.size();
            for (int i = 0; i < list.size(); i++) {
                if (list.get(i).roomId.equals(after)) {
                    from = i + 1;
                }
            }
        }
        int limit = req.param("limit").matches("\\d+") ? Integer.parseInt(req.param("limit")) : 30;
        JSONArray page = new JSONArray();
        for (Room r : list.subList(from, Math.min(list.size(), from + limit))) {
            Msg last = r.msgs.isEmpty() ? null : r.msgs.get(r.msgs.size() - 1);
            long read = r.read.getOrDefault(me.memberId, 0L);
            JSONObject o = new JSONObject(true);
            o.put("roomId", r.roomId);
            o.put("name", roomName(r, me));
            o.put("icon", roomIcon(r, me));
            o.put("roomType", r.type);
            o.put("message", last == null ? "" : (r.type.equals("group") ? last.senderName + ": " : "") + preview(last));
            o.put("unread", String.valueOf(r.msgs.stream().filter(m -> m.seq > read && !m.senderId.equals(me.memberId)).count()));
            o.put("sentTime", String.valueOf(lastTime(r)));
            o.put("status", r.pinned.contains(me.memberId) ? "T" : "Y");
            o.put("numMembers", String.valueOf(r.members.size()));
            page.add(o);
        }
        JSONObject answer = ok();
        answer.put("rooms", page);
        return answer;
    }

    private JSONObject messageList(String key, Contact me, Req req) {
        Room r = rooms.get(req.param("roomId"));
        if (r == null || r.deleted || !r.members.contains(me.memberId)) {
            return error("会话不存在");
        }
        List<Msg> all = r.msgs;
        int at = -1;
        for (int i = 0; i < all.size(); i++) {
            if (all.get(i).messageId.equals(req.param("messageId"))) {
                at = i;
            }
        }
        List<Msg> list;
        if (key.equals("api_0020") || (key.equals("api_0021") && req.param("messageId").isEmpty())) {
            list = all.subList(Math.max(0, all.size() - PAGE), all.size());
        } else if (key.equals("api_0021")) {
            list = at < 0 ? List.of() : all.subList(Math.max(0, at - PAGE), at);
        } else if (at >= 0) {
            list = all.subList(at, all.size());
        } else {
            long read = r.read.getOrDefault(me.memberId, 0L);
            list = all.stream().filter(m -> m.seq > read).collect(Collectors.toList());
        }
        JSONArray out = new JSONArray();
        for (Msg m : list) {
            out.add(messageView(m, me));
            r.read.merge(me.memberId, m.seq, Math::max);
        }
        JSONObject answer = ok();
        answer.put("messages", out);
        return answer;
    }

    private JSONObject visited(Contact me, String messageId) {
        Msg m = messages.get(messageId);
        if (m == null) {
            return error("消息不存在");
        }
        m.visited.add(me.memberId);
        return ok();
    }

    private JSONObject sendMessage(Contact me, Req req) {
        Room r = rooms.get(req.param("roomId"));
        if (r == null || r.deleted || !r.members.contains(me.memberId)) {
            return error("您已不在该会话中");
        }
        if (req.param("messageType").isEmpty() || req.param("content").isEmpty()) {
            return error("消息内容不能为空");
        }
        Msg m = addMessage(r, me.memberId, me.name, req.param("messageType"), req.param("content"), System.currentTimeMillis());
        r.hidden.clear();
        r.read.merge(me.memberId, m.seq, Math::max);
        for (String memberId : r.members) {
            if (!memberId.equals(me.memberId)) {
                JSONObject notice = new JSONObject(true);
                notice.put("type", "MESSAGE");
                notice.put("roomId", r.roomId);
                notice.put("roomType", r.type);
                notice.put("corpId", r.corpId);
                notice.put("messageId", m.messageId);
                notice.put("note", me.name + ": " + preview(m));
                tell(members.get(memberId), notice);
            }
        }
        JSONArray out = new JSONArray();
        out.add(messageView(m, me));
        JSONObject answer = ok();
        answer.put("messages", out);
        return answer;
    }

    private JSONObject createRoom(Contact me, Req req) {
        Set<String> ids = new LinkedHashSet<>();
        ids.add(me.memberId);
        for (Object id : parseArray(req.param("members"))) {
            Contact k = members.get(String.valueOf(id));
            if (k == null || !k.corpId.equals(me.corpId)) {
                return error("成员不存在");
            }
            ids.add(k.memberId);
        }
        if (ids.size() < 2) {
            return error("请选择聊天对象");
        }
        if (ids.size() == 2) {
            for (Room r : rooms.values()) {
                if (!r.deleted && r.type.equals("single") && r.members.equals(ids)) {
                    r.hidden.remove(me.memberId);
                    return roomDetail(r, me);
                }
            }
        }
        Room r = new Room();
        r.roomId = "r" + (++sequence);
        r.corpId = me.corpId;
        r.type = ids.size() == 2 ? "single" : "group";
        r.creator = me.memberId;
        r.members.addAll(ids);
        r.created = System.currentTimeMillis();
        rooms.put(r.roomId, r);
        return roomDetail(r, me);
    }

    private JSONObject roomAction(String key, Contact me, Req req) {
        Room r = rooms.get(req.param("roomId"));
        if (r == null || r.deleted) {
            return error("会话不存在");
        }
        if (key.equals("api_0033")) {
            return roomDetail(r, me);
        }
        if (!r.members.contains(me.memberId)) {
            return error("您已不在该会话中");
        }
        switch (key) {
            case "api_0026":
                if (!r.type.equals("group") || req.param("name").trim().isEmpty()) {
                    return error("无法修改名称");
                }
                r.name = req.param("name").trim();
                break;
            case "api_0027": r.pinned.add(me.memberId); break;
            case "api_0028": r.pinned.remove(me.memberId); break;
            case "api_0029": r.hidden.add(me.memberId); break;
            case "api_0030":
                if (!r.creator.equals(me.memberId)) {
                    return error("只有群主可以删除群聊");
                }
                r.deleted = true;
                break;
            case "api_0031": {
                if (!r.type.equals("group")) {
                    return error("无法添加成员");
                }
                List<String> added = new ArrayList<>();
                for (Object id : parseArray(req.param("members"))) {
                    Contact k = members.get(String.valueOf(id));
                    if (k == null || !k.corpId.equals(r.corpId)) {
                        return error("成员不存在");
                    }
                    added.add(k.memberId);
                }
                r.members.addAll(added);
                break;
            }
            default: {
                List<String> removed = new ArrayList<>();
                for (Object id : parseArray(req.param("members"))) {
                    removed.add(String.valueOf(id));
                }
                if (!r.type.equals("group") || removed.isEmpty()
                        || !(removed.equals(List.of(me.memberId)) || r.creator.equals(me.memberId))) {
                    JSONObject answer = error("只有群主可以移除成员");
                    answer.put("resultMsg", answer.getString("errmsg"));
                    return answer;
                }
                r.members.removeAll(removed);
                break;
            }
        }
        return ok();
    }

    private JSONObject roomDetail(Room r, Contact me) {
        JSONObject answer = ok();
        answer.put("roomId", r.roomId);
        answer.put("name", roomName(r, me));
        answer.put("icon", roomIcon(r, me));
        answer.put("roomType", r.type);
        answer.put("creator", r.creator);
        answer.put("status", !r.members.contains(me.memberId) ? "N" : r.pinned.contains(me.memberId) ? "T" : "Y");
        answer.put("sentTime", String.valueOf(lastTime(r)));
        answer.put("numMembers", String.valueOf(r.members.size()));
        JSONArray list = new JSONArray();
        for (String memberId : r.members) {
            Contact k = members.get(memberId);
            JSONObject o = new JSONObject(true);
            o.put("memberId", k.memberId);
            o.put("name", k.name);
            o.put("icon", k.avatar);
            list.add(o);
        }
        answer.put("members", list);
        return answer;
    }

    private String roomName(Room r, Contact me) {
        if (r.type.equals("single")) {
            return r.members.stream().filter(id -> !id.equals(me.memberId)).map(id -> members.get(id).name).findFirst().orElse(me.name);
        }
        if (r.type.equals("group") && r.name.isEmpty()) {
            return r.members.stream().limit(3).map(id -> members.get(id).name).collect(Collectors.joining("、"));
        }
        return r.name;
    }

    private String roomIcon(Room r, Contact me) {
        if (r.type.equals("single")) {
            return r.members.stream().filter(id -> !id.equals(me.memberId)).map(id -> members.get(id).avatar).findFirst().orElse("");
        }
        return r.color.isEmpty() ? "" : iconUrl(r.color);
    }

    private static long lastTime(Room r) {
        return r.msgs.isEmpty() ? r.created : r.msgs.get(r.msgs.size() - 1).sentTime;
    }

    private JSONObject messageView(Msg m, Contact me) {
        Contact sender = members.get(m.senderId);
        String content = m.content;
        if (m.messageType.equals("voice") && content.startsWith("{")) {
            JSONObject voice = JSON.parseObject(content);
            voice.put("visited", String.valueOf(m.senderId.equals(me.memberId) || m.visited.contains(me.memberId)));
            content = voice.toJSONString();
        }
        JSONObject o = new JSONObject(true);
        o.put("messageId", m.messageId);
        o.put("senderId", m.senderId);
        o.put("senderName", sender == null ? m.senderName : sender.name);
        o.put("senderIcon", sender == null ? roomIcon(rooms.get(m.roomId), me) : sender.avatar);
        o.put("messageType", m.messageType);
        o.put("content", content);
        o.put("sentTime", String.valueOf(m.sentTime));
        return o;
    }

    private static String preview(Msg m) {
        switch (m.messageType) {
            case "image": return "[图片]";
            case "voice": return "[语音]";
            case "link": return m.content.startsWith("{") ? JSON.parseObject(m.content).getString("title") : m.content;
            case "news": return m.content.startsWith("[") ? JSON.parseArray(m.content).getJSONObject(0).getString("title") : m.content;
            default: return m.content;
        }
    }

    private Msg addMessage(Room r, String senderId, String senderName, String type, String content, long time) {
        Msg m = new Msg();
        m.seq = ++sequence;
        m.messageId = "msg" + m.seq;
        m.roomId = r.roomId;
        m.senderId = senderId;
        m.senderName = senderName;
        m.messageType = type;
        m.content = content;
        m.sentTime = time;
        r.msgs.add(m);
        messages.put(m.messageId, m);
        return m;
    }

    /** A business room from the data file: every member of the corporation, and its articles as news and link messages. */
    private void seedRoom(Corp corp, JSONObject data, long now) {
        Room r = new Room();
        r.roomId = data.getString("roomId");
        r.corpId = corp.corpId;
        r.type = data.getString("roomType");
        r.name = data.getString("name");
        r.color = data.getString("color");
        r.created = now - 24 * 3600_000L;
        corp.contacts.stream().filter(k -> !k.memberId.isEmpty()).forEach(k -> r.members.add(k.memberId));
        rooms.put(r.roomId, r);
        List<JSONObject> seeds = objects(data.getJSONArray("messages"));
        for (int i = 0; i < seeds.size(); i++) {
            JSONObject seed = seeds.get(i);
            boolean news = seed.getString("messageType").equals("news");
            JSONArray texts = news ? seed.getJSONArray("articles") : new JSONArray();
            if (!news) {
                texts.add(seed);
            }
            Msg m = addMessage(r, r.roomId, r.name, seed.getString("messageType"), "", now - (seeds.size() - i) * 600_000L);
            JSONArray items = new JSONArray();
            for (int j = 0; j < texts.size(); j++) {
                JSONObject item = new JSONObject(true);
                item.put("title", texts.getJSONObject(j).getString("title"));
                item.put("picUrl", iconUrl(r.color));
                item.put("url", base + "page/article/" + m.messageId + "/" + j);
                items.add(item);
            }
            m.content = news ? items.toJSONString() : items.getJSONObject(0).toJSONString();
            articles.put(m.messageId, texts);
        }
    }

    // ---------------------------------------------------------------- reminders

    private JSONObject sendAlert(Contact me, Req req) {
        Set<String> receivers = new LinkedHashSet<>();
        for (Object id : parseArray(req.param("receivers"))) {
            Contact k = members.get(String.valueOf(id));
            if (k == null || !k.corpId.equals(me.corpId)) {
                return error("成员不存在");
            }
            receivers.add(k.memberId);
        }
        if (receivers.isEmpty()) {
            return error("请选择提醒对象");
        }
        if (!req.param("dateAlert").matches("\\d+")) {
            return error("请选择提醒时间");
        }
        if (req.param("title").trim().isEmpty()) {
            return error("请输入提醒标题");
        }
        Alert a = new Alert();
        a.seq = ++sequence;
        a.alertId = "a" + a.seq;
        a.corpId = me.corpId;
        a.senderId = me.memberId;
        a.title = req.param("title");
        a.content = req.param("content");
        a.dateAlert = Long.parseLong(req.param("dateAlert"));
        a.dateCreated = System.currentTimeMillis();
        a.receivers.addAll(receivers);
        alerts.put(a.alertId, a);
        for (String memberId : receivers) {
            tell(members.get(memberId), alertNotice("ALERT", a, me.name + "的提醒：" + a.title));
        }
        JSONObject answer = ok();
        answer.put("alertId", a.alertId);
        return answer;
    }

    private JSONObject alertList(Contact me, Req req) {
        String type = req.param("type").isEmpty() ? "A" : req.param("type");
        String alertId = req.param("alertId");
        List<Alert> list = alerts.values().stream()
                .filter(a -> !a.revoked && !a.hidden.contains(me.memberId))
                .filter(a -> !alertId.isEmpty() ? a.alertId.equals(alertId) && visible(a, me)
                        : type.equals("R") ? a.receivers.contains(me.memberId)
                        : type.equals("S") ? a.senderId.equals(me.memberId) : visible(a, me))
                .sorted(Comparator.comparingLong((Alert a) -> a.seq).reversed())
                .collect(Collectors.toList());
        int from = 0;
        String after = req.param("startAlertId");
        if (!after.isEmpty()) {
            from = list.size();
            for (int i = 0; i < list.size(); i++) {
                if (list.get(i).alertId.equals(after)) {
                    from = i + 1;
                }
            }
        }
        JSONArray page = new JSONArray();
        for (Alert a : list.subList(from, Math.min(list.size(), from + PAGE))) {
            if (a.receivers.contains(me.memberId)) {
                a.read.putIfAbsent(me.memberId, System.currentTimeMillis());
            }
            Contact sender = members.get(a.senderId);
            JSONObject o = new JSONObject(true);
            o.put("alertId", a.alertId);
            o.put("title", a.title);
            o.put("content", a.content);
            o.put("dateCreated", String.valueOf(a.dateCreated));
            o.put("dateRead", a.read.containsKey(me.memberId) ? String.valueOf(a.read.get(me.memberId)) : "");
            o.put("confirmed", a.confirmed.contains(me.memberId) || !a.receivers.contains(me.memberId) ? "Y" : "N");
            o.put("countReceived", String.valueOf(a.read.size()));
            o.put("countUnreceived", String.valueOf(a.receivers.size() - a.read.size()));
            o.put("countConfirmed", String.valueOf(a.confirmed.size()));
            o.put("countUnconfirmed", String.valueOf(a.receivers.size() - a.confirmed.size()));
            o.put("dateAlert", String.valueOf(a.dateAlert));
            o.put("senderId", a.senderId);
            o.put("senderName", sender.name);
            o.put("senderIcon", sender.avatar);
            page.add(o);
        }
        JSONObject answer = ok();
        answer.put("alerts", page);
        return answer;
    }

    private JSONObject alertAction(String key, Contact me, String alertId) {
        Alert a = alerts.get(alertId);
        if (a == null || a.revoked || !visible(a, me)) {
            return error("提醒不存在");
        }
        switch (key) {
            case "api_0041": {
                if (a.receivers.contains(me.memberId)) {
                    a.read.putIfAbsent(me.memberId, System.currentTimeMillis());
                }
                Contact sender = members.get(a.senderId);
                JSONObject answer = ok();
                answer.put("alertId", a.alertId);
                answer.put("title", a.title);
                answer.put("content", a.content);
                answer.put("corpId", a.corpId);
                answer.put("dateAlert", String.valueOf(a.dateAlert));
                answer.put("senderId", a.senderId);
                answer.put("senderName", sender.name);
                answer.put("senderIcon", sender.avatar);
                JSONArray unreceived = new JSONArray();
                JSONArray unconfirmed = new JSONArray();
                JSONArray confirmed = new JSONArray();
                for (String memberId : a.receivers) {
                    Contact k = members.get(memberId);
                    JSONObject o = new JSONObject(true);
                    o.put("memberId", k.memberId);
                    o.put("name", k.name);
                    o.put("avatar", k.avatar);
                    (a.confirmed.contains(memberId) ? confirmed : a.read.containsKey(memberId) ? unconfirmed : unreceived).add(o);
                }
                answer.put("unreceivedMembers", unreceived);
                answer.put("unconfirmedMembers", unconfirmed);
                answer.put("confirmedMembers", confirmed);
                return answer;
            }
            case "api_0042":
                if (!a.receivers.contains(me.memberId)) {
                    return error("您不是该提醒的接收人");
                }
                a.read.putIfAbsent(me.memberId, System.currentTimeMillis());
                a.confirmed.add(me.memberId);
                return ok();
            case "api_0043":
                if (!a.senderId.equals(me.memberId) || System.currentTimeMillis() > a.dateAlert) {
                    return error("只能撤销自己发出且未到时间的提醒");
                }
                a.revoked = true;
                for (String memberId : a.receivers) {
                    tell(members.get(memberId), alertNotice("ALERT_CANCEL", a, me.name + "撤销了提醒：" + a.title));
                }
                return ok();
            default:
                a.hidden.add(me.memberId);
                return ok();
        }
    }

    private static boolean visible(Alert a, Contact me) {
        return a.senderId.equals(me.memberId) || a.receivers.contains(me.memberId);
    }

    private static JSONObject alertNotice(String type, Alert a, String note) {
        JSONObject notice = new JSONObject(true);
        notice.put("type", type);
        notice.put("alertId", a.alertId);
        notice.put("note", note);
        return notice;
    }

    /** Sends an XMPP notice to the user behind the member, if the member has an account. */
    private void tell(Contact member, JSONObject notice) {
        User user = userByMobile(member.mobile);
        if (user != null) {
            notifier.send(account(user), notice);
        }
    }

    // ---------------------------------------------------------------- files, icons and pages

    private JSONObject upload(Req req, String field, String code) throws IOException {
        if (req.files.isEmpty()) {
            return error("没有上传文件");
        }
        JSONObject answer = new JSONObject(true);
        answer.put("errcode", code);
        answer.put("errmsg", "");
        answer.put(field, store(req.files.get(0)));
        answer.put("size", String.valueOf(req.files.get(0).data.length));
        return answer;
    }

    private String store(Part part) throws IOException {
        String name = part.filename.toLowerCase(Locale.ROOT);
        String ext = name.matches(".*\\.[a-z0-9]{1,5}") ? name.substring(name.lastIndexOf('.') + 1) : "bin";
        String stored = "f" + (++sequence) + "." + ext;
        Files.write(uploads.resolve(stored), part.data);
        return base + "files/" + stored;
    }

    private Resp uploaded(String name, Req req) throws IOException {
        Path file = uploads.resolve(name);
        if (!name.matches("[a-z0-9]+\\.[a-z0-9]+") || !Files.isRegularFile(file)) {
            return notFound();
        }
        String ext = name.substring(name.lastIndexOf('.') + 1);
        String type = Map.of("png", "image/png", "jpg", "image/jpeg", "jpeg", "image/jpeg", "gif", "image/gif",
                "amr", "audio/amr", "zip", "application/zip", "txt", "text/plain", "log", "text/plain")
                .getOrDefault(ext, "application/octet-stream");
        return ranged(req, type, Files.readAllBytes(file));
    }

    /** Answers "Range: bytes=N-" or "bytes=N-M" with 206 and that part, otherwise 200 with the whole. */
    private static Resp ranged(Req req, String type, byte[] data) {
        String range = req.header("range");
        if (!range.matches("bytes=\\d+-\\d*")) {
            return new Resp(200, type, data);
        }
        String[] ends = range.substring(6).split("-", -1);
        long start = Long.parseLong(ends[0]);
        long end = ends[1].isEmpty() ? data.length - 1 : Math.min(data.length - 1, Long.parseLong(ends[1]));
        if (start >= data.length) {
            return new Resp(416, type, new byte[0]).header("Content-Range", "bytes */" + data.length);
        }
        byte[] part = java.util.Arrays.copyOfRange(data, (int) start, (int) end + 1);
        return new Resp(206, type, part).header("Content-Range", "bytes " + start + "-" + end + "/" + data.length);
    }

    /** A square of one colour, as PNG; the name is its RGB hex code. */
    private byte[] icon(String hex) throws IOException {
        if (!hex.matches("[0-9a-f]{6}")) {
            hex = "9e9e9e";
        }
        byte[] png = icons.get(hex);
        if (png == null) {
            BufferedImage image = new BufferedImage(96, 96, BufferedImage.TYPE_INT_RGB);
            java.awt.Graphics2D g = image.createGraphics();
            g.setColor(new Color(Integer.parseInt(hex, 16)));
            g.fillRect(0, 0, 96, 96);
            g.dispose();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            ImageIO.write(image, "png", out);
            png = out.toByteArray();
            icons.put(hex, png);
        }
        return png;
    }

    private String iconUrl(String hex) {
        return base + "icons/" + hex + ".png";
    }

    /** The package offered by the version check: a zip naming its version. */
    private static byte[] apk(String version) throws IOException {
        // The body is a zip holding only version.txt, which Android's package installer cannot
        // install, unlike a real APK served under this content type, so an update from the version
        // check downloads but never installs.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            zip.putNextEntry(new ZipEntry("version.txt"));
            zip.write(version.getBytes(StandardCharsets.UTF_8));
            zip.closeEntry();
        }
        return bytes.toByteArray();
    }

    /** HTML pages opened in the app's web view: workbench apps, articles, member cards, the share page. */
    private Resp page(String[] parts, Req req) {
        Session session = sessions.get(req.header("ACCESSTOKEN"));
        Contact viewer = session == null ? null : members.get(session.memberId);
        String title;
        StringBuilder body = new StringBuilder();
        if (parts[0].equals("app") && parts.length == 2 && viewer != null && business(viewer.corpId, parts[1]) != null) {
            title = business(viewer.corpId, parts[1]).getString("name");
            body.append("<p>").append(esc(corps.get(viewer.corpId).fullName)).append("</p><p>")
                    .append(esc(viewer.name)).append("</p>");
        } else if (parts[0].equals("article") && parts.length == 3 && articles.containsKey(parts[1])
                && parts[2].matches("\\d+") && Integer.parseInt(parts[2]) < articles.get(parts[1]).size()) {
            JSONObject article = articles.get(parts[1]).getJSONObject(Integer.parseInt(parts[2]));
            title = article.getString("title");
            body.append("<p>").append(esc(article.getString("text"))).append("</p>");
        } else if (parts[0].equals("member") && parts.length == 2 && members.containsKey(parts[1])) {
            Contact k = members.get(parts[1]);
            title = k.name;
            body.append("<p>").append(esc(k.post)).append("</p><p>").append(esc(k.mobile)).append("</p><p>")
                    .append(esc(corps.get(k.corpId).fullName)).append("</p>");
        } else if (parts[0].equals("share")) {
            String latest = config.getJSONObject("version").getString("latest");
            title = "下载客户端";
            body.append("<p>").append(esc(viewer == null ? "" : corps.get(viewer.corpId).fullName)).append("</p>")
                    .append("<p>扫码内容：ums://download</p><p><a href=\"").append(base).append("download/app-")
                    .append(latest).append(".apk\">版本 ").append(latest).append("</a></p>");
        } else {
            return notFound();
        }
        String html = "<!DOCTYPE html><html><head><meta charset=\"UTF-8\"><title>" + esc(title) + "</title></head><body><h1>"
                + esc(title) + "</h1>" + body + "</body></html>";
        return new Resp(200, "text/html; charset=UTF-8", html.getBytes(StandardCharsets.UTF_8));
    }

    private static String esc(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    // ---------------------------------------------------------------- helpers

    private User addUser(String userId, String mobile, String password) {
        User user = new User();
        user.userId = userId;
        user.mobile = mobile;
        user.password = password;
        users.put(userId, user);
        return user;
    }

    private Contact addContact(Corp corp, JSONObject data, long now) {
        Contact k = new Contact();
        k.corpId = corp.corpId;
        k.name = data.getString("name");
        k.pinyin = data.getString("pinyin");
        k.sort = data.containsKey("sort") ? data.getString("sort") : "0";
        k.gender = data.getString("gender");
        k.mobile = data.getString("mobile");
        k.email = data.getString("email");
        k.post = data.getString("post");
        k.ext = data.getJSONArray("ext").toJSONString();
        k.depts = data.getJSONArray("depts").toJavaList(String.class);
        k.topped = data.containsKey("topped") ? data.getString("topped") : "N";
        k.created = now;
        k.updated = now;
        corp.contacts.add(k);
        return k;
    }

    private User userByMobile(String mobile) {
        return users.values().stream().filter(u -> u.mobile.equals(mobile)).findFirst().orElse(null);
    }

    /** The person's members, one per corporation, in corporation order. */
    private List<Contact> memberships(String mobile) {
        List<Contact> list = new ArrayList<>();
        for (Corp corp : corps.values()) {
            corp.contacts.stream().filter(k -> !k.memberId.isEmpty() && k.mobile.equals(mobile)).findFirst().ifPresent(list::add);
        }
        return list;
    }

    private Contact membership(User user, String corpId) {
        return memberships(user.mobile).stream().filter(k -> k.corpId.equals(corpId)).findFirst().orElse(null);
    }

    private static String account(User user) {
        return user.userId.toLowerCase(Locale.ROOT);
    }

    private static List<JSONObject> objects(JSONArray array) {
        List<JSONObject> list = new ArrayList<>();
        for (int i = 0; i < array.size(); i++) {
            list.add(array.getJSONObject(i));
        }
        return list;
    }

    private static JSONArray parseArray(String text) {
        try {
            JSONArray array = JSON.parseArray(text);
            return array == null ? new JSONArray() : array;
        } catch (RuntimeException e) {
            return new JSONArray();
        }
    }

    private static JSONObject ok() {
        JSONObject o = new JSONObject(true);
        o.put("errcode", "0");
        o.put("errmsg", "");
        return o;
    }

    private static JSONObject error(String message) {
        return error("1", message);
    }

    private static JSONObject error(String code, String message) {
        JSONObject o = new JSONObject(true);
        o.put("errcode", code);
        o.put("errmsg", message);
        return o;
    }

    private static Resp json(JSONObject answer) {
        return Resp.json(answer);
    }

    private static Resp notFound() {
        return new Resp(404, "text/plain; charset=UTF-8", "not found".getBytes(StandardCharsets.UTF_8));
    }

    static final class User {
        String userId;
        String mobile;
        String password;
    }

    static final class Corp {
        String corpId;
        String fullName;
        String color;
        JSONArray departments;
        JSONArray workbench;
        final List<Contact> contacts = new ArrayList<>();
        int version = 1;
    }

    /** A row of the contact book; members (app users) have a memberId, other contacts have "". */
    static final class Contact {
        String contactId;
        String memberId = "";
        String corpId;
        String name;
        String pinyin;
        String sort;
        String gender;
        String mobile;
        String email;
        String avatar = "";
        String post;
        String ext;
        List<String> depts;
        String topped;
        long created;
        long updated;
    }

    static final class Session {
        String userId;
        String memberId;
    }

    static final class Room {
        String roomId;
        String corpId;
        String type;
        String name = "";
        String creator = "";
        String color = "";
        final Set<String> members = new LinkedHashSet<>();
        long created;
        final Set<String> pinned = new HashSet<>();
        final Set<String> hidden = new HashSet<>();
        final Map<String, Long> read = new HashMap<>();
        final List<Msg> msgs = new ArrayList<>();
        boolean deleted;
    }

    static final class Msg {
        long seq;
        String messageId;
        String roomId;
        String senderId;
        String senderName;
        String messageType;
        String content;
        long sentTime;
        final Set<String> visited = new HashSet<>();
    }

    static final class Alert {
        long seq;
        String alertId;
        String corpId;
        String senderId;
        String title;
        String content;
        long dateAlert;
        long dateCreated;
        final List<String> receivers = new ArrayList<>();
        final Map<String, Long> read = new HashMap<>();
        final Set<String> confirmed = new HashSet<>();
        final Set<String> hidden = new HashSet<>();
        boolean revoked;
    }
}
