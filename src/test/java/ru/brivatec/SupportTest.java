/*
 * Starts the main screen for a user in city 2 with an empty mode and checks that the drawer lists
 * the tariffs page but not the drivers' rules. It then uses the drawer to open a server page,
 * WhatsApp support, a confirmed call to the dispatcher and the exit dialog, in turn. Each step is
 * checked through the intent it starts or the dialog it shows.
 */
package ru.brivatec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import info.androidhive.slidingmenu.model.NavDrawerItem;

/** J26: from the drawer: WhatsApp and a call to the city's dispatcher, the server's info pages for this mode, exit. */
@RunWith(RobolectricTestRunner.class)
public class SupportTest extends MainScreen {

    @Test
    public void drawerReachesDispatcherPagesAndExit() throws Exception {
        // Granted before the drawer is used, so the app's permission request passes and the
        // dispatcher call goes out.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CALL_PHONE);
        MainActivity main = startMain("79000000003", "", 2); // city 2 has its own dispatcher phone

        ListView list = main.findViewById(R.id.list_slidermenu);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) titles.add(((NavDrawerItem) list.getAdapter().getItem(i)).getTitle());
        assertTrue(titles.contains("Тарифы"));
        assertFalse(titles.contains("Правила для водителей")); // a drivers' page

        drawer(main, "link#1");
        Intent page = started(TInetBrowser.class);
        // The link#1 item opens the in-app browser on the server's page 1, with the drawer item's
        // title.
        assertEquals(TApplication.gv_url_path + "/pages/1", page.getStringExtra("url"));
        assertEquals("Тарифы", page.getStringExtra("title"));

        drawer(main, "supp");
        Intent wa = started(i -> "com.whatsapp".equals(i.getPackage()));
        assertEquals("com.whatsapp", wa.getPackage());
        assertEquals("https://api.whatsapp.com/send?phone=79000000001&text=", wa.getDataString());

        drawer(main, "disp");
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Связаться с Диспетчером?", shadowOf(ask).getMessage().toString());
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Intent call = started(i -> Intent.ACTION_CALL.equals(i.getAction())); // after the app's permission request
        assertEquals("tel:89000000001", call.getDataString());

        drawer(main, "exit");
        AlertDialog exit = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(exit.isShowing());
        // The message is read from the dialog's own message view, so this checks the text as
        // shown.
        assertEquals("Вы действительно хотите выйти из приложения?", ((TextView) exit.findViewById(android.R.id.message)).getText().toString());
    }
}
