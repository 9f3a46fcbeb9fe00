// Stand-in for the app's server: in-memory state and handlers for sign-in, catalogue, profile, roles, addresses, messenger.
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import stubserver.StubServer.Part;
import stubserver.StubServer.Req;

import javax.imageio.ImageIO;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.*;

final class State {
    /** A refusal with a text for the user: becomes {"res":"ERR","descr":text}. */
    static final class Fail extends RuntimeException {
        Fail(String m) { super(m); }
    }

    interface H { Map<String, Object> run(Req r) throws Exception; }

    static final class User {
        String uid, phone, name = "", email = "", city = "", atype = "", vip = "0", vipDt = "";
        String passPhoto = "", carPhoto = "", dPhoto = "", drvDt = "", ldrDt = "", ulDt = "", tax = "10";
        String advReq = "-1", advStatus = "", advComment = "";
        boolean drv, ldr, ul, injob, advPhotos;
        double balance, bonuses, rateSum, lat, lng;
        int rateN, updSeen;
        final Map<String, String> urf = new HashMap<>(), cpar = new LinkedHashMap<>(), anketa = new HashMap<>();
        final Set<String> devs = new HashSet<>();
        final List<String[]> news = new ArrayList<>();            // {order id, status} not yet shown by app/news
        final List<Map<String, Object>> upd = new ArrayList<>();  // notifications not yet fetched by get_upd
        final Map<Integer, Integer> read = new HashMap<>();       // dialog id -> last message id read
        final List<Map<String, Object>> fin = new ArrayList<>();  // account operations, newest first

        String rate() { return rateN == 0 ? "5.0" : String.format(Locale.US, "%.1f", rateSum / rateN); }
    }

    static final class Pending { String phone, dev, code, city; boolean called; }

    record Dialog(int id, String a, String b) { boolean has(String uid) { return a.equals(uid) || b.equals(uid); } }

    record Msg(int id, int dlg, String sid, String text, String attach, String type, long dt) {}

    static final String[] URF = {"orgname", "inn", "bik", "kpp", "racc", "uaddr"};

    final JsonObject cat;
    final List<JsonObject> addrs = new ArrayList<>();
    final Path files;
    final Map<String, User> users = new LinkedHashMap<>();
    final Map<String, String> tokens = new HashMap<>();
    final Map<String, Pending> pend = new HashMap<>();
    final Map<String, String> codes = new HashMap<>();
    final Map<String, H> ops = new HashMap<>();
    final List<Dialog> dialogs = new ArrayList<>();
    final List<Msg> msgs = new ArrayList<>();
    final Random rnd = new SecureRandom();
    final Orders orders;
    int nextUid = 301;

    State(Path data, Path files) throws IOException {
        this.files = files;
        cat = JsonParser.parseString(Files.readString(data.resolve("catalog.json"))).getAsJsonObject();
        for (JsonElement e : JsonParser.parseString(Files.readString(data.resolve("addresses.json"))).getAsJsonArray())
            addrs.add(e.getAsJsonObject());
        for (JsonElement e : cat.getAsJsonArray("users")) {
            JsonObject o = e.getAsJsonObject();
            User u = new User();
            u.uid = str(o, "uid");
            u.phone = str(o, "phone");
            u.name = str(o, "name");
            u.city = str(o, "city");
            u.drv = o.has("drv") && o.get("drv").getAsBoolean();
            u.atype = str(o, "atype");
            u.balance = o.has("balance") ? o.get("balance").getAsDouble() : 0;
            u.bonuses = o.has("bonuses") ? o.get("bonuses").getAsDouble() : 0;
            if (o.has("tax")) u.tax = str(o, "tax");
            if (o.has("cparams")) o.getAsJsonObject("cparams").entrySet().forEach(c -> u.cpar.put(c.getKey(), c.getValue().getAsString()));
            u.lat = o.has("lat") ? o.get("lat").getAsDouble() : 0;
            u.lng = o.has("lng") ? o.get("lng").getAsDouble() : 0;
            users.put(u.uid, u);
        }
        dialogs.add(new Dialog(0, "*", "*"));
        ops.put("app/preload", this::preload);
        ops.put("app/auth/step1", this::step1);
        ops.put("app/auth/step2", this::step2);
        ops.put("app/waitcall", r -> pending(r).called ? ok() : err("Звонок ещё не поступил"));
        ops.put("app/incall", this::incall);
        ops.put("app/auth", this::auth);
        ops.put("app/profile", this::profile);
        ops.put("app/profilephoto", this::profilePhoto);
        ops.put("app/profilecar", this::profileCar);
        ops.put("app/anketa", this::anketa);
        ops.put("drv/setpri", this::setPri);
        ops.put("adv/status", this::advStatus);
        ops.put("adv/setreq", this::advReq);
        ops.put("adv/setadv", this::advPhotos);
        ops.put("cli/emailpayment", this::emailPayment);
        ops.put("app/finance", this::finance);
        ops.put("app/drlist", this::drList);
        ops.put("api/as", this::search);
        ops.put("api/atloc", this::atLoc);
        ops.put("APP_IM_DIALOGS", this::imDialogs);
        ops.put("APP_IM_MSG", this::imMsgs);
        ops.put("MSG_NEW", this::imNew);
        orders = new Orders(this);
    }

    synchronized Map<String, Object> call(String op, Req r) throws Exception {
        H h = ops.get(op);
        if (h == null) return err("Неизвестная операция: " + op);
        try {
            return h.run(r);
        } catch (Fail | NumberFormatException e) {
            return err(e.getMessage());
        }
    }

    synchronized String lastCode(String phone) { return codes.get(phone(phone)); }

    // ---------------------------------------------------------------- helpers

    static Map<String, Object> map(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i + 1 < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]);
        return m;
    }

    static Map<String, Object> ok(Object... kv) {
        Map<String, Object> m = map("res", "OK", "descr", "");
        m.putAll(map(kv));
        return m;
    }

    static Map<String, Object> err(String descr) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("res", "ERR");
        m.put("descr", descr == null ? "Ошибка" : descr);
        return m;
    }

    static String str(JsonObject o, String k) {
        return o.has(k) && !o.get(k).isJsonNull() ? o.get(k).getAsString() : "";
    }

    static String need(Req r, String k, String what) {
        String v = r.s(k);
        if (v.isEmpty()) throw new Fail("Не указано: " + what);
        return v;
    }

    static String money(double v) {
        return v == Math.rint(v) ? String.valueOf((long) v) : String.format(Locale.US, "%.2f", v);
    }

    static String date(long ms, String fmt) { return new SimpleDateFormat(fmt, Locale.US).format(new Date(ms)); }

    /** Phone as 11 digits starting with 7 (accepts +7..., 8..., 10 digits). */
    static String phone(String raw) {
        String d = raw == null ? "" : raw.replaceAll("\\D", "");
        if (d.length() == 10) d = "7" + d;
        if (d.length() == 11 && d.startsWith("8")) d = "7" + d.substring(1);
        return d;
    }

    /** "lat,lon" -> {lat, lon}; null when empty, malformed or 0,0. */
    static double[] pt(String s) {
        String[] p = s == null ? new String[0] : s.split(",");
        if (p.length != 2) return null;
        try {
            double a = Double.parseDouble(p[0].trim()), b = Double.parseDouble(p[1].trim());
            return a == 0 && b == 0 ? null : new double[]{a, b};
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /** Great-circle distance in km. */
    static double km(double[] a, double[] b) {
        double r = Math.PI / 180, dLat = (b[0] - a[0]) * r, dLon = (b[1] - a[1]) * r;
        double h = Math.pow(Math.sin(dLat / 2), 2) + Math.cos(a[0] * r) * Math.cos(b[0] * r) * Math.pow(Math.sin(dLon / 2), 2);
        return 2 * 6371 * Math.asin(Math.sqrt(h));
    }

    JsonObject find(String list, String key, String val) {
        for (JsonElement e : cat.getAsJsonArray(list))
            if (str(e.getAsJsonObject(), key).equals(val)) return e.getAsJsonObject();
        return null;
    }

    /** The city id named (c_name) or else nearest to the point, else the default city. */
    String cityOf(String name, double[] p) {
        String best = str(cat, "default_city");
        double bd = Double.MAX_VALUE;
        for (JsonElement e : cat.getAsJsonArray("cities")) {
            JsonObject c = e.getAsJsonObject();
            if (!name.isEmpty() && name.contains(str(c, "c_name"))) return str(c, "c_id");
            double[] cp = pt(str(c, "c_loc"));
            double k = p != null && cp != null ? km(p, cp) : Double.MAX_VALUE;
            if (k < bd) {
                bd = k;
                best = str(c, "c_id");
            }
        }
        return best;
    }

    static String who(User u) { return u.name.isEmpty() ? "+" + u.phone : u.name; }

    User byToken(String t) { return t.isEmpty() ? null : users.get(tokens.get(t)); }

    User byPhone(String ph) {
        for (User u : users.values()) if (u.phone.equals(ph)) return u;
        return null;
    }

    /** The calling user: by uid, else by app_token / did (the session token). */
    User me(Req r) {
        User u = users.get(r.s("uid"));
        if (u == null) u = byToken(r.s("app_token"));
        if (u == null) u = byToken(r.s("did"));
        if (u == null) throw new Fail("Необходимо войти в приложение");
        return u;
    }

    /** Updates the caller's position / on-line switch from "loc" and "injob" when sent. */
    void track(User u, Req r) {
        double[] p = pt(r.s("loc"));
        if (p != null) {
            u.lat = p[0];
            u.lng = p[1];
        }
        if (!r.s("injob").isEmpty()) u.injob = r.s("injob").equals("1");
    }

    String hex(int bytes) {
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < bytes; i++) b.append(String.format("%02x", rnd.nextInt(256)));
        return b.toString();
    }

    /** Stores an uploaded part under dir/ and returns its name relative to the file root (null if absent). */
    String save(Req r, String part, String dir) throws IOException {
        Part p = r.files.get(part);
        if (p == null) return null;
        int dot = p.filename().lastIndexOf('.');
        String rel = dir + "/" + hex(8) + (dot >= 0 ? p.filename().substring(dot).toLowerCase() : ".jpg");
        Files.createDirectories(files.resolve(dir));
        Files.write(files.resolve(rel), p.data());
        return rel;
    }

    /** Image URL of a stored file; the query keeps the app's "&wh=" suffix harmless. */
    static String url(Req r, String rel) { return r.base + "/fs/" + rel + "?v=1"; }

    String saveUrl(Req r, String part, String dir) throws IOException {
        String rel = save(r, part, dir);
        return rel == null ? null : url(r, rel);
    }

    /** A stored file, or a solid placeholder picture for names under img/. */
    byte[] file(String rel) throws IOException {
        Path p = files.resolve(rel).normalize();
        if (p.startsWith(files) && Files.isRegularFile(p)) return Files.readAllBytes(p);
        if (!rel.startsWith("img/")) return null;
        BufferedImage im = new BufferedImage(120, 80, BufferedImage.TYPE_INT_RGB);
        int c = 0x303030 | (rel.hashCode() & 0xC0C0C0);
        for (int x = 0; x < 120; x++) for (int y = 0; y < 80; y++) im.setRGB(x, y, c);
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        ImageIO.write(im, "png", o);
        return o.toByteArray();
    }

    String page(String id) {
        JsonObject p = find("apages", "apId", id);
        return "<html><head><meta charset=\"utf-8\"></head><body>" + (p == null ? "Страница не найдена" : str(p, "html")) + "</body></html>";
    }

    Map<String, Object> usrinfo(User u) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("uid", u.uid);
        m.put("phone", u.phone);
        m.put("name", u.name);
        m.put("m_drv", u.drv);
        m.put("m_ldr", u.ldr);
        m.put("m_ul", u.ul);
        for (String k : URF) m.put(k, u.urf.getOrDefault(k, ""));
        m.put("email", u.email);
        m.put("d_rate", u.rate());
        m.put("d_tax", u.tax);
        m.put("car_photo", u.carPhoto);
        m.put("d_photo", u.dPhoto);
        m.put("pass_photo", u.passPhoto);
        m.put("c_balance", money(u.balance));
        m.put("c_bonuses", money(u.bonuses));
        m.put("d_atype", u.atype);
        m.put("vip", u.vip);
        m.put("vip_dt", u.vipDt);
        m.put("adv_status", u.advStatus);
        m.put("advcard_status", u.advStatus);
        return m;
    }

    // ---------------------------------------------------------------- catalogue

    Map<String, Object> preload(Req r) {
        User u = byToken(r.s("app_token"));
        String cid = find("cities", "c_id", r.s("ci_id")) != null ? r.s("ci_id") : u != null && !u.city.isEmpty() ? u.city : str(cat, "default_city");
        Map<String, Object> m = ok("cid", cid, "cin", str(find("cities", "c_id", cid), "c_name"));
        if (u != null) {
            u.city = cid;
            m.put("usrinfo", usrinfo(u));
        }
        List<Map<String, String>> sysp = new ArrayList<>();
        // The top-up page is this server's own /pay (see pay()).
        cat.getAsJsonObject("sysp").entrySet().forEach(e -> sysp.add(Map.of("name", e.getKey(),
                "value", e.getKey().equals("payment_url") ? r.base + "/pay" : e.getValue().getAsString())));
        m.put("sysp", sysp);
        m.put("cities", cat.get("cities"));
        m.put("creasons", cat.get("creasons"));
        List<Map<String, String>> upd = new ArrayList<>();
        for (JsonElement e : cat.getAsJsonArray("updlinks")) {
            JsonObject o = e.getAsJsonObject();
            upd.add(Map.of("name", str(o, "name"), "url", str(o, "url"), "img", url(r, str(o, "img"))));
        }
        m.put("updlinks", upd);
        m.put("regforms", cat.get("regforms"));
        List<Map<String, String>> at = new ArrayList<>();
        for (JsonElement e : cat.getAsJsonArray("atypes")) {
            JsonObject o = e.getAsJsonObject();
            at.add(Map.of("id", str(o, "id"), "name", str(o, "name"), "for_drv", str(o, "for_drv"), "descr", str(o, "descr"),
                    "descr2", str(o, "descr2"), "img", url(r, "img/type" + str(o, "id") + ".png"), "price", "от " + str(o, "min") + " ₽"));
        }
        m.put("atypes", at);
        List<Map<String, String>> ap = new ArrayList<>();
        for (JsonElement e : cat.getAsJsonArray("aparams"))
            ap.add(Map.of("id", str(e.getAsJsonObject(), "id"), "name", str(e.getAsJsonObject(), "name")));
        m.put("aparams", ap);
        List<Map<String, String>> pages = new ArrayList<>();
        for (JsonElement e : cat.getAsJsonArray("apages")) {
            JsonObject o = e.getAsJsonObject();
            pages.add(Map.of("apId", str(o, "apId"), "apName", str(o, "apName"), "apMode", str(o, "apMode"), "apLink", r.base + "/pages/" + str(o, "apId")));
        }
        m.put("apages", pages);
        return m;
    }

    // ---------------------------------------------------------------- sign-in

    Map<String, Object> step1(Req r) {
        String ph = phone(r.s("userphone"));
        if (ph.length() != 11 || !ph.startsWith("7")) throw new Fail("Неверный номер телефона");
        String dev = need(r, "devId", "устройство");
        User u = byPhone(ph);
        if (u != null && u.devs.contains(dev)) return login(u, dev);
        Pending p = new Pending();
        p.phone = ph;
        p.dev = dev;
        p.city = r.s("city");
        p.code = String.format("%04d", rnd.nextInt(10000));
        String uniq = hex(8);
        pend.values().removeIf(o -> o.phone.equals(ph) && o.dev.equals(dev));
        pend.put(uniq, p);
        codes.put(ph, p.code);
        System.out.println("[stubserver] sign-in code for +" + ph + ": " + p.code);
        JsonObject a = cat.getAsJsonObject("auth");
        List<Map<String, String>> bt = List.of(
                Map.of("tt", "Telegram", "tm", "", "tp", "tg", "d", "Введите код, присланный ботом в Telegram", "u", str(a, "tg") + "?start=" + uniq),
                Map.of("tt", "Позвонить нам", "tm", "", "tp", "wcall", "d", "Позвоните на номер с вашего телефона", "u", ""),
                Map.of("tt", "Звонок робота", "tm", "0", "tp", "rcall", "d", "Введите 4 последние цифры номера, с которого поступил звонок", "u", ""),
                Map.of("tt", "SMS", "tm", "0", "tp", "sms", "d", "Введите код из SMS", "u", ""));
        return ok("reqUniq", uniq, "intr", 0, "buttons", bt);
    }

    Pending pending(Req r) {
        Pending p = pend.get(r.s("reqUniq"));
        if (p == null || !p.dev.equals(r.s("devId"))) throw new Fail("Запрос устарел, повторите вход");
        return p;
    }

    Map<String, Object> step2(Req r) {
        Pending p = pending(r);
        switch (r.s("mode")) {
            case "wcall":
                if (p.called) return login(p);
                return ok("phone", str(cat.getAsJsonObject("auth"), "wcall_phone"));
            case "rcall", "sms":
                System.out.println("[stubserver] " + r.s("mode") + " to +" + p.phone + ": code " + p.code);
                return ok();
            default:
                throw new Fail("Неизвестный способ подтверждения");
        }
    }

    /** Telephony hook: a call came in from this phone (answers the "call us" way of signing in). */
    Map<String, Object> incall(Req r) {
        String ph = phone(need(r, "phone", "телефон"));
        int n = 0;
        for (Pending p : pend.values()) if (p.phone.equals(ph)) { p.called = true; n++; }
        if (n == 0) throw new Fail("Нет ожидающих входа с номера " + ph);
        return ok();
    }

    Map<String, Object> auth(Req r) {
        String ph = phone(r.s("userphone")), dev = r.s("devId");
        Pending p = null;
        for (Pending o : pend.values()) if (o.phone.equals(ph) && (p == null || o.dev.equals(dev))) p = o;
        if (p == null) throw new Fail("Сначала запросите код");
        if (!p.code.equals(r.s("scode"))) throw new Fail("Неверный код");
        p.dev = dev.isEmpty() ? p.dev : dev;
        return login(p);
    }

    private Map<String, Object> login(Pending p) {
        pend.values().remove(p);
        User u = byPhone(p.phone);
        if (u == null) {
            u = new User();
            u.uid = String.valueOf(nextUid++);
            u.phone = p.phone;
            u.city = find("cities", "c_id", p.city) != null ? p.city : str(cat, "default_city");
            users.put(u.uid, u);
        }
        return login(u, p.dev);
    }

    private Map<String, Object> login(User u, String dev) {
        u.devs.add(dev);
        String t = hex(16);
        tokens.put(t, u.uid);
        return ok("utoken", t, "usrinfo", usrinfo(u));
    }

    // ---------------------------------------------------------------- profile and roles

    Map<String, Object> profile(Req r) {
        User u = me(r);
        track(u, r);
        return ok("amode", r.s("amode"), "usrinfo", usrinfo(u), "cparams", cparams(u), "m_drv_dt", u.drvDt, "m_ldr_dt", u.ldrDt,
                "m_ul_dt", u.ulDt, "carmarks", cat.get("carmarks"));
    }

    /** The catalogue's car parameters with the user's values. */
    List<Map<String, String>> cparams(User u) {
        List<Map<String, String>> cp = new ArrayList<>();
        for (JsonElement e : cat.getAsJsonArray("cparams")) {
            String id = str(e.getAsJsonObject(), "id");
            cp.add(Map.of("id", id, "name", str(e.getAsJsonObject(), "name"), "vl", u.cpar.getOrDefault(id, "")));
        }
        return cp;
    }

    Map<String, Object> profilePhoto(Req r) throws IOException {
        User u = me(r);
        String url = saveUrl(r, "fls", "up");
        if (url == null) throw new Fail("Не добавлено фото");
        if (r.s("mode").equals("car")) u.carPhoto = url;
        else u.dPhoto = url;
        return ok("photo", url);
    }

    Map<String, Object> profileCar(Req r) {
        User u = me(r);
        JsonObject t = find("atypes", "id", r.s("d_atype"));
        if (t == null || !str(t, "for_drv").equals("1")) throw new Fail("Выберите тип машины");
        for (String item : r.s("cparams").split("\\|")) {
            int at = item.indexOf('@');
            if (item.startsWith("cp") && at > 2 && find("cparams", "id", item.substring(2, at)) != null)
                u.cpar.put(item.substring(2, at), item.substring(at + 1).trim());
        }
        u.atype = r.s("d_atype");
        return ok();
    }

    /** Role application: checked and granted at once (no back office here); files kept with the user. */
    Map<String, Object> anketa(Req r) throws IOException {
        User u = me(r);
        String mode = r.s("reg_mode");
        if (find("cities", "c_id", r.s("ci_id")) != null) u.city = r.s("ci_id");
        r.f.forEach((k, v) -> { if (k.startsWith("fld")) u.anketa.put(k, v); });
        if (mode.equals("isurl")) {
            for (String k : new String[]{"fld3_2", "fld3_3", "fld3_4", "fld3_5", "fld3_7", "fld3_8", "fld3_9", "fld3_10", "fld3_11"})
                need(r, k, "поле " + k);
            for (int i = 0; i < URF.length; i++) u.urf.put(URF[i], r.s(new String[]{"fld3_2", "fld3_3", "fld3_4", "fld3_5", "fld3_7", "fld3_8"}[i]));
            if (r.s("fld3_9").contains("@")) u.email = r.s("fld3_9");
            u.ul = true;
            return ok("info", "Данные юридического лица сохранены.");
        }
        if (!mode.equals("isdrv") && !mode.equals("isldr")) throw new Fail("Неизвестный вид анкеты");
        List<String> need = new ArrayList<>(List.of("passport_photo", mode.equals("isdrv") ? "d_car_photo" : "drv_photo"));
        if (mode.equals("isdrv"))
            for (JsonElement e : cat.getAsJsonArray("regforms"))
                if (str(e.getAsJsonObject(), "form").equals("driver")) need.add("formfld_" + str(e.getAsJsonObject(), "id"));
        if (!u.passPhoto.isEmpty()) need.remove("passport_photo");
        for (String n : need) if (!r.files.containsKey(n)) throw new Fail("Не добавлено фото: " + n);
        for (String n : r.files.keySet()) u.anketa.put(n, saveUrl(r, n, "anketa"));
        if (r.files.containsKey("passport_photo")) u.passPhoto = u.anketa.get("passport_photo");
        if (mode.equals("isldr")) {
            u.dPhoto = u.anketa.get("drv_photo");
            u.ldr = true;
            return ok("info", "Анкета принята: вам доступен режим грузчика.");
        }
        JsonObject t = find("atypes", "id", r.s("auto_type"));
        if (t != null && str(t, "for_drv").equals("1")) u.atype = r.s("auto_type");
        u.carPhoto = u.anketa.get("d_car_photo");
        if (!r.s("fld1_10").isEmpty()) u.cpar.put("1", r.s("fld1_10"));
        u.drv = true;
        return ok("info", "Анкета принята: вам доступен режим водителя.");
    }

    Map<String, Object> setPri(Req r) throws IOException {
        User u = me(r);
        String url = saveUrl(r, "pri_photo", "pri");
        if (url == null) throw new Fail("Не добавлено фото");
        u.anketa.put("pri_photo", url);
        u.vipDt = "Заявка на приоритет от " + date(System.currentTimeMillis(), "dd.MM.yyyy") + " на рассмотрении";
        return ok();
    }

    Map<String, Object> advStatus(Req r) {
        User u = me(r);
        return ok("adv_status", u.advStatus, "adv_info", str(cat, "adv_info"), "adv_req", u.advReq,
                "adv_need_upd", !u.advStatus.isEmpty() && !u.advPhotos ? "1" : "", "commnt", u.advComment);
    }

    Map<String, Object> advReq(Req r) {
        User u = me(r);
        if (!u.drv) throw new Fail("Реклама на авто доступна только водителям");
        // No back office here: the request is granted at once; the photo-control is due next.
        u.advReq = "-1";
        u.advStatus = "Реклама на авто подключена, пришлите фотоконтроль";
        return ok();
    }

    Map<String, Object> advPhotos(Req r) throws IOException {
        User u = me(r);
        if (!r.files.containsKey("adv_photo1") || !r.files.containsKey("adv_photo2")) throw new Fail("Нужны два фото машины");
        u.anketa.put("adv_photo1", saveUrl(r, "adv_photo1", "adv"));
        u.anketa.put("adv_photo2", saveUrl(r, "adv_photo2", "adv"));
        u.advPhotos = true;
        u.advStatus = "Фотоконтроль от " + date(System.currentTimeMillis(), "dd.MM.yyyy") + " получен";
        return ok();
    }

    /** One account operation for the finances tab; logo names a placeholder picture under img/. */
    static void fin(User u, String name, String info, String logo, double amount) {
        u.fin.add(0, map("dt", date(System.currentTimeMillis(), "dd.MM.yyyy"), "name", name, "info", info, "logo", logo, "amount", amount));
    }

    Map<String, Object> finance(Req r) {
        User u = me(r);
        List<Map<String, Object>> items = new ArrayList<>();
        for (Map<String, Object> f : u.fin) {
            Map<String, Object> m = new LinkedHashMap<>(f);
            m.put("logo", url(r, (String) f.get("logo")));
            items.add(m);
        }
        return ok("balance", money(u.balance), "bonuses", money(u.bonuses), "items", items);
    }

    /** The balance top-up page (stands in for the card payment provider, which answers unpaid): a form; a sent sum is credited never. */
    synchronized String pay(Req r) {
        User u = byToken(r.s("tkn"));
        if (u == null) return "<html><body>Необходимо войти в приложение</body></html>";
        String msg = r.s("sum").isEmpty() ? "" : "<p>Платёж не проведён</p>";
        return "<html><head><meta charset=\"utf-8\"></head><body><p>Баланс: " + money(u.balance) + " ₽</p>" + msg
                + "<form method=\"post\"><input type=\"hidden\" name=\"tkn\" value=\"" + r.s("tkn") + "\">"
                + "<input type=\"number\" name=\"sum\" value=\"500\"><button type=\"submit\">Пополнить</button></form></body></html>";
    }

    Map<String, Object> emailPayment(Req r) {
        User u = me(r);
        String to = r.s("toemail");
        if (!to.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) throw new Fail("Неверный e-mail");
        long sum = Long.parseLong(need(r, "sum", "сумма"));
        if (sum <= 0) throw new Fail("Неверная сумма");
        System.out.println("[stubserver] invoice for " + sum + " RUB of user " + u.uid + " sent to " + to);
        u.email = to;
        return ok();
    }

    Map<String, Object> drList(Req r) {
        String sts = r.s("sts");
        List<Map<String, String>> data = new ArrayList<>();
        for (User d : users.values()) {
            JsonObject t = find("atypes", "id", d.atype);
            if (!d.drv || t == null || !(sts.isEmpty() || sts.equals("0") || sts.equals(d.atype))) continue;
            String img = d.carPhoto.isEmpty() ? url(r, "img/car" + d.uid + ".png") : d.carPhoto;
            String car = String.join(", ", d.cpar.values());
            data.add(Map.of("d_id", d.uid, "atype_id", d.atype, "img", img, "img_big", img, "cnt1", "<b>" + d.name + "</b>",
                    "cnt2", str(t, "name"), "cnt3", "★ " + d.rate(), "html", "<b>" + d.name + "</b><br>" + str(t, "name") + "<br>" + car,
                    "phone", d.phone, "msg", d.phone));
        }
        return ok("data", data);
    }

    // ---------------------------------------------------------------- addresses

    static String norm(String s) { return s.toLowerCase().replace('ё', 'е'); }

    private Map<String, String> sugg(JsonObject a) {
        return Map.of("addr", str(a, "addr"), "region", str(a, "region"), "city", str(a, "city"), "name", str(a, "name"),
                "point", str(a, "lat") + "," + str(a, "lng"));
    }

    static double[] at(JsonObject a) { return new double[]{a.get("lat").getAsDouble(), a.get("lng").getAsDouble()}; }

    Map<String, Object> search(Req r) {
        JsonObject city = find("cities", "c_id", r.s("cid"));
        String cn = city == null ? "" : str(city, "c_name");
        double[] loc = pt(r.s("loc"));
        String[] words = norm(r.s("q")).replaceAll("[,.]", " ").trim().split("\\s+");
        List<JsonObject> hits = new ArrayList<>();
        for (JsonObject a : addrs) {
            String text = norm(str(a, "city") + " " + str(a, "addr") + " " + str(a, "name")).replaceAll("[,.]", " ");
            if (Arrays.stream(words).allMatch(text::contains)) hits.add(a);
        }
        hits.sort(Comparator.comparingInt((JsonObject a) -> str(a, "city").equals(cn) ? 0 : 1)
                .thenComparingDouble(a -> loc == null ? 0 : km(loc, at(a))));
        List<Map<String, String>> s = new ArrayList<>();
        for (JsonObject a : hits.subList(0, Math.min(10, hits.size()))) s.add(sugg(a));
        return ok("suggestions", s);
    }

    Map<String, Object> atLoc(Req r) {
        double[] loc = pt(r.s("loc"));
        if (loc == null) throw new Fail("Не указаны координаты");
        JsonObject best = Collections.min(addrs, Comparator.comparingDouble(a -> km(loc, at(a))));
        if (km(loc, at(best)) > 1.5) throw new Fail("Адрес не найден");
        return ok("addr", str(best, "addr"), "lat", str(best, "lat"), "lon", str(best, "lng"), "city", str(best, "city"),
                "region", str(best, "region"));
    }

    // ---------------------------------------------------------------- messenger

    private Dialog dialog(int id, User u) {
        for (Dialog d : dialogs)
            if (d.id() == id && (id == 0 || d.has(u.uid))) return d;
        throw new Fail("Диалог не найден");
    }

    private List<Msg> msgsOf(int dlg) { return msgs.stream().filter(m -> m.dlg() == dlg).toList(); }

    int unread(User u) {
        int n = 0;
        for (Dialog d : dialogs) {
            if (d.id() == 0 || !d.has(u.uid)) continue;
            int seen = u.read.getOrDefault(d.id(), 0);
            for (Msg m : msgsOf(d.id())) if (m.id() > seen && !m.sid().equals(u.uid)) n++;
        }
        return n;
    }

    Map<String, Object> imDialogs(Req r) {
        User u = me(r);
        // every user has a line to the dispatcher (support, rpl -1), listed first
        if (dialogs.stream().noneMatch(d -> d.a().equals(u.uid) && d.b().equals("-1"))) dialogs.add(new Dialog(dialogs.size(), u.uid, "-1"));
        List<Map<String, Object>> out = new ArrayList<>();
        for (Dialog d : dialogs) {
            if (d.id() != 0 && !d.has(u.uid)) continue;
            String other = d.id() == 0 ? "0" : d.a().equals(u.uid) ? d.b() : d.a();
            User o = users.get(other);
            List<Msg> ms = msgsOf(d.id());
            Msg last = ms.isEmpty() ? null : ms.get(ms.size() - 1);
            out.add(other.equals("-1") ? 0 : out.size(), map("id", d.id(), "dt", last == null ? "" : date(last.dt() * 1000, "dd.MM HH:mm"), "rpl", Integer.parseInt(other),
                    "rpln", d.id() == 0 ? "Общий чат" : o == null ? "Поддержка" : who(o),
                    "ava", o == null ? "" : o.dPhoto, "msg", last == null ? "" : last.text().isEmpty() ? "[" + last.type() + "]" : last.text()));
        }
        return ok("dlgs", out, "new_msgs", unread(u));
    }

    Map<String, Object> imMsgs(Req r) {
        User u = me(r);
        Dialog d = dialog(Integer.parseInt(need(r, "dlg_id", "диалог")), u);
        int after = r.s("im_last_id").isEmpty() ? 0 : Integer.parseInt(r.s("im_last_id"));
        List<Map<String, Object>> out = new ArrayList<>();
        for (Msg m : msgsOf(d.id())) {
            if (m.id() <= after) continue;
            User s = users.get(m.sid());
            out.add(Map.of("id", m.id(), "dt", m.dt(), "sid", Integer.parseInt(m.sid()), "me", m.sid().equals(u.uid) ? 1 : 0,
                    "msg", m.text(), "sn", s == null ? "Поддержка" : who(s), "attach_url", m.attach(), "msg_type", m.type()));
            u.read.merge(d.id(), m.id(), Math::max);
        }
        return ok("msgs", out);
    }

    Map<String, Object> imNew(Req r) throws IOException {
        User u = me(r);
        int id = Integer.parseInt(need(r, "dlg_id", "диалог"));
        if (id == 0) throw new Fail("Общий чат только для чтения");
        Dialog d = null;
        if (id == -2) {
            String rpl = need(r, "rpl", "собеседник");
            if (!rpl.equals("-1") && !users.containsKey(rpl) || rpl.equals(u.uid)) throw new Fail("Собеседник не найден");
            for (Dialog o : dialogs)
                if (o.id() != 0 && (o.a().equals(u.uid) && o.b().equals(rpl) || o.b().equals(u.uid) && o.a().equals(rpl))) d = o;
            if (d == null) dialogs.add(d = new Dialog(dialogs.size(), u.uid, rpl));
        } else d = dialog(id, u);
        String att = save(r, "attach", "im");
        String text = r.s("msg");
        if (text.isEmpty() && att == null) throw new Fail("Пустое сообщение");
        Msg m = new Msg(msgs.size() + 1, d.id(), u.uid, text, att == null ? "" : att.substring(3),
                att == null ? "text" : r.s("attach_type").isEmpty() ? "image" : r.s("attach_type"), System.currentTimeMillis() / 1000);
        msgs.add(m);
        u.read.merge(d.id(), m.id(), Math::max);
        User to = users.get(d.a().equals(u.uid) ? d.b() : d.a());
        if (to != null) to.upd.add(Map.of("nid", "0", "tp", "msg", "nt", "Новое сообщение",
                "n1", who(u), "n2", "", "n3", text.isEmpty() ? "Вложение" : text));
        return ok("dlg_id", String.valueOf(d.id()));
    }
}
