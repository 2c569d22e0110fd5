// Stand-in for the app's backend (center_server/mobile_se/*): a small HTTP server on 127.0.0.1 that keeps accounts, points, feedback and backups in memory.
package backend;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import fi.iki.elonen.NanoHTTPD;

public class BackendServer extends NanoHTTPD {

    private static final int OK = 10000;
    private static final int FAIL = 40000;
    private static final int SESSION_INVALID = 30000;
    /** Points the inviter earns when someone binds their invite code. */
    private static final int INVITE_POINTS = 10;

    private static class User {
        int id;
        String phone;
        String password;
        String token = "";
        String inviteCode;
        String created;
        int integral;
        int invitedBy;
        String paidUntil;
        String dbKey;
        String dbTime = "";
        String deviceInfo;
        final List<Map<String, Object>> records = new ArrayList<>();
    }

    private static final Map<String, User> users = new HashMap<>();
    private static final Map<String, String> codes = new HashMap<>();
    private static final Set<String> resetAllowed = new HashSet<>();
    private static final Map<String, String> macSeen = new HashMap<>();
    private static final List<JSONObject> feedback = new ArrayList<>();
    private static final Map<String, byte[]> dbFiles = new HashMap<>();
    private static final List<JSONObject> callStatistics = new ArrayList<>();
    private static final Random random = new Random();
    /** The calls answered only with a live session's "token:userId" header. */
    private static final Set<String> SIGNED_IN_CALLS = Set.of("PATCH modify_password", "DELETE cancel_account",
            "POST mobile_device", "GET baidu_token", "POST invite_code", "GET invite_records", "GET user_integral",
            "POST integral_exchange", "GET list_pay_records", "POST pay_response", "GET feedback",
            "GET list_unread_feedback", "PATCH feedback", "POST db_file", "GET db_file");
    private static int nextUserId = 1;
    private static int nextFeedbackId = 1;
    private static int nextOrderId = 1;

    public BackendServer(int port) {
        super("127.0.0.1", port);
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        new BackendServer(port).start(SOCKET_READ_TIMEOUT, false);
        System.out.println("backend stand-in: run the app with -Dserver.url=http://127.0.0.1:" + port + "/center_server/");
    }

    /** The last SMS code "sent" to this phone, or null. */
    public static synchronized String lastCode(String phone) {
        return codes.get(phone);
    }

    /** Test hook: marks the account paid for a year from today, or unpaid again. */
    public static synchronized void setPaid(String phone, boolean paid) {
        users.get(phone).paidUntil = paid ? day(365) : null;
    }

    /** Test hook: answers the newest feedback sent from this phone; returns its id. */
    public static synchronized int reply(String phone, String text) {
        for (int i = feedback.size() - 1; i >= 0; i--) {
            JSONObject f = feedback.get(i);
            if (phone.equals(f.getString("phone_number"))) {
                f.put("reply_status", 2);
                f.put("reply_content", text);
                f.put("reply_time", now());
                f.put("unread", true);
                return f.getIntValue("id");
            }
        }
        return -1;
    }

    @Override
    public Response serve(IHTTPSession session) {
        try {
            String uri = session.getUri();
            if (uri.startsWith("/db_files/")) {
                byte[] bytes;
                synchronized (BackendServer.class) {
                    bytes = dbFiles.get(uri.substring("/db_files/".length()));
                }
                if (bytes == null) {
                    return newFixedLengthResponse(Response.Status.NOT_FOUND, MIME_PLAINTEXT, "no such file");
                }
                return newFixedLengthResponse(Response.Status.OK, "application/octet-stream",
                        new ByteArrayInputStream(bytes), bytes.length);
            }
            int at = uri.indexOf("mobile_se/");
            if (at < 0) {
                return newFixedLengthResponse(Response.Status.NOT_FOUND, MIME_PLAINTEXT, "unknown path");
            }
            String endpoint = uri.substring(at + "mobile_se/".length());
            byte[] raw;
            String contentType = session.getHeaders().getOrDefault("content-type", "");
            if (contentType.startsWith("multipart/")) {
                Map<String, String> parts = new HashMap<>();
                session.parseBody(parts);
                raw = parts.containsKey("file") ? Files.readAllBytes(Paths.get(parts.get("file"))) : new byte[0];
            } else {
                String len = session.getHeaders().get("content-length");
                raw = len == null ? new byte[0] : session.getInputStream().readNBytes(Integer.parseInt(len));
            }
            JSONObject reply;
            synchronized (BackendServer.class) {
                reply = handle(session.getMethod() + " " + endpoint, session, raw);
            }
            if (reply == null) {
                return newFixedLengthResponse(Response.Status.NOT_FOUND, MIME_PLAINTEXT, "unknown endpoint");
            }
            return newFixedLengthResponse(Response.Status.OK, "application/json; charset=utf-8", reply.toJSONString());
        } catch (Exception e) {
            return newFixedLengthResponse(Response.Status.BAD_REQUEST, MIME_PLAINTEXT, e.getMessage());
        }
    }

    private static JSONObject handle(String call, IHTTPSession session, byte[] raw) {
        JSONObject body = new JSONObject();
        if (raw.length > 0 && raw[0] == '{') {
            body = JSON.parseObject(new String(raw, StandardCharsets.UTF_8));
        }
        Map<String, String> query = session.getParms();
        String phone = body.getString("phone_number");
        User user = signedIn(session.getHeaders().get("token"));
        switch (call) {
            case "POST valid_code": {
                boolean registered = users.containsKey(phone);
                if (body.getIntValue("sms_type") == 1 && registered) {
                    return fail("该号码已经注册过了");
                }
                if (body.getIntValue("sms_type") == 2 && !registered) {
                    return fail("该号码尚未注册");
                }
                codes.put(phone, String.format("%06d", random.nextInt(1000000)));
                System.out.println("SMS code for " + phone + ": " + codes.get(phone));
                return ok("验证码已发送", new JSONObject());
            }
            case "POST check_valid_code": {
                String code = codes.get(phone);
                if (code == null || !code.equals(body.getString("valid_code"))) {
                    return fail("验证码错误");
                }
                codes.remove(phone);
                resetAllowed.add(phone);
                return ok("验证成功", new JSONObject());
            }
            case "POST register_with_phone": {
                if (users.containsKey(phone)) {
                    return fail("该号码已经注册过了");
                }
                String code = codes.get(phone);
                if (code == null || !code.equals(body.getString("valid_code"))) {
                    return fail("验证码错误");
                }
                codes.remove(phone);
                User u = new User();
                u.id = nextUserId++;
                u.phone = phone;
                u.password = body.getString("password");
                u.inviteCode = String.format("%06d", 100000 + u.id);
                u.created = day(0);
                u.deviceInfo = body.getString("device_info");
                users.put(phone, u);
                return ok("注册成功", session(u));
            }
            case "POST login": {
                User u = users.get(phone);
                if (u == null) {
                    return fail("该号码尚未注册");
                }
                if (!u.password.equals(body.getString("password"))) {
                    return fail("密码错误");
                }
                return ok("登录成功", session(u));
            }
            case "POST forget_password": {
                User u = users.get(phone);
                if (u == null || !resetAllowed.contains(phone)) {
                    return fail("请先验证手机号码");
                }
                if (!body.getString("password").equals(body.getString("confirm_password"))) {
                    return fail("两次输入密码不一致");
                }
                resetAllowed.remove(phone);
                u.password = body.getString("password");
                return ok("密码已重置", new JSONObject());
            }
            case "DELETE logout": {
                if (user != null) {
                    user.token = "";
                }
                return ok("已退出登录", new JSONObject());
            }
            case "POST organization_valid": {
                if (!body.getBooleanValue("is_login")) {
                    String seen = macSeen.computeIfAbsent(body.getString("mac_address"), k -> day(0));
                    return ok("", membership(false, seen, 0, false));
                }
                if (user == null) {
                    return expired();
                }
                boolean paid = user.paidUntil != null && user.paidUntil.compareTo(day(0)) >= 0;
                return ok("", membership(paid, paid ? user.paidUntil : user.created, user.integral, user.invitedBy != 0));
            }
            case "GET update_app_version": {
                JSONObject v = new JSONObject();
                v.put("versionCode", 1);
                v.put("versionName", "v1.0");
                v.put("title", "1.0");
                v.put("updateLog", "");
                v.put("fileSize", 0);
                v.put("apkUrl", "");
                v.put("downloadUrl", "");
                return ok("", result("app_version", v.toJSONString()));
            }
            case "GET list_goods": {
                JSONObject r = result("vip_list", goods());
                r.put("tip", "会员到期后可续费");
                return ok("", r);
            }
            case "POST user_agreement": {
                macSeen.computeIfAbsent(body.getString("mac_address"), k -> day(0));
                return ok("", new JSONObject());
            }
            case "POST register_with_mac": {
                macSeen.computeIfAbsent(JSON.parseObject(body.getString("device_info")).getString("Mac"), k -> day(0));
                return ok("", new JSONObject());
            }
            case "GET heart":
                return ok("", result("timestamp", now()));
            case "POST call_statistics":
                callStatistics.add(body);
                return ok("", new JSONObject());
            case "GET competing_app":
                return ok("", new JSONObject());
            case "POST ocr": {
                String image = body.getString("image_base64");
                if (image == null) {
                    return fail("没有图片");
                }
                Matcher m = Pattern.compile("\\d{7,}").matcher(
                        new String(Base64.getMimeDecoder().decode(image), StandardCharsets.ISO_8859_1));
                JSONArray lines = new JSONArray();
                while (m.find()) {
                    lines.add(m.group());
                }
                return ok("", result("line_texts", lines));
            }
            case "GET phone_operator": {
                String number = query.getOrDefault("phone_number", "");
                if (number.length() < 3) {
                    return fail("号码不正确");
                }
                JSONObject r = result("province", "");
                r.put("operator", operator(number));
                return ok("", r);
            }
            case "POST feedback": {
                JSONObject f = new JSONObject();
                f.put("id", nextFeedbackId++);
                f.put("user_id", body.getIntValue("user_id"));
                f.put("phone_number", phone);
                f.put("content", body.getString("content"));
                f.put("gmt_create", now());
                f.put("reply_status", 1);
                f.put("reply_content", "");
                f.put("reply_time", "");
                f.put("unread", false);
                feedback.add(f);
                return ok("反馈已提交，感谢您的支持！", new JSONObject());
            }
        }
        if (user == null) {
            return SIGNED_IN_CALLS.contains(call) ? expired() : null;
        }
        switch (call) {
            case "PATCH modify_password": {
                if (!user.password.equals(body.getString("old_password"))) {
                    return fail("原密码错误");
                }
                if (!body.getString("new_password").equals(body.getString("confirm_password"))) {
                    return fail("两次输入的新密码不一致");
                }
                user.password = body.getString("new_password");
                return ok("密码修改成功", new JSONObject());
            }
            case "DELETE cancel_account":
                users.remove(user.phone);
                dbFiles.remove(user.dbKey);
                return ok("账户已注销", new JSONObject());
            case "POST mobile_device":
                user.deviceInfo = body.getString("device_info");
                return ok("", new JSONObject());
            case "GET baidu_token":
                return ok("", result("baidu_token", UUID.randomUUID().toString()));
            case "POST invite_code": {
                if (user.invitedBy != 0) {
                    return fail("您已经绑定过邀请码了");
                }
                User inviter = null;
                for (User u : users.values()) {
                    if (u.inviteCode.equals(body.getString("invite_code"))) {
                        inviter = u;
                    }
                }
                if (inviter == null || inviter == user) {
                    return fail("邀请码不正确");
                }
                user.invitedBy = inviter.id;
                inviter.integral += INVITE_POINTS;
                inviter.records.add(record(2, "邀请好友获得 " + INVITE_POINTS + " 积分", user.phone));
                return ok("绑定成功", new JSONObject());
            }
            case "GET invite_records": {
                int count = 0;
                for (User u : users.values()) {
                    if (u.invitedBy == user.id) {
                        count++;
                    }
                }
                return ok("", result("count", count));
            }
            case "GET user_integral":
                return ok("", result("integral", user.integral));
            case "POST integral_exchange": {
                if (!"cash".equals(body.getString("exchange_type"))) {
                    return fail("积分兑换会员暂不可用");
                }
                int points = body.getIntValue("withdraw_integral");
                if (points < 100 || points > user.integral) {
                    return fail("积分不足");
                }
                user.integral -= points;
                user.records.add(record(3, "积分提现 " + points + "（" + body.getString("alipay_account") + "）", null));
                return ok("提现申请已提交", result("integral", user.integral));
            }
            case "GET list_pay_records": {
                List<Map<String, Object>> rows = new ArrayList<>(user.records);
                Collections.reverse(rows);
                JSONObject reply = ok("", null);
                reply.put("result", rows);
                return reply;
            }
            case "POST pay_response": {
                JSONObject goods = null;
                for (Object g : goods()) {
                    if (((JSONObject) g).getIntValue("id") == body.getIntValue("goods_id")) {
                        goods = (JSONObject) g;
                    }
                }
                if (goods == null) {
                    return fail("没有该商品");
                }
                // An order nothing can pay: its QR and order texts only name it.
                JSONObject order = result("order_id", nextOrderId++);
                String tradeNo = new SimpleDateFormat("yyyyMMddHHmmss").format(new Date()) + order.getIntValue("order_id");
                String text = "stand-in order " + tradeNo + ": " + goods.getIntValue("number_of_days") + " days for user "
                        + user.phone + ", " + goods.getIntValue("discount_price") + " yuan, not payable";
                order.put("out_trade_no", tradeNo);
                switch (body.getIntValue("pay_way")) {
                    case 1:
                        order.put("appid", "stand-in");
                        order.put("partnerid", "stand-in");
                        order.put("prepayid", tradeNo);
                        order.put("noncestr", UUID.randomUUID().toString().replace("-", ""));
                        order.put("timestamp", String.valueOf(System.currentTimeMillis() / 1000));
                        order.put("package", "Sign=WXPay");
                        order.put("sign", Integer.toHexString(text.hashCode()));
                        break;
                    case 2:
                        order.put("pay_result", text);
                        break;
                    case 5:
                        order.put("code_url", text);
                        break;
                    case 6:
                        order.put("pay_result", result("qr_code", text));
                        break;
                    default:
                        return fail("不支持该支付方式");
                }
                return ok("", order);
            }
            case "GET feedback":
            case "GET list_unread_feedback": {
                JSONArray rows = new JSONArray();
                for (JSONObject f : feedback) {
                    if (f.getIntValue("user_id") == user.id
                            && (call.equals("GET feedback") || f.getBooleanValue("unread"))) {
                        rows.add(f);
                    }
                }
                JSONObject reply = ok("", null);
                reply.put("result", rows);
                return reply;
            }
            case "PATCH feedback": {
                for (JSONObject f : feedback) {
                    if (f.getIntValue("user_id") == user.id && f.getString("id").equals(body.getString("feedback_id"))) {
                        f.put("unread", false);
                        return ok("", new JSONObject());
                    }
                }
                return fail("没有该反馈");
            }
            case "POST db_file": {
                if (raw.length == 0) {
                    return fail("没有收到备份文件");
                }
                dbFiles.remove(user.dbKey);
                user.dbKey = UUID.randomUUID().toString();
                user.dbTime = now();
                dbFiles.put(user.dbKey, raw);
                return ok("备份成功", result("upload_time", user.dbTime));
            }
            case "GET db_file": {
                String link = user.dbKey == null ? ""
                        : "http://" + session.getHeaders().get("host") + "/db_files/" + user.dbKey;
                JSONObject r = result("db_file_link", link);
                r.put("upload_time", user.dbTime);
                return ok("", r);
            }
        }
        return null;
    }

    /** The user whose "token:userId" header this is, or null. */
    private static User signedIn(String header) {
        if (header == null || header.indexOf(':') <= 0) {
            return null;
        }
        String token = header.substring(0, header.lastIndexOf(':'));
        String id = header.substring(header.lastIndexOf(':') + 1);
        for (User u : users.values()) {
            if (!u.token.isEmpty() && u.token.equals(token) && String.valueOf(u.id).equals(id)) {
                return u;
            }
        }
        return null;
    }

    /** Starts a new session for the user (ending any older one) and answers its keys. */
    private static JSONObject session(User u) {
        u.token = UUID.randomUUID().toString().replace("-", "");
        JSONObject r = result("token", u.token);
        r.put("phone_number", u.phone);
        r.put("user_id", u.id);
        r.put("organization_id", u.id);
        r.put("invite_code", u.inviteCode);
        r.put("bind_status", u.invitedBy != 0);
        return r;
    }

    private static JSONObject membership(boolean paid, String until, int integral, boolean bound) {
        JSONObject r = result("has_expire", !paid);
        r.put("export_date", until);
        r.put("vip_is_bought", paid);
        r.put("integral", integral);
        r.put("bind_status", bound);
        return r;
    }

    private static JSONArray goods() {
        JSONArray list = new JSONArray();
        list.add(product(1, 98, 31, false));
        list.add(product(2, 468, 186, true));
        list.add(product(3, 798, 365, true));
        return list;
    }

    private static JSONObject product(int id, int price, int days, boolean discounted) {
        JSONObject p = result("id", id);
        p.put("discount_price", price);
        p.put("number_of_days", days);
        p.put("is_discounted", discounted);
        return p;
    }

    private static Map<String, Object> record(int type, String content, String invitee) {
        JSONObject r = result("type", type);
        r.put("content", content);
        r.put("gmt_create", now());
        if (invitee != null) {
            r.put("uname", invitee);
        }
        return r;
    }

    /** The carrier of a mainland number, from its first three digits. */
    private static String operator(String number) {
        if (number.startsWith("0")) {
            return "固定电话";
        }
        String head = number.substring(0, 3);
        if ("134 135 136 137 138 139 147 150 151 152 157 158 159 172 178 182 183 184 187 188 195 197 198".contains(head)) {
            return "中国移动";
        }
        if ("130 131 132 145 155 156 166 175 176 185 186 196".contains(head)) {
            return "中国联通";
        }
        if ("133 149 153 173 177 180 181 189 190 191 193 199".contains(head)) {
            return "中国电信";
        }
        return "未知";
    }

    private static JSONObject result(String key, Object value) {
        JSONObject r = new JSONObject();
        r.put(key, value);
        return r;
    }

    private static JSONObject ok(String message, JSONObject result) {
        JSONObject reply = new JSONObject();
        reply.put("code", OK);
        reply.put("message", message.isEmpty() ? "成功" : message);
        reply.put("result", result);
        return reply;
    }

    private static JSONObject fail(String message) {
        JSONObject reply = new JSONObject();
        reply.put("code", FAIL);
        reply.put("message", message);
        return reply;
    }

    private static JSONObject expired() {
        JSONObject reply = new JSONObject();
        reply.put("code", SESSION_INVALID);
        reply.put("message", "登录已失效，请重新登录");
        return reply;
    }

    private static String day(int fromToday) {
        return new SimpleDateFormat("yyyy-MM-dd").format(new Date(System.currentTimeMillis() + TimeUnit.DAYS.toMillis(fromToday)));
    }

    private static String now() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
    }
}
