/*
 * Drives camera alarms end to end under Robolectric. A stub camera raises an alarm, and the app
 * stores it as a push message, posts a notification, and lets the main screen's messages tab list,
 * open, mark read and delete it. Each test starts from one saved camera, which must be connected
 * before the DbHelper opens. State is read back through DbHelper queries over the test user's
 * devices. Notifications are read from Robolectric's shadow of the system NotificationManager.
 */
package com.zaldefen.ulifeplus.fragment;

import static com.zaldefen.ulifeplus.MainTestSupport.app;
import static com.zaldefen.ulifeplus.MainTestSupport.await;
import static com.zaldefen.ulifeplus.MainTestSupport.cleanUp;
import static com.zaldefen.ulifeplus.MainTestSupport.idle;
import static com.zaldefen.ulifeplus.MainTestSupport.launchMain;
import static com.zaldefen.ulifeplus.MainTestSupport.list;
import static com.zaldefen.ulifeplus.MainTestSupport.saveCamera;
import static com.zaldefen.ulifeplus.MainTestSupport.shown;
import static com.zaldefen.ulifeplus.MainTestSupport.tab;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.goscam.app.AppImpl;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.zaldefen.view.CommonItemView;

import com.bumptech.glide.load.resource.bitmap.GlideBitmapDrawable;
import com.tutk.IOTC.StubCamera;
import com.zaldefen.ulifeplus.AppLocal;
import com.zaldefen.ulifeplus.NotificationHelper;
import com.zaldefen.ulifeplus.R;
import com.zaldefen.ulifeplus.activity.MainActivity;
import com.zaldefen.ulifeplus.adpter.PushMsgAdapter;
import com.zaldefen.ulifeplus.db.DbHelper;
import com.zaldefen.ulifeplus.db.PushMessage;
import com.zaldefen.ulifeplus.dialog.PictureDialog;
import com.zaldefen.ulifeplus.dialog.PushEnableDialog;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.imageio.ImageIO;

/** Camera alarms, their notification, the messages tab and the push switches. */
@RunWith(RobolectricTestRunner.class)
public class AlarmMessagesTest {
    private static final String USER = AppLocal.USER_TEST;
    private static final String UID = "ALARMA00000000000001";
    /** A picture address that refuses at once (no network in tests). */
    private static final String PIC = "http://127.0.0.1:1/alarm/a1.jpg";
    private StubCamera cam;
    private DbHelper db;

    @Before
    public void setUp() {
        // Clearing first keeps messages or notifications from an earlier test out of the counts
        // asserted below.
        cleanUp();
        cam = saveCamera(USER, UID, "Nursery");
        // The camera must be in the app's device list and connected before an alarm it raises can
        // reach the app.
        app().reloadDevices(new ArrayList<>(Collections.singletonList(UID)));
        assertTrue(await(() -> AppLocal.getIpCamera(UID).isConnected()));
        db = new DbHelper(app());
    }

    @After
    public void tearDown() {
        db.close();
        cleanUp();
    }

    private List<PushMessage> messages() {
        // Returns the messages of every device the test user has saved; the size and first-item
        // assertions rest on this list.
        return db.getPushMessageList(db.getDevices(USER));
    }

    private static List<Notification> notifications() {
        return shadowOf(app().getSystemService(NotificationManager.class)).getAllNotifications();
    }

    private static int flag(MainActivity a) {
        // The tests expect this marker VISIBLE while an unread message exists and GONE once the
        // only unread one is read.
        return a.findViewById(R.id.img_main_flag).getVisibility();
    }

    /**
     * A real 8 by 6 PNG is written so the picture can actually be decoded. Its path is followed
     * from the stored message, through the notification's saved intent, into the picture dialog,
     * and on to the copy saved under the working directory.
     */
    @Test
    public void alarmIsSavedAndNotifiedAndTheNotificationOpensItsPicture() throws Exception {
        File picture = File.createTempFile("alarm", ".png");
        picture.deleteOnExit();
        ImageIO.write(new BufferedImage(8, 6, BufferedImage.TYPE_INT_RGB), "png", picture);
        // Type 1 yields the video motion text that the notification text is compared with below.
        cam.raiseAlarm(1, picture.getPath());
        assertTrue(await(() -> messages().size() == 1));
        assertEquals(picture.getPath(), messages().get(0).url);
        // A new alarm is stored unread; opening it from the notification is what marks it read.
        assertFalse(messages().get(0).isRead);
        assertEquals(1, notifications().size());
        Notification n = notifications().get(0);
        assertEquals(app().getString(R.string.alarm_video_motion, "Nursery"),
                n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());

        // Launching with the notification's own saved intent checks that the tap lands on the
        // messages tab with the picture already open.
        MainActivity a = launchMain(shadowOf(n.contentIntent).getSavedIntent()).get();
        assertTrue(tab(a) instanceof PushMessageFragment);
        PictureDialog<?> pic = shown(a, PictureDialog.class);
        assertEquals(picture.getPath(), pic.getArguments().getString(PushMessageFragment.EXTRA_URL));
        assertTrue(messages().get(0).isRead);
        assertEquals(View.GONE, flag(a));

        ImageView img = pic.getView().findViewById(R.id.iv_picture);
        assertTrue("loaded", await(() -> img.getDrawable() instanceof GlideBitmapDrawable));
        assertEquals(View.GONE, pic.getView().findViewById(R.id.tv_load_img_err).getVisibility());
        // The copy keeps the source file's name under alarm/picture/ in the working path, and the
        // success toast names that full path.
        File saved = new File(AppImpl.workingPath + "alarm/picture/" + picture.getName());
        pic.getView().findViewById(R.id.iv_prcture_save).performClick();
        String done = a.getString(R.string.snapshot_saved, saved.getPath());
        assertTrue(await(() -> done.equals(ShadowToast.getTextOfLatestToast())));
        // A length above zero shows bytes were written, not merely an empty file created.
        assertTrue(saved.length() > 0);
    }

    /**
     * Two alarms from one camera share one notification whose number counts them, here 2, and
     * opening the messages tab removes it.
     */
    @Test
    public void alarmsOfOneCameraShareANotificationThatTheMessagesTabClears() {
        cam.raiseAlarm(1, PIC);
        // Each alarm is awaited in the database before the next is raised, so both are stored
        // before the notification is inspected.
        assertTrue(await(() -> messages().size() == 1));
        cam.raiseAlarm(1, PIC);
        assertTrue(await(() -> messages().size() == 2));
        assertEquals(1, notifications().size());
        assertEquals(2, notifications().get(0).number);

        MainActivity a = launchMain().get();
        a.findViewById(R.id.btn_message).performClick();
        // Runs the posted UI work so the tab switch, and the clearing with it, is done before the
        // count is checked.
        idle();
        assertEquals(0, notifications().size());
    }

    /**
     * Two messages are seeded directly: the older already read and the newer unread, so list order
     * and the two unread markers can be told apart.
     */
    @Test
    public void messagesTabListsNewestFirstMarksReadDeletesAndTakesNewAlarms() throws Exception {
        long older = db.savePushMessage(USER, UID, "Nursery", PIC, 1);
        db.setPushMessageToRead(older);
        // The pause gives the two messages different save times, so newest-first order cannot tie.
        Thread.sleep(5);
        long newer = db.savePushMessage(USER, UID, "Nursery", PIC, 2);
        MainActivity a = launchMain().get();
        // The unread newer message keeps the main flag visible before the tab is opened.
        assertEquals(View.VISIBLE, flag(a));
        a.findViewById(R.id.btn_message).performClick();
        idle();

        ListView lv = list(a, R.id.list_pushlist);
        PushMsgAdapter adapter = (PushMsgAdapter) lv.getAdapter();
        assertEquals(2, adapter.getCount());
        assertEquals(newer, adapter.getItem(0).id);
        // A null convertView makes the adapter inflate and bind a fresh row for position 0.
        View row = adapter.getView(0, null, lv);
        assertEquals(View.VISIBLE, row.findViewById(R.id.img_push_unread).getVisibility());
        assertEquals(View.GONE, adapter.getView(1, null, lv).findViewById(R.id.img_push_unread).getVisibility());

        // Clicking the newer row opens its picture and marks it read.
        lv.performItemClick(row, 0, adapter.getItemId(0));
        idle();
        assertNotNull(shown(a, PictureDialog.class));
        assertTrue(messages().get(0).isRead);
        shown(a, PictureDialog.class).dismiss();
        idle();

        // The holder click on the older row deletes it from both the adapter and the database, so
        // only the newer id remains.
        adapter.getView(1, null, lv).findViewById(R.id.holder).performClick();
        assertEquals(1, adapter.getCount());
        assertEquals(1, messages().size());
        assertEquals(newer, messages().get(0).id);

        cam.raiseAlarm(1, PIC);
        // A new alarm reaches the already open adapter without the tab being reopened.
        assertTrue(await(() -> adapter.getCount() == 2));
    }

    /**
     * Switching a camera off in the push settings dialog stores false for its uid, and its later
     * alarms are not saved.
     */
    @Test
    public void aCameraSwitchedOffInPushSettingsSavesNoAlarm() {
        MainActivity a = launchMain().get();
        a.findViewById(R.id.btn_message).performClick();
        idle();
        tab(a).getView().findViewById(R.id.item_apns).performClick();
        idle();
        ListView lv = (ListView) shown(a, PushEnableDialog.class).getView().findViewById(R.id.lv_push_enable);
        // The dialog lists one row per saved camera, here the single test camera, switched on.
        assertEquals(1, lv.getAdapter().getCount());
        CommonItemView row = (CommonItemView) lv.getAdapter().getView(0, null, lv);
        assertEquals(UID, row.getName());
        assertTrue(row.isChecked());

        row.findViewById(R.id.sb_item_toggle).performClick();
        assertFalse(db.getPushNoticeEnable(USER).get(UID));
        cam.raiseAlarm(1, PIC);
        // A condition that is never true turns await into a fixed one second wait, time enough for
        // a stray alarm to be stored.
        await(() -> false, 1000);
        assertEquals(0, messages().size());
    }

    /**
     * parsePushMessage chooses its text by alarm type. Type 2 gives the PIR text and the battery
     * low code gives the battery text. Type 99 gets the same video motion text that type 1
     * produced in the first test.
     */
    @Test
    public void alarmTextFollowsTheType() {
        assertEquals(app().getString(R.string.alarm_pir_motion, "Nursery"), db.parsePushMessage(2, UID, "Nursery"));
        assertEquals(app().getString(R.string.alarm_video_motion, "Nursery"), db.parsePushMessage(99, UID, "Nursery"));
        assertEquals(app().getString(R.string.battery_alarm, "Nursery"),
                db.parsePushMessage(NotificationHelper.AlarmType.BATTERY_LOW.CODE, UID, "Nursery"));
    }

    /**
     * PIC refuses the connection, so the picture never loads. Saving then toasts save_fali and
     * writes no a1.jpg, the name taken from PIC's last path segment.
     */
    @Test
    public void savingAPictureBeforeItLoadsFailsAndWritesNothing() {
        MainActivity a = launchMain().get();
        Bundle args = new Bundle();
        args.putString(PushMessageFragment.EXTRA_URL, PIC);
        PictureDialog<MainActivity> dlg = PictureDialog.show(a, args);
        idle();
        dlg.getView().findViewById(R.id.iv_prcture_save).performClick();
        idle();
        assertEquals(a.getString(R.string.save_fali), ShadowToast.getTextOfLatestToast());
        assertFalse(new File(AppImpl.workingPath + "alarm/picture/a1.jpg").exists());
    }
}
