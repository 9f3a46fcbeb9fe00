/*
 * Checks the client home of city 2 through the static views and lists that TTabNewsList exposes.
 * Those are section cards per vehicle type, a row of five chips, and a drivers grid that replaces
 * the sections once a chip is picked. The test opens the home with startHome, then taps the third
 * chip and opens a driver's card from the grid. It follows the card's call and message buttons
 * through the phone permission prompt to the intents they start, and ends by switching to the
 * orders tab.
 */
package ru.brivatec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.chip.Chip;

import org.json.JSONException;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import ru.brivatec.ui.cli.TClientOrders;

/** J6: the client home of a grid city: vehicle types as chips, drivers in sections or a grid, a driver's card. */
@RunWith(RobolectricTestRunner.class)
public class ClientHomeTest extends MainScreen {

    /** The seeded client's home (MainActivity) in the city, with no addresses in its history and no location fix yet. */
    static MainActivity startHome(int city) throws JSONException {
        // The history is static and survives earlier tests, so it is emptied to keep the address
        // search the same in every run.
        TApplication.addr_history.clear();
        MainActivity.mLastLocation = null; // an earlier driver test's fix would reorder the address search
        return startMain("79000000003", "", city);
    }

    @Test
    public void driversByTypeAndADriversCard() throws Exception {
        MainActivity home = startHome(2);
        // Three section cards are expected. The one at index 1 is headed with a vehicle type name.
        waitFor(() -> TTabNewsList.allcardsData.size() == 3);
        assertEquals("Газель", TTabNewsList.allcardsData.get(1).getHeaderTitle());
        assertEquals(5, TTabNewsList.chips.getChildCount());
        RecyclerView sections = TTabNewsList.my_recycler_view;
        // Nothing is laid out on its own here, so the list is measured and laid out at 1080x1920
        // before a child's width can be read.
        sections.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        sections.layout(0, 0, 1080, 1920);
        assertEquals(1080, sections.getChildAt(0).getWidth()); // a section row fills the list's width

        // Tapping the chip at index 2 filters the home down to the five drivers awaited below.
        Chip gazel = (Chip) TTabNewsList.chips.getChildAt(2);
        gazel.performClick();
        waitFor(() -> TTabNewsList.driversCards.size() == 5);
        assertEquals(View.VISIBLE, TTabNewsList.listDrivers.getVisibility());
        // The grid of drivers takes the place of the sections rather than appearing beside them.
        assertEquals(View.GONE, TTabNewsList.my_recycler_view.getVisibility());

        RecyclerView grid = TTabNewsList.listDrivers;
        // Raw ints passed as MeasureSpecs carry mode UNSPECIFIED with those sizes. That is enough
        // to lay out and bind the holder at position 2.
        grid.measure(1080, 1920);
        grid.layout(0, 0, 1080, 1920);
        grid.findViewHolderForAdapterPosition(2).itemView.performClick();
        assertEquals(View.VISIBLE, TTabNewsList.sliderView.getVisibility());
        assertTrue(TTabNewsList.cnt.getText().toString().contains("Пётр"));

        TTabNewsList.bt_call.performClick();
        // Without CALL_PHONE granted, the call button shows a dialog instead of placing the call.
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CALL_PHONE);
        TTabNewsList.bt_call.performClick();
        // After the grant, a second tap starts ACTION_CALL straight to the driver's number.
        assertEquals("tel:89000000002", started(i -> Intent.ACTION_CALL.equals(i.getAction())).getDataString());
        TTabNewsList.bt_msg.performClick();
        // The message button targets the WhatsApp package, with the driver's phone carried in the
        // data URI.
        Intent wa = started(i -> "com.whatsapp".equals(i.getPackage()));
        assertEquals("com.whatsapp", wa.getPackage());
        assertTrue(wa.getData().toString().contains("phone=79000000002"));

        // Selecting the bottom navigation's orders item opens the client's order list.
        TTabNewsList.nav_view.setSelectedItemId(R.id.orders);
        started(TClientOrders.class);
    }
}
