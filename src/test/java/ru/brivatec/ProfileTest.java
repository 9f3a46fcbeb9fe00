/*
 * Runs the profile screen TProfile and its tab fragments against the test server for signed-in
 * clients and drivers. It covers profile data and the avatar photo, the car tab, priority and
 * advertising requests with photos, a balance top-up shown in finances, and an invoice for a legal
 * entity. Helpers sign in, open the profile and wait until its first tab has loaded, find views
 * inside a given tab's fragment, and answer the camera or gallery through the Media provider that
 * is registered before each test. The screens keep their state in statics, which stat() reads by
 * reflection. Each send is first made against a path that answers 404, to check the network-error
 * message, and then repeated against the real API.
 */
package ru.brivatec;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import ru.brivatec.ui.adapters.SectionCustomAdapter;
import ru.brivatec.ui.adapters.models.TransactionObject3;
import ru.brivatec.ui.profile.TPadvStatus;
import ru.brivatec.ui.profile.TPpriStatus;
import ru.brivatec.ui.profile.TProfile;
import ru.brivatec.ui.profile.TPtab1_OLD;
import ru.brivatec.ui.profile.TPtab2;
import ru.brivatec.ui.profile.TPtab3;
import ru.brivatec.utils.NetClient;
import stubserver.Paid;

/** J20-J24: the profile, the car, priority, advertising on the car, the balance top-up, finances and the invoice. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {RealTabs.Host.class, RealTabs.Spec.class})
public class ProfileTest extends MainScreen {

    /** The device's media store as the picker and the profile use it: a new row, and the file of a row. */
    public static class Media extends ContentProvider {
        /**
         * The path that every query returns. photo() sets it, and sets null for a cancelled pick.
         */
        static String file;
        @Override public boolean onCreate() { return true; }
        /**
         * The URI, projection and selection are ignored: each query gets one row whose DATA column
         * holds file.
         */
        @Override public Cursor query(Uri u, String[] p, String s, String[] a, String o) {
            MatrixCursor c = new MatrixCursor(new String[]{MediaStore.Images.Media.DATA});
            c.addRow(new Object[]{file});
            return c;
        }
        /**
         * Insert stores nothing and only builds a row URI by appending "1". Later queries still
         * answer with file.
         */
        @Override public Uri insert(Uri u, ContentValues v) { return Uri.withAppendedPath(u, "1"); }
        @Override public String getType(Uri u) { return "image/jpeg"; }
        @Override public int delete(Uri u, String s, String[] a) { return 0; }
        @Override public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
    }

    @Before
    public void device() {
        // It is registered under the authority "media", the one MediaStore URIs use, so the app's
        // image lookups reach this provider.
        Robolectric.setupContentProvider(Media.class, "media");
        // The CAMERA grant makes the app's permission checks pass, so the picker's intent is
        // started.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
    }

    // Posts a form body when pairs are given and otherwise does a GET. The response body comes
    // back as UTF-8 text.
    static String http(String url, String... kv) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        if (kv.length > 0) {
            StringBuilder b = new StringBuilder();
            for (String s : kv) {
                // The key is copied as is, and only the value after the first = is URL-encoded, so
                // "a=b c" becomes a=b+c. A pair with no = gives i = -1: no key is kept and the
                // whole string is encoded.
                int i = s.indexOf('=');
                b.append(b.length() > 0 ? "&" : "").append(s, 0, i + 1).append(URLEncoder.encode(s.substring(i + 1), "UTF-8"));
            }
            // setDoOutput turns the request into a POST.
            c.setDoOutput(true);
            try (OutputStream o = c.getOutputStream()) { o.write(b.toString().getBytes(StandardCharsets.UTF_8)); }
        }
        // For an HTTP error status, getInputStream throws, so the call fails instead of returning
        // an error page.
        try (InputStream in = c.getInputStream()) { return new String(in.readAllBytes(), StandardCharsets.UTF_8); }
    }

    static String api(String path, String... kv) throws Exception {
        return http(TApplication.gv_url_api + path, kv);
    }

    /** A signed-in user, as RegAuth leaves it, in the given mode; the catalogue loaded as the splash does. */
    static void signIn(String phone, String mode) throws Exception {
        // The catalogue is loaded once per process. The splash runs only while auto_types is
        // empty, and the activity it starts next marks the loading as done.
        if (TApplication.auto_types.isEmpty()) {
            TApplication.def_ci_id = 1;
            Activity splash = Robolectric.buildActivity(TSplashScreen.class).setup().get();
            waitFor(() -> shadowOf(splash).getNextStartedActivity() != null);
        }
        // MainScreen's one-argument signIn signs the user in. The mode is set afterwards, so it
        // replaces whatever that call left.
        signIn(phone);
        TApplication.auth_mode = mode;
    }

    /** A screen's static field (package-private in the app). */
    static String stat(Class<?> c, String name) {
        try {
            // getDeclaredField finds only fields declared by c itself. A missing name fails the
            // test as an AssertionError.
            java.lang.reflect.Field f = c.getDeclaredField(name);
            f.setAccessible(true);
            // The null receiver works because the field is static. String.valueOf turns a null
            // value into "null".
            return String.valueOf(f.get(null));
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    static TProfile openProfile() {
        TProfile p = Robolectric.buildActivity(TProfile.class).setup().get();
        // The profile counts as loaded once the settings data exists and the first tab's phone
        // field has text.
        waitFor(() -> TPtab1_OLD.Companion.getSdata() != null && !text(p, TPtab1_OLD.class, R.id.d_phone).isEmpty());
        return p;
    }

    static View view(TProfile p, Class<?> tab, int id) {
        // Fragments are searched in the fragment manager's order, and the first one of the tab
        // class wins. If none matches, the test fails, naming that class.
        for (Fragment f : p.getSupportFragmentManager().getFragments())
            if (tab.isInstance(f)) return f.getView().findViewById(id);
        throw new AssertionError(tab.getSimpleName());
    }

    static String text(TProfile p, Class<?> tab, int id) { return ((TextView) view(p, tab, id)).getText().toString(); }

    static File jpeg() throws Exception {
        File f = File.createTempFile("photo", ".jpg");
        // An all-black 64x48 JPEG. Its height, 48, is what the car-tab check later looks for.
        ImageIO.write(new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB), "jpg", f);
        return f;
    }

    /** The picker's camera or gallery answers with this file (or is cancelled). */
    static void photo(TProfile p, File f, boolean ok) {
        // file must be set before the result arrives, because the app reads the picked photo
        // through the provider.
        Media.file = f == null ? null : f.getPath();
        // Takes the next recorded launch-for-result, the camera or gallery, and answers it with an
        // empty Intent, so the file reaches the app only through Media.
        Intent req = shadowOf(p).getNextStartedActivityForResult().intent;
        shadowOf(p).receiveResult(req, ok ? Activity.RESULT_OK : Activity.RESULT_CANCELED, new Intent());
    }

    /** A settings row's arrow in the profile tab, as the list draws it. */
    static void row(TProfile p, int pos) {
        ListView lv = (ListView) view(p, TPtab1_OLD.class, R.id.list_sett);
        // The row is built through the adapter rather than found in the laid-out list, so no
        // layout pass is needed. Its pn_more arrow must be visible for a row that leads on.
        View r = lv.getAdapter().getView(pos, null, lv);
        assertEquals(View.VISIBLE, r.findViewById(R.id.pn_more).getVisibility());
        r.findViewById(R.id.sett_next).performClick();
    }

    static String rowValue(int pos) {
        // Reads the row's sett_value from the static settings data, or "null" when that key is
        // absent.
        return String.valueOf(TPtab1_OLD.Companion.getSdata().get(pos).get("sett_value"));
    }

    /** Sends with the server answering 404 (no JSON): the failure is shown as a failed request's. */
    static void sendUnanswered(View send) {
        // The API base is swapped for this one send and put back after the error dialog is
        // dismissed, so the next click reaches the real API.
        String url = TApplication.gv_url_api;
        TApplication.gv_url_api = url + "/fs";
        send.performClick();
        String error = RuntimeEnvironment.getApplication().getString(R.string.net_error);
        waitFor(() -> message().equals(error));
        dialog().dismiss();
        TApplication.gv_url_api = url;
    }

    @Test
    public void profileShowsTheUserChangesCityAndSavesPhoto() throws Exception {
        signIn("79000000003", "");
        MainActivity.profile_ava = new ImageView(RuntimeEnvironment.getApplication());
        TProfile p = openProfile();
        waitFor(() -> text(p, TPtab1_OLD.class, R.id.u_name).equals("Анна"));
        assertEquals("500 Б", text(p, TPtab1_OLD.class, R.id.d_bonuses));
        assertEquals("✔ Клиент", text(p, TPtab1_OLD.class, R.id.d_status));
        view(p, TPtab1_OLD.class, R.id.d_bonuses_help).performClick();
        assertTrue(message().contains("списания 100 бонусов"));

        view(p, TPtab1_OLD.class, R.id.city_bt).performClick();
        Intent city = shadowOf(p).getNextStartedActivity();
        assertEquals(MainFilterPage.class.getName(), city.getComponent().getClassName());
        // The extra must be 1, and getIntExtra gives the default 0 when it is absent.
        assertEquals(1, city.getIntExtra("from_profile", 0));

        File f = jpeg();
        view(p, TPtab1_OLD.class, R.id.profile_ava).performClick();
        photo(p, f, true);
        // After a photo is picked, the app asks before saving it, and the positive button uploads
        // it.
        waitFor(() -> message().equals("Сохранить в профиле добавленное фото?"));
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // car_photo becomes an http URL once the upload is answered.
        waitFor(() -> TPtab1_OLD.Companion.getCar_photo().startsWith("http"));
        HttpURLConnection c = (HttpURLConnection) new URL(TPtab1_OLD.Companion.getCar_photo()).openConnection();
        // The bytes served from that URL must equal the file, so the photo was stored byte for
        // byte.
        try (InputStream in = c.getInputStream()) { assertArrayEquals(Files.readAllBytes(f.toPath()), in.readAllBytes()); }
    }

    @Test
    public void driverSavesCarTypeAndFields() throws Exception {
        signIn("79000000002", "driver");
        // Uploads a car photo for uid 201 directly, with the file path in the fls entry behind an
        // [f] prefix, so the reopened car tab has a photo to show.
        new NetClient().netFileRequest(new ArrayList<>(List.of("action=app/profilephoto", "uid=201", "mode=car", "[f]fls=" + jpeg().getPath())));
        TProfile p = openProfile();
        // The car tab builds six parameter fields, and the test waits for all of them before
        // looking one up by tag.
        waitFor(() -> ((android.view.ViewGroup) view(p, TPtab2.class, R.id.ditems)).getChildCount() == 6);
        // Fields are found by tag: tag "3" is the value saved below as entry 2 of carsparams.
        EditText colour = view(p, TPtab2.class, R.id.ditems).findViewWithTag("3");
        colour.setText("синий");
        TProfile.mTabHost.setCurrentTab(1);
        Spinner type = (Spinner) view(p, TPtab2.class, R.id.datype);
        // Position 3 sets atype to "4", and position 0 gives "1" below: the static holds the
        // position plus one.
        type.setSelection(3);
        waitFor(() -> stat(TPtab2.class, "atype").equals("4"));
        view(p, TPtab2.class, R.id.bt_ok).performClick();
        // That type is refused with a prompt to choose a type.
        waitFor(() -> message().equals("Выберите тип машины"));
        type.setSelection(0);
        waitFor(() -> stat(TPtab2.class, "atype").equals("1"));
        // The failing send comes first, and the retry after it must still save.
        sendUnanswered(view(p, TPtab2.class, R.id.bt_ok));
        view(p, TPtab2.class, R.id.bt_ok).performClick();
        waitFor(() -> message().equals("Сохранено!"));

        // Reopened, the car tab shows the saved type and the car's photo (64x48).
        TProfile again = openProfile();
        Spinner savedType = (Spinner) view(again, TPtab2.class, R.id.datype);
        ImageView photo = (ImageView) view(again, TPtab2.class, R.id.d_car_photo);
        // Position 0 and a bitmap 48 pixels high show that the saved type and the uploaded 64x48
        // photo were loaded back.
        waitFor(() -> savedType.getSelectedItemPosition() == 0 && photo.getDrawable() instanceof BitmapDrawable
                && ((BitmapDrawable) photo.getDrawable()).getBitmap().getHeight() == 48);
        // The user's driver data also carries atype "1" after the save.
        assertEquals("1", TApplication.usrInfo.drvdata.d_atype);
        Map<String, Object> saved = TPtab2.carsparams.get(2);
        assertEquals("синий", saved.get("value"));
    }

    @Test
    public void driverAsksForPriorityWithPhoto() throws Exception {
        signIn("79000000002", "driver");
        TProfile p = openProfile();
        row(p, 0);
        // Row 0 switches the host to the priority tab, index 2.
        assertEquals(2, TProfile.mTabHost.getCurrentTab());
        p.onBackPressed(); // back from Приоритет returns to the profile
        assertEquals(0, TProfile.mTabHost.getCurrentTab());
        assertFalse(p.isFinishing());
        row(p, 0);
        view(p, TPpriStatus.class, R.id.bt_car_photo2).performClick();
        photo(p, jpeg(), true);
        // The picked photo is kept as a file: URI in d_pri_photo before sending.
        waitFor(() -> stat(TPpriStatus.class, "d_pri_photo").startsWith("file:"));
        sendUnanswered(view(p, TPpriStatus.class, R.id.bt_ok));
        view(p, TPpriStatus.class, R.id.bt_ok).performClick();
        // Once sent, row 0's value begins with the request text, and the host is back on tab 0.
        waitFor(() -> rowValue(0).startsWith("Заявка на приоритет"));
        assertEquals(0, TProfile.mTabHost.getCurrentTab());
        TProfile.mTabHost.setCurrentTab(4); // back from Финансы closes the screen
        p.onBackPressed();
        assertTrue(p.isFinishing());
    }

    @Test
    public void driverJoinsAdvertisingAndSendsPhotoControl() throws Exception {
        signIn("79000000002", "driver");
        TProfile p = openProfile();
        row(p, 1);
        // Row 1 switches the host to the advertising tab, index 3.
        assertEquals(3, TProfile.mTabHost.getCurrentTab());
        View join = view(p, TPadvStatus.class, R.id.bt_ok1);
        // The join button is shown once the tab has loaded its status.
        waitFor(() -> join.getVisibility() == View.VISIBLE);
        join.performClick();
        View photos = view(p, TPadvStatus.class, R.id.adv_pn2_1);
        waitFor(() -> photos.isShown());
        view(p, TPadvStatus.class, R.id.bt_car_photo1).performClick();
        // A cancelled pick leaves photo 1 unset, so the send is refused with a message checked at
        // once.
        photo(p, null, false);
        photos.findViewById(R.id.bt_ok).performClick();
        assertEquals("Не добавлен Фотоконтроль 1!", message());
        view(p, TPadvStatus.class, R.id.bt_car_photo1).performClick();
        photo(p, jpeg(), true);
        view(p, TPadvStatus.class, R.id.bt_car_photo2).performClick();
        photo(p, jpeg(), true);
        // Both photos must be kept as file: URIs before the send.
        waitFor(() -> stat(TPadvStatus.class, "car_photo1").startsWith("file:") && stat(TPadvStatus.class, "car_photo2").startsWith("file:"));
        sendUnanswered(photos.findViewById(R.id.bt_ok));
        photos.findViewById(R.id.bt_ok).performClick();
        waitFor(() -> rowValue(1).startsWith("Фотоконтроль от"));
        assertEquals(0, TProfile.mTabHost.getCurrentTab());
    }

    @Test
    public void topUpIsCreditedAndListedInFinances() throws Exception {
        signIn("79000000021", "");
        TProfile p = openProfile();
        view(p, TPtab1_OLD.class, R.id.bt_balance_add).performClick();
        // The top-up opens the in-app browser on the payment URL, with the app token passed as
        // tkn.
        Intent web = shadowOf(p).getNextStartedActivity();
        assertEquals(TInetBrowser.class.getName(), web.getComponent().getClassName());
        String page = web.getStringExtra("url");
        assertEquals(TApplication.gv_payment_url + "?tkn=" + TApplication.app_token, page);
        Paid.credit(server, TApplication.usrInfo.uid, 500); // the provider's payment, which its stand-in never makes

        TProfile.mTabHost.setCurrentTab(1);
        // After the 500 is credited, the finances balance must read 500 ₽.
        waitFor(() -> text(p, TPtab3.class, R.id.fin_balance).equals("Баланс: 500 ₽"));
        ListView list = (ListView) view(p, TPtab3.class, R.id.fin_list);
        // The list has two rows, with the top-up at index 1.
        assertEquals(2, list.getAdapter().getCount());
        View item = list.getAdapter().getView(1, null, list);
        assertEquals("Пополнение баланса", ((TextView) item.findViewById(R.id.uh_txt1)).getText().toString());

        // Another list's adapter leaves this one's prefix; refilled after Clear, no row is left a header.
        SectionCustomAdapter fin = (SectionCustomAdapter) list.getAdapter();
        String sum = ((TextView) item.findViewById(R.id.uh_txt3)).getText().toString();
        new SectionCustomAdapter(p, "$");
        assertEquals(sum, ((TextView) fin.getView(1, null, list).findViewById(R.id.uh_txt3)).getText().toString());
        TransactionObject3 topUp = fin.getItem(1);
        // Clear and addItem put the top-up at index 0. It must render as an ordinary row with the
        // same sum text.
        fin.Clear();
        fin.addItem(topUp);
        assertEquals(sum, ((TextView) fin.getView(0, null, list).findViewById(R.id.uh_txt3)).getText().toString());
    }

    @Test
    public void legalEntityAsksForInvoiceByEmail() throws Exception {
        signIn("79000000022", "");
        // With reg_mode isurl, the questionnaire call stores legal-entity details: fld3_3 is the
        // value the profile shows in c_inn, and fld3_9 is the e-mail prefilled on the invoice
        // form.
        api("/app/anketa", "uid=" + TApplication.usrInfo.uid, "reg_mode=isurl", "fld3_2=ООО Ромашка", "fld3_3=2721000000",
                "fld3_4=040813608", "fld3_5=272101001", "fld3_7=40702810000000000001", "fld3_8=Хабаровск, Ленина 1",
                "fld3_9=buh@romashka.ru", "fld3_10=Иванов", "fld3_11=директор");
        TProfile p = openProfile();
        View invoice = view(p, TPtab1_OLD.class, R.id.bt_schet_add);
        // The invoice button turns visible once the legal details have loaded.
        waitFor(() -> invoice.getVisibility() == View.VISIBLE);
        assertEquals("2721000000", text(p, TPtab1_OLD.class, R.id.c_inn));
        invoice.performClick();
        Intent next = shadowOf(p).getNextStartedActivity();
        // The launched intent is built into UrikPayment by hand.
        UrikPayment u = Robolectric.buildActivity(UrikPayment.class, next).setup().get();
        EditText email = u.findViewById(R.id.email_field);
        assertEquals("buh@romashka.ru", email.getText().toString());
        // An address without @ is refused with Неверный e-mail, and the corrected one is sent.
        email.setText("buh");
        u.findViewById(R.id.bt_ok).performClick();
        waitFor(() -> message().equals("Неверный e-mail"));
        email.setText("buh@romashka.ru");
        u.findViewById(R.id.bt_ok).performClick();
        waitFor(() -> message().equals("Счет отправлен!"));
    }
}
