/*
 * Tests the path from TAppMode through the TAppRegmode forms to the stub server, for driver,
 * loader and legal-entity applications, plus the older TRegForms screen. Photos are picked by
 * pressing a form's button and handing the activity a chooser result. The Uri in that result is
 * answered either by a cursor with a "_data" file path or by a provider that only streams the
 * file. Form state is read back from static companion fields, and what the server stored is
 * checked through NetClient. Validation messages are read from the newest AlertDialog with
 * message().
 */
package ru.brivatec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.util.Map;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.BaseCursor;
import org.robolectric.shadows.ShadowBitmapFactory;

import ru.brivatec.ui.modes.TAppMode;
import ru.brivatec.ui.modes.TAppRegmode;
import ru.brivatec.ui.modes.TRegForms;
import ru.brivatec.utils.NetClient;

/** J5: applying for driver, loader or legal-entity status (TAppMode → TAppRegmode → /app/anketa). */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {RealTabs.Host.class, RealTabs.Spec.class})
public class AppRegmodeTest extends AppTest {

    /** The gallery's answer to a content Uri: its file path in the "_data" column. */
    static final class DataCursor extends BaseCursor {
        /**
         * Every column read returns this path, but only "_data" has an index (0); any other name
         * gets -1.
         */
        final String path;
        DataCursor(String path) { this.path = path; }
        /**
         * Always reports a row, so the one value is found whichever way the caller moves.
         */
        @Override public boolean moveToFirst() { return true; }
        @Override public int getColumnIndex(String column) { return "_data".equals(column) ? 0 : -1; }
        @Override public String getString(int column) { return path; }
        @Override public void close() {}
    }

    /** A documents provider: its rows name a file but have no "_data" path; the file is read through its stream. */
    public static class Docs extends ContentProvider {
        /**
         * Static, because Robolectric creates the provider itself; pickDocument sets it before the
         * Uri is handed over.
         */
        static File file;
        @Override public boolean onCreate() { return true; }
        /**
         * One row with only the display name and no "_data" column, so the app must open the
         * stream to get the bytes.
         */
        @Override public Cursor query(Uri u, String[] p, String s, String[] a, String o) {
            MatrixCursor c = new MatrixCursor(new String[]{OpenableColumns.DISPLAY_NAME});
            c.addRow(new Object[]{file.getName()});
            return c;
        }
        /**
         * Read-only descriptor on the current file, whatever the Uri asks for.
         */
        @Override public ParcelFileDescriptor openFile(Uri u, String mode) throws java.io.FileNotFoundException {
            return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
        }
        /**
         * Answers image/jpeg even for the text file, so a non-picture is caught only when it fails
         * to decode.
         */
        @Override public String getType(Uri u) { return "image/jpeg"; }
        @Override public Uri insert(Uri u, ContentValues v) { return null; }
        @Override public int delete(Uri u, String s, String[] a) { return 0; }
        @Override public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
    }

    // Numbers the pictures; being static, it keeps counting across tests, so file names and
    // gallery Uris differ from one pick to the next.
    private static int picks;

    // An 8×8 black JPEG written by ImageIO, e.g. pic3.jpg on the third call.
    private static File jpeg() throws Exception {
        File f = new File(RuntimeEnvironment.getApplication().getFilesDir(), "pic" + (++picks) + ".jpg");
        ImageIO.write(new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "jpg", f);
        return f;
    }

    /** Taps a photo button and hands the ImagePicker's request 200 a picked picture, as the gallery does. */
    private static void pick(TAppRegmode form, View button) throws Exception {
        File f = jpeg();
        // picks was just raised by jpeg(), so the Uri ends with the same number as the file.
        Uri uri = Uri.parse("content://ru.brivatec.test.gallery/" + picks);
        // The shadow resolver returns DataCursor for queries on this Uri, giving the app the file
        // path.
        shadowOf(form.getContentResolver()).setCursor(uri, new DataCursor(f.getPath()));
        pick(form, button, uri);
    }

    /** As above, the file picked from the documents provider. */
    private static void pickDocument(Activity form, View button, File f) {
        // Registers the provider under the authority that the Uri below uses.
        Robolectric.setupContentProvider(Docs.class, "ru.brivatec.test.docs");
        Docs.file = f;
        pick(form, button, Uri.parse("content://ru.brivatec.test.docs/" + f.getName()));
    }

    private static void pick(Activity form, View button, Uri uri) {
        button.performClick();
        // The chooser intent is found among the started activities, and the result is delivered
        // against it with the picked Uri as data.
        shadowOf(form).receiveResult(MainScreen.started(i -> Intent.ACTION_CHOOSER.equals(i.getAction())), Activity.RESULT_OK, new Intent().setData(uri));
    }

    // The mode screen's car marks load asynchronously; the test waits for them before opening a
    // form.
    private static TAppRegmode openForm(TAppMode am, int button) {
        waitFor(() -> !TAppMode.getCmarks().isEmpty());
        am.findViewById(button).performClick();
        return Robolectric.buildActivity(TAppRegmode.class, MainScreen.started(TAppRegmode.class)).setup().get();
    }

    private static void type(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    @Test
    public void clientBecomesDriverWithPhotosAndChoices() throws Exception {
        // Only the user-id digits differ from the other tests' phones; "ldr" is the saved mode.
        MainScreen.startMain("79000000003", "ldr", 1); // a host for the reply; the client screen never idles
        TAppMode am = Robolectric.buildActivity(TAppMode.class).setup().get();
        TAppRegmode form = openForm(am, R.id.m_drv_bt);
        assertEquals(View.VISIBLE, form.findViewById(R.id.reg_panel1).getVisibility());
        // Eight text fields of the driver panel; each gets the same text.
        int[] texts = {R.id.reg_fld1_2, R.id.reg_fld1_3, R.id.reg_fld1_4, R.id.reg_fld1_5, R.id.reg_fld1_7,
                R.id.reg_fld1_8, R.id.reg_fld1_11, R.id.reg_fld1_12};
        for (int id : texts) type(form, id, "данные");
        pick(form, form.findViewById(R.id.bt_f1));
        pick(form, form.findViewById(R.id.bt_f3));
        // Each dynamic document field carries its own ImageButton under "ibt", and each gets a
        // picture.
        for (Map<String, Object> fld : TAppRegmode.Companion.getRegform_flds()) pick(form, (ImageButton) fld.get("ibt"));
        // Pictures are handled in the background; submitting waits until the car photo is set and
        // no document link is empty.
        waitFor(() -> !TAppRegmode.Companion.getD_car_photo().isEmpty()
                && !TAppRegmode.Companion.getRegform_flds_links().containsValue(""));
        form.findViewById(R.id.bt_auth1).performClick();
        waitFor(form::isFinishing);
        // The grant reaches TAppMode: mode_drv is set and the driver mark shows.
        waitFor(() -> TApplication.usrInfo.mode_drv && am.findViewById(R.id.m_drv_yes).getVisibility() == View.VISIBLE);
        assertEquals("1", TApplication.f_city_id);
        assertTrue(am.findViewById(R.id.mode_bt_start).isEnabled());

        // What the server kept: the chosen vehicle type (by key) and car mark (by cmName).
        JSONObject p = new JSONObject(new NetClient().netRequest("action=app/profile", "uid=" + TApplication.usrInfo.uid));
        // No choice is changed in the form, so the first vehicle type and the first car mark are
        // expected.
        assertEquals(TApplication.auto_types_for_drv.get(0).get("key"), p.getJSONObject("usrinfo").getString("d_atype"));
        JSONArray cp = p.getJSONArray("cparams");
        assertEquals(TAppMode.getCmarks().get(0).get("cmName"), cp.getJSONObject(0).getString("vl"));
    }

    @Test
    public void documentWithoutFilePathIsCopiedAndOneThatIsNoPictureIsLeftOut() throws Exception {
        MainScreen.startMain("79000000003", "ldr", 1);
        TAppMode am = Robolectric.buildActivity(TAppMode.class).setup().get();
        TAppRegmode form = openForm(am, R.id.m_drv_bt);
        File text = new File(RuntimeEnvironment.getApplication().getFilesDir(), "notes.txt");
        Files.writeString(text.toPath(), "not a picture");
        // With this off, bytes that do not decode give null instead of a dummy bitmap.
        ShadowBitmapFactory.setAllowInvalidImageData(false); // what does not decode gives no bitmap, as on a device
        pickDocument(form, form.findViewById(R.id.bt_f3), text);
        shadowOf(Looper.getMainLooper()).idle();
        // The text file leaves d_car_photo empty.
        assertEquals("", TAppRegmode.Companion.getD_car_photo());
        pickDocument(form, form.findViewById(R.id.bt_f3), jpeg());
        waitFor(() -> !TAppRegmode.Companion.getD_car_photo().isEmpty());
        // The document is taken through its stream, so d_car_photo names a file that holds bytes.
        assertTrue(new File(TAppRegmode.Companion.getD_car_photo()).length() > 0);
    }

    @Test
    public void olderFormKeepsEachDocumentPhotoForTheFieldThatPickedIt() throws Exception {
        MainScreen.startMain("79000000003", "ldr", 1);
        TRegForms form = Robolectric.buildActivity(TRegForms.class).setup().get();
        // bt_r1 opens a form whose document fields fill TRegForms.regform_flds.
        form.findViewById(R.id.bt_r1).performClick();
        Map<String, Object> first = TRegForms.regform_flds.get(0), second = TRegForms.regform_flds.get(1);
        pickDocument(form, (View) first.get("ibt"), jpeg());
        ((View) second.get("ibt")).performClick(); // the next field is tapped before the first photo is shown
        // Links are keyed by each field's "vid"; only the field that picked gets the photo, and
        // the other stays "".
        waitFor(() -> !TRegForms.regform_flds_links.get(first.get("vid")).isEmpty());
        assertEquals("", TRegForms.regform_flds_links.get(second.get("vid")));
    }

    @Test
    public void formChecksFieldsPhotosAndPhoneThenLegalEntityIsGranted() throws Exception {
        MainScreen.startMain("79000000003", "ldr", 1); // a host for the reply; the client screen never idles
        TAppMode am = Robolectric.buildActivity(TAppMode.class).setup().get();

        TAppRegmode drv = openForm(am, R.id.m_drv_bt);
        drv.findViewById(R.id.bt_auth1).performClick();
        // An empty driver form is rejected before any request.
        assertEquals("Все поля обязательны для заполнения!", message());
        // The home button closes the form.
        shadowOf(drv).clickMenuItem(android.R.id.home);
        assertTrue(drv.isFinishing());

        TAppRegmode ldr = openForm(am, R.id.m_ldr_bt);
        ldr.findViewById(R.id.bt_auth2).performClick();
        // The loader form has no photos, so it is refused on them.
        assertEquals("Проверьте добавление фото!", message());

        TAppRegmode ul = openForm(am, R.id.m_ul_bt);
        for (int id : new int[]{R.id.reg_fld3_2, R.id.reg_fld3_3, R.id.reg_fld3_4, R.id.reg_fld3_5, R.id.reg_fld3_7,
                R.id.reg_fld3_8, R.id.reg_fld3_9, R.id.reg_fld3_10, R.id.reg_fld3_11}) type(ul, id, "1234567890");
        // The phone is short of its last digits, so the form refuses it even with every other
        // field filled.
        type(ul, R.id.reg_fld3_1, "+7 (900) 123-45");
        ul.findViewById(R.id.bt_auth3).performClick();
        assertEquals("Проверьте правильность телефона!", message());
        type(ul, R.id.reg_fld3_1, "+7 (900) 123-45-67");
        ul.findViewById(R.id.bt_auth3).performClick();
        // With a full phone the legal entity is granted and the mark shows on TAppMode.
        waitFor(() -> TApplication.usrInfo.mode_ul && am.findViewById(R.id.m_ul_yes).getVisibility() == View.VISIBLE);
        // The value typed into every field comes back as the stored INN.
        assertEquals("1234567890", TApplication.usrInfo.urfdata.inn);
    }
}
