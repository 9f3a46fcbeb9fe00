package ru.brivatec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.view.View;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;

import javax.imageio.ImageIO;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import ru.brivatec.utils.NetClient;

/** J19: chat from the drawer: dialogs, messages kept in TDBH, text / photo / voice sent to im.php, attachments, unread count. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {RealTabs.Host.class, RealTabs.Spec.class})
public class ChatTest extends MainScreen {

    private static TMessenger openChat(MainActivity main) {
        drawer(main, "msg");
        TMessenger chat = Robolectric.buildActivity(TMessenger.class, started(TMessenger.class)).setup().get();
        waitFor(() -> TMsg_tab1_inet.mdata.size() > 0);
        return chat;
    }

    private static Object last(String key) {
        return TMsg_tab2_inet.mdata.isEmpty() ? "" : TMsg_tab2_inet.mdata.get(TMsg_tab2_inet.mdata.size() - 1).get(key);
    }

    private static void send(String text) {
        TMsg_tab2_inet.msg_content.setText(text);
        TMsg_tab2_inet.bt_send.performClick();
    }

    @Test
    public void clientWritesTextPhotoAndVoiceToDispatcher() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        TMessenger chat = openChat(startMain("79000000003", "", 1));
        // a client's dispatcher line opens at once, with the write bar
        waitFor(() -> TMessenger.mTabHost.getCurrentTab() == 1 && TMsg_tab2_inet.dbTask_ok);
        assertEquals(View.VISIBLE, TMsg_tab2_inet.bottom_write_bar.getVisibility());

        send("Здравствуйте");
        waitFor(() -> "Здравствуйте".equals(last("msg")));
        assertEquals("", TMsg_tab2_inet.msg_content.getText().toString());

        // photo through the attach screen
        File png = File.createTempFile("pick", ".png");
        ImageIO.write(new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), "png", png);
        TMsg_tab2_inet.bt_attach.performClick();
        Activity attach = Robolectric.buildActivity(TMessengerDialogInet.class, started(TMessengerDialogInet.class)).create().start().resume().get();
        shadowOf(attach).receiveResult(started(i -> Intent.ACTION_CHOOSER.equals(i.getAction())), Activity.RESULT_OK, new Intent().setData(Uri.fromFile(png)));
        attach.findViewById(R.id.attach_ok).performClick();
        TMsg_tab2_inet.bt_send.performClick();
        waitFor(() -> "image".equals(last("msg_type")));
        String photo = (String) last("attach_url");
        assertTrue(photo.endsWith(".jpg"));

        // then a voice message: it must carry the recording, not the photo
        TMsg_tab2_inet.bt_send.performLongClick();
        TMsg_tab2_inet.bt_rec.performClick();
        TMsg_tab2_inet.bt_rec.performClick();
        Files.write(new File(TMsg_tab2_inet.outputFile).toPath(), "voice".getBytes());
        TMsg_tab2_inet.bt_rec.performClick();
        waitFor(() -> "audio".equals(last("msg_type")));
        assertTrue(((String) last("attach_url")).endsWith(".mp3"));

        // all three are kept in the client's table, and a refresh adds none twice
        try (Cursor cur = new TDBH(chat).getReadableDatabase().rawQuery("select msg_type from msgs2 where grp_id=?",
                new String[]{String.valueOf(TMsg_tab2_inet.dlg_id)})) {
            assertEquals(3, cur.getCount());
        }
        TMsg_tab2_inet.refreshMsg(chat);
        waitFor(() -> TMsg_tab2_inet.MsgTask.getStatus() == android.os.AsyncTask.Status.FINISHED);
        assertEquals(3, TMsg_tab2_inet.mdata.size());

        // tapping "Фото" downloads /fs/im/<name> and opens it in the picture viewer
        View row = TMsg_tab2_inet.mAdapter.getView(1, null, TMsg_tab2_inet.list_msg);
        row.findViewById(R.id.msg_my_attach).performClick();
        ArrayList<String> data = started(ImagePagerActivity.class).getStringArrayListExtra("data");
        assertTrue(data.get(0).endsWith(photo));
        assertTrue(new File(Uri.parse(data.get(0)).getPath()).length() > 0);
    }

    @Test
    public void unreadCountFollowsTheDialogsAndPublicChatIsReadOnly() throws Exception {
        String url = "http://127.0.0.1:" + server.port() + "/im.php";
        MainActivity main = startMain("79000000003", "", 1);
        NetClient.netPost(url, "action=MSG_NEW", "uid=201", "dlg_id=-2", "rpl=202", "msg=Я на месте");
        TMessenger chat = openChat(main);
        assertEquals(1, TApplication.new_msgs);
        int drv = -1;
        for (int i = 0; i < TMsg_tab1_inet.mdata.size(); i++)
            if (TMsg_tab1_inet.mdata.get(i).get("rpl").equals(201)) drv = i;
        TMsg_tab1_inet.openMDialog(drv);
        waitFor(() -> "Я на месте".equals(last("msg")));
        TMsg_tab1_inet.refreshMsg(chat);
        waitFor(() -> TApplication.new_msgs == 0);

        // the driver writes again and the user moves on to the public chat while that is fetched:
        // the message stays with the driver's dialog
        NetClient.netPost(url, "action=MSG_NEW", "uid=201", "dlg_id=-2", "rpl=202", "msg=Жду у подъезда");
        waitFor(() -> TMsg_tab2_inet.dbTask_ok && !TMsg_tab2_inet.db_loading && TMsg_tab2_inet.MsgTask.getStatus() == AsyncTask.Status.FINISHED);
        TMsg_tab2_inet.refreshMsg(chat);
        TMsg_tab1_inet.openMDialog(1);
        waitFor(() -> TMsg_tab2_inet.dbTask_ok && TMsg_tab2_inet.MsgTask.getStatus() == AsyncTask.Status.FINISHED);
        assertEquals(View.GONE, TMsg_tab2_inet.bottom_write_bar.getVisibility());
        assertEquals(0, TMsg_tab2_inet.mdata.size());

        // back to the driver: the list and its adapter agree on the rows until the stored ones arrive
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run); // the background load done before the list is drawn
        TMsg_tab1_inet.openMDialog(drv);
        ShadowPausedAsyncTask.overrideExecutor(null);
        assertEquals(TMsg_tab2_inet.list_msg.getCount(), TMsg_tab2_inet.list_msg.getAdapter().getCount());
        waitFor(() -> "Жду у подъезда".equals(last("msg")));
    }
}
