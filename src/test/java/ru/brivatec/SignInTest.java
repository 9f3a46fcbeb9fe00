/*
 * Drives RegAuth's three tabs: tab 0 takes the phone, tab 1 offers the ways to confirm it, and tab
 * 2 takes the code. Telegram is rb1, a call from the user is rb2, and a robot call or SMS code is
 * rb3 or rb4. The tests reach views through the tab fragments or the static fields of
 * RegAuth_Tab2, RegAuth_Tab3 and RegAuth.mTabHost, and they wait on the tab index between steps.
 * assertSignedIn checks the end that every successful path shares.
 */
package ru.brivatec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import ru.brivatec.areg.RegAuth;
import ru.brivatec.areg.RegAuth_Tab1;
import ru.brivatec.areg.RegAuth_Tab2;
import ru.brivatec.areg.RegAuth_Tab3;
import ru.brivatec.utils.NetClient;

/** J3: signing in with a phone number, through each way of confirming it the server offers. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {RealTabs.Host.class, RealTabs.Spec.class})
public class SignInTest extends AppTest {
    private RegAuth reg;

    @Before
    public void fresh() {
        new StartTest().fresh();
        // assertSignedIn needs a saved token longer than one character, so this one-character
        // value cannot pass for the token that sign-in stores.
        TApplication.app_token = "0";
        // The flag lives in RegAuth_Tab2's companion, outside any activity, so a true left by an
        // earlier test would end the wait in youCallUsIsPolledUntilTheCallComes at once.
        RegAuth_Tab2.Companion.setWcalled(false);
        reg = Robolectric.buildActivity(RegAuth.class).setup().get();
    }

    // Searches by fragment because RegAuth_Tab1 and RegAuth_Tab3 both hold a view with id
    // reg3_bt1; the first fragment of the given class is used, and if there is none the test
    // fails.
    private View view(Class<? extends Fragment> tab, int id) {
        for (Fragment f : reg.getSupportFragmentManager().getFragments())
            if (tab.isInstance(f)) return f.getView().findViewById(id);
        throw new AssertionError("no " + tab.getSimpleName());
    }

    private void page(int n) {
        waitFor(() -> RegAuth.mTabHost.getCurrentTab() == n);
    }

    /** Tab 1: the phone (10 digits after +7) is sent; the page of ways to confirm it opens. */
    private void sendPhone(String tenDigits) {
        ((TextView) view(RegAuth_Tab1.class, R.id.reg2_phone)).setText(tenDigits);
        view(RegAuth_Tab1.class, R.id.reg3_bt1).performClick();
        page(1);
    }

    private void assertSignedIn(String phone) {
        Intent main = StartTest.next(reg);
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        assertTrue(main.getBooleanExtra("p", false));
        assertEquals(phone, TApplication.usrInfo.phone);
        String saved = reg.getSharedPreferences("brivatec_sett", Context.MODE_PRIVATE).getString("app_token", "");
        assertTrue(saved.length() > 1 && saved.equals(TApplication.app_token));
        assertTrue(reg.isFinishing());
    }

    @Test
    public void robotCallOrSmsCodeWrongThenRight() {
        sendPhone("9001110001");
        waitFor(() -> RegAuth_Tab2.rb3.isEnabled() && RegAuth_Tab2.rb4.isEnabled());
        assertEquals("Введите код из SMS", RegAuth_Tab2.rb4_txt.getText().toString());

        RegAuth_Tab2.rb3.performClick();
        page(2);
        assertEquals(RegAuth_Tab2.rb3_txt.getHint().toString(), RegAuth_Tab3.info_txt.getText().toString());
        // The reg3_bt1 button on the code tab goes back to the tab of ways, so a second way can be
        // tried.
        view(RegAuth_Tab3.class, R.id.reg3_bt1).performClick();
        page(1);
        RegAuth_Tab2.rb4.performClick();
        page(2);
        assertEquals("Введите код из SMS", RegAuth_Tab3.info_txt.getText().toString());

        String code = server.lastCode("79001110001");
        // Makes a wrong code of the same length: for a four-digit code, 0421 gives 0422 and 9999
        // wraps to 0000, so it never equals the real one.
        RegAuth_Tab3.pinView.setText(String.format("%04d", (Integer.parseInt(code) + 1) % 10000));
        StartTest.dialog("Неверный код");
        RegAuth_Tab3.pinView.setText(code);
        assertSignedIn("79001110001");
    }

    @Test
    public void youCallUsIsPolledUntilTheCallComes() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions("android.permission.CALL_PHONE");
        sendPhone("9001110002");
        RegAuth_Tab2.rb2.performClick();
        Intent call = StartTest.next(reg);
        assertEquals("android.intent.action.CALL", call.getAction());
        assertEquals("tel:89000000099", call.getDataString());
        // Waits until the app has set the flag, then sends the app/incall request for this phone,
        // after which the polling app completes the sign-in.
        waitFor(RegAuth_Tab2.Companion::getWcalled);
        new NetClient().netRequest("action=app/incall", "phone=79001110002");
        assertSignedIn("79001110002");
    }

    @Test
    public void telegramOpensTheBotAndTheCodePage() {
        sendPhone("9001110003");
        RegAuth_Tab2.rb1.performClick();
        Intent tg = StartTest.next(reg);
        assertEquals("org.telegram.messenger", tg.getPackage());
        assertTrue(tg.getDataString().startsWith("https://t.me/stub_auth_bot?start="));
        page(2);
        assertEquals("Введите код, присланный ботом в Telegram", RegAuth_Tab3.info_txt.getText().toString());
        RegAuth_Tab3.pinView.setText(server.lastCode("79001110003"));
        assertSignedIn("79001110003");
    }

    @Test
    public void unreachableServerShowsConnectionError() {
        // Port 1 on the loopback address refuses the connection, so sending the phone fails and
        // the tab host stays on tab 0.
        TApplication.gv_url_api = "http://127.0.0.1:1";
        ((TextView) view(RegAuth_Tab1.class, R.id.reg2_phone)).setText("9001110004");
        view(RegAuth_Tab1.class, R.id.reg3_bt1).performClick();
        StartTest.dialog("Ошибка подключения");
        assertEquals(0, RegAuth.mTabHost.getCurrentTab());
    }
}
