/*
 * Keeps a local SQLite database of accounts, bound devices, push alarm messages and per-device
 * player layout, and exposes typed read and write calls over it. Public methods build "column=?"
 * selections with bound arguments and pass them to the private query, contains and insertOrUpdate
 * helpers, which fetch readable or writable handles from SQLiteOpenHelper on every call.
 * insertOrUpdate first checks with contains whether a row matches and then updates or inserts, so
 * most setters act as upserts keyed on uid or user. Each save of a push message first trims that
 * user and device's oldest messages, and alarm codes become display text through string resources
 * and the stored device name. The Context passed in is kept for preferences and resources until
 * close() clears it.
 */
package com.zaldefen.ulifeplus.db;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.DatabaseErrorHandler;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.goscam.dbg.dbg;
import android.goscam.utils.StringUtils;
import android.zaldefen.view.ContextUtils;
import android.text.TextUtils;

import com.zaldefen.ulifeplus.NotificationHelper;
import com.zaldefen.ulifeplus.R;
import com.zaldefen.ulifeplus.utils.SPUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * As a SQLiteOpenHelper subclass, the framework calls onCreate when the database does not exist
 * yet and onUpgrade or onDowngrade when the stored schema version differs from the one given to
 * the constructor.
 */
public class DbHelper extends SQLiteOpenHelper implements DatabaseErrorHandler {

    /**
     * Schema version handed to SQLiteOpenHelper; raising it makes the framework call onUpgrade on
     * existing installs, and onUpgrade has a step only for reaching version 2.
     */
    private static final int VERSION = 2;
    private static final boolean DBG_DBLIFECYCLE = false;
    /**
     * Database file name used by the one-argument constructor; the other constructors take any
     * name.
     */
    private static final String DB_NAME = "zaldefen.db";

    /**
     * Package-visible table names; they must stay equal to the names used in the create methods
     * and in the literal SQL of getUnReadMessageCount and cleanElifeData, which spell them out
     * directly.
     */
    static final String TB_USER = "user";
    static final String TB_DEVICE = "device";
    static final String TB_PUSH = "push";
    static final String TB_PLAYER = "player";

    /**
     * Values stored in the player_mode column; setPlayerMode rejects every other number and
     * isPlayerModeSingle treats anything but PLAYER_MODE_SINGLE as not single.
     */
    public static final int PLAYER_MODE_SINGLE = 1;
    public static final int PLAYER_MODE_MULTIPLE = 4;

    // User 表
    static final String COL_USER = "user";

    static final String COL_PHONE = "phone_number";

    static final String COL_EMAIL = "um_email";

    static final String COL_PASSWORD = "um_password";

    static final String COL_NAME = "name";

    static final String COL_STATE = "state";

    static final String COL_RESETPWD_TS = "resetpwd_ts";

    static final String COL_REGISTER_TS = "register_time";

    static final String COL_LOGIN_TS = "login_time";

    static final String COL_PUSHSTATE = "push_state";

    static final String COL_CTRL_TS = "ctrl_ts";


    // device 表

    static final String COL_OWNER = "owner";

    static final String COL_UID = "uid";

    static final String COL_DETAIL = "detail";

    static final String COL_DEV_ABILITY = "dev_ability";

    static final String COL_BIND_TS = "bind_ts";

    static final String COL_PUSH_ENABLE = "push_enable";

    // push 表
    static final String COL_PUSH_TS = "push_ts";

    static final String COL_ARRIVE_TS = "arrive_ts";

    static final String COL_PUSH_READ = "push_read";

    // 播放器列表表
    static final String COL_PLAYER_FOCUS = "player_focus";
    /**
     * The three player uid columns are written and read only through setPlayerUid1..3 and
     * getPlayerUid1..3, which pick the column and share one private implementation.
     */
    static final String COL_PLAYER_UID1 = "player_uid1";
    static final String COL_PLAYER_UID2 = "player_uid2";
    static final String COL_PLAYER_UID3 = "player_uid3";
    static final String COL_PLAYER_MODE = "player_mode";

    // push 可读性
    static final int PUSH_READ = 1;
    /**
     * These two values serve for both read state (push_read) and on/off flags (push_state,
     * push_enable), so 1 means "read" in the push table and "enabled" in the user and device
     * tables.
     */
    static final int PUSH_UNREAD = 0;

    /**
     * Set by the constructor and nulled in close(); getPreferences and the instance
     * parsePushMessage calls read it, so they need to run before close().
     */
    private Context mContext;

    /**
     * Opens a private preferences store by fixed name, so any code opening the same name sees the
     * same values.
     */
    protected SharedPreferences getPreferences() {
        return mContext.getSharedPreferences("zaldefen_global_config", Context.MODE_PRIVATE);
    }

    protected String getStringPref(String key, String defValue) {
        return getPreferences().getString(key, defValue);
    }


    /**
     * Returns the last logged-in account saved under "latest_logined_user", or the fixed default
     * when nothing is stored; getUnReadMessageCount reads the same key and default through
     * SPUtils.
     */
    public String getUserLogined() {
        return getStringPref("latest_logined_user", "zaldefen");
    }

    /**
     * Uses the default database name and current VERSION with a null cursor factory, which makes
     * SQLite use its standard cursors.
     */
    public DbHelper(Context context) {
        this(context, DB_NAME, null, VERSION);
    }

    public DbHelper(Context context, String name, SQLiteDatabase.CursorFactory factory,
            int version) {
        // Supplies the shared static error handler, so callers of this constructor never pass
        // their own.
        this(context, name, factory, version, mDatabaseErrorHandler);
    }

    public DbHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version,
            DatabaseErrorHandler errorHandler) {
        super(context, name, factory, version, errorHandler);
        mContext = context;
    }

    /**
     * One handler instance shared by every DbHelper built without an explicit handler; the
     * framework calls onCorruption when it detects a damaged database.
     */
    private static final DatabaseErrorHandler mDatabaseErrorHandler = new DatabaseErrorHandler() {
        @Override
        public void onCorruption(SQLiteDatabase dbObj) {
        }
    };

    @Override
    public void onCorruption(SQLiteDatabase dbObj) {
    }

    /**
     * Synchronized like the superclass method; the context is dropped before the handles close, so
     * any later call that needs mContext will not have it.
     */
    @Override
    public synchronized void close() {
        mContext = null;
        super.close();
    }

    /**
     * Runs only when the database file does not exist yet and creates all four tables at the
     * current schema, so a fresh install never passes through onUpgrade.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        // 创建user表
        createUserTable(db);

        // 创建device表
        createDeviceTable(db);

        // 创建push表
        createPushTable(db);

        // 创建播放器列表
        createPlayerTable(db);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Branches on the target version; opening a version 1 database with VERSION 2 adds only
        // the player table, because the other three tables are the same in both versions. Any
        // other pair of versions changes nothing.
        switch (newVersion) {
            case 2:
                if (oldVersion == 1) {
                    // 创建播放器列表
                    createPlayerTable(db);
                }
                break;
        }
    }

    /**
     * Only delegates to the superclass; per-connection settings such as foreign keys or
     * write-ahead logging would go here, since the framework calls it before onCreate or
     * onUpgrade.
     */
    @Override
    public void onConfigure(SQLiteDatabase db) {
        super.onConfigure(db);
    }

    @Override
    public void onOpen(SQLiteDatabase db) {
        super.onOpen(db);
    }

    /**
     * Keeps the framework's default, which throws an SQLiteException, so opening a database whose
     * version is higher than VERSION fails.
     */
    @Override
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        super.onDowngrade(db, oldVersion, newVersion);
    }

    /**
     * Reads the account-wide push flag from user.push_state; returns false for an empty user, a
     * missing row or any exception, and true only when the stored value is PUSH_READ.
     */
    @Deprecated
    public boolean isPushNoticeEnable(String user) {
        boolean result = false;
        if (!StringUtils.hasEmptyArgs(user)) {
            String[] columns = new String[] {
                DbHelper.COL_PUSHSTATE
            };
            StringBuilder selection = new StringBuilder();
            selection.append(COL_USER).append("=?");
            String[] selectionArgs = new String[] {
                user
            };
            Cursor c = null;

            try {
                c = query(TB_USER, columns, selection.toString(), selectionArgs);
                if (c == null || !c.moveToFirst()) {
                    return result;
                }
                int state = c.getInt(0);
                result = state == PUSH_READ ? true : false;
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (c != null) {
                    c.close();
                }
            }
        }
        return result;
    }

    /**
     * Reads the per-device flag from device.push_enable, selected by uid alone; the user argument
     * is not part of the query, so the first row for that uid decides whatever account it belongs
     * to. An empty uid or an exception leaves the result false.
     */
    public boolean isPushNoticeEnable(String user, String uid) {
        boolean result = false;
        if (!StringUtils.hasEmptyArgs(uid)) {
            String[] columns = new String[] {
                DbHelper.COL_PUSH_ENABLE
            };
            StringBuilder selection = new StringBuilder();
            selection.append(COL_UID).append("=?");
            String[] selectionArgs = new String[] {
                uid
            };
            Cursor c = null;
            try {
                c = query(TB_DEVICE, columns, selection.toString(), selectionArgs);
                if (c != null && c.moveToFirst()) {
                    // 获取结果
                    int state = c.getInt(0);
                    result = state == PUSH_READ ? true : false;
                } else {
                    // no stored setting: enabled by default
                    result = true;
                }
            } catch (Exception e) {
            } finally {
                if (c != null) {
                    c.close();
                }
            }
        }
        return result;
    }

    /**
     * Builds a uid to push-enabled map for every device row of the user. It returns null, not an
     * empty map, for an empty user, no rows or a failure; if one uid appears twice, the later
     * row's flag overwrites the earlier one.
     */
    public Map<String, Boolean> getPushNoticeEnable(String user) {
        Map<String, Boolean> map = null;
        if (!StringUtils.hasEmptyArgs(user)) {
            String[] columns = new String[] {
                    DbHelper.COL_UID, DbHelper.COL_PUSH_ENABLE
            };
            StringBuilder where = new StringBuilder(DbHelper.COL_USER).append("=?");
            String[] args = new String[] {
                user
            };
            Cursor c = null;
            try {
                c = query(TB_DEVICE, columns, where.toString(), args);
                if (c == null || c.getCount() < 1) {
                    return null;
                }
                map = new HashMap<>();
                boolean b;
                // A fresh cursor starts before the first row, so moveToNext visits each row
                // exactly once with no separate moveToFirst.
                while (c.moveToNext()) {
                    String id = c.getString(0);
                    int enable = c.getInt(1);
                    b = enable == PUSH_READ ? true : false;
                    map.put(id, b);
                }
            } catch (Exception e) {
                e.printStackTrace();
                map = null;
            } finally {
                if (c != null) {
                    c.close();
                }
            }
        }
        return map;
    }

    /**
     * Upserts the account-wide flag keyed by user and stamps ctrl_ts. If no user row exists,
     * insertOrUpdate inserts a row holding only user, push_state and ctrl_ts.
     */
    @Deprecated
    public boolean setPushNoticeEnable(String user, boolean enable) {
        StringBuilder whereClause = new StringBuilder();
        whereClause.append(COL_USER).append("=?");
        String[] whereArgs = new String[] {
            user
        };

        ContentValues values = new ContentValues();
        values.put(COL_USER, user);
        values.put(COL_PUSHSTATE, enable ? PUSH_READ : PUSH_UNREAD);
        values.put(COL_CTRL_TS, System.currentTimeMillis());
        return insertOrUpdate(TB_USER, values, whereClause.toString(), whereArgs);
    }

    /**
     * Upserts push_enable for one user and uid pair. If the device row is missing, a row with only
     * user, uid and push_enable is inserted, and a later addDevice for that pair then returns
     * false because hasUid finds it.
     */
    public boolean setPushNoticeEnable(String user, String uid, boolean enable) {
        StringBuilder whereClause = new StringBuilder();
        whereClause.append(COL_USER).append("=?").append(" and ").append(COL_UID).append("=?");
        String[] whereArgs = new String[] {
                user, uid
        };

        ContentValues values = new ContentValues();
        values.put(COL_USER, user);
        values.put(COL_UID, uid);
        values.put(COL_PUSH_ENABLE, enable ? PUSH_READ : PUSH_UNREAD);
        return insertOrUpdate(TB_DEVICE, values, whereClause.toString(), whereArgs);
    }

    /**
     * A null account counts as a failed login; otherwise the stored user and password fields go to
     * the string overload.
     */
    public boolean login(Account account) {
        return account == null ? false
                : login(account.user, account.password);
    }

    /**
     * Succeeds only when a user row matches both the name and the password exactly; both must be
     * non-empty. On success the login time is written to that row.
     */
    public boolean login(String user, String password) {
        boolean success = false;
        if (!StringUtils.hasEmptyArgs(user, password)) {
            String[] columns = new String[] {
                "_id"
            };
            String[] selectionArgs = new String[] {
                    user, password
            };
            StringBuilder selection = new StringBuilder();
            selection.append(COL_USER).append("=?");
            selection.append(" AND ").append(COL_PASSWORD).append("=?");
            success = contains(TB_USER, columns, selection.toString(), selectionArgs);
            if (success) {
                ContentValues values = new ContentValues();
                values.put(COL_USER, user);
                values.put(COL_LOGIN_TS, System.currentTimeMillis());
                // Reuses the same selection and arguments, so the contains check inside
                // insertOrUpdate finds the matching row and takes the update branch, changing
                // login_time and rewriting user with the same value.
                insertOrUpdate(TB_USER, values, selection.toString(), selectionArgs);
            }
        }
        return success;
    }

    public int register(Account account) {
        return account == null ? -1
                : register(account.user, account.password);
    }

    /**
     * Return codes: -1 for a null account or empty user, -2 when the name already exists, -3 when
     * the insert fails, 0 on success. Only the user name is checked for emptiness; the password is
     * stored as given.
     */
    public int register(String user, String password) {
        int result = -1;
        if (StringUtils.hasEmptyArgs(user)) {
            return result;
        }
        String table = TB_USER;
        String[] columns = new String[] {
            "_id"
        };
        String[] selectionArgs = new String[] {
            user
        };
        StringBuilder selection = new StringBuilder();
        selection.append(COL_USER).append("=?");
        boolean success = contains(table, columns, selection.toString(), selectionArgs);
        // 是否已经存在相同账号
        if (success) {
            return -2;
        }

        // One timestamp feeds both ctrl_ts and register_time, so the two columns are equal for a
        // new account; push_state starts as enabled.
        long curTime = System.currentTimeMillis();
        String nullColumnHack = null;
        ContentValues values = new ContentValues();
        values.put(COL_USER, user);
        values.put(COL_PASSWORD, password);
        values.put(COL_PUSHSTATE, PUSH_READ);

        // 记录操作时间
        values.put(COL_CTRL_TS, curTime);
        values.put(COL_REGISTER_TS, curTime);

        long rowId = getWritableDatabase().insert(table, nullColumnHack, values);
        // SQLiteDatabase.insert reports failure as -1 instead of throwing, which is mapped to -3.
        return rowId == -1 ? -3 : 0;
    }

    public int resetPassword(Account account) {
        return account == null ? -1
                : resetPassword(account.user, account.password, account.passwordNew);
    }

    /**
     * Return codes: -1 when any argument is empty or no row matches the user with the old
     * password, -2 when the update changes no row, 0 on success. The old password is checked first
     * and the write then runs in a separate statement.
     */
    public int resetPassword(String user, String password, String newPassword) {
        int result = 0;
        if (StringUtils.hasEmptyArgs(user, password, newPassword)) {
            return -1;
        }
        String[] columns = new String[] {
            "_id"
        };
        String[] whereArgs = new String[] {
                user, password
        };
        StringBuilder whereClause = new StringBuilder();
        whereClause.append(COL_USER).append("=? AND ").append(COL_PASSWORD).append("=?");
        boolean success = contains(TB_USER, columns, whereClause.toString(), whereArgs);
        if (!success) {
            // 不存在该帐号
            return -1;
        }
        ContentValues values = new ContentValues();
        values.put(COL_USER, user);
        values.put(COL_PASSWORD, newPassword);
        values.put(COL_RESETPWD_TS, System.currentTimeMillis());

        // The update is keyed on the user name alone, so every row carrying that name gets the new
        // password and reset timestamp.
        StringBuilder whereClause1 = new StringBuilder();
        whereClause1.append(COL_USER).append("=?");
        String[] whereArgs1 = new String[] {
            user
        };

        int rowsAffected = getWritableDatabase().update(TB_USER, values, whereClause1.toString(),
                whereArgs1);
        if (rowsAffected <= 0) {
            // 数据库更新失败
            if (rowsAffected <= 0) {
                result = -2;
            }
        }
        return result;
    }

    /**
     * Returns the password column of the first row for the user, or null for an empty user. The
     * result of moveToFirst is not checked; on an empty cursor getString throws, and the catch
     * turns that into a null result.
     */
    public String findPassword(String user) {
        String result = null;
        if (StringUtils.hasEmptyArgs(user)) {
            return result;
        }
        String[] columns = new String[] {
            COL_PASSWORD
        };
        String[] selectionArgs = new String[] {
            user
        };
        StringBuilder selection = new StringBuilder();
        selection.append(COL_USER).append("=?");
        Cursor c = null;

        try {
            c = query(TB_USER, columns, selection.toString(), selectionArgs);
            c.moveToFirst();
            result = c.getString(0);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (c != null) {
                c.close();
            }
        }
        return result;
    }

    /**
     * True only when a device row exists for this exact user and uid pair; the same uid bound
     * under another account does not count. Empty arguments give false without a query.
     */
    public boolean hasUid(String user, String devUid) {
        boolean result = false;
        if (!StringUtils.hasEmptyArgs(user, devUid)) {
            String[] columns = new String[] {
                "_id"
            };
            String[] selectionArgs = new String[] {
                    user, devUid
            };
            String selection = COL_USER.concat("=? AND ").concat(
                    COL_UID).concat("=?");
            result = contains(TB_DEVICE, columns, selection, selectionArgs);
        }
        return result;
    }

    /**
     * Returns -1 when the pair is not bound, 0 when the delete removes nothing, 1 otherwise. Every
     * row matching the pair is deleted; push and player rows for the uid are left untouched.
     */
    public int removeDevice(String user, String devUid) {
        int result = 1;
        if (!hasUid(user, devUid)) {
            return -1;
        }
        StringBuilder whereClause = new StringBuilder();
        whereClause.append(COL_USER).append("=?");
        whereClause.append(" AND ").append(COL_UID).append("=?");
        String[] whereArgs = new String[] {
                user, devUid
        };
        int row = getWritableDatabase().delete(TB_DEVICE, whereClause.toString(), whereArgs);
        dbg.w("rowsAffected = " + row);
        if (row == 0) {
            result = 0;
        }
        return result;
    }

    /**
     * Returns -1 for an empty user, 0 when the user had no devices, 1 when at least one row was
     * deleted; only the device table is affected.
     */
    public int removeDevices(String user) {
        int result = 1;
        if (TextUtils.isEmpty(user)) {
            return -1;
        }
        StringBuilder whereClause = new StringBuilder();
        whereClause.append(COL_USER).append("=?");
        String[] whereArgs = new String[] {
            user
        };
        int row = getWritableDatabase().delete(TB_DEVICE, whereClause.toString(), whereArgs);
        dbg.w("rowsAffected = " + row);
        if (row == 0) {
            result = 0;
        }
        return result;
    }


    /**
     * Refuses a user and uid pair that is already bound and returns false. An empty owner becomes
     * a fixed marker text; since getDevices sets isOwner only when owner equals the user name,
     * such devices read back as not owned. Push starts enabled.
     */
    public boolean addDevice(String user, String devUid, String devName, String owner) {
        String table = TB_DEVICE;
        // 检查是否存在相同的uid
        if (hasUid(user, devUid)) {
            return false;
        }

        if (TextUtils.isEmpty(owner)) {
            owner = "[ZALDEFEN-Ulifeplus-device]";
        }
        final String nullColumnHack = null;

        ContentValues values = new ContentValues();
        values.put(COL_USER, user);
        values.put(COL_OWNER, owner);
        values.put(COL_UID, devUid);
        values.put(COL_NAME, devName);
        values.put(COL_BIND_TS, System.currentTimeMillis());
        values.put(COL_PUSH_ENABLE, PUSH_READ);

        long rowId = getWritableDatabase().insert(table, nullColumnHack, values);
        return rowId == -1 ? false : true;
    }

    /**
     * Same as the four-argument addDevice except that the push flag is stored from the caller's
     * choice instead of always enabled.
     */
    public boolean addDevice(String user, String devUid, String devName, String owner, boolean pushEnable) {
        String table = TB_DEVICE;
        // 检查是否存在相同的uid
        if (hasUid(user, devUid)) {
            return false;
        }

        if (TextUtils.isEmpty(owner)) {
            owner = "[ZALDEFEN-Ulifeplus-device]";
        }
        final String nullColumnHack = null;

        ContentValues values = new ContentValues();
        values.put(COL_USER, user);
        values.put(COL_OWNER, owner);
        values.put(COL_UID, devUid);
        values.put(COL_NAME, devName);
        values.put(COL_BIND_TS, System.currentTimeMillis());
        values.put(COL_PUSH_ENABLE, pushEnable ? PUSH_READ : PUSH_UNREAD);

        long rowId = getWritableDatabase().insert(table, nullColumnHack, values);
        return rowId == -1 ? false : true;
    }


    /**
     * Always returns a non-null list, empty for an empty user, no rows or a failure. Empty or null
     * uids are skipped and duplicates kept; moveToFirst serves only as the emptiness test, because
     * the loop positions the cursor itself.
     */
    public List<String> getUidsList(String user) {
        List<String> devices = new ArrayList<String>();
        if (StringUtils.hasEmptyArgs(user)) {
            return devices;
        }
        String[] columns = new String[] {
            "uid"
        };
        String[] selectionArgs = new String[] {
            user
        };
        StringBuilder selection = new StringBuilder();
        selection.append(COL_USER).append("=?");
        Cursor c = null;
        try {
            c = query(TB_DEVICE, columns, selection.toString(), selectionArgs);
            if (c == null || !c.moveToFirst()) {
                return devices;
            }
            for (int i = 0, count = c.getCount(); i < count; i++) {
                c.moveToPosition(i);
                String uid = c.getString(0);
                if (!TextUtils.isEmpty(uid)) {
                    devices.add(c.getString(0));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            dbg.e(e);
        } finally {
            if (c != null) {
                c.close();
            }
        }
        return devices;
    }


    /**
     * Unlike getUidsList, it returns null for an empty user or a null cursor, a zero-length array
     * for no rows, and keeps empty uid values. If an exception stops the loop, the partly filled
     * array is returned with later slots null.
     */
    public String[] getUidsArray(String user) {
        String[] devices = null;
        if (StringUtils.hasEmptyArgs(user)) {
            return devices;
        }
        String[] columns = new String[] {
            "uid"
        };
        String[] selectionArgs = new String[] {
            user
        };
        StringBuilder selection = new StringBuilder();
        selection.append(COL_USER).append("=?");
        Cursor c = null;
        try {
            c = query(TB_DEVICE, columns, selection.toString(), selectionArgs);
            if (c == null) {
                return devices;
            }
            int count = c.getCount();
            // The array is sized from getCount before reading, e.g. 3 rows give a length of 3 and
            // positions 0 to 2.
            devices = new String[count];
            for (int i = 0; i < count; i++) {
                c.moveToPosition(i);
                devices[i] = c.getString(0);
            }
        } catch (Exception e) {
            e.printStackTrace();
            dbg.e(e);
        } finally {
            if (c != null) {
                c.close();
            }
        }
        return devices;
    }

    /**
     * Builds a Device for each row of the user, newest or oldest order not fixed since no orderBy
     * is given. The user is not checked for emptiness; the whole read sits in the try, so a
     * failure returns whatever devices were gathered before it. The CopyOnWriteArrayList lets
     * callers iterate while other code adds or removes entries.
     */
    public CopyOnWriteArrayList<Device> getDevices(String user) {
        CopyOnWriteArrayList<Device> devices = new CopyOnWriteArrayList<Device>();
        String[] columns = new String[] {
                "uid", "name", "owner", "push_enable"
        };
        String selection = COL_USER.concat("=?");
        String[] selectionArgs = new String[] {
            user
        };
        Cursor c = null;
        try {
            c = query(TB_DEVICE, columns, selection, selectionArgs);
            int count = c.getCount();
            for (int i = 0; i < count; i++) {
                c.moveToPosition(i);
                String uid = c.getString(0);
                String name = c.getString(1);
                String owner = c.getString(2);
                int pushEnable = c.getInt(3);

                boolean isOwner = false;
                // Ownership is derived by comparing the stored owner with the current user name,
                // so devices added with the marker owner or another account's name get isOwner
                // false.
                if (user.equals(owner)) {
                    isOwner = true;
                }
                boolean push = (pushEnable == PUSH_READ) ? true : false;
                // Every Device receives the same two fixed text literals for its fourth and fifth
                // arguments; only uid, name, the user, isOwner and the push flag come from the
                // row.
                devices.add(new Device(uid, name, user, "admin", "PASSWORD_PLACEHOLDER", isOwner, push));
            }
        } catch (Exception e) {
            e.printStackTrace();
            dbg.e(e);
        } finally {
            if (c != null) {
                c.close();
            }
        }
        return devices;
    }

    /**
     * Upserts the name keyed by uid only, so the update renames the device in every account's row
     * for that uid. With no row it inserts one holding just uid and name, which getDevices never
     * returns because it has no user.
     */
    public boolean setDeviceName(String uid, String name) {
        boolean success = false;
        if (!StringUtils.hasEmptyArgs(uid, name)) {
            ContentValues values = new ContentValues();
            values.put(COL_UID, uid);
            values.put(COL_NAME, name);

            String whereClause = COL_UID.concat("=?");
            String[] whereArgs = new String[] {
                uid
            };
            success = insertOrUpdate(TB_DEVICE, values, whereClause, whereArgs);
        }
        return success;
    }


    /**
     * Returns the name from the first row for the uid in any account, or null for an empty uid, no
     * row or an exception.
     */
    public String getDeviceName(String uid) {
        String name = null;
        if (TextUtils.isEmpty(uid)) {
            return name;
        }
        String[] columns = new String[] {
            COL_NAME
        };
        String[] whereArgs = new String[] {
            uid
        };

        Cursor c = null;

        try {
            c = query(TB_DEVICE, columns, COL_UID.concat("=?"), whereArgs);
            if (c == null || !c.moveToFirst()) {
                return name;
            }
            name = c.getString(0);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (c != null) {
                c.close();
            }
        }
        return name;
    }


    /**
     * Stores the ability text as given, keyed by uid across all accounts like setDeviceName;
     * nothing here parses the JSON.
     */
    public boolean setDeviceAbility(String uid, String json) {
        boolean result = false;
        if (!StringUtils.hasEmptyArgs(uid, json)) {
            ContentValues values = new ContentValues();
            values.put(COL_UID, uid);
            values.put(COL_DEV_ABILITY, json);
            String whereClause = COL_UID.concat("=?");
            String[] whereArgs = new String[] {
                uid
            };
            result = insertOrUpdate(TB_DEVICE, values, whereClause, whereArgs);
        }
        return result;
    }

    /**
     * Returns the stored ability text of the first row for the uid, or null when the uid is empty,
     * no row exists or the column was never set.
     */
    public String getDeviceAbility(String uid) {
        String ability = null;
        if (TextUtils.isEmpty(uid)) {
            return ability;
        }
        String[] columns = new String[] {
            COL_DEV_ABILITY
        };
        String[] whereArgs = new String[] {
            uid
        };

        Cursor c = null;

        try {
            c = query(TB_DEVICE, columns, COL_UID.concat("=?"), whereArgs);
            if (c == null || !c.moveToFirst()) {
                return ability;
            }
            ability = c.getString(0);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (c != null) {
                c.close();
            }
        }
        return ability;
    }

    /**
     * Looks up the device name first; if none is stored, null is passed on as the name to format.
     */
    public String parsePushMessage(int alarmType, String uid) {
        String devName = getDeviceName(uid);
        return parsePushMessage(mContext, alarmType, uid, devName);
    }

    public String parsePushMessage(int alarmType, String uid, String devName) {
        return parsePushMessage(mContext, alarmType, uid, devName);
    }

    /**
     * Maps an alarm code to a string resource and formats it with the device name; the uid
     * argument plays no part in the text. Codes that AlarmType.parse reports as UNKNOWN get the
     * video motion text.
     */
    private static String parsePushMessage(Context ctx, int alarmType, String uid, String devName) {
        NotificationHelper.AlarmType eType = NotificationHelper.AlarmType.parse(alarmType);

        // Remapping UNKNOWN before the switch means unrecognized codes produce a motion alert
        // instead of falling to the default branch.
        if (eType == NotificationHelper.AlarmType.UNKNOWN) {
            eType = NotificationHelper.AlarmType.VIDEO_MOTION;
        }

        int resId = R.string.alarm_video_motion;
        switch (eType) {
            case VIDEO_MOTION:
                resId = R.string.alarm_video_motion;
                break;
            case AUDIO_MOTION:
                resId = R.string.alarm_voice_motion;
                break;
            case PIR_MOTION:
                resId = R.string.alarm_pir_motion;
                break;
            case VIDEO_PIR_MOTION:
                resId = R.string.alarm_pir_video_motion;
                break;
            case CALLING:
                resId = R.string.alarm_calling;
                break;
            // Low, deep low and full battery share one text, as do the high and low temperature
            // alarms two cases below, so the message alone does not tell them apart.
            case BATTERY_LOW:
            case BATTERY_DEEP_LOW:
                resId = R.string.battery_alarm;
                break;
            case BATTERY_FULL:
                resId = R.string.battery_alarm;
                break;
            case HIGH_TEMP_ALARM:
                resId = R.string.tempreture_alarm;
                break;
            case LOW_TEMP_ALARM:
                resId = R.string.tempreture_alarm;
                break;
            case ONLINE:
                resId = R.string.alarm_online;
                break;
            default:
                resId = R.string.alarm_video_motion;
                break;
        }
        // Formatting needs mContext, so the instance overloads must not run after close().
        return ContextUtils.formatString(ctx, resId, devName);
    }

    /**
     * Returns -1 for a negative id without touching the database, 0 when no row has that id, 1
     * when it was deleted.
     */
    public int removePushMessage(int id) {
        int result = 1;
        if (id < 0) {
            return -1;
        }
        StringBuilder whereClause = new StringBuilder();
        whereClause.append("_id=?");
        String[] whereArgs = new String[] {
            "" + id
        };
        int row = getWritableDatabase().delete(TB_PUSH, whereClause.toString(), whereArgs);
        dbg.w("rows:" + row);
        if (row == 0) {
            result = 0;
        }
        return result;
    }

    /**
     * When a user and uid pair has 100 or more messages, deletes the 50 with the oldest push_ts in
     * one transaction and returns true; otherwise returns false. Example: 100 stored rows drop to
     * 50 and the following save brings them to 51, so the count cycles between 51 and 100.
     */
    public boolean removeOverflowPushMessage(String user, String uid) {
        boolean result = false;
        if (StringUtils.hasEmptyArgs(user, uid)) {
            return result;
        }
        String tb = TB_PUSH;
        StringBuilder sb = new StringBuilder();
        sb.append(COL_USER).append("=? AND ");
        sb.append(COL_UID).append("=?");
        String selection = sb.toString();

        String[] columns = new String[] {
            "_id"
        };
        String[] selectionArgs = new String[] {
                user, uid
        };
        // The builder is cleared and reused for the ORDER BY clause; ascending push_ts puts the
        // oldest messages at positions 0 to 49.
        sb.setLength(0);
        sb.append(COL_PUSH_TS).append(" ASC");
        String orderBy = sb.toString();

        Cursor c = null;
        try {
            c = query(tb, columns, selection, selectionArgs, orderBy);
            int count = c.getCount();
            // 小于100条信息
            if (count < 100) {
                return false;
            }

            // Wrapping the 50 single-row deletes in one transaction makes them commit together
            // rather than once per statement.
            SQLiteDatabase db = getWritableDatabase();
            db.beginTransaction();
            StringBuilder whereClause = new StringBuilder();
            whereClause.append("_id").append("=?");

            // The count check above guarantees at least 100 rows here, so positions 0 to 49 always
            // exist.
            for (int i = 0; i < 50; i++) {
                c.moveToPosition(i);
                int id = c.getInt(0);
                String[] whereArgs = new String[] {
                    String.valueOf(id)
                };
                db.delete(TB_PUSH, whereClause.toString(), whereArgs);
            }
            // Marking the transaction successful before endTransaction is what makes the deletes
            // commit instead of roll back.
            db.setTransactionSuccessful();
            db.endTransaction();

            result = true;
        } catch (Exception e) {
            e.printStackTrace();
            dbg.e(e);
        } finally {
            if (c != null) {
                c.close();
            }
        }
        return result;
    }

    /**
     * Packs name, alarm type and path into a detail string through PushMessage.toJsonString, then
     * stores it with the three-argument overload.
     */
    public long savePushMessage(String user, String uid, String name, String path, int alarmType) {
        String detail = PushMessage.toJsonString(name, alarmType, path);
        return savePushMessage(user, uid, detail);
    }

    /**
     * Returns the new row id, or -1 when any argument is empty or the insert fails. Trimming runs
     * before the insert, so the message just added is never among the ones deleted.
     */
    public long savePushMessage(String user, String uid, String detail) {
        long rowId = -1;
        if (StringUtils.hasEmptyArgs(user, uid, detail)) {
            return rowId;
        }

        removeOverflowPushMessage(user, uid);
        String nullColumnHack = null;

        long pushTime = System.currentTimeMillis();
        // Both timestamps take the same local time at save, so push_ts and arrive_ts are equal for
        // every stored message; the row starts unread.
        long arriveTime = pushTime;
        ContentValues values = new ContentValues();
        values.put(COL_USER, user);
        values.put(COL_UID, uid);
        values.put(COL_DETAIL, detail);
        values.put(COL_PUSH_TS, pushTime);
        values.put(COL_ARRIVE_TS, arriveTime);
        values.put(COL_PUSH_READ, PUSH_UNREAD);

        rowId = getWritableDatabase().insert(TB_PUSH, nullColumnHack, values);
        return rowId;
    }

    /**
     * Returns 0 when the uid is empty, no player row exists or the read fails; the column index is
     * looked up by name instead of assumed to be 0.
     */
    public int getPlayerFocus(String uid) {
        int focus = 0;
        if (TextUtils.isEmpty(uid)) {
            return focus;
        }
        String[] columns = {
            COL_PLAYER_FOCUS
        };
        StringBuilder selection = new StringBuilder();
        selection.append(COL_UID).append("=?");
        String[] selectionArgs = {
            uid
        };
        Cursor c = null;
        try {
            c = query(TB_PLAYER, columns, selection.toString(), selectionArgs);
            if (c == null || !c.moveToFirst()) {
                return focus;
            }
            focus = c.getInt(c.getColumnIndex(COL_PLAYER_FOCUS));
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (c != null) {
                c.close();
            }
        }
        return focus;
    }

    /**
     * Accepts focus values 0 to 3 only and upserts by uid, so a first call creates the player row
     * with just uid and focus.
     */
    public boolean setPlayerFocus(String uid, int focus) {
        boolean result = false;
        if (TextUtils.isEmpty(uid) || focus < 0 || focus > 3) {
            return result;
        }
        StringBuilder whereClause = new StringBuilder();
        whereClause.append(COL_UID).append("=?");
        String[] whereArgs = {
            uid
        };

        ContentValues values = new ContentValues();
        values.put(COL_UID, uid);
        values.put(COL_PLAYER_FOCUS, focus);
        result = insertOrUpdate(TB_PLAYER, values, whereClause.toString(), whereArgs);
        return result;
    }

    public String getPlayerUid1(String uid) {
        return getPlayerUid(uid, COL_PLAYER_UID1);
    }

    public String getPlayerUid2(String uid) {
        return getPlayerUid(uid, COL_PLAYER_UID2);
    }

    public String getPlayerUid3(String uid) {
        return getPlayerUid(uid, COL_PLAYER_UID3);
    }

    public boolean setPlayerUid1(String uid, String friend) {
        return setPlayerUid(uid, COL_PLAYER_UID1, friend);
    }

    public boolean setPlayerUid2(String uid, String friend) {
        return setPlayerUid(uid, COL_PLAYER_UID2, friend);
    }

    public boolean setPlayerUid3(String uid, String friend) {
        return setPlayerUid(uid, COL_PLAYER_UID3, friend);
    }

    /**
     * Shared writer for the three uid slots; the value may be null or empty and is stored as
     * given, while uid and column must be non-empty.
     */
    private boolean setPlayerUid(String uid, String column, String value) {
        boolean result = false;
        if (StringUtils.hasEmptyArgs(uid, column)) {
            return result;
        }
        StringBuilder whereClause = new StringBuilder();
        whereClause.append(COL_UID).append("=?");
        String[] whereArgs = {
            uid
        };

        ContentValues values = new ContentValues();
        values.put(COL_UID, uid);
        values.put(column, value);
        result = insertOrUpdate(TB_PLAYER, values, whereClause.toString(), whereArgs);
        return result;
    }

    /**
     * Returns null for an empty uid, a null column, no row or a failure; otherwise the slot's
     * stored text, which may itself be null if never set.
     */
    private String getPlayerUid(String uid, String column) {
        String friend = null;
        if (TextUtils.isEmpty(uid) || column == null) {
            return friend;
        }
        String[] columns = {
            column
        };
        StringBuilder selection = new StringBuilder();
        selection.append(COL_UID).append("=?");
        String[] selectionArgs = {
            uid
        };
        Cursor c = null;
        try {
            c = query(TB_PLAYER, columns, selection.toString(), selectionArgs);
            if (c == null || !c.moveToFirst()) {
                return friend;
            }
            friend = c.getString(c.getColumnIndex(column));
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (c != null) {
                c.close();
            }
        }
        return friend;
    }

    public boolean setPlayerModeSingle(String uid) {
        return setPlayerMode(uid, DbHelper.PLAYER_MODE_SINGLE);
    }

    public boolean setPlayerModeMultiple(String uid) {
        return setPlayerMode(uid, DbHelper.PLAYER_MODE_MULTIPLE);
    }


    /**
     * Because && binds tighter than ||, the guard rejects an empty uid or any mode other than 4
     * and 1; e.g. mode 2 returns false without a write.
     */
    private boolean setPlayerMode(String uid, int mode) {
        boolean result = false;
        if (TextUtils.isEmpty(uid) || mode != 4 && mode != 1) {
            return result;
        }
        StringBuilder whereClause = new StringBuilder();
        whereClause.append(COL_UID).append("=?");
        String[] whereArgs = {
            uid
        };
        ContentValues values = new ContentValues();
        values.put(COL_UID, uid);
        values.put(COL_PLAYER_MODE, mode);
        result = insertOrUpdate(TB_PLAYER, values, whereClause.toString(), whereArgs);
        return result;
    }

    /**
     * Defaults to true when the uid is empty, no row exists or the read fails; a stored mode other
     * than 1 gives false.
     */
    public boolean isPlayerModeSingle(String uid) {
        boolean result = true;
        if (TextUtils.isEmpty(uid)) {
            return result;
        }
        String[] columns = {
            COL_PLAYER_MODE
        };
        StringBuilder selection = new StringBuilder();
        selection.append(COL_UID).append("=?");
        String[] selectionArgs = {
            uid
        };
        Cursor c = null;
        try {
            c = query(TB_PLAYER, columns, selection.toString(), selectionArgs);
            if (c == null || !c.moveToFirst()) {
                return result;
            }
            int mode = c.getInt(c.getColumnIndex(COL_PLAYER_MODE));
            result = mode == 1 ? true : false;
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (c != null) {
                c.close();
            }
        }
        return result;
    }

    /**
     * Returns every stored message for the given devices, newest first, as a non-null list. The
     * filter is uid only, so messages saved under other accounts for the same uid are included.
     */
    public List<PushMessage> getPushMessageList(List<Device> devices) {
        List<PushMessage> pushMsgList = new ArrayList<PushMessage>();
        if (devices == null || devices.size() == 0) {
            return pushMsgList;
        }
        String[] columns = new String[] {
                "_id", DbHelper.COL_UID, DbHelper.COL_DETAIL, DbHelper.COL_PUSH_TS,
                DbHelper.COL_ARRIVE_TS, DbHelper.COL_PUSH_READ
        };

        String[] selectionArgs = new String[devices.size()];
        StringBuilder selection = new StringBuilder();
        // Builds one uid placeholder per device joined by OR; three devices give "uid=? OR uid=?
        // OR uid=?" with the uids bound in list order.
        for (int i = 0; i < devices.size(); i++) {
            Device device = devices.get(i);
            selectionArgs[i] = device.uid;
            if (i < devices.size() - 1) {
                selection.append(DbHelper.COL_UID.concat("=? OR "));
            } else {
                selection.append(DbHelper.COL_UID.concat("=?"));
            }
        }
        Cursor c = null;

        try {
            c = query(DbHelper.TB_PUSH, columns, selection.toString(), selectionArgs, DbHelper.COL_PUSH_TS.concat(" DESC"));
            int count = c.getCount();
            for (int i = 0; i < count; i++) {
                c.moveToPosition(i);
                // Column positions from the array above are passed in the order the PushMessage
                // constructor takes them: _id, uid, detail, push_read (5), push_ts (3), arrive_ts
                // (4).
                pushMsgList.add(new PushMessage(c.getInt(0), c.getString(1), c.getString(2),
                        c.getInt(5), c.getLong(3), c.getLong(4)));
            }
        } catch (Exception e) {
            e.printStackTrace();
            dbg.e(e);
        } finally {
            if (c != null) {
                c.close();
            }
        }
        return pushMsgList;
    }


    /**
     * Counts unread messages that belong to the last logged-in user and to any of the given
     * devices; returns 0 for a null or empty list and keeps 0 if the query fails.
     */
    public int getUnReadMessageCount(List<Device> devices) {

        int count = 0;
        List<PushMessage> pushMsgList = new ArrayList<>();
        if (devices == null || devices.size() == 0) {
            return count;
        }
        String[] columns = new String[]{
                "_id", DbHelper.COL_UID, DbHelper.COL_DETAIL, DbHelper.COL_PUSH_TS,
                DbHelper.COL_ARRIVE_TS, DbHelper.COL_PUSH_READ
        };

        String[] selectionArgs = new String[devices.size()];
        StringBuilder selection = new StringBuilder();
        // Builds an IN list with one placeholder per device; two devices give "(?,?)".
        selection.append("(");
        for (int i = 0; i < devices.size(); i++) {
            Device device = devices.get(i);
            // String.valueOf turns a null uid into the text "null" instead of a null bind
            // argument.
            selectionArgs[i] = String.valueOf(device.uid);
            if (i < devices.size() - 1) {
                selection.append("?,");
            } else {
                selection.append("?)");
            }
        }

        // The literal names here must match TB_PUSH, COL_USER, COL_PUSH_READ and COL_UID, and
        // push_read=0 matches PUSH_UNREAD.
        String sql = "select * from push where user=? AND push_read=0 AND uid IN " + selection.toString();
        // first bind argument is the logged-in user, followed by the device uids
        String[] sqlArgs = new String[selectionArgs.length + 1];
        // The user is read through SPUtils with the same key and default as getUserLogined; the
        // bind order is user first, then uids, matching the placeholders in the SQL. For two
        // devices sqlArgs is [user, uid1, uid2].
        sqlArgs[0] = String.valueOf(SPUtils.getValue("latest_logined_user", "zaldefen"));
        System.arraycopy(selectionArgs, 0, sqlArgs, 1, selectionArgs.length);

        Cursor c = null;

        try {
            // Only the row count is used, so the selected columns do not matter.
            c = getWritableDatabase().rawQuery(sql, sqlArgs);
            count = c.getCount();
        } catch (Exception e) {
            e.printStackTrace();
            dbg.e(e);
        } finally {
            if (c != null) {
                c.close();
            }
        }
        return count;
    }

    /**
     * Marks one message read by _id; a negative id returns false without a query. update returns
     * the number of changed rows, never below zero, so a missing id still yields true.
     */
    public boolean setPushMessageToRead(long id) {
        boolean result = false;
        if (id < 0) {
            return result;
        }

        ContentValues values = new ContentValues();
        values.put(DbHelper.COL_PUSH_READ, DbHelper.PUSH_READ);
        String where = "_id=?";
        int row = getWritableDatabase().update(DbHelper.TB_PUSH, values, where, new String[]{"" + id});
        if (row < 0) {
            return result;
        } else {
            result = true;
        }
        return result;
    }

    /**
     * Removes every row whose user contains the "+ELIFE+" text, with LIKE matching it anywhere in
     * the name. The player table has no user column, so its rows are found through the device
     * table's uids; that delete must run before the device rows are removed or it would match
     * nothing.
     */
    public void cleanElifeData() {
        getWritableDatabase().execSQL("delete from user where user like '%+ELIFE+%'");
        getWritableDatabase().execSQL("delete from player where uid in (select uid from device where user like ?)", new Object[] {"%+ELIFE+%"});
        getWritableDatabase().execSQL("delete from device where user like '%+ELIFE+%'");
        getWritableDatabase().execSQL("delete from push where user like '%+ELIFE+%'");
    }

    @SuppressWarnings("unused")
    public void clean() {
        getWritableDatabase().delete(DbHelper.TB_USER, DbHelper.COL_USER.concat("=*"), null);
        getWritableDatabase().delete(DbHelper.TB_DEVICE, DbHelper.COL_USER.concat("=*"), null);
        getWritableDatabase().delete(DbHelper.TB_PUSH, DbHelper.COL_USER.concat("=*"), null);
        getWritableDatabase().delete(DbHelper.TB_PLAYER, DbHelper.COL_USER.concat("=*"), null);
    }

    /**
     * Timestamps are stored as INTEGER milliseconds from System.currentTimeMillis; _id is the
     * autoincrement key that contains, login and register select.
     */
    private void createUserTable(SQLiteDatabase db) {
        // user表
        StringBuilder sql = new StringBuilder();
        sql.append("CREATE TABLE ").append(DbHelper.TB_USER).append("(");
        sql.append("_id").append(" INTEGER PRIMARY KEY AUTOINCREMENT,");
        sql.append(DbHelper.COL_USER).append(" TEXT,");
        sql.append(DbHelper.COL_NAME).append(" TEXT,");
        sql.append(DbHelper.COL_PASSWORD).append(" TEXT,");
        sql.append(DbHelper.COL_PHONE).append(" TEXT,");
        sql.append(DbHelper.COL_EMAIL).append(" TEXT,");
        sql.append(DbHelper.COL_RESETPWD_TS).append(" INTEGER,");
        sql.append(DbHelper.COL_REGISTER_TS).append(" INTEGER,");
        sql.append(DbHelper.COL_PUSHSTATE).append(" INTEGER,");
        sql.append(DbHelper.COL_LOGIN_TS).append(" INTEGER,");
        sql.append(DbHelper.COL_CTRL_TS).append(" INTEGER");
        sql.append(");");
        db.execSQL(sql.toString());
    }

    /**
     * One row per user and uid pair, so a device shared by several accounts has several rows;
     * owner records who bound it.
     */
    private void createDeviceTable(SQLiteDatabase db) {
        // device表
        StringBuilder sql = new StringBuilder();
        sql.append("CREATE TABLE ").append(DbHelper.TB_DEVICE).append("(");
        sql.append("_id").append(" INTEGER PRIMARY KEY AUTOINCREMENT,");
        sql.append(DbHelper.COL_USER).append(" TEXT,");
        sql.append(DbHelper.COL_UID).append(" TEXT,");
        sql.append(DbHelper.COL_NAME).append(" TEXT,");
        sql.append(DbHelper.COL_OWNER).append(" TEXT,"); // 绑定者的账号
        sql.append(DbHelper.COL_DETAIL).append(" TEXT,");
        sql.append(DbHelper.COL_STATE).append(" TEXT,");
        sql.append(DbHelper.COL_DEV_ABILITY).append(" TEXT,");
        sql.append(DbHelper.COL_BIND_TS).append(" INTEGER,"); // 绑定时间
        sql.append(DbHelper.COL_LOGIN_TS).append(" INTEGER,");
        sql.append(DbHelper.COL_PUSH_ENABLE).append(" INTERGER,");
        sql.append(DbHelper.COL_CTRL_TS).append(" INTEGER");
        sql.append(");");
        db.execSQL(sql.toString());
    }

    /**
     * detail holds the text from PushMessage.toJsonString; push_read holds PUSH_READ or
     * PUSH_UNREAD and push_ts drives both trimming and list order.
     */
    private void createPushTable(SQLiteDatabase db) {
        // push表
        StringBuilder sql = new StringBuilder();
        sql.append("CREATE TABLE ").append(DbHelper.TB_PUSH).append("(");
        sql.append("_id").append(" INTEGER PRIMARY KEY AUTOINCREMENT,");
        sql.append(DbHelper.COL_USER).append(" TEXT,");
        sql.append(DbHelper.COL_UID).append(" TEXT,");
        sql.append(DbHelper.COL_DETAIL).append(" TEXT,");
        sql.append(DbHelper.COL_PUSH_TS).append(" INTEGER,");
        sql.append(DbHelper.COL_PUSH_READ).append(" INTEGER,");
        sql.append(DbHelper.COL_ARRIVE_TS).append(" INTEGER");
        sql.append(");");
        db.execSQL(sql.toString());
    }

    /**
     * Keyed by uid with no user column, so player mode, focus and uid slots are shared by all
     * accounts using the same device; built both in onCreate and when upgrading from version 1.
     */
    private void createPlayerTable(SQLiteDatabase db) {
        // player表
        StringBuilder sql = new StringBuilder();
        sql.append("CREATE TABLE ").append(DbHelper.TB_PLAYER).append("(");
        sql.append("_id").append(" INTEGER PRIMARY KEY AUTOINCREMENT,");
        sql.append(DbHelper.COL_UID).append(" TEXT,");
        sql.append(DbHelper.COL_PLAYER_MODE).append(" INTEGER,");
        sql.append(DbHelper.COL_PLAYER_FOCUS).append(" INTEGER,");
        sql.append(DbHelper.COL_PLAYER_UID1).append(" TEXT,");
        sql.append(DbHelper.COL_PLAYER_UID2).append(" TEXT,");
        sql.append(DbHelper.COL_PLAYER_UID3).append(" TEXT");
        sql.append(");");
        db.execSQL(sql.toString());
    }

    /**
     * A null orderBy leaves row order to SQLite.
     */
    private Cursor query(String table, String[] columns, String selection, String[] selectionArgs) {
        return query(table, columns, selection, selectionArgs, null);
    }

    private Cursor query(String table, String[] columns, String selection, String[] selectionArgs,
            String orderBy) {
        // SQLiteOpenHelper caches the opened database, so calling getReadableDatabase per query
        // reuses one connection rather than reopening the file.
        return query(getReadableDatabase(), table, columns, selection, selectionArgs, orderBy);
    }

    /**
     * Existence check on the readable handle; see the static overload for how the result is
     * decided.
     */
    private boolean contains(String table, String[] columns, String selection, String[] selectionArgs) {
        return contains(getReadableDatabase(), table, columns, selection, selectionArgs);
    }

    /**
     * Passes both handles so the existence check reads while the insert or update writes.
     */
    private boolean insertOrUpdate(String table, ContentValues values, String whereClause, String[] whereArgs) {
        return insertOrUpdate(getReadableDatabase(), getWritableDatabase(), table, values,
                whereClause, whereArgs);
    }

    /**
     * No GROUP BY or HAVING; all filtering is in the selection and bound arguments.
     */
    private static Cursor query(SQLiteDatabase dbReadable, String table, String[] columns, String selection,
            String[] selectionArgs, String orderBy) {
        return dbReadable.query(table, columns, selection, selectionArgs, null, null, orderBy);
    }

    /**
     * True when the query returns at least one row; false for a null cursor, an empty result or
     * any exception. The cursor is always closed in finally.
     */
    private static boolean contains(SQLiteDatabase dbReadable, String table, String[] columns,
            String selection, String[] selectionArgs) {
        boolean contains = false;
        Cursor c = null;
        try {
            c = query(dbReadable, table, columns, selection, selectionArgs, null);
            // A false moveToFirst already means zero rows, so the count test below only ever sees
            // non-empty cursors.
            if (c == null || !c.moveToFirst()) {
                return contains;
            }
            contains = c.getCount() > 0;
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (c != null) {
                c.close();
            }
        }
        return contains;
    }

    /**
     * Returns false without touching the database when the where clause is empty or
     * StringUtils.hasEmptyArgs flags the arguments. Callers put their key columns into values as
     * well, so an inserted row matches the same where clause on the next call and later calls take
     * the update branch.
     */
    private static boolean insertOrUpdate(SQLiteDatabase dbReadable, SQLiteDatabase dbWritable, String table, ContentValues values,
                                          String whereClause, String[] whereArgs) {
        boolean result = false;

        if (TextUtils.isEmpty(whereClause)) {
            return result; // 未设置自定义查询条件
        }

        if (StringUtils.hasEmptyArgs(whereArgs)) {
            return result;
        }
        String nullColumnHack = null;
        long rowid;
        Cursor c = null;
        try {
            String[] columns = new String[] {
                "_id"
            };
            boolean success = contains(dbReadable, table, columns, whereClause, whereArgs);
            // The update applies to every row matching the clause, so a uid-only clause from
            // setDeviceName changes all accounts' rows; success means at least one row changed.
            if (success) {
                // 如果已经存在, 就这更新
                rowid = dbWritable.update(table, values, whereClause.toString(), whereArgs);
                result = rowid > 0;
            } else {
                // 如果不存在记录, 则插入记录
                rowid = dbWritable.insert(table, nullColumnHack, values);
                // insert signals failure with -1 rather than an exception, so any other row id
                // counts as success.
                result = rowid != -1;
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (c != null) {
                c.close();
            }
        }
        return result;
    }

    /**
     * Joins column names with commas, e.g. ("uid","name") gives "uid,name"; throws for a null or
     * empty array or any null or empty name.
     */
    private static String makeColumns(String... columns) throws Exception {
        if (columns == null || columns.length == 0) {
            throw new Exception(
                    "Failed to buid string with null/empty columns!");
        }
        int count = columns.length;
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < count; i++) {
            if (columns[i] == null || columns[i].isEmpty()) {
                throw new Exception(
                        "Failed to buid string with null/empty column at index "
                                + i + "!");
            }
            sb.append(columns[i]);
            if (i != count - 1) {
                sb.append(",");
            }
        }
        return sb.toString();
    }

    /**
     * Wraps each value in single quotes inside parentheses, e.g. ("a","b") gives "('a','b')";
     * throws for a null or empty array or element.
     */
    private static String makeValues(String... columns) throws Exception {
        if (columns == null || columns.length == 0) {
            throw new Exception(
                    "Failed to buid string with null/empty columns!");
        }
        int count = columns.length;
        StringBuilder sb = new StringBuilder();
        sb.append("(");
        for (int i = 0; i < count; i++) {
            if (columns[i] == null || columns[i].isEmpty()) {
                throw new Exception(
                        "Failed to buid string with null/empty column at index "
                                + i + "!");
            }
            sb.append("'").append(columns[i]).append("'");
            if (i != count - 1) {
                sb.append(",");
            }
        }
        sb.append(")");
        return sb.toString();
    }

    /**
     * Builds an AND chain of equality tests on one column, e.g. ("uid","a","b") gives "uid='a' and
     * uid='b'"; throws for null or empty values.
     */
    protected final static String makeValues(String column, String... values) throws Exception {
        if (values == null || values.length == 0) {
            throw new Exception("Failed to buid string with null/empty values!");
        }
        int count = values.length;
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < count; i++) {
            if (values[i] == null || values[i].isEmpty()) {
                throw new Exception("Failed to buid string with null/empty values at index "
                        + i + "!");
            }
            sb.append(column).append("='").append(values[i]).append("'");
            if (i != count - 1) {
                sb.append(" and ");
            }
        }
        return sb.toString();
    }
}
