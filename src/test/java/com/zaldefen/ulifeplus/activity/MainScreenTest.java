/*
 * Checks MainActivity's footer tabs, device list and user-settings rows under Robolectric. Each
 * test launches the screen through MainTestSupport, clicks views and runs the main looper. It then
 * inspects the fragment in the content frame, the title, the started intents and the shown
 * dialogs. A camera saved after launch appears only after a refresh, and its row starts the player
 * with the user, uid and name. cleanUp runs around each test so screens and cameras do not carry
 * over.
 */
package com.zaldefen.ulifeplus.activity;

import static com.zaldefen.ulifeplus.MainTestSupport.await;
import static com.zaldefen.ulifeplus.MainTestSupport.cleanUp;
import static com.zaldefen.ulifeplus.MainTestSupport.idle;
import static com.zaldefen.ulifeplus.MainTestSupport.launchMain;
import static com.zaldefen.ulifeplus.MainTestSupport.list;
import static com.zaldefen.ulifeplus.MainTestSupport.noWakeServer;
import static com.zaldefen.ulifeplus.MainTestSupport.saveCamera;
import static com.zaldefen.ulifeplus.MainTestSupport.shown;
import static com.zaldefen.ulifeplus.MainTestSupport.tab;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.zaldefen.ulifeplus.AppLocal;
import com.zaldefen.ulifeplus.R;
import com.zaldefen.ulifeplus.dialog.AboutDialog;
import com.zaldefen.ulifeplus.dialog.ContactDialog;
import com.zaldefen.ulifeplus.dialog.setup.SetupStep1Dialog;
import com.zaldefen.ulifeplus.fragment.DeviceListFragment;
import com.zaldefen.ulifeplus.fragment.FAQFragment;
import com.zaldefen.ulifeplus.fragment.PushMessageFragment;
import com.zaldefen.ulifeplus.fragment.UserSettingsFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The tabs, the device list, the settings rows. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
    private static final String UID = "MAINSC00000000000001";

    @Before
    public void setUp() {
        cleanUp();
    }

    @After
    public void tearDown() {
        cleanUp();
    }

    private static TextView title(MainActivity a) {
        return (TextView) a.findViewById(R.id.txt_maintitle);
    }

    /**
     * Each click is followed by idle, so fragment changes and posted work finish before the next
     * assertion.
     */
    private static void click(View root, int id) {
        root.findViewById(id).performClick();
        idle();
    }

    @Test
    public void footerTabsSetTitleAndColourAndBackLeadsToTheListThenCloses() {
        MainActivity a = launchMain().get();
        View win = a.getWindow().getDecorView();
        Fragment list = tab(a);
        assertTrue(list instanceof DeviceListFragment);
        // Clicking the tab that is already open keeps the same fragment instance.
        click(win, R.id.btn_devlist);
        assertSame(list, tab(a));

        click(win, R.id.btn_message);
        assertTrue(tab(a) instanceof PushMessageFragment);
        assertEquals(a.getString(R.string.message), title(a).getText().toString());
        // The active tab's label takes the footer text colour.
        assertEquals(a.getResources().getColor(R.color.main_footer_text_color),
                ((TextView) a.findViewById(R.id.txt_message)).getCurrentTextColor());

        click(win, R.id.btn_usrsettings);
        assertTrue(tab(a) instanceof UserSettingsFragment);
        // The settings tab hides the shared title instead of setting its text.
        assertEquals(View.GONE, title(a).getVisibility());

        // From the messages tab the first back press returns to the list without finishing; only a
        // back press on the list finishes the activity.
        click(win, R.id.btn_message);
        a.onBackPressed();
        idle();
        assertTrue(tab(a) instanceof DeviceListFragment);
        assertFalse(a.isFinishing());
        a.onBackPressed();
        assertTrue(a.isFinishing());
    }

    @Test
    public void refreshListsACameraSavedAfterLaunchAndItsRowOpensThePlayer() throws Exception {
        // The refresh's wake-up probe then meets a local port with no listener.
        noWakeServer();
        MainActivity a = launchMain().get();
        DeviceListFragment f = (DeviceListFragment) tab(a);
        ListView lv = list(a, R.id.list_devices);
        SwipeRefreshLayout refresh = (SwipeRefreshLayout) f.getView().findViewById(R.id.refresh_devicelist);
        // The list is empty at launch because the camera is saved only afterwards.
        assertEquals(0, lv.getAdapter().getCount());

        saveCamera(AppLocal.USER_TEST, UID, "Kitchen");
        // Called directly instead of by a swipe; the new row appears only once this reload reads
        // the database.
        f.onRefresh();
        // Waits for both the row and the end of the spinner, so the reload has fully finished.
        assertTrue(await(() -> lv.getAdapter().getCount() == 1 && !refresh.isRefreshing()));

        // The row's click handler starts the player; the intent is taken from the shadow and not
        // run.
        lv.getAdapter().getView(0, null, lv).performClick();
        Intent next = shadowOf(a).getNextStartedActivity();
        assertEquals(PlayerActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(AppLocal.USER_TEST, next.getStringExtra("extra_user"));
        assertEquals(UID, next.getStringExtra("extra_p2p_uid"));
        assertEquals("Kitchen", next.getStringExtra("extra_device_name"));
    }

    @Test
    public void floatingAddButtonOpensTheWizardAndKeepsTheFooter() {
        MainActivity a = launchMain().get();
        // The add button sits in the list tab's view, not in the footer.
        click(tab(a).getView(), R.id.btn_float_adddev);
        assertNotNull(shown(a, SetupStep1Dialog.class));
        // Opening the wizard leaves the footer and the list title in place.
        assertEquals(View.VISIBLE, a.findViewById(R.id.pnl_footer).getVisibility());
        assertEquals(a.getString(R.string.device_list), title(a).getText().toString());
    }

    @Test
    public void settingsRowsOpenAboutContactAndTheFaq() {
        MainActivity a = launchMain().get();
        click(a.getWindow().getDecorView(), R.id.btn_usrsettings);
        View settings = tab(a).getView();

        click(settings, R.id.item_about);
        AboutDialog<?> about = shown(a, AboutDialog.class);
        TextView name = (TextView) about.getView().findViewById(R.id.txt_app_name);
        assertEquals(View.VISIBLE, name.getVisibility());
        assertEquals(a.getString(R.string.app_name), name.getText().toString());
        // Each dialog is dismissed and the looper run before the next row is clicked, so shown
        // finds only the dialog just opened.
        about.dismiss();
        idle();

        click(settings, R.id.item_contact_us);
        View contact = shown(a, ContactDialog.class).getView();
        // Only the social link is visible; the website row and its label are hidden.
        assertEquals(View.VISIBLE, contact.findViewById(R.id.tv_contact_facebook_url).getVisibility());
        assertEquals(View.GONE, contact.findViewById(R.id.tv_contact_website_url).getVisibility());
        assertEquals(View.GONE, contact.findViewById(R.id.tv_contact_website_lable).getVisibility());
        shown(a, ContactDialog.class).dismiss();
        idle();

        click(settings, R.id.item_common_problems);
        assertTrue(tab(a) instanceof FAQFragment);
        assertEquals(a.getString(R.string.common_problms), title(a).getText().toString());
        WebView web = (WebView) tab(a).getView().findViewById(R.id.wv_web);
        // The FAQ tab loads its help page into the WebView, and the shadow records the last URL
        // asked for.
        assertEquals("http://help.vendor.example/faq-en.html", shadowOf(web).getLastLoadedUrl());
        // The title bar's back button returns from the FAQ to the settings tab.
        click(a.getWindow().getDecorView(), R.id.btn_backspace);
        assertTrue(tab(a) instanceof UserSettingsFragment);
    }
}
