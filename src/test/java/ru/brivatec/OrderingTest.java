/*
 * Drives the order form through Robolectric in two shapes: the home screen of a city without a
 * grid, reached through TTabNewsNoGrid's static fields, and the NewOrder activity of a grid city.
 * The tests check the quote, the confirmation, a client's own price and each refusal. Each test
 * fills the stops with addr(), may pick a day and 10:30 with pickDayAt1030, and presses
 * bt_start_order for a quote and then bt_order5 to confirm. Replies arrive asynchronously, so the
 * tests wait on button visibility or on the shown message. The form keeps its state in statics
 * shared between tests, so the @Before step clears the pending request task, and tests put back
 * any global they swap out, such as the server URL or an address entry.
 */
package ru.brivatec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.Button;

import java.util.Calendar;
import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import ru.brivatec.ui.cli.TClientOrders;
import ru.brivatec.utils.Suggestion;

/** J8: ordering A→B (stops, type, cargo, time) in both forms: quote, confirmation, own price, and where it stops. */
@RunWith(RobolectricTestRunner.class)
public class OrderingTest extends AppTest {

    /** The form's request task is a static: one an earlier test left unanswered would drop every click. */
    @org.junit.Before
    public void noPendingRequest() {
        TTabNewsNoGrid.MSend_Task = null;
    }

    /** An address as AddressForm hands it to the order form. */
    static Suggestion addr(String city, String street, String point) {
        // Full is built as city, comma, street: addr("Хабаровск", "ул. Ленина, 5", ...) gives
        // "Хабаровск, ул. Ленина, 5", the text the home test later expects in addr_history. The
        // point is a "lat,lon" string, passed on unchanged.
        Suggestion s = new Suggestion();
        s.setCity(city);
        s.setAddr(street);
        s.setPoint(point);
        s.setFull(city + ", " + street);
        return s;
    }

    /** Picks the day (0 today, 1 tomorrow, -1 yesterday) and 10:30 with the form's date and time buttons; gives the day as shown. */
    static String pickDayAt1030(Activity form, int days) {
        // The target day comes from the device clock, and add rolls over month and year ends: one
        // day after 31 December is 1 January of the next year.
        Calendar t = Calendar.getInstance();
        t.add(Calendar.DAY_OF_MONTH, days);
        form.findViewById(R.id.bt_datep).performClick();
        // Idling the main looper runs the work the click posted, so the picker dialog exists
        // before getLatestDialog reads it.
        shadowOf(Looper.getMainLooper()).idle();
        DatePickerDialog dd = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // Calendar months are zero-based, as DatePickerDialog.updateDate takes them, so MONTH goes
        // in unchanged.
        dd.updateDate(t.get(Calendar.YEAR), t.get(Calendar.MONTH), t.get(Calendar.DAY_OF_MONTH));
        dd.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        form.findViewById(R.id.bt_timep).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        TimePickerDialog td = (TimePickerDialog) ShadowDialog.getLatestDialog();
        td.updateTime(10, 30);
        td.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals("10:30", ((Button) form.findViewById(R.id.bt_timep)).getText().toString());
        // The expected label pads the day and month to two digits and adds one to the zero-based
        // month: 5 March 2030 (MONTH 2) becomes 05.03.2030. Locale.US keeps the digits ASCII
        // whatever the default locale.
        String day = String.format(Locale.US, "%02d.%02d.%d", t.get(Calendar.DAY_OF_MONTH), t.get(Calendar.MONTH) + 1, t.get(Calendar.YEAR));
        assertEquals(day, ((Button) form.findViewById(R.id.bt_datep)).getText().toString());
        return day;
    }

    @Test
    public void homeFormOfACityWithoutGridOrdersAtAChosenTime() throws Exception {
        // Argument 1 starts the home screen whose form lives in TTabNewsNoGrid; the fields below
        // are filled through its statics.
        MainActivity home = ClientHomeTest.startHome(1);
        TTabNewsNoGrid.setAddrFld("ifld1", "Хабаровск", addr("Хабаровск", "ул. Ленина, 5", "48.4745,135.0585"));
        // The plus button adds an intermediate stop, ifld4, which is filled before the destination
        // ifld2.
        TTabNewsNoGrid.bt_addr_plus.performClick();
        TTabNewsNoGrid.setAddrFld("ifld4", "Хабаровск", addr("Хабаровск", "ул. Серышева, 31", "48.473,135.074"));
        TTabNewsNoGrid.setAddrFld("ifld2", "Хабаровск", addr("Хабаровск", "ул. Карла Маркса, 76", "48.489,135.087"));
        TTabNewsNoGrid.ifld3.setText("Диван");
        // Picks the second entry of the type spinner; false means no animation. The quote below is
        // then expected to name Газель.
        TTabNewsNoGrid.f_select2.setSelection(1, false);
        home.findViewById(R.id.tab1_next).performClick();
        TTabNewsNoGrid.bt_time.performClick();
        // With days = 1 the order is for tomorrow at 10:30, so the time is ahead of now and
        // confirming is allowed.
        String day = pickDayAt1030(home, 1);

        TTabNewsNoGrid.bt_start_order.performClick();
        // The quote arrives asynchronously, and bt_order_next turning visible marks it done. For
        // an order within one city the confirm button bt_order5 is visible, unlike in the
        // intercity case below.
        waitFor(() -> TTabNewsNoGrid.bt_order_next.getVisibility() == View.VISIBLE);
        assertTrue(TTabNewsNoGrid.text_order3.getText().toString().contains("Машина: Газель"));
        assertEquals(View.VISIBLE, TTabNewsNoGrid.bt_order5.getVisibility());

        TTabNewsNoGrid.bt_order5.performClick();
        waitFor(() -> TTabNewsNoGrid.bt_order6.getVisibility() == View.VISIBLE);
        String placed = TTabNewsNoGrid.text_order3.getText().toString();
        // The placed text goes in as the assertion message, so a failure shows what the form said.
        assertTrue(placed, placed.contains("На " + day + " 10:30") && placed.contains("Диван"));
        // Once the order is placed, its pick-up address is the first entry of addr_history.
        assertEquals("Хабаровск, ул. Ленина, 5", TApplication.addr_history.get(0).get("full"));

        // The order list is opened from a fresh form: no address is shown that would not be sent.
        TTabNewsNoGrid.bt_order6.performClick();
        // bt_order6 must have launched the client's order list.
        MainScreen.started(TClientOrders.class);
        assertEquals("", TTabNewsNoGrid.ifld1.getText().toString());
        assertEquals("", TTabNewsNoGrid.ifld2.getText().toString());
    }

    @Test
    public void repeatingAnOrderOnTheHomeFormQuotesItsAddressesAndType() throws Exception {
        ClientHomeTest.startHome(1);
        // repeatOrder gets the full from and to addresses, the cargo, type code "2" and both
        // points, so no field is typed by hand.
        TTabNewsNoGrid.repeatOrder("Хабаровск, ул. Ленина, 5", "Хабаровск, ул. Карла Маркса, 76", "Диван", "2",
                "48.4745,135.0585", "48.489,135.087");
        // The wait also ends on any message, so a server refusal fails the next assert with its
        // text rather than with a timeout.
        waitFor(() -> TTabNewsNoGrid.bt_order_next.getVisibility() == View.VISIBLE || !message().isEmpty());
        assertEquals("", message());
        String quote = TTabNewsNoGrid.text_order3.getText().toString();
        assertTrue(quote, quote.contains("Машина: Газель"));
        // The first stop keeps the point passed to repeatOrder.
        assertEquals("48.4745,135.0585", TTabNewsNoGrid.order_addrses.get(0).getPoint());
    }

    @Test
    public void gridCityOrdersThroughNewOrder() throws Exception {
        // Argument 2 gives the grid city, whose btnAdd launches NewOrder.
        MainActivity home = ClientHomeTest.startHome(2);
        home.findViewById(R.id.btnAdd).performClick();
        Intent open = MainScreen.started(NewOrder.class);
        // Robolectric only records the launch, so the recorded intent is built into the activity
        // by hand.
        NewOrder form = Robolectric.buildActivity(NewOrder.class, open).setup().get();
        NewOrder.Companion.setAddrFld("ifld1", "Владивосток", addr("Владивосток", "ул. Светланская, 1", "43.1155,131.882"));
        NewOrder.Companion.setAddrFld("ifld2", "Владивосток", addr("Владивосток", "ул. Алеутская, 15", "43.117,131.882"));
        // Two stops added and removed again, the first of them first: no removed stop shows an address.
        for (int i = 0; i < 3; i++) NewOrder.bt_addr_plus.performClick();
        // Three clicks add stops, and only ifld5 and ifld6 get addresses. rm_bt2 and rm_bt3 then
        // remove two stops.
        NewOrder.Companion.setAddrFld("ifld5", "Владивосток", addr("Владивосток", "ул. Пушкинская, 10", "43.118,131.89"));
        NewOrder.Companion.setAddrFld("ifld6", "Владивосток", addr("Владивосток", "ул. Фокина, 4", "43.116,131.88"));
        NewOrder.rm_bt2.performClick();
        NewOrder.rm_bt3.performClick();
        // After the removals, ifld5 must show the full text of entry 3 of the address list, that
        // is, the address that will be sent for it.
        assertEquals(NewOrder.Companion.getOrder_addrses().get(3).getFull(), NewOrder.ifld5.getText().toString());
        NewOrder.f_select2.setSelection(1, false);
        form.findViewById(R.id.tab1_next).performClick();
        NewOrder.bt_time.performClick();
        String day = pickDayAt1030(form, 1);

        NewOrder.bt_start_order.performClick();
        waitFor(() -> NewOrder.bt_order5.getVisibility() == View.VISIBLE);
        NewOrder.bt_order5.performClick();
        waitFor(() -> NewOrder.bt_order6.getVisibility() == View.VISIBLE);
        String placed = NewOrder.text_order3.getText().toString();
        assertTrue(placed, placed.contains("На " + day + " 10:30") && placed.contains("Машина: Газель"));
        // With the removed stops gone, history holds exactly two entries.
        assertEquals(2, TApplication.addr_history.size());

        NewOrder.bt_order6.performClick();
        MainScreen.started(TClientOrders.class);
    }

    @Test
    public void intercityQuoteCannotBeConfirmedSoTheClientOffersAPrice() throws Exception {
        MainActivity home = ClientHomeTest.startHome(1);
        // Reset because it is a static that an earlier test may have set.
        TTabNewsNoGrid.offer_ad_opened = false;
        TTabNewsNoGrid.setAddrFld("ifld1", "Хабаровск", addr("Хабаровск", "ул. Ленина, 5", "48.4745,135.0585"));
        TTabNewsNoGrid.setAddrFld("ifld2", "Владивосток", addr("Владивосток", "ул. Светланская, 1", "43.1155,131.882"));
        TTabNewsNoGrid.bt_start_order.performClick();
        waitFor(() -> TTabNewsNoGrid.bt_order_next.getVisibility() == View.VISIBLE);
        // An intercity quote hides the confirm button and is marked Межгород, so offering a price
        // is the only way to go on.
        assertEquals(View.GONE, TTabNewsNoGrid.bt_order5.getVisibility());
        assertTrue(TTabNewsNoGrid.text_order3.getText().toString().contains("Межгород"));

        // bt_order4 and bt_order11 lead to the own-price dialog. It is accepted with no price
        // typed, and the refusal is checked at once, with no wait for the server.
        home.findViewById(R.id.bt_order4).performClick();
        home.findViewById(R.id.bt_order11).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TTabNewsNoGrid.bt_start_order.performClick();
        assertEquals("Проверьте правильность цены!", message());

        // Without the pick-up address the server refuses, and its reason is shown.
        Suggestion from = TTabNewsNoGrid.order_addrses.set(0, new Suggestion());
        TTabNewsNoGrid.order_offer.setText("45000");
        TTabNewsNoGrid.bt_start_order.performClick();
        waitFor(() -> message().equals("Укажите адрес подачи"));
        TTabNewsNoGrid.order_addrses.set(0, from);
        // With the pick-up restored, the same 45000 offer is sent again and this time is placed.
        TTabNewsNoGrid.bt_start_order.performClick();
        waitFor(() -> TTabNewsNoGrid.bt_order6.getVisibility() == View.VISIBLE);
        assertTrue(TTabNewsNoGrid.text_order3.getText().toString().contains("Ваша цена: 45000"));
    }

    @Test
    public void confirmingNeedsAPhoneATimeAheadAndTheServer() throws Exception {
        MainActivity home = ClientHomeTest.startHome(1);
        // With an empty phone, confirming stops with a dialog that is checked at once, without
        // waiting.
        TApplication.usrInfo.phone = "";
        TTabNewsNoGrid.setAddrFld("ifld1", "Хабаровск", addr("Хабаровск", "ул. Ленина, 5", "48.4745,135.0585"));
        TTabNewsNoGrid.setAddrFld("ifld2", "Хабаровск", addr("Хабаровск", "ул. Ленина, 57", "48.484,135.078"));
        TTabNewsNoGrid.bt_time.performClick();
        // Yesterday at 10:30 still gets a quote, but the server must refuse to place it.
        pickDayAt1030(home, -1);
        TTabNewsNoGrid.bt_start_order.performClick();
        waitFor(() -> TTabNewsNoGrid.bt_order5.getVisibility() == View.VISIBLE);

        TTabNewsNoGrid.bt_order5.performClick();
        assertEquals("Необходимо заполнить номер вашего телефона!", message());
        // The dialog's positive button opens the settings page, where the phone can be filled in.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        MainScreen.started(SettingsPage.class);

        TApplication.usrInfo.phone = "79000000003";
        TTabNewsNoGrid.bt_order5.performClick();
        // With a phone set, the request reaches the server, which refuses the past time.
        waitFor(() -> message().equals("Время заказа уже прошло"));

        String url = TApplication.gv_url_path;
        // Port 1 on the loopback address refuses connections, so the send fails with the app's
        // network error string. The old URL is kept and put back below.
        TApplication.gv_url_path = "http://127.0.0.1:1";
        home.findViewById(R.id.bt_order4).performClick();
        TTabNewsNoGrid.bt_start_order.performClick();
        waitFor(() -> message().equals(home.getString(R.string.net_error)));

        // After the refused confirmation, a time ahead is calculated again: a quote, not a placed order.
        TApplication.gv_url_path = url;
        pickDayAt1030(home, 1);
        TTabNewsNoGrid.bt_start_order.performClick();
        waitFor(() -> TTabNewsNoGrid.bt_order_next.getVisibility() == View.VISIBLE || TTabNewsNoGrid.bt_order6.getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, TTabNewsNoGrid.bt_order6.getVisibility());
    }

    /** The date and time pickers still fill the form when the screen turns while they are open. */
    @Test
    public void pickersOutliveARotation() throws Exception {
        ClientHomeTest.startHome(2);
        // A plain Intent is enough, because the pickers are reached directly.
        ActivityController<NewOrder> form = Robolectric.buildActivity(NewOrder.class, new Intent()).setup();
        form.get().findViewById(R.id.bt_datep).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // recreate destroys and rebuilds the activity while the dialog is open. The picker's
        // answer must then land on the new instance's buttons, which form.get() returns.
        form.recreate();
        ((DatePickerDialog) ShadowDialog.getLatestDialog()).updateDate(2030, 0, 15);
        ((DatePickerDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // January is month 0, so updateDate(2030, 0, 15) must read 15.01.2030.
        assertEquals("15.01.2030", ((Button) form.get().findViewById(R.id.bt_datep)).getText().toString());

        form.get().findViewById(R.id.bt_timep).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        form.recreate();
        ((TimePickerDialog) ShadowDialog.getLatestDialog()).updateTime(10, 30);
        ((TimePickerDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("10:30", ((Button) form.get().findViewById(R.id.bt_timep)).getText().toString());
        // The chosen hour is also kept in the static order_h as a string.
        assertEquals("10", NewOrder.order_h);
        close(form);
    }
}
