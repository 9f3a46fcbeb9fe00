/*
 * Works the photo grid of a new order's screen as client 202. Photos come in as picker results
 * through the add button, the save button uploads them, and the orders/getphotos call checks what
 * the server stored. The open screen is kept in a field, so the @After step closes it even when a
 * test fails midway. The second test also checks that a reused grid cell opens its own photo and
 * that a failed upload is shown. The third opens an order id the server does not know.
 */
package ru.brivatec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.GridView;

import androidx.viewpager.widget.ViewPager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

import ru.brivatec.ui.order.TOrder;

/** J16: the order's photos: added from the picker, uploaded, shown again, viewed full screen, removed. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {RealTabs.Host.class, RealTabs.Spec.class})
public class OrderPhotosTest extends AppTest {
    // The screen currently open; open() replaces it, and close() ends it after each test.
    private ActivityController<TOrder> screen;

    @Before
    public void client() {
        OrderData.signInClient();
    }

    @After
    public void close() {
        close(screen);
    }

    private TOrder open(String oid) {
        // ost "0" is the status the screen is started with; setup() takes the activity through
        // create, start, resume and visible.
        screen = Robolectric.buildActivity(TOrder.class, new Intent().putExtra("oid", oid).putExtra("ost", "0")).setup();
        return screen.get();
    }

    private static String photos(String oid) {
        return OrderData.call("action=orders/getphotos", "uid=" + OrderData.CLIENT, "oid=" + oid);
    }

    @Test
    public void addSaveViewAndRemove() throws IOException {
        String oid = OrderData.order(false);
        TOrder a = open(oid);
        GridView grid = a.findViewById(R.id.grid);
        // The screen loads the order asynchronously, and the add button is waited for before it is
        // used.
        waitFor(() -> a.findViewById(R.id.add_bt).getVisibility() == View.VISIBLE);

        add(a);
        assertEquals(1, grid.getAdapter().getCount());
        a.findViewById(R.id.edit3_next_bt).performClick();
        waitFor(() -> message().equals("Фото обновлены!"));
        // The stored photo list holds URL-encoded paths, so the check looks for the encoded form
        // of /fs/orders/.
        assertTrue(photos(oid).contains("%2Ffs%2Forders%2F"));
        close(screen);

        // Opened again: the server's photo is shown, opens full screen, and is removed on save.
        TOrder b = open(oid);
        GridView grid2 = b.findViewById(R.id.grid);
        waitFor(() -> grid2.getAdapter().getCount() == 1);
        View cell = grid2.getAdapter().getView(0, null, grid2);
        cell.findViewById(R.id.image).performClick();
        Intent full = shadowOf(b).getNextStartedActivity();
        assertEquals(ImagePager.class.getName(), full.getComponent().getClassName());
        // The full-screen viewer gets the photo's server address, not the local file that was
        // added.
        assertTrue(full.getStringArrayListExtra("imageUrls").get(0).startsWith("http://127.0.0.1:"));
        ActivityController<ImagePager> pager = Robolectric.buildActivity(ImagePager.class, full).setup();
        assertEquals(1, ((ViewPager) pager.get().findViewById(R.id.image_pager)).getAdapter().getCount());
        pager.pause().stop().destroy(); // closed, as on a device, where it also holds its own copy of the list
        cell.findViewById(R.id.igrid_bt_kill).performClick();
        assertEquals(0, grid2.getAdapter().getCount());
        b.findViewById(R.id.edit3_next_bt).performClick();
        // Both conditions are waited for together, so the check does not pass on an earlier answer
        // while the server still lists the photo.
        waitFor(() -> message().equals("Фото обновлены!") && photos(oid).contains("\"items\":[]"));
    }

    /** A photo taken with the picker, as TOrder receives it. */
    private static void add(TOrder a) throws IOException {
        // A small file in the cache directory is enough for the screen to accept it as the picked
        // image.
        File shot = new File(a.getCacheDir(), "shot.png");
        try (FileOutputStream o = new FileOutputStream(shot)) {
            o.write(new byte[]{(byte) 0x89, 'P', 'N', 'G'});
        }
        a.findViewById(R.id.add_bt).performClick();
        // The add button starts an activity for a result. Handing that request back with RESULT_OK
        // and the file's Uri is what the screen gets from a real picker.
        ShadowActivity.IntentForResult pick = shadowOf(a).getNextStartedActivityForResult();
        shadowOf(a).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(shot)));
    }

    @Test
    public void reusedCellOpensItsPhotoAndAFailedSaveIsShown() throws IOException {
        TOrder a = open(OrderData.order(false));
        GridView grid = a.findViewById(R.id.grid);
        waitFor(() -> a.findViewById(R.id.add_bt).getVisibility() == View.VISIBLE);
        add(a);
        add(a);
        // A cell built for position 0 is handed back for position 1, as a scrolling GridView does.
        // Its image click must then open the viewer at pos 1, which shows that the click uses the
        // cell's current position.
        View cell = grid.getAdapter().getView(0, null, grid);
        grid.getAdapter().getView(1, cell, grid); // the cell scrolled on to the second photo
        cell.findViewById(R.id.image).performClick();
        assertEquals(1, shadowOf(a).getNextStartedActivity().getIntExtra("pos", -1));

        TApplication.gv_url_api += "/fs"; // the server answers the upload with 404
        a.findViewById(R.id.edit3_next_bt).performClick();
        waitFor(() -> message().equals("Ошибка!"));
    }

    @Test
    public void refusedPhotoListShowsTheReason() {
        // 999 is an id with no order on the server; the screen must show the server's refusal
        // text.
        open("999");
        waitFor(() -> message().equals("Заказ не найден"));
    }
}
