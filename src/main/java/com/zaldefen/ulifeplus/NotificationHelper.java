/*
 * Posts system notifications for device push alarms. showPushNotification goes through
 * notifyClient, which holds a partial wake lock while setNotification builds mNotification and
 * setLEDNotification adds light settings; notifyClient then sets sound and vibration and posts it.
 * A map keyed by device uid keeps one notification id and an alarm count per device, so repeated
 * alarms from a device update one notification and show a count. clearNotification and
 * resetNotificationCounter drop that per-device state. AlarmType maps numeric codes or constant
 * names to alarm kinds.
 */
package com.zaldefen.ulifeplus;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.PowerManager;
import android.os.Vibrator;
import android.support.v7.app.NotificationCompat;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;
import com.zaldefen.ulifeplus.activity.MainActivity;
import com.zaldefen.ulifeplus.fragment.PushMessageFragment;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 通知栏显示
 */
public class NotificationHelper {

    /**
     * Cap on how many characters of the content are kept in the ticker text.
     */
    private static final int MAX_TICKER_MSG_LEN = 50;
    private Notification mNotification;
    private NotificationManager mNotificationMGR;

    private String mAppName;
    private int mNotificationCount = 0;
    /**
     * Partial wake lock, held only for the time notifyClient takes to build and post a
     * notification.
     */
    protected PowerManager.WakeLock mWakeLock;
    private Vibrator mVibrator;
    private AppLocal mApp;

    /**
     * Static, so every helper instance shares it; it only grows and becomes the PendingIntent
     * request code.
     */
    private static int sNotificationIndex = 0;

    /**
     * Alarm kinds, each with a numeric CODE used by parse(int).
     */
    public enum AlarmType {
        UNKNOWN(0x00),
        /**
         * Each code is the previous constant's code plus one, so codes run from 0 (UNKNOWN) to 21
         * (BATTERY_DEEP_LOW) and equal each constant's ordinal. Inserting a constant shifts every
         * later code.
         */
        VIDEO_MOTION(UNKNOWN.CODE + 1),
        PIR_MOTION(VIDEO_MOTION.CODE + 1),
        VIDEO_PIR_MOTION(PIR_MOTION.CODE + 1),
        AUDIO_MOTION(VIDEO_PIR_MOTION.CODE + 1),
        IO_ALARM(AUDIO_MOTION.CODE + 1),
        LOW_TEMP_ALARM(IO_ALARM.CODE + 1),
        HIGH_TEMP_ALARM(LOW_TEMP_ALARM.CODE + 1),
        LOW_HUM_ALARM(HIGH_TEMP_ALARM.CODE + 1),
        HIGH_HUM_ALARM(LOW_HUM_ALARM.CODE + 1),
        LOW_WBGT_ALARM(HIGH_HUM_ALARM.CODE + 1),
        HIGH_WBGT_ALARM(LOW_WBGT_ALARM.CODE + 1),
        CALLING(HIGH_WBGT_ALARM.CODE + 1),
        DOOR_ALARM(CALLING.CODE + 1),
        DOOR_LOWPOWER(DOOR_ALARM.CODE + 1),
        REMOTE_ALARM_ON(DOOR_LOWPOWER.CODE + 1),
        REMOTE_ALARM_OFF(REMOTE_ALARM_ON.CODE + 1),
        REMOTE_SOS(REMOTE_ALARM_OFF.CODE + 1),
        ONLINE(REMOTE_SOS.CODE + 1),
        BATTERY_FULL(ONLINE.CODE + 1),
        BATTERY_LOW(BATTERY_FULL.CODE + 1),
        BATTERY_DEEP_LOW(BATTERY_LOW.CODE + 1);

        public final int CODE;

        AlarmType(int code) {
            CODE = code;
        }

        /**
         * Linear scan over all constants; a code with no match, such as -1 or 22, yields UNKNOWN.
         */
        public static AlarmType parse(int code) {
            for (AlarmType type : AlarmType.values()) {
                if (type.CODE == code) {
                    return type;
                }
            }
            return UNKNOWN;
        }

        /**
         * Matches the exact, case-sensitive constant name, such as "PIR_MOTION". valueOf throws
         * for null or unknown names, and both cases fall back to UNKNOWN.
         */
        public static AlarmType parse(String code) {
            AlarmType type = UNKNOWN;
            try {
                type = AlarmType.valueOf(code);
            } catch (Exception e) {
                type = UNKNOWN;
            }
            return type;
        }
    }

    /**
     * Looks up the notification, vibrator and power services once. The partial wake lock keeps the
     * CPU running without turning on the screen.
     */
    NotificationHelper(AppLocal context, String app_name) {
        mApp = context;
        mNotificationMGR = (NotificationManager) mApp.getSystemService(Context.NOTIFICATION_SERVICE);
        mVibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
        PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        mWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "ulife-push-notice-lock");
        mAppName = app_name;
    }


    //显示系统通知
    public void showPushNotification(
            String user_name,
            String devUid,
            long push_id,
            String content,
            String pic_url) {

        // Always asks for a visible notification, with the app name as the title.
        notifyClient(
                user_name,
                devUid,
                push_id,
                mAppName,
                content,
                pic_url,
                true);
    }

    /**
     * Posts a notification, or when show_notification is false only plays the default notification
     * sound. Content must be non-null, because setNotification calls indexOf on it.
     */
    protected void notifyClient(
            String user_name,
            String p2p_uid,
            long id,
            String title,
            String content,
            String pic_url,
            boolean show_notification) {

        // The user's current default notification sound is set on each posted notification.
        Uri notificationSound = RingtoneManager.getActualDefaultRingtoneUri(mApp, RingtoneManager.TYPE_NOTIFICATION);
        String vibraNotify = "SYSTEM";

        // Sound-only path: nothing is posted and no per-device state changes.
        if (!show_notification) {
            Ringtone mRingtone = RingtoneManager.getRingtone(mApp, notificationSound);
            mRingtone.play();
            return;
        }

        mWakeLock.acquire();
        // Must run first, since it replaces mNotification; the LED, sound and vibration settings
        // below would otherwise land on the previous notification.
        setNotification(user_name, p2p_uid, id, title, content, pic_url);
        setLEDNotification();
        mNotification.sound = notificationSound;

        DeviceMessageNotice dmn;
        // A device's first notification gets the next id after 2, so ids start at 3.
        if (mDevNoticeMap.containsKey(p2p_uid))
            dmn = mDevNoticeMap.get(p2p_uid);
        else {
            dmn = new DeviceMessageNotice();
            mDevNoticeMap.put(p2p_uid, dmn);
        }
        // Only a zero id is replaced, so a device keeps its id until its entry is removed; after
        // that, its next alarm gets a fresh, higher id.
        if (dmn.noteId == 0) {
            lastNotificationId += 1;
            dmn.noteId = lastNotificationId;
        }

        // With vibraNotify fixed to "SYSTEM", the default vibration is added to the notification's
        // defaults.
        if ("SYSTEM".equals(vibraNotify)) {
            mNotification.defaults |= Notification.DEFAULT_VIBRATE;
        }

        // Each device posts under its own id: a new alarm replaces its earlier notification, and
        // clearNotification's cancel(noteId) removes it.
        mNotificationMGR.notify(dmn.noteId, mNotification);

        if ("ALWAYS".equals(vibraNotify)) {
            mVibrator.vibrate(400);
        }

        mWakeLock.release();
    }

    /**
     * Per-device state: the notification id it posts under, and how many alarms have arrived since
     * its last reset.
     */
    static class DeviceMessageNotice {
        int noteId = 0;
        int count = 0;
    }

    /**
     * Keyed by device uid, shared by notifyClient, setNotification and the clear methods.
     */
    private Map<String, DeviceMessageNotice> mDevNoticeMap = new HashMap<String, DeviceMessageNotice>(20);
    /**
     * Last id handed out, shared by all devices. It only grows, so a cleared device never gets
     * back an id another device could hold.
     */
    private int lastNotificationId = 2;

    /**
     * Removing the entry resets both the count and the id: the next alarm from that key starts at
     * count 1 with a new id.
     */
    public void resetNotificationCounter(String userJid) {
        mDevNoticeMap.remove(userJid);
    }

    /**
     * Cancels the posted notification under the device's id, if it has one, then drops its entry.
     */
    public void clearNotification(String uid) {
        if (mDevNoticeMap.containsKey(uid)) {
            DeviceMessageNotice dmn = mDevNoticeMap.get(uid);
            mNotificationMGR.cancel(dmn.noteId);
        }
        resetNotificationCounter(uid);
    }

    /**
     * A null or empty list does nothing; otherwise each uid is cleared in turn.
     */
    public void clearAllNotification(List<String> uids) {
        if (uids == null || uids.size() < 1) {
            return;
        }
        for (int i = 0; i < uids.size(); ++i) {
            clearNotification(uids.get(i));
        }

    }

    /**
     * Increments the device's alarm count, then builds mNotification with its ticker, texts, icon,
     * tap intent and badge number.
     */
    private void setNotification(String user_name, String p2p_uid, long id, String title, String content, String pic_url) {
        final CharSequence tickerText;

        DeviceMessageNotice dmn;
        if (mDevNoticeMap.containsKey(p2p_uid))
            dmn = mDevNoticeMap.get(p2p_uid);
        else
            dmn = new DeviceMessageNotice();
        // setNotification runs before notifyClient's map check, so a new entry carries noteId 0
        // until notifyClient gives it its id.
        dmn.count++;
        mDevNoticeMap.put(p2p_uid, dmn);

        if (title != null && title.length() == 0) {
        }
        final String contentTitle = mAppName;
        final String contentText = content;

        boolean show_title = true;
        {
            if (show_title) {

                int end;
                String content_tmp;

                // Ticker trimming, for example: "abc\ndef" gives end 3 and "abc [...]". An
                // 80-character line with no newline gives end 0, then end 50 because of the length
                // cap, so the first 50 characters plus " [...]". A short line with no newline is
                // kept whole.
                end = content.indexOf('\n');
                if (end < 0) end = 0;

                if (end > MAX_TICKER_MSG_LEN || content.length() > MAX_TICKER_MSG_LEN)
                    end = MAX_TICKER_MSG_LEN;


                if (end > 0) {
                    content_tmp = content.substring(0, end) + " [...]";
                } else {
                    content_tmp = content;
                }

                // Ticker reads as the app name, a colon and newline, then the trimmed content.
                tickerText = contentTitle + ":\n" + content_tmp;
            } else
                tickerText = "message received";
        }

        // The device uid becomes the intent data, so intents for different devices are not equal
        // under Intent.filterEquals.
        Uri uri = Uri.parse(p2p_uid);

        // Define the Notification's expanded message and Intent:
        Intent mNotificationIntent = new Intent(mApp, MainActivity.class);
        mNotificationIntent.setData(uri);
        mNotificationIntent.putExtra("extra_p2p_uid", p2p_uid);
        mNotificationIntent.putExtra("extra_user", user_name);
        mNotificationIntent.putExtra("current_tag", 2);
        mNotificationIntent.putExtra(PushMessageFragment.EXTRA_URL, pic_url);
        mNotificationIntent.putExtra(PushMessageFragment.EXTRA_ID, id);
        // If MainActivity is already in the task, activities above it are closed and it receives
        // this intent.
        mNotificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // A new request code on each call gives each notification its own PendingIntent.
        // FLAG_UPDATE_CURRENT then cannot overwrite the extras held by an earlier notification.
        sNotificationIndex++;
        PendingIntent contentIntent = PendingIntent.getActivity(
                mApp,
                sNotificationIndex,
                mNotificationIntent,
                PendingIntent.FLAG_UPDATE_CURRENT);


        final NotificationCompat.Builder builder = new NotificationCompat.Builder(mApp);

        builder.setTicker(tickerText);
        builder.setContentTitle(contentTitle);
        builder.setContentText(contentText);
        Glide.with(mApp).load(R.drawable.app_logo).asBitmap().into(new SimpleTarget<Bitmap>() {
            @Override
            public void onResourceReady(Bitmap resource, GlideAnimation<? super Bitmap> glideAnimation) {
                builder.setLargeIcon(resource);
            }
        });

        builder.setSmallIcon(com.zaldefen.ulifeplus.R.drawable.app_logo);
        builder.setContentIntent(contentIntent);
        // mNotification is replaced on each call; notifyClient goes on to change this object
        // before posting it.
        mNotification = builder.build();

        // The count shows only from the second alarm onward; the third alarm since a reset shows
        // 3.
        if (dmn.count > 1)
            mNotification.number = dmn.count;

        // Plain assignment clears any earlier flags, so setLEDNotification must run afterwards to
        // add FLAG_SHOW_LIGHTS.
        mNotification.flags = Notification.FLAG_AUTO_CANCEL;
    }

    /* Prepare the Notification's LED notification mode */
    public void setLEDNotification() {
        // Set notification color.
        mNotification.ledARGB = 0xFFFF00FF;
        // Set notification blinking
        // rate in MS.
        mNotification.ledOnMS = 300;
        mNotification.ledOffMS = 1000;
        // ORed in so the auto-cancel flag set in setNotification stays. mNotification must already
        // be built, or this throws.
        mNotification.flags |= Notification.FLAG_SHOW_LIGHTS;
    }

}
