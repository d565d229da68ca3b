/*
 * Walks the SD-card event browser of the player screen against the camera files put on the stub.
 * The path runs from one day row to its event types, then to a dialog listing that day's videos
 * newest first. A file is downloaded, opened through a view intent, and deleted from both the card
 * and local storage, and back presses climb to the player. Two more tests cover an empty card,
 * whose answer must cancel the request timeout, and a disconnected camera, where the timeout shows
 * after about five seconds of looper time.
 */
package com.zaldefen.ulifeplus.activity;

import static com.zaldefen.ulifeplus.MainTestSupport.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.zaldefen.ulifeplus.AppLocal;
import com.zaldefen.ulifeplus.R;
import com.zaldefen.ulifeplus.dialog.EventListOfFileDialog;
import com.zaldefen.ulifeplus.fragment.EventListFragment;
import com.zaldefen.ulifeplus.fragment.player.MediaPlayerFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;

/** The SD-card events: days, types, files; download, open, delete. */
@RunWith(RobolectricTestRunner.class)
public class EventListTest extends PlayerTestBase {
    /**
     * Both names begin with the same day, so the days list has one row. NEWER sorts after OLDER
     * and must be listed first.
     */
    private static final String OLDER = "20160718093000.mp4";
    private static final String NEWER = "20160718101500.mp4";

    private static ListView list(Fragment f) {
        return f.getView().findViewById(R.id.list_eventlist);
    }

    /** A row as the list's adapter binds it. */
    private static View row(ListView list, int pos) {
        return list.getAdapter().getView(pos, null, list);
    }

    private static String rowName(ListView list, int pos) {
        return ((TextView) row(list, pos).findViewById(R.id.txt_eventfile_name)).getText().toString();
    }

    private static void click(ListView list, int pos, int id) {
        row(list, pos).findViewById(id).performClick();
        settle();
    }

    private String title() {
        return ((TextView) view(R.id.txt_playertitle)).getText().toString();
    }

    private TextView emptyText() {
        return current().getView().findViewById(R.id.txt_event_empty);
    }

    @Test
    public void daysThenVideosThenDownloadOpenAndDelete() throws Exception {
        // Different sizes and one non-zero byte let the byte comparison after the download tell
        // the two files apart.
        byte[] older = new byte[3000], newer = new byte[25000];
        newer[7] = 7;
        stub.putSdFile(OLDER, older);
        stub.putSdFile(NEWER, newer);
        // An image on the same day; the video list below still counts only the two videos.
        stub.putSdFile("20160718101600.jpg", new byte[100]);
        openPlayer();
        view(R.id.btn_player_contrl_event_list).performClick();
        assertTrue(current() instanceof EventListFragment);
        ListView days = list(current());
        // The card's answer comes back asynchronously, so the count is polled while the looper
        // clock moves.
        waitFor("days", () -> days.getAdapter().getCount() == 1);
        assertEquals("2016/07/18", rowName(days, 0));
        assertEquals(player.getString(R.string.video_replay), title());

        click(days, 0, R.id.txt_eventfile_name);
        assertEquals("2016/07/18", title());
        assertEquals(player.getString(R.string.event_type_video), rowName(days, 0));
        // Clicking the video type opens the file list as a dialog, found by its class's simple
        // name used as tag.
        click(days, 0, R.id.txt_eventfile_name);

        EventListOfFileDialog<?> dlg = (EventListOfFileDialog<?>) player.getSupportFragmentManager()
                .findFragmentByTag(EventListOfFileDialog.class.getSimpleName());
        ListView files = list(dlg);
        waitFor("files", () -> files.getAdapter().getCount() == 2);
        assertEquals(NEWER, rowName(files, 0));
        assertEquals(OLDER, rowName(files, 1));

        // The first click on the operation button downloads the file; the second, once a local
        // copy exists, opens it.
        click(files, 0, R.id.img_eventfile_operation);
        toasted(player.getString(R.string.download_event_success, NEWER));
        // The copy lies under the app's event_list folder, then the camera's uid, then the day,
        // then the file name.
        File local = new File(AppLocal.getWorkingDir("event_list"), uid + "/20160718/" + NEWER);
        assertArrayEquals(newer, Files.readAllBytes(local.toPath()));

        click(files, 0, R.id.img_eventfile_operation);
        Intent open = shadowOf(player).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        assertEquals("video/mp4", open.getType());
        assertEquals(Uri.fromFile(local), open.getData());

        // Clicking the row holder deletes the file on the card and locally, and drops its row.
        click(files, 0, R.id.holder);
        toasted(player.getString(R.string.del_event_success, NEWER));
        assertEquals(1, files.getAdapter().getCount());
        assertEquals(OLDER, rowName(files, 0));
        assertNull(stub.sdFile(NEWER));
        assertFalse(local.exists());

        // Leaving takes two steps: the dialog's own back button, then a back press from the types
        // to the days.
        dlg.getView().findViewById(R.id.btn_backspace).performClick();
        settle();
        player.onBackPressed();
        settle();
        assertEquals(player.getString(R.string.video_replay), title());
        assertEquals("2016/07/18", rowName(days, 0));
        // A last back press leaves the event list for the player, whose title is the camera name
        // again.
        player.onBackPressed();
        assertTrue(current() instanceof MediaPlayerFragment);
        assertEquals(NAME, title());
    }

    @Test
    public void anEmptyCardSaysSoAndItsAnswerCancelsTheTimeout() {
        openPlayer();
        player.replaceFragment(5, null);
        settle();
        String none = player.getString(R.string.event_no_record);
        waitFor("empty month", () -> none.contentEquals(emptyText().getText()));
        // Moving the clock past the timeout leaves the empty-card text in place, which shows the
        // answer cancelled the timeout.
        idleFor(6000);
        assertEquals(none, emptyText().getText().toString());
    }

    @Test
    public void withTheCameraDisconnectedTheRequestTimesOut() {
        camera(uid).disconnect();
        openPlayer();
        player.replaceFragment(5, null);
        // the list opens before a camera event is handled: the player's last ones end its loading too
        player.getSupportFragmentManager().executePendingTransactions();
        View cover = player.getSupportFragmentManager().findFragmentById(R.id.content_frame).getView().findViewById(R.id.coverview);
        assertShown("loading", cover);
        // At 4900 ms nothing is shown yet. After 200 ms more, 5100 in all, the timeout must show
        // and the cover must be hidden, so the timeout falls in that window.
        idleFor(4900);
        assertEquals("", emptyText().getText().toString());
        idleFor(200);
        assertEquals(player.getString(R.string.request_timeout), emptyText().getText().toString());
        assertEquals(View.GONE, cover.getVisibility());
    }
}
