// Stand-in for the app's server: orders through their life, prices, offers, order photos, ratings and the polls.
package stubserver;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import stubserver.State.Fail;
import stubserver.State.User;
import stubserver.StubServer.Req;

import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.*;

import static stubserver.State.*;

final class Orders {
    static final String[] LABEL = {"Новый", "Взят", "Отменён", "Завершен", "На адресе", "В работе"};
    static final String[] SLOT = {"ofrom", "oto", "addr3", "addr4", "addr5"};

    static final class Order {
        int id, status, hours;
        String cid, did = "", city, atype, aparam, what;
        final String[] addr = new String[5];        // from, to, stops 3..5
        final double[][] pts = new double[5][];
        double dist;
        long price, created, taken, at;             // at: ordered time (ms) unless now
        boolean offer, now, payed, rated;
        final List<String> photos = new ArrayList<>();

        boolean active() { return status == 1 || status == 4 || status == 5; }
    }

    static final class Offer {
        int id, oid;
        String did;
        long price;
        boolean ok, seen;
    }

    final State s;
    final Map<Integer, Order> orders = new LinkedHashMap<>();
    final List<Offer> offers = new ArrayList<>();
    int nextOffer = 1;
    int nextId = 1001;

    Orders(State s) {
        this.s = s;
        s.ops.put("orders/add", r -> add(r, false));
        s.ops.put("orders/offer", r -> add(r, true));
        s.ops.put("orders/get", this::get);
        s.ops.put("orders/apply", this::apply);
        s.ops.put("orders/inaddr", r -> step(r, 4));
        s.ops.put("orders/start", r -> step(r, 5));
        s.ops.put("orders/finish", r -> step(r, 3));
        s.ops.put("orders/delete", this::delete);
        s.ops.put("orders/cancel", this::cancel);
        s.ops.put("orders/bonuspay", this::bonusPay);
        s.ops.put("orders/getdrvloc", this::drvLoc);
        s.ops.put("orders/getphotos", this::getPhotos);
        s.ops.put("orders/setphotos", this::setPhotos);
        s.ops.put("orders/rew", this::rate);
        s.ops.put("cli/orders", this::cliOrders);
        s.ops.put("cli/offers", this::cliOffers);
        s.ops.put("cli/offerapply", this::offerApply);
        s.ops.put("drv/orders", r -> drvList(r, 0));
        s.ops.put("drv/offers", r -> drvList(r, 1));
        s.ops.put("drv/arch", r -> drvList(r, 2));
        s.ops.put("drv/offer", this::drvOffer);
        s.ops.put("app/news", this::news);
        s.ops.put("get_upd", this::upd);
    }

    // ---------------------------------------------------------------- helpers

    Order order(Req r) {
        Order o = orders.get(Integer.parseInt(need(r, "oid", "заказ")));
        if (o == null) throw new Fail("Заказ не найден");
        return o;
    }

    static long num(Req r, String k, String what) {
        String d = r.s(k).replaceAll("\\D", "");
        if (d.isEmpty()) throw new Fail("Не указано: " + what);
        return Long.parseLong(d);
    }

    JsonObject type(String id) { return s.find("atypes", "id", id); }

    String aparamName(String id) {
        JsonObject p = s.find("aparams", "id", id);
        return p == null ? "" : str(p, "name");
    }

    Order activeOf(User d) {
        for (Order o : orders.values()) if (o.active() && o.did.equals(d.uid)) return o;
        return null;
    }

    Offer offerOf(Order o, String did) {
        for (Offer f : offers) if (f.oid == o.id && (did == null ? f.ok : f.did.equals(did))) return f;
        return null;
    }

    /** Tells the client: app/news code ("1" status changed, "5" driver waiting) and a get_upd notification. */
    void tell(Order o, String code) {
        User c = s.users.get(o.cid);
        c.news.add(new String[]{String.valueOf(o.id), code});
        c.upd.add(Map.of("nid", String.valueOf(o.id), "tp", "notify", "nt", "Заказ №" + o.id,
                "n1", "Статус: " + LABEL[o.status], "n2", o.addr[0], "n3", LABEL[o.status]));
    }

    /** Point of an address: its "lat,lon", else a known address named in the text. */
    double[] locate(String text, String coord) {
        double[] p = pt(coord);
        if (p != null) return p;
        for (JsonObject a : s.addrs)
            if ((norm(text) + ",").contains(norm(str(a, "addr")) + ",") && norm(text).contains(norm(str(a, "city")))) return at(a);
        throw new Fail("Не удалось найти адрес: " + text);
    }

    /** Route: A, the stops, B. */
    List<double[]> route(Order o) {
        List<double[]> l = new ArrayList<>();
        for (int i : new int[]{0, 2, 3, 4, 1}) if (o.pts[i] != null) l.add(o.pts[i]);
        return l;
    }

    String when(Order o) { return o.now ? "" : date(o.at, "dd.MM.yyyy HH:mm"); }

    String info(Order o) {
        return (o.now ? "На ближайшее время" : "На " + when(o)) + (o.what.isEmpty() ? "" : "<br>" + o.what);
    }

    /** Reads the form into an order and prices it: max(min, hour*hours + km*dist) + extra, rounded to 10. */
    Order draft(Req r, User u) {
        Order o = new Order();
        for (int i = 0; i < 5; i++) {
            o.addr[i] = r.s(SLOT[i]);
            o.pts[i] = o.addr[i].isEmpty() ? null : locate(o.addr[i], r.s(SLOT[i] + "_coord"));
        }
        JsonObject t = type(r.s("atype"));
        if (t == null) throw new Fail("Выберите тип машины");
        if (o.pts[0] == null) throw new Fail("Укажите адрес подачи");
        if (o.pts[1] == null && t.get("km").getAsDouble() > 0) throw new Fail("Укажите адрес доставки");
        List<double[]> rt = route(o);
        for (int i = 1; i < rt.size(); i++) o.dist += km(rt.get(i - 1), rt.get(i));
        o.dist = Math.round(o.dist * 10) / 10.0;
        o.hours = (int) Math.ceil(o.dist / 30 + 0.5);
        JsonObject p = s.find("aparams", "id", r.s("aparam"));
        double v = Math.max(t.get("min").getAsDouble(), t.get("hour").getAsDouble() * o.hours + t.get("km").getAsDouble() * o.dist)
                + (p == null ? 0 : p.get("add").getAsDouble());
        o.price = Math.round(v / 10) * 10;
        o.atype = r.s("atype");
        o.aparam = r.s("aparam");
        o.what = r.s("order_w");
        o.cid = u.uid;
        o.city = s.cityOf(r.s("otc"), o.pts[0]);
        o.now = !r.s("time_now").equals("0");
        if (!o.now) {
            try {
                o.at = new SimpleDateFormat("dd.MM.yyyy H:m").parse(r.s("dtime") + " " + r.s("order_h") + ":" + r.s("order_m")).getTime();
            } catch (ParseException e) {
                throw new Fail("Неверная дата заказа");
            }
            if (o.at < System.currentTimeMillis() - 300_000) throw new Fail("Время заказа уже прошло");
        }
        return o;
    }

    Map<String, Object> add(Req r, boolean own) {
        User u = s.me(r);
        Order o = draft(r, u);
        // A route that leaves the order's city has no fixed price: the client offers one (orders/offer).
        boolean intercity = route(o).stream().anyMatch(p -> !s.cityOf("", p).equals(o.city));
        String quote = "Расстояние: <b>" + o.dist + " км</b><br>Время работы: <b>~" + o.hours + " ч</b><br>Машина: <b>"
                + str(type(o.atype), "name") + "</b>" + (o.aparam.isEmpty() || aparamName(o.aparam).isEmpty() ? "" : ", " + aparamName(o.aparam))
                + "<br>Стоимость: <b>" + o.price + " ₽</b>" + (intercity ? "<br>Межгород: предложите свою цену" : "");
        if (!own && !r.s("accept").equals("1"))
            return ok("action", "calc", "data", quote, "accept", intercity ? 0 : 1, "price", String.valueOf(o.price), "o_dist", String.valueOf(o.dist),
                    "indists", String.valueOf(o.dist), "inhours", String.valueOf(o.hours));
        if (u.phone.length() < 11) throw new Fail("Укажите телефон в профиле");
        if (!own && intercity) throw new Fail("Межгород: предложите свою цену");
        if (own) {
            o.price = num(r, "price_offer", "ваша цена");
            if (o.price <= 0) throw new Fail("Укажите вашу цену");
            o.offer = true;
        } else if (!r.s("price").isEmpty() && !r.s("price").equals(String.valueOf(o.price)))
            throw new Fail("Стоимость изменилась: " + o.price + " ₽, пересчитайте заказ");
        o.id = nextId++;
        o.created = System.currentTimeMillis();
        orders.put(o.id, o);
        return ok("action", "add", "data", "Заказ <b>№" + o.id + "</b> принят.<br>" + info(o) + "<br>" + quote
                + (own ? "<br>Ваша цена: <b>" + o.price + " ₽</b>" : "") + "<br>Ожидайте водителя.");
    }

    Map<String, Object> card(Order o, User v) {
        Offer f = v.uid.equals(o.cid) ? offerOf(o, null) : offerOf(o, v.uid);
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("o_id", String.valueOf(o.id));
        m.put("dt", date(o.created, "dd.MM HH:mm"));
        m.put("status", String.valueOf(o.status));
        m.put("summ", o.price + " ₽");
        m.put("summ2", o.dist + " км");
        m.put("o_info", info(o));
        m.put("addr_from", o.addr[0]);
        m.put("addr_to", o.addr[1]);
        for (int i = 2; i < 5; i++) m.put("addr" + (i + 1), o.addr[i]);
        m.put("addr6", "");
        m.put("what", o.what);
        m.put("odid", String.valueOf(o.id));
        m.put("isoffer", f != null && !v.uid.equals(o.cid) ? "1" : "0");
        m.put("ok", f != null && f.ok ? "1" : "0");
        m.put("summ_new", f == null ? "" : String.valueOf(f.price));
        m.put("atype", str(type(o.atype), "name"));
        m.put("aparam", aparamName(o.aparam));
        return m;
    }

    // ---------------------------------------------------------------- the order card

    Map<String, Object> get(Req r) {
        User u = s.me(r);
        Order o = order(r);
        boolean mine = u.uid.equals(o.cid), driver = u.uid.equals(o.did);
        if (!mine && !driver && !(o.status == 0 && (u.drv || u.ldr))) throw new Fail("Заказ недоступен");
        User c = s.users.get(o.cid), d = s.users.get(o.did);
        Offer f = mine ? offerOf(o, null) : offerOf(o, u.uid);
        Map<String, Object> m = ok("d_id", o.did, "c_id", o.cid, "d_phone", d == null ? "" : d.phone, "c_phone", c.phone);
        for (int i = 0; i < 6; i++) m.put("addr" + (i + 1), i < 5 ? o.addr[i] : "");
        for (int i = 0; i < 6; i++) {
            m.put("lat" + (i + 1), i < 5 && o.pts[i] != null ? o.pts[i][0] : 0);
            m.put("lon" + (i + 1), i < 5 && o.pts[i] != null ? o.pts[i][1] : 0);
        }
        List<Map<String, String>> rt = new ArrayList<>();
        for (double[] p : route(o)) rt.add(Map.of("lat", String.valueOf(p[0]), "lng", String.valueOf(p[1])));
        m.put("route", rt);
        m.put("route2", "");
        m.put("d_loc1", d == null ? 0 : d.lat);
        m.put("d_loc2", d == null ? 0 : d.lng);
        m.put("ok", f != null && f.ok ? "1" : "0");
        m.put("summ_new", f == null ? "0" : String.valueOf(f.price));
        m.put("tnow", o.now ? "1" : "0");
        m.put("time", when(o));
        m.put("what", o.what);
        m.put("offer", o.offer ? "1" : "0");
        m.put("ciu", c.ul ? "1" : "0");
        m.put("rews", o.rated ? "1" : "0");
        m.put("o_dt", date(o.created, "dd.MM.yyyy HH:mm"));
        m.put("st_dt", o.now ? date(o.created, "dd.MM.yyyy HH:mm") : when(o));
        m.put("o_status", String.valueOf(o.status));
        m.put("o_payed", o.payed ? "1" : "0");
        m.put("o_status_t", LABEL[o.status]);
        m.put("o_summ", String.valueOf(o.price));
        m.put("o_summ_info2", String.valueOf(o.price));
        m.put("what_info", o.what);
        m.put("o_info", info(o));
        m.put("a_type", str(type(o.atype), "name"));
        m.put("a_type_int", o.atype);
        m.put("a_param", aparamName(o.aparam));
        m.put("dname", d == null ? "" : d.name);
        m.put("disp_phone", str(s.find("cities", "c_id", o.city), "disp_phone"));
        Offer acc = offerOf(o, null);
        m.put("pre_id", acc == null ? "" : acc.did);
        m.put("car_photo", d == null ? "" : d.carPhoto);
        m.put("cparams", d == null ? List.of() : s.cparams(d));
        return m;
    }

    // ---------------------------------------------------------------- driver actions

    Map<String, Object> apply(Req r) {
        User u = s.me(r);
        Order o = order(r);
        if (!u.drv && !u.ldr) throw new Fail("Вы не зарегистрированы как водитель");
        if (u.phone.length() < 11) throw new Fail("Укажите телефон в профиле");
        if (o.cid.equals(u.uid)) throw new Fail("Нельзя взять свой заказ");
        if (o.status != 0) throw new Fail("Заказ уже взят или закрыт");
        Order cur = activeOf(u);
        if (cur != null) throw new Fail("Сначала завершите текущий заказ №" + cur.id);
        Offer f = offerOf(o, u.uid);
        if (f != null && f.ok) o.price = f.price;
        o.did = u.uid;
        o.status = 1;
        o.taken = System.currentTimeMillis();
        u.injob = true;
        offers.removeIf(x -> x.oid == o.id);
        tell(o, "1");
        return ok("in_order", "1", "action", "apply");
    }

    /** Driver's steps on a taken order: 4 at the address, 5 in work, 3 done. */
    Map<String, Object> step(Req r, int to) {
        User u = s.me(r);
        Order o = order(r);
        if (!u.uid.equals(o.did)) throw new Fail("Это не ваш заказ");
        boolean allowed = to == 4 ? o.status == 1 : to == 5 ? o.status == 1 || o.status == 4 : o.status == 4 || o.status == 5;
        if (!allowed) throw new Fail("Заказ в статусе «" + LABEL[o.status] + "»");
        int was = o.status;
        o.status = to;
        tell(o, to == 4 || to == 5 && was == 1 ? "5" : "1");
        if (to != 3) return ok("in_order", "1", "action", to == 4 ? "inaddr" : "start");
        User c = s.users.get(o.cid);
        double fee = Math.round(o.price * Double.parseDouble(u.tax)) / 100.0, bonus = Math.round(o.price * s.cat.get("bonus_percent").getAsDouble()) / 100.0;
        u.balance -= fee;
        c.bonuses += bonus;
        fin(u, "Комиссия за заказ №" + o.id, "Заказ на " + o.price + " ₽", "img/fin_fee.png", -fee);
        fin(c, "Бонусы за заказ №" + o.id, "Начислено бонусов", "img/fin_bonus.png", bonus);
        return ok("action", "finish", "in_order", "1");
    }

    Map<String, Object> drvOffer(Req r) {
        User u = s.me(r);
        Order o = order(r);
        if (!u.drv && !u.ldr) throw new Fail("Вы не зарегистрированы как водитель");
        if (o.status != 0 || !o.offer) throw new Fail("По этому заказу нельзя предложить цену");
        if (o.cid.equals(u.uid)) throw new Fail("Это ваш заказ");
        long price = num(r, "price", "цена");
        if (price <= 0) throw new Fail("Укажите цену");
        Offer f = offerOf(o, u.uid);
        if (f == null) {
            offers.add(f = new Offer());
            f.id = nextOffer++;
            f.oid = o.id;
            f.did = u.uid;
        }
        f.price = price;
        f.ok = false;
        f.seen = false;
        s.users.get(o.cid).upd.add(Map.of("nid", String.valueOf(o.id), "tp", "notify", "nt", "Заказ №" + o.id,
                "n1", "Водитель предлагает цену", "n2", price + " ₽", "n3", price + " ₽"));
        return ok();
    }

    // ---------------------------------------------------------------- client actions

    Order own(Req r, User u) {
        Order o = order(r);
        if (!o.cid.equals(u.uid)) throw new Fail("Это не ваш заказ");
        return o;
    }

    /** An order of which the user is the client or the driver. */
    Order party(Req r, User u) {
        Order o = order(r);
        if (!u.uid.equals(o.cid) && !u.uid.equals(o.did)) throw new Fail("Это не ваш заказ");
        return o;
    }

    Map<String, Object> delete(Req r) {
        Order o = own(r, s.me(r));
        if (o.active()) throw new Fail("Заказ выполняется, его можно только отменить");
        orders.remove(o.id);
        offers.removeIf(x -> x.oid == o.id);
        return ok();
    }

    /** Client: the order is cancelled. Driver: he gives the order back, it is new again. */
    Map<String, Object> cancel(Req r) {
        User u = s.me(r);
        Order o = party(r, u);
        if (o.status != 0 && !o.active()) throw new Fail("Заказ уже закрыт");
        if (!r.s("cr").isEmpty() && s.find("creasons", "id", r.s("cr")) == null) throw new Fail("Неизвестная причина отмены");
        if (u.uid.equals(o.cid)) o.status = 2;
        else {
            o.status = 0;
            o.did = "";
        }
        offers.removeIf(x -> x.oid == o.id);
        tell(o, "1");
        return ok();
    }

    Map<String, Object> bonusPay(Req r) {
        User u = s.me(r);
        Order o = own(r, u);
        if (o.status != 3 || o.payed) throw new Fail(o.payed ? "Заказ уже оплачен" : "Заказ ещё не завершён");
        if (u.bonuses < o.price) throw new Fail("Не хватает бонусов: " + money(u.bonuses) + " из " + o.price);
        u.bonuses -= o.price;
        o.payed = true;
        fin(u, "Оплата заказа №" + o.id, "Списано бонусов", "img/fin_bonus.png", -o.price);
        return ok();
    }

    Map<String, Object> rate(Req r) {
        User u = s.me(r);
        Order o = own(r, u);
        int v = Integer.parseInt(need(r, "rate", "оценка"));
        if (o.status != 3 || o.rated || v < 1 || v > 5) throw new Fail(o.rated ? "Оценка уже оставлена ранее!" : "Оценить можно завершённый заказ, от 1 до 5");
        User d = s.users.get(o.did);
        d.rateSum += v;
        d.rateN++;
        o.rated = true;
        return ok();
    }

    Map<String, Object> offerApply(Req r) {
        User u = s.me(r);
        int id = Integer.parseInt(need(r, "ofid", "предложение"));
        Offer f = offers.stream().filter(x -> x.id == id).findFirst().orElseThrow(() -> new Fail("Предложение не найдено"));
        Order o = orders.get(f.oid);
        if (!o.cid.equals(u.uid)) throw new Fail("Это не ваш заказ");
        if (o.status != 0) throw new Fail("Заказ уже взят или закрыт");
        for (Offer x : offers) if (x.oid == o.id) x.ok = x == f;
        return ok();
    }

    Map<String, Object> drvLoc(Req r) {
        User u = s.me(r);
        Order o = party(r, u);
        User d = s.users.get(o.did);
        if (d == null) throw new Fail("Водитель ещё не назначен");
        return ok("d_loc1", d.lat, "d_loc2", d.lng);
    }

    Map<String, Object> getPhotos(Req r) {
        Order o = order(r);
        List<Map<String, String>> items = new ArrayList<>();
        for (String p : o.photos) items.add(Map.of("i", URLEncoder.encode(p, StandardCharsets.UTF_8)));
        return ok("items", items);
    }

    Map<String, Object> setPhotos(Req r) throws IOException {
        User u = s.me(r);
        Order o = party(r, u);
        o.photos.removeAll(Arrays.asList(r.s("old_files").split("\\|")));
        int n = r.s("fcount").isEmpty() ? 0 : Integer.parseInt(r.s("fcount"));
        for (int i = 0; i < n; i++) {
            String url = s.saveUrl(r, "_image_" + i, "orders");
            if (url != null) o.photos.add(url);
        }
        return ok();
    }

    // ---------------------------------------------------------------- lists

    Map<String, Object> cliOrders(Req r) {
        User u = s.me(r);
        boolean arch = r.s("st").equals("1");
        List<Map<String, Object>> data = new ArrayList<>();
        for (Order o : orders.values())
            if (o.cid.equals(u.uid) && (o.status == 2 || o.status == 3) == arch) data.add(0, card(o, u));
        return ok("data", data);
    }

    Map<String, Object> cliOffers(Req r) {
        User u = s.me(r);
        List<Map<String, Object>> data = new ArrayList<>();
        for (Offer f : offers) {
            Order o = orders.get(f.oid);
            if (!o.cid.equals(u.uid) || o.status != 0) continue;
            Map<String, Object> m = card(o, u);
            m.put("ofid", String.valueOf(f.id));
            m.put("ok", f.ok ? "1" : "0");
            m.put("summ_new", String.valueOf(f.price));
            data.add(m);
        }
        return ok("data", data);
    }

    /** kind 0: new orders of the city (and mine offered), 1: orders with my offers, 2: orders I took. */
    Map<String, Object> drvList(Req r, int kind) {
        User u = s.me(r);
        s.track(u, r);
        String city = r.s("ci_id"), newCid = "";
        if (s.find("cities", "c_id", city) == null) {
            city = u.lat != 0 ? s.cityOf("", new double[]{u.lat, u.lng}) : u.city;
            if (kind == 0) newCid = city;
        }
        u.city = city;
        String af = r.s("atypef");
        List<Map<String, Object>> data = new ArrayList<>();
        for (Order o : orders.values()) {
            boolean offered = offerOf(o, u.uid) != null;
            boolean show = kind == 2 ? u.uid.equals(o.did)
                    : o.status == 0 && o.city.equals(city) && !o.cid.equals(u.uid) && (kind == 0 || offered)
                    && (kind == 1 || offered || af.isEmpty() || af.equals("0") || af.equals(o.atype));
            if (show) data.add(0, card(o, u));
        }
        return kind == 0 ? ok("new_cid", newCid, "data", data) : ok("data", data);
    }

    // ---------------------------------------------------------------- polls

    /** Pickup countdown "mm:ss" (negative when late) for a taken order. */
    String countdown(Order o) {
        long due = o.now ? o.taken + s.cat.get("pickup_minutes").getAsLong() * 60_000 : o.at;
        long sec = (due - System.currentTimeMillis()) / 1000;
        return (sec < 0 ? "-" : "") + String.format("%02d:%02d", Math.abs(sec) / 60, Math.abs(sec) % 60);
    }

    Map<String, Object> news(Req r) {
        User u = s.me(r);
        s.track(u, r);
        String id = "", st = "", pre = "", atId = "", at = "-";
        if (r.s("auth_mode").equals("driver") || r.s("auth_mode").equals("ldr")) {
            Order cur = activeOf(u);
            if (cur != null) {
                id = String.valueOf(cur.id);
                st = String.valueOf(cur.status);
            }
            for (Offer f : offers) {
                if (f.did.equals(u.uid) && String.valueOf(f.oid).equals(r.s("pre_id_app"))) f.seen = true;
                if (f.did.equals(u.uid) && f.ok && !f.seen && pre.isEmpty()) pre = String.valueOf(f.oid);
            }
        } else if (!u.news.isEmpty()) {
            String[] e = u.news.remove(0);
            id = e[0];
            st = e[1];
        }
        for (Order o : orders.values())
            if (o.status == 1 && (o.did.equals(u.uid) || o.cid.equals(u.uid))) {
                atId = String.valueOf(o.id);
                at = countdown(o);
            }
        String city = r.s("ci_id").isEmpty() ? u.city : r.s("ci_id");
        long live = s.users.values().stream().filter(d -> (d.drv || d.ldr) && d.injob && d.city.equals(city)).count();
        return ok("id", id, "pre_id", pre, "status", st, "acc_blc", money(u.balance), "drv_live", String.valueOf(live),
                "atime_id", atId, "atime", at, "c_bonus", money(u.bonuses), "new_msgs", s.unread(u));
    }

    /** Notifications since the last poll; drivers not in an order also get the new orders of their city. */
    Map<String, Object> upd(Req r) {
        User u = s.me(r);
        List<Map<String, Object>> nns = new ArrayList<>(u.upd);
        u.upd.clear();
        String city = r.s("ci_id").isEmpty() ? u.city : r.s("ci_id");
        for (Order o : orders.values()) {
            if (o.id <= u.updSeen) continue;
            u.updSeen = o.id;
            if ((u.drv || u.ldr) && activeOf(u) == null && o.status == 0 && o.city.equals(city) && !o.cid.equals(u.uid))
                nns.add(Map.of("nid", String.valueOf(o.id), "tp", "order", "nt", "Новый заказ №" + o.id,
                        "n1", o.addr[0], "n2", o.addr[1], "n3", o.price + " ₽"));
        }
        return ok("nns", nns);
    }
}
