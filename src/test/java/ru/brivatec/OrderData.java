package ru.brivatec;

import android.view.LayoutInflater;

import androidx.appcompat.app.AppCompatActivity;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import ru.brivatec.utils.NetClient;
import ru.brivatec.utils.TUinfo;

/** Test data for the order jobs: orders made through the stand-in server's own operations, and the signed-in client. */
final class OrderData {
    static final String CLIENT = "202", DRIVER = "201";

    /** Client 202 signed in; MainActivity's statics that the order screens use. */
    static void signInClient() {
        TApplication.usrInfo = new TUinfo();
        TApplication.usrInfo.uid = CLIENT;
        TApplication.usrInfo.phone = "79000000003";
        TApplication.auth_mode = "";
        TApplication.app_token = "c202-session";
        MainActivity.inflater = LayoutInflater.from(RuntimeEnvironment.getApplication());
        MainActivity.mFActivity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        MainActivity._atimer = "";
        MainActivity._atimer_id = "";
        TApplication.sys_params.put("vpbx_status", "0");
    }

    static String call(String... kv) {
        return NetClient.netPost(TApplication.gv_url_path + "/connector.php", kv);
    }

    static String order(boolean own) {
        return order(own, "1", CLIENT);
    }

    /** A new order of the client between two known points, of a vehicle type; own = with the client's price 400. Returns its id. */
    static String order(boolean own, String atype, String client) {
        String r = call(own ? "action=orders/offer" : "action=orders/add", "uid=" + client, "otc=Хабаровск",
                "ofrom=Хабаровск, ул. Муравьёва-Амурского, 1", "ofrom_coord=48.4726,135.0538",
                "oto=Хабаровск, ул. Муравьёва-Амурского, 44", "oto_coord=48.482,135.076",
                "atype=" + atype, "accept=1", "time_now=1", "price_offer=400");
        Matcher m = Pattern.compile("№(\\d+)").matcher(r);
        if (!m.find()) throw new AssertionError(r);
        return m.group(1);
    }

    /** Driver 201 takes the order and carries it through the given steps (orders/start, orders/finish ...). */
    static void drive(String oid, String... steps) {
        call("action=orders/apply", "uid=" + DRIVER, "oid=" + oid);
        for (String s : steps) call("action=orders/" + s, "uid=" + DRIVER, "oid=" + oid);
    }
}
