/*
 * Signs client 202's phone in with no mode in city 1, opens the partner catalogue from the drawer,
 * and checks both the data the screen builds and the rows it lays out. The drawer tap only asks
 * for the screen, so the started intent is caught and the activity is built from it. The section
 * list is read through PlaceMarket's companion, and the first row is then checked in the laid-out
 * RecyclerView.
 */
package ru.brivatec;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import ru.brivatec.main_pages.PlaceMarket;
import ru.brivatec.models.SectionDataModel;

/** J27: the drawer opens the partner catalogue, one section of partner cards per category. */
@RunWith(RobolectricTestRunner.class)
public class MarketTest extends MainScreen {

    @Test
    public void drawerOpensPartnerSectionsByCategory() throws Exception {
        MainActivity main = startMain("79000000003", "", 1);
        drawer(main, "market");
        // The main looper is idled so that work the screen posts while starting is done before the
        // city title is read.
        PlaceMarket market = Robolectric.buildActivity(PlaceMarket.class, started(PlaceMarket.class)).create().start().resume().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Хабаровск", ((TextView) market.findViewById(R.id.city_title)).getText().toString());

        // The sections come from the companion's static list, which the screen fills as it starts.
        List<SectionDataModel> sections = PlaceMarket.Companion.getAllSampleData();
        assertEquals(4, sections.size());
        assertEquals("Комиссионка", sections.get(0).getHeaderTitle());
        assertEquals(11, sections.get(0).getAllItemsInSection().size());
        assertEquals("13 RULES", sections.get(0).getAllItemsInSection().get(0).getName());

        RecyclerView rv = market.findViewById(R.id.cardView);
        // Without a measure and layout pass the RecyclerView has no child views. A fixed 1080x1920
        // size lets it bind at least its first row, whose nested list must show the same 11
        // partners as the data.
        rv.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        rv.layout(0, 0, 1080, 1920);
        RecyclerView row = rv.getChildAt(0).findViewById(R.id.recycler_view_list);
        assertEquals("Комиссионка", ((TextView) rv.getChildAt(0).findViewById(R.id.itemTitle)).getText().toString());
        assertEquals(11, row.getAdapter().getItemCount());
    }
}
