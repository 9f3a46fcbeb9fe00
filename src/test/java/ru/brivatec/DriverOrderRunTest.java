/*
 * Carries an order through TOrder as a driver, pressing bt_dr2, bt_dr3 and bt_dr4 and answering
 * their dialogs. After each step it reads o_status back from the server through status. open
 * builds TOrder for an order id and status, then waits for the main button to show the expected
 * label, so no test clicks before the button is ready. The first test moves an order through
 * statuses 0, 1, 4, 5 and 3. It checks TApplication's in-order fields, the tab TDriverOrders lands
 * on, and that every status sound's player ends released. The other tests cover refusals and
 * prompts: a missing phone, an order taken meanwhile, a cashless order from a legal entity, and a
 * counter-price on a cancelled order.
 */
package ru.brivatec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaPlayer;

import ru.brivatec.ui.drv.TDriverOrders;
import ru.brivatec.ui.order.TOrder;

/** J15: the driver takes an order in TOrderView and carries it through: at the address, in work, done. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {RealTabs.Host.class, RealTabs.Spec.class})
public class DriverOrderRunTest extends DriverWork {

    static Activity open(String oid, String ost, String label) {
        Activity a = Robolectric.buildActivity(TOrder.class, order(oid, ost)).setup().get();
        // Both the label and isShown are checked, because the text may already be set while the
        // button is still hidden.
        waitFor(() -> label.equals(bt(a, R.id.bt_dr2).getText().toString()) && bt(a, R.id.bt_dr2).isShown());
        return a;
    }

    static Button bt(Activity a, int id) {
        return a.findViewById(id);
    }

    /** The order's status on the server, as its client sees it. */
    static String status(String oid) {
        // Reads as the default seeded client. The cashless order below needs the two-argument
        // form, because it belongs to another client.
        return status(oid, OrderData.CLIENT);
    }

    static String status(String oid, String client) {
        // The regex keeps only the single-digit o_status from the JSON text, so
        // {"o_status":"4",...} gives "4". With no match, replaceAll returns the whole response,
        // which then fails any status comparison.
        return OrderData.call("action=orders/get", "uid=" + client, "oid=" + oid).replaceAll(".*\"o_status\":\"(\\d)\".*", "$1");
    }

    @Test
    public void carryAnOrderFromTakingToDone() throws Exception {
        List<ShadowMediaPlayer> sounds = new ArrayList<>();
        // Every MediaPlayer created from here on is recorded, so its final state can be checked at
        // the end.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> sounds.add(shadow));
        startDriver(true);
        MainActivity.switch_injob.setChecked(true);
        String oid = OrderData.order(false);

        Activity a = open(oid, "0", "Взять");
        bt(a, R.id.bt_dr2).performClick();
        // Taking an order closes the screen.
        waitFor(a::isFinishing);
        assertEquals("1", status(oid));
        assertEquals(1, TApplication.gv_in_order);
        // After taking, the driver's order list is left on the tab at index 2.
        assertEquals(2, TDriverOrders.mTabHost.getCurrentTab());

        a = open(oid, "1", "На адресе");
        bt(a, R.id.bt_dr2).performClick();
        // b is a copy of a that does not change, for the lambdas below, because a is reassigned.
        Activity b = a;
        // The first press moves status 1 to 4 without a dialog and relabels the button. The second
        // press asks for confirmation before status 5.
        waitFor(() -> "В работе".equals(bt(b, R.id.bt_dr2).getText().toString()) && bt(b, R.id.bt_dr3).isShown());
        assertEquals("4", status(oid));
        bt(a, R.id.bt_dr2).performClick();
        assertEquals("Вы точно прибыли на место заказа?", message());
        yes();
        // At status 5 the main button is gone, and only the finishing button bt_dr3 remains.
        waitFor(() -> !bt(b, R.id.bt_dr2).isShown() && bt(b, R.id.bt_dr3).isShown() && status(oid).equals("5"));

        bt(a, R.id.bt_dr3).performClick();
        assertEquals("Завершить заказ?", message());
        yes();
        waitFor(b::isFinishing);
        assertEquals("3", status(oid));
        // Finishing clears the driver's current order id back to "0".
        assertEquals("0", TApplication.gv_in_order_id);
        assertEquals(2, TDriverOrders.mTabHost.getCurrentTab());

        // Each step played the status sound; each player is released once its sound has played.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertFalse(sounds.isEmpty());
        for (ShadowMediaPlayer p : sounds) assertEquals(ShadowMediaPlayer.State.END, p.getState());
    }

    @Test
    public void promptsBeforeTakingAndRefusals() throws Exception {
        startDriver(true);
        String oid = OrderData.order(false);
        // No phone in the profile: every action waits for it.
        TApplication.usrInfo.phone = "";
        Activity a = open(oid, "0", "Взять");
        bt(a, R.id.bt_dr2).performClick();
        assertEquals("Необходимо заполнить номер вашего телефона!", message());
        // The refusal happens before anything is sent, so the server still shows status 0.
        assertEquals("0", status(oid));

        // The start info is shown once; its OK takes the order, but it was taken meanwhile.
        TApplication.usrInfo.phone = "79000000002";
        TApplication.sys_params.put("drv_start_info", "Проверьте груз при погрузке");
        // The order is taken on the server behind the open screen's back, so the screen's own
        // attempt after the info dialog is refused.
        OrderData.call("action=orders/apply", "uid=" + OrderData.DRIVER, "oid=" + oid);
        bt(a, R.id.bt_dr2).performClick();
        assertEquals("Проверьте груз при погрузке", message());
        yes();
        waitFor(() -> message().equals("Заказ уже взят или закрыт"));
        // A refused take leaves the order screen open.
        assertFalse(a.isFinishing());
        OrderData.call("action=orders/cancel", "uid=" + OrderData.DRIVER, "oid=" + oid);

        // A client of its own, new and signed up as a legal entity, pays cashless: asked first, "Нет" keeps the order untaken.
        String phone = "79000000031";
        OrderData.call("action=app/auth/step1", "userphone=" + phone, "devId=ul");
        // Two-step sign-in: step1 asks for a code, and auth then sends the code the test server
        // last issued for that phone, with the client's uid read from usrinfo.
        String ul = new JSONObject(OrderData.call("action=app/auth", "userphone=" + phone, "devId=ul", "scode=" + server.lastCode(phone)))
                .getJSONObject("usrinfo").getString("uid");
        // reg_mode=isurl with the fld3 fields fills in the legal entity's profile for this new
        // client.
        OrderData.call("action=app/anketa", "uid=" + ul, "reg_mode=isurl", "fld3_2=ООО Груз", "fld3_3=2700000000",
                "fld3_4=040813608", "fld3_5=270001001", "fld3_7=40702810000000000001", "fld3_8=Хабаровск", "fld3_9=a@b.ru",
                "fld3_10=1", "fld3_11=1");
        String cashless = OrderData.order(false, "1", ul);
        a = open(cashless, "0", "Взять");
        bt(a, R.id.bt_dr2).performClick();
        assertTrue(message().startsWith("Заказ будет оплачен безналично"));
        answer(DialogInterface.BUTTON_NEGATIVE);
        // The status is read as ul, because the cashless order belongs to that client.
        assertEquals("0", status(cashless, ul));
    }

    @Test
    public void counterOfferAPrice() throws Exception {
        startDriver(true);
        String own = OrderData.order(true);
        Activity a = open(own, "0", "Взять");
        // The counter-price button appears only after the order has loaded.
        waitFor(() -> bt(a, R.id.bt_dr4).isShown());
        bt(a, R.id.bt_dr4).performClick();
        android.app.AlertDialog d = dialog();
        ((EditText) org.robolectric.Shadows.shadowOf(d).getView()).setText("450");
        yes();
        waitFor(() -> message().equals("Предложение отправлено."));
        // Once an offer is sent, the button is hidden, so the same order cannot get a second
        // offer.
        assertEquals(View.GONE, bt(a, R.id.bt_dr4).getVisibility());
        JSONObject offers = new JSONObject(OrderData.call("action=cli/offers", "uid=" + OrderData.CLIENT));
        // The client sees the offer as summ_new on the first entry of the offers list.
        assertEquals("450", offers.getJSONArray("data").getJSONObject(0).getString("summ_new"));

        // The order was taken meanwhile: the refusal is shown and the order reloaded without the button.
        String other = OrderData.order(true);
        Activity b = open(other, "0", "Взять");
        waitFor(() -> bt(b, R.id.bt_dr4).isShown());
        // The client cancels between loading and pressing, so the screen still shows the button
        // when the offer is refused.
        OrderData.call("action=orders/cancel", "uid=" + OrderData.CLIENT, "oid=" + other);
        bt(b, R.id.bt_dr4).performClick();
        yes();
        waitFor(() -> message().equals("По этому заказу нельзя предложить цену") && !bt(b, R.id.bt_dr4).isShown());
    }
}
