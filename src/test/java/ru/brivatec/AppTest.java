package ru.brivatec;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Looper;

import androidx.test.runner.lifecycle.ActivityLifecycleMonitorRegistry;
import androidx.test.runner.lifecycle.Stage;

import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

import stubserver.StubServer;

/** The job tests' common ground: the stand-in server in this JVM, the app pointed at it, and a wait that runs the main looper. */
public abstract class AppTest {
    protected static StubServer server;

    @BeforeClass
    public static void startServer() {
        server = StubServer.start(0);
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    /** The app at the server; its sounds play as on a device (Robolectric knows no media otherwise). */
    @Before
    public void pointAppAtServer() {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(500, 0));
        String url = "http://127.0.0.1:" + server.port();
        TApplication.gv_url_path = url;
        TApplication.gv_url_api = url;
        TApplication.gv_payment_url = url + "/pay";
    }

    /**
     * The app keeps dialogs in statics, and its main screen polls on a timer until it is destroyed: a test's dialogs
     * are closed while its windows live, and the polls of main screens it left open stopped, so that no later test
     * trips on them.
     */
    @After
    public void closeScreens() {
        for (Dialog d : ShadowDialog.getShownDialogs()) if (d.isShowing()) d.dismiss();
        for (Stage stage : new Stage[]{Stage.RESUMED, Stage.PAUSED, Stage.STARTED, Stage.STOPPED, Stage.CREATED})
            for (Activity a : ActivityLifecycleMonitorRegistry.getInstance().getActivitiesInStage(stage))
                if (a instanceof MainActivity && ((MainActivity) a).CurrentLocation_timer != null)
                    ((MainActivity) a).CurrentLocation_timer.cancel();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds, while the app's background requests go on. */
    protected static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting");
            shadowOf(Looper.getMainLooper()).idle();
            try { Thread.sleep(20); } catch (InterruptedException e) { throw new AssertionError(e); }
        }
    }

    /** Closes a screen once its requests have answered (the loader is gone): a late answer would find its views gone. */
    static void close(ActivityController<?> screen) {
        waitFor(() -> TApplication._loader == null || !TApplication._loader.isShowing());
        screen.pause().stop().destroy();
    }

    /** The screen the app starts next, waited for. */
    static Intent next(Activity a) {
        Intent[] n = new Intent[1];
        waitFor(() -> (n[0] = shadowOf(a).getNextStartedActivity()) != null);
        return n[0];
    }

    /** The newest dialog on screen, the loader (a ProgressDialog) aside. */
    static AlertDialog dialog() {
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        for (int i = shown.size() - 1; i >= 0; i--)
            if (shown.get(i) instanceof AlertDialog && !(shown.get(i) instanceof ProgressDialog) && shown.get(i).isShowing())
                return (AlertDialog) shown.get(i);
        return null;
    }

    static String message() {
        AlertDialog d = dialog();
        return d == null ? "" : String.valueOf(shadowOf(d).getMessage());
    }
}
