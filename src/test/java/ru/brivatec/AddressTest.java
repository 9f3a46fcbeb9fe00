/*
 * Tests how the client fills order addresses through AddressForm and AddressMap: typed search, the
 * stored history, a pin moved on the map, and the location button. Every test starts the client
 * home screen and opens the form by tapping one of TTabNewsNoGrid's address fields. The activities
 * share their state through static companions: the result list, the search field and
 * TTabNewsNoGrid.order_addrses. waitFor runs the main looper while the app's requests reach the
 * stub server.
 */
package ru.brivatec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.location.Location;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.model.LatLng;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import ru.brivatec.utils.Suggestion;

/** J7: an address for the order form: search after three letters, the history, a pin on the map. */
@RunWith(RobolectricTestRunner.class)
public class AddressTest extends AppTest {

    /**
     * Tapping the field makes the home screen start AddressForm; building the form from that
     * intent gives it the caller's extras.
     */
    private static AddressForm open(MainActivity home, TextView field) {
        field.performClick();
        return Robolectric.buildActivity(AddressForm.class, MainScreen.started(AddressForm.class)).setup().get();
    }

    @Test
    public void searchHistoryAndPinFillTheOrderForm() throws Exception {
        MainActivity home = ClientHomeTest.startHome(1);
        // Stored through setAddrHist before the form opens, so this entry is already in the list
        // as its first row.
        Suggestion old = new Suggestion();
        old.setCity("Хабаровск");
        old.setAddr("ул. Серышева, 31");
        old.setPoint("48.473,135.074");
        old.setFull("Хабаровск, ул. Серышева, 31");
        TApplication.setAddrHist(home, old);

        AddressForm form = open(home, TTabNewsNoGrid.ifld1);
        ListView rows = AddressForm.Companion.getF_select2();
        TextView first = rows.getAdapter().getView(0, null, rows).findViewById(R.id.text1);
        // History rows show the short address after the watch sign, not the full one.
        assertEquals("⌚ ул. Серышева, 31", first.getText().toString());
        AddressForm.Companion.getFld_srch().setText("Ленина 5");
        // The search answers asynchronously, so the test waits until the first result is the one
        // the stub server gives for this query.
        waitFor(() -> !AddressForm.Companion.getResultList().isEmpty()
                && "ул. Ленина, 5".equals(AddressForm.Companion.getResultList().get(0).get("addr")));
        // Choosing a result locks the search field, which the next assertion checks.
        rows.performItemClick(null, 0, 0);
        assertFalse(AddressForm.Companion.getFld_srch().isEnabled());
        // Confirming closes the form, puts the full address into ifld1 and the point into
        // order_addrses at index 0.
        AddressForm.aok_bt.performClick();
        assertTrue(form.isFinishing());
        assertEquals("Хабаровск, ул. Ленина, 5", TTabNewsNoGrid.ifld1.getText().toString());
        assertEquals("48.4745,135.0585", TTabNewsNoGrid.order_addrses.get(0).getPoint());

        // ifld2 is the second field, so its address goes to order_addrses index 1.
        form = open(home, TTabNewsNoGrid.ifld2);
        form.findViewById(R.id.addr_map).performClick();
        AddressMap map = Robolectric.buildActivity(AddressMap.class, MainScreen.started(AddressMap.class)).setup().get();
        // The map first looks up an address for its starting position; the pin is moved only after
        // that lookup has answered.
        waitFor(() -> AddressMap.Companion.getMaddr().getAddr().length() > 0);
        // Moving the camera starts a lookup of the new centre; c_add shows its answer.
        AddressMap.Companion.getMMap().moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(48.489, 135.087), 17f));
        waitFor(() -> AddressMap.c_add.getText().toString().equals("Хабаровск, ул. Карла Маркса, 76"));
        AddressMap.aok_bt.performClick();
        assertTrue(map.isFinishing());
        AddressForm.aok_bt.performClick();
        assertEquals("Хабаровск, ул. Карла Маркса, 76", TTabNewsNoGrid.ifld2.getText().toString());
        // The point stored is the camera target given above.
        assertEquals("48.489,135.087", TTabNewsNoGrid.order_addrses.get(1).getPoint());
    }

    @Test
    public void shorteningTheSearchEmptiesTheListOnTheUiThread() throws Exception {
        MainActivity home = ClientHomeTest.startHome(1);
        open(home, TTabNewsNoGrid.ifld1);
        ListView rows = AddressForm.Companion.getF_select2();
        AddressForm.Companion.getFld_srch().setText("Ленина 5");
        waitFor(() -> !AddressForm.Companion.getResultList().isEmpty());
        // Measuring and laying out makes the list read its adapter's row count before the search
        // is shortened.
        rows.measure(1080, 1920);
        rows.layout(0, 0, 1080, 1920);
        // The search pause ends on the timer's thread; the list, laid out again meanwhile, must find what it was told of.
        AddressForm.Companion.getFld_srch().setText("Ле");
        Thread.sleep(1500);
        rows.layout(0, 0, 1080, 1900);
        // A query of two letters leaves no results.
        waitFor(() -> AddressForm.Companion.getResultList().isEmpty());
    }

    @Test
    public void myLocationBeforeTheMapHasLoaded() throws Exception {
        MainActivity home = ClientHomeTest.startHome(1);
        Location here = new Location("gps");
        here.setLatitude(48.4745);
        here.setLongitude(135.0585);
        // A static field that the location button reads; it is reset at the end so later tests do
        // not inherit it.
        MainActivity.mLastLocation = here;
        open(home, TTabNewsNoGrid.ifld2).findViewById(R.id.addr_map).performClick();
        // visible() is left out, so the map is not ready yet and getMMap is still null.
        AddressMap map = Robolectric.buildActivity(AddressMap.class, MainScreen.started(AddressMap.class)).create().start().resume().get();
        assertNull(AddressMap.Companion.getMMap());
        map.findViewById(R.id.cloc_bt).performClick();
        // The tap is answered once the map loads, and the camera then sits on the stored location.
        waitFor(() -> AddressMap.Companion.getMMap() != null);
        assertEquals(48.4745, AddressMap.Companion.getMMap().getCameraPosition().target.latitude, 1e-6);
        MainActivity.mLastLocation = null;
    }

    @Test
    public void aPinFarFromAnyAddressKeepsItsCoordinates() throws Exception {
        MainActivity home = ClientHomeTest.startHome(1);
        AddressForm form = open(home, TTabNewsNoGrid.ifld2);
        form.findViewById(R.id.addr_map).performClick();
        Robolectric.buildActivity(AddressMap.class, MainScreen.started(AddressMap.class)).setup();
        waitFor(() -> AddressMap.Companion.getMaddr().getAddr().length() > 0);
        AddressMap.Companion.getMMap().moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(48.9, 135.5), 17f));
        // With no address near the pin, the label shows the centre's coordinates with six
        // decimals.
        waitFor(() -> AddressMap.c_add.getText().toString().equals("Координаты 48.900000,135.500000"));
        AddressMap.aok_bt.performClick();
        AddressForm.aok_bt.performClick();
        assertEquals("1", TTabNewsNoGrid.order_addrses.get(1).getIstarget());
        // Saving the order addresses adds nothing to addr_history here.
        TApplication.setAddrsHist(home, TTabNewsNoGrid.order_addrses);
        assertTrue(TApplication.addr_history.isEmpty());
    }
}
