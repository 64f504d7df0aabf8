/*
 * Answers every request through one synchronized handler, which shares its maps with addUser,
 * setMoney, step and expire, so these never run in the middle of a request. Each request's query
 * and any JSON object body become a Call. files/ paths are answered at once; other paths pass the
 * token check unless they are open, then go to their route. A Refused from the check or a route
 * becomes a 200 reply carrying its code, and routes that set no result get 200001.
 */
package backend;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.UUID;

import javax.imageio.ImageIO;

/**
 * Stand-in for the app's JSON backend, which can't be had here: a small HTTP server on 127.0.0.1
 * that keeps users, codes and tokens in memory and answers each path the app calls from what it was
 * sent and what it holds. Every answer carries {"result":{"resultCode","resultDesc"}}, 200001 on
 * success; every path but the open ones needs a valid token header (401001 missing or unknown,
 * 401002 expired). What it starts from (addresses, texts, recharge levels, fees, car types, the
 * current version) is in data.json beside this file. Files under files/ are served without a token.
 * The staff's steps that move an order on are step() or, in a manual run, staff/step.json. Payments
 * handed to WeChat or Alipay never complete here. Run by hand: main() listens on PORT.
 */
public class Backend {
    public static final int PORT = 18080;
    static final String OK = "200001";
    static final long TOKEN_LIFETIME = 30 * 60 * 1000L;
    private static final List<String> OPEN = Arrays.asList(
            "user/login.json", "user/register.json", "code/send.json", "user/forget_pwd.json", "staff/step.json");

    final Gson gson = new Gson();
    private final HttpServer server;
    private final Random random = new Random();
    private final Map<String, Route> routes = new HashMap<>();
    private final Map<String, User> users = new HashMap<>();
    private final Map<String, String> codes = new HashMap<>();
    private final Map<String, Session> sessions = new HashMap<>();
    private final JsonObject data;
    private String version;
    private int nextUid = 1001;
    private int nextOrder = 1;

    static class User {
        String phone, passwd, idCard, uid;
        float money;
        List<Order> orders = new ArrayList<>();
    }

    /** An order as the app reads it. */
    static class Order {
        String order_id, create_tm, get_time, get_addr, return_addr, return_time, phone_num;
        int days, status, isPay, child_seat, car_typeID, return_type;
        float price, car_costs, seat_costs, insurance, service_fee, assign_costs, petrol_costs, other_costs;
        JsonObject carTypeObj;
    }

    static class Session {
        User user;
        long expires;
    }

    /** One request: its JSON body, its query parameters and, past the token check, its user. */
    static class Call {
        JsonObject body = new JsonObject();
        Map<String, String> query = new HashMap<>();
        User user;

        String param(String name) {
            JsonElement value = body.get(name);
            return value != null && !value.isJsonNull() ? value.getAsString() : query.get(name);
        }
    }

    interface Route {
        JsonObject answer(Call call);
    }

    /** Ends a request with an error code and its description. */
    static class Refused extends RuntimeException {
        final String code;

        Refused(String code, String desc) {
            super(desc);
            this.code = code;
        }
    }

    public static void main(String[] args) throws IOException {
        new Backend(PORT);
        System.out.println("backend stand-in on http://127.0.0.1:" + PORT);
    }

    public Backend(int port) throws IOException {
        try (InputStreamReader in = new InputStreamReader(new FileInputStream("stubs/backend/backend/data.json"), StandardCharsets.UTF_8)) {
            data = JsonParser.parseReader(in).getAsJsonObject();
        }
        version = data.get("version").getAsString();
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        routes.put("code/send.json", this::sendCode);
        routes.put("user/register.json", this::register);
        routes.put("user/login.json", this::login);
        routes.put("token/refresh.json", this::refresh);
        routes.put("user/forget_pwd.json", this::forgetPwd);
        routes.put("user/update_pwd.json", this::updatePwd);
        routes.put("car/getAddrs.json", call -> with("addresses", data.get("2".equals(call.param("type")) ? "returnAddrs" : "rentAddrs")));
        routes.put("activity/getActivity.json", call -> with("content", data.get("activity")));
        routes.put("protocol/getProtocol.json", call -> with("content", data.get("protocol")));
        routes.put("share/getContent.json", call -> data.getAsJsonObject("share").deepCopy());
        routes.put("user/getMoney.json", call -> with("money", gson.toJsonTree(call.user.money)));
        routes.put("pay/getRecharges.json", call -> with("rechargeDTO", data.get("recharges")));
        routes.put("config/items.json", call -> with("items", data.get("config")));
        routes.put("version/refresh.json", this::version);
        routes.put("order/getOrders.json", this::orders);
        routes.put("car/getCarTypes.json", call -> with("carTypes", carTypes()));
        routes.put("order/postOrder.json", this::postOrder);
        routes.put("order/getSingleOrder.json", call -> gson.toJsonTree(order(call.user, call.param("order_id"))).getAsJsonObject());
        routes.put("order/updateOrder.json", this::updateOrder);
        routes.put("order/cancelOrder.json", this::cancelOrder);
        routes.put("pay/getParams.json", this::payParams);
        routes.put("staff/step.json", call -> {
            step(call.param("order_id"), Integer.parseInt(call.param("status")));
            return new JsonObject();
        });
        server.start();
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    /** The code last sent to phone, as a user reads it from the SMS (printed on the console). */
    public synchronized String code(String phone) {
        return codes.get(phone);
    }

    /** A test's own call: a user with this phone and MD5 password, and a fresh token for it. */
    public synchronized String addUser(String phone, String passwd) {
        return newSession(newUser(phone, passwd)).get("token").getAsString();
    }

    /** A test's own call: the newest version the app is offered. */
    public synchronized void setVersion(String version) {
        this.version = version;
    }

    /** A test's own call: the user's balance. */
    public synchronized void setMoney(String phone, float money) {
        users.get(phone).money = money;
    }

    /**
     * The staff's step that moves an order on: 2 pickup confirmed (from 1), 3 car back (from 2),
     * 4 settled (from 3).
     */
    public synchronized void step(String orderId, int status) {
        for (User user : users.values()) {
            for (Order order : user.orders) {
                if (order.order_id.equals(orderId)) {
                    require(status >= 2 && status <= 4 && order.status == status - 1, "订单状态有误");
                    order.status = status;
                    return;
                }
            }
        }
        throw new Refused("400001", "订单不存在");
    }

    /** Makes token expire at once. */
    public synchronized void expire(String token) {
        sessions.get(token).expires = System.currentTimeMillis() - 1;
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath().substring(1);
        Call call = new Call();
        String query = exchange.getRequestURI().getRawQuery();
        if (query != null) {
            for (String pair : query.split("&")) {
                String[] kv = pair.split("=", 2);
                call.query.put(kv[0], kv.length > 1 ? URLDecoder.decode(kv[1], "UTF-8") : "");
            }
        }
        if ("POST".equals(exchange.getRequestMethod())) {
            JsonElement body = JsonParser.parseReader(new InputStreamReader(exchange.getRequestBody(), StandardCharsets.UTF_8));
            if (body.isJsonObject()) {
                call.body = body.getAsJsonObject();
            }
        }
        if (path.startsWith("files/")) {
            sendFile(exchange, path);
            return;
        }
        JsonObject answer;
        try {
            if (!OPEN.contains(path)) {
                call.user = authorise(exchange.getRequestHeaders().getFirst("token"));
            }
            Route route = routes.get(path);
            if (route == null) {
                send(exchange, 404, "{}");
                return;
            }
            answer = route.answer(call);
            if (!answer.has("result")) {
                answer.add("result", result(OK, "成功"));
            }
        } catch (Refused refused) {
            answer = new JsonObject();
            answer.add("result", result(refused.code, refused.getMessage()));
        }
        send(exchange, 200, answer.toString());
    }

    private void send(HttpExchange exchange, int status, String json) throws IOException {
        byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /**
     * files/&lt;name&gt;.apk: an update package, which isn't signed like the app; any other name is
     * an image, a plain grey square.
     */
    private void sendFile(HttpExchange exchange, String path) throws IOException {
        byte[] bytes;
        if (path.endsWith(".apk")) {
            bytes = new byte[64 * 1024];
            random.nextBytes(bytes);
        } else {
            BufferedImage image = new BufferedImage(120, 80, BufferedImage.TYPE_INT_RGB);
            for (int x = 0; x < 120; x++) {
                for (int y = 0; y < 80; y++) {
                    image.setRGB(x, y, 0x9E9E9E);
                }
            }
            ByteArrayOutputStream png = new ByteArrayOutputStream();
            ImageIO.write(image, "png", png);
            bytes = png.toByteArray();
        }
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static JsonObject with(String name, JsonElement value) {
        JsonObject answer = new JsonObject();
        answer.add(name, value.deepCopy());
        return answer;
    }

    private static JsonObject result(String code, String desc) {
        JsonObject result = new JsonObject();
        result.addProperty("resultCode", code);
        result.addProperty("resultDesc", desc);
        return result;
    }

    private User authorise(String token) {
        Session session = token == null ? null : sessions.get(token);
        if (session == null) {
            throw new Refused("401001", "请先登录");
        }
        if (session.expires < System.currentTimeMillis()) {
            throw new Refused("401002", "登录已过期");
        }
        return session.user;
    }

    private static void require(boolean condition, String desc) {
        if (!condition) {
            throw new Refused("400001", desc);
        }
    }

    private static boolean isMd5(String passwd) {
        return passwd != null && passwd.matches("[0-9a-f]{32}");
    }

    private void checkCode(String phone, String code) {
        require(code != null && code.equals(codes.get(phone)), "验证码错误");
        codes.remove(phone);
    }

    private JsonObject newSession(User user) {
        Session session = new Session();
        session.user = user;
        session.expires = System.currentTimeMillis() + TOKEN_LIFETIME;
        String token = UUID.randomUUID().toString().replace("-", "");
        sessions.put(token, session);
        JsonObject answer = new JsonObject();
        answer.addProperty("token", token);
        answer.addProperty("uid", user.uid);
        return answer;
    }

    /** The call's username, which must be a mobile number. */
    private static String phone(Call call) {
        String phone = call.param("username");
        require(phone != null && phone.matches("1\\d{10}"), "手机号码有误");
        return phone;
    }

    private JsonObject sendCode(Call call) {
        String phone = phone(call);
        String code = String.format("%06d", random.nextInt(1000000));
        codes.put(phone, code);
        System.out.println("[backend] 验证码 " + phone + ": " + code);
        return new JsonObject();
    }

    private JsonObject register(Call call) {
        String phone = phone(call);
        require(!users.containsKey(phone), "该手机号已注册");
        checkCode(phone, call.param("code"));
        require(isMd5(call.param("passwd")), "密码格式有误");
        newUser(phone, call.param("passwd")).idCard = call.param("user_id");
        return new JsonObject();
    }

    private User newUser(String phone, String passwd) {
        User user = new User();
        user.phone = phone;
        user.passwd = passwd;
        user.uid = String.valueOf(nextUid++);
        users.put(phone, user);
        return user;
    }

    private JsonObject login(Call call) {
        User user = users.get(call.param("username"));
        require(user != null && user.passwd.equals(call.param("passwd")), "用户名或密码错误");
        return newSession(user);
    }

    private JsonObject refresh(Call call) {
        return newSession(call.user);
    }

    private JsonObject forgetPwd(Call call) {
        User user = users.get(call.param("username"));
        require(user != null, "该手机号未注册");
        checkCode(user.phone, call.param("code"));
        require(isMd5(call.param("passwd")), "密码格式有误");
        user.passwd = call.param("passwd");
        return new JsonObject();
    }

    private JsonObject updatePwd(Call call) {
        require(call.user.phone.equals(call.param("username")), "用户名有误");
        require(call.user.passwd.equals(call.param("old_pwd")), "旧密码错误");
        require(isMd5(call.param("passwd")), "密码格式有误");
        call.user.passwd = call.param("passwd");
        return new JsonObject();
    }

    private JsonObject version(Call call) {
        JsonObject answer = new JsonObject();
        answer.addProperty("version", version);
        answer.addProperty("url", "files/rentcar-" + version + ".apk");
        return answer;
    }

    /**
     * The user's orders newest first, ten a page counted from 1 (a lower pageNo reads as 1), with
     * the totals of those not cancelled.
     */
    private JsonObject orders(Call call) {
        List<Order> orders = new ArrayList<>(call.user.orders);
        Collections.reverse(orders);
        int page = call.param("pageNo") == null ? 1 : Math.max(1, Integer.parseInt(call.param("pageNo")));
        boolean hasNext = orders.size() > page * 10;
        JsonObject list = new JsonObject();
        list.addProperty("hasNext", hasNext);
        list.addProperty("nextPage", page + 1);
        list.addProperty("totalCount", orders.size());
        list.add("result", gson.toJsonTree(orders.subList(Math.min(orders.size(), (page - 1) * 10), Math.min(orders.size(), page * 10))));
        int days = 0;
        float price = 0;
        for (Order order : orders) {
            if (order.status != 5) {
                days += order.days;
                price += order.price;
            }
        }
        JsonObject answer = with("data", list);
        answer.addProperty("total_days", days);
        answer.addProperty("total_price", price);
        return answer;
    }

    private float config(String name) {
        return data.getAsJsonObject("config").get(name).getAsFloat();
    }

    /** The car types, each with the url of its image. */
    private JsonArray carTypes() {
        JsonArray types = data.getAsJsonArray("carTypes").deepCopy();
        for (JsonElement type : types) {
            JsonArray images = new JsonArray();
            images.add("files/car-" + type.getAsJsonObject().get("type_id").getAsInt() + ".png");
            type.getAsJsonObject().add("img_url", images);
        }
        return types;
    }

    private Order order(User user, String orderId) {
        for (Order order : user.orders) {
            if (order.order_id.equals(orderId)) {
                return order;
            }
        }
        throw new Refused("400001", "订单不存在");
    }

    private JsonObject postOrder(Call call) {
        Order order = new Order();
        for (JsonElement type : carTypes()) {
            if (type.getAsJsonObject().get("type_id").getAsString().equals(call.param("car_typeID"))) {
                order.carTypeObj = type.getAsJsonObject();
            }
        }
        require(order.carTypeObj != null, "请选择车型");
        order.days = Integer.parseInt(call.param("days"));
        require(order.days >= 1, "租车天数有误");
        order.get_time = call.param("get_time");
        require(order.get_time != null, "请选择取车时间");
        order.order_id = String.format("R%08d", nextOrder++);
        order.create_tm = new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date());
        order.phone_num = call.user.phone;
        order.get_addr = call.param("get_addr");
        order.child_seat = Integer.parseInt(call.param("child_seat"));
        order.status = 1;
        order.car_costs = order.carTypeObj.get("price").getAsFloat() * order.days;
        order.seat_costs = order.child_seat * config("child_seat") * order.days;
        order.insurance = Float.parseFloat(call.param("insurance"));
        order.service_fee = config("service_fee");
        order.price = order.car_costs + order.seat_costs + order.insurance + order.service_fee;
        order.car_typeID = order.carTypeObj.get("type_id").getAsInt();
        call.user.orders.add(order);
        JsonObject answer = new JsonObject();
        answer.addProperty("order_id", order.order_id);
        return answer;
    }

    private JsonObject updateOrder(Call call) {
        Order order = order(call.user, call.param("order_id"));
        require(order.status == 2 && order.isPay == 1, "订单未确认或未支付，不能还车");
        order.return_type = Integer.parseInt(call.param("return_type"));
        order.return_addr = call.param("return_addr");
        order.return_time = call.param("return_time");
        return new JsonObject();
    }

    private JsonObject cancelOrder(Call call) {
        Order order = order(call.user, call.param("order_id"));
        require(order.status == 1 || (order.status == 2 && order.isPay == 0), "该订单不能取消");
        order.status = 5;
        return new JsonObject();
    }

    /**
     * Payment parameters for an order (orderId) or a recharge level (level): WeChat's fields for
     * payType wx, an Alipay order string for ali. With isBalance=1 an order is paid from a balance
     * that covers it (200102), or a smaller positive balance answers 200101 with the rest.
     */
    private JsonObject payParams(Call call) {
        String trade;
        float amount;
        if (call.param("level") != null) {
            JsonObject level = null;
            for (JsonElement recharge : data.getAsJsonArray("recharges")) {
                if (recharge.getAsJsonObject().get("level").getAsString().equals(call.param("level"))) {
                    level = recharge.getAsJsonObject();
                }
            }
            require(level != null, "充值档位有误");
            trade = "C" + call.user.uid + "-" + level.get("level").getAsString();
            amount = level.get("money").getAsFloat();
        } else {
            Order order = order(call.user, call.param("orderId"));
            require(order.isPay == 0 && order.status >= 1 && order.status <= 3, "该订单无需支付");
            trade = order.order_id;
            amount = order.price;
            if ("1".equals(call.param("isBalance")) && call.user.money > 0) {
                if (call.user.money >= amount) {
                    call.user.money -= amount;
                    order.isPay = 1;
                    return with("result", result("200102", "余额支付成功"));
                }
                JsonObject answer = payFor(call.param("payType"), trade, amount - call.user.money);
                answer.add("result", result("200101", "余额不足"));
                return answer;
            }
        }
        return payFor(call.param("payType"), trade, amount);
    }

    private JsonObject payFor(String payType, String trade, float amount) {
        String fee = String.format("%.2f", amount);
        JsonObject answer = new JsonObject();
        if ("wx".equals(payType)) {
            answer.addProperty("appid", "wxrentcar");
            answer.addProperty("partnerid", "1900000001");
            answer.addProperty("prepayid", "wx" + md5(trade + fee + System.nanoTime()).substring(0, 24));
            answer.addProperty("package", "Sign=WXPay");
            answer.addProperty("noncestr", UUID.randomUUID().toString().replace("-", ""));
            answer.addProperty("timestamp", String.valueOf(System.currentTimeMillis() / 1000));
            StringBuilder signed = new StringBuilder();
            for (Map.Entry<String, JsonElement> field : answer.entrySet()) {
                signed.append(field.getKey()).append('=').append(field.getValue().getAsString()).append('&');
            }
            answer.addProperty("sign", md5(signed + "total_fee=" + fee).toUpperCase());
        } else {
            require("ali".equals(payType), "支付方式有误");
            String order = "out_trade_no=\"" + trade + "\"&subject=\"租车\"&total_fee=\"" + fee + "\"";
            answer.addProperty("data", order + "&sign=\"" + md5(order) + "\"");
        }
        return answer;
    }

    /** Lower-case hex MD5, as the app hashes passwords. */
    public static String md5(String text) {
        try {
            return String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8))));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
