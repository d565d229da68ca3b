/*
 * Runs SQL against the local database and maps query results to objects, in both asynchronous and
 * blocking forms. Every operation opens its own DBHelper and database, does its work while holding
 * the shared static lock so no two of them touch the database at once, and then closes both. The
 * asynchronous methods work on a new thread and post a Message to a Handler, with what set to 0
 * for success or 1 for failure. The Handler passes the result to an IDBCallBack. BaseSQL.sql2VO
 * and sql2VOList do the mapping of query results.
 */
package com.zaldefen.ulifeplus.db.db;

import android.database.sqlite.SQLiteDatabase;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.util.List;

public class DButils extends BaseSQL {

    /**
     * Guards every database access in this class, both on worker threads and in the blocking
     * methods.
     */
    private static Object lock = new Object();


    /**
     * The method's own synchronized only covers building the Handler and starting the thread; the
     * lock inside run is what orders the database work. The callback's obj is always null here.
     */
    public static synchronized void execSQL(final String sql, final IDBCallBack dbCallBack) {
        Looper looper = Looper.getMainLooper();
        // Bound to the main looper, so onResult runs on the UI thread whichever thread called
        // execSQL.
        Handler handler = new Handler(looper) {

            @Override
            public void handleMessage(Message msg) {
                if (msg.what == 0) {
                    safeCallback(dbCallBack, true, msg.obj);
                } else {
                    safeCallback(dbCallBack, false, msg.obj);
                }
            }
        };
        new Thread(new Runnable() {
            private SQLiteDatabase db = null;
            private DBHelper dbHelper = null;

            @Override
            public void run() {
                synchronized (lock) {
                    Message msg = new Message();
                    msg.obj = null;
                    try {
                        dbHelper = new DBHelper();
                        db = dbHelper.getWritableDatabase();
                        // The transaction commits only if setTransactionSuccessful was reached;
                        // after an exception, endTransaction rolls it back.
                        db.beginTransaction();
                        db.execSQL(sql);
                        db.setTransactionSuccessful();
                        msg.what = 0;
                    } catch (Exception e) {
                        e.printStackTrace();
                        msg.what = 1;
                    } finally {

                        // If opening failed, db is still null and this block throws at once; the
                        // inner catch keeps that from stopping the message below.
                        try {
                            db.endTransaction();
                            db.close();
                            dbHelper.close();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        // Sent while still holding the lock, after the database is closed.
                        handler.sendMessage(msg);
                    }
                }
            }
        }).start();
    }

    public static synchronized void queryToObj(final String sql,
                                               final Class<?> clazz, final IDBCallBack dbCallBack) {
        // new Handler() binds to the calling thread's Looper, so queryToObj and queryToList must
        // be called from a thread that has one, such as the main thread, and the callback then
        // runs on that thread.
        Handler handler = new Handler() {

            @Override
            public void handleMessage(Message msg) {
                if (msg.what == 0) {
                    safeCallback(dbCallBack, true, msg.obj);
                } else {
                    safeCallback(dbCallBack, false, msg.obj);
                }
            }
        };
        new Thread(new Runnable() {
            private SQLiteDatabase db = null;
            private DBHelper dbHelper = null;

            @Override
            public void run() {
                synchronized (lock) {
                    Message msg = new Message();
                    try {
                        dbHelper = new DBHelper();
                        db = dbHelper.getReadableDatabase();
                        // On success msg.obj holds what sql2VO returned; on failure it stays null
                        // and what is 1.
                        Object obj = BaseSQL.sql2VO(db, sql,
                                clazz);
                        db.close();
                        dbHelper.close();
                        msg.obj = obj;
                        msg.what = 0;
                    } catch (Exception e) {
                        e.printStackTrace();
                        msg.what = 1;
                    } finally {
                        handler.sendMessage(msg);
                    }
                }
            }
        }).start();
    }


    public static synchronized void queryToList(final String sql,
                                                final Class<?> clazz, final IDBCallBack dbCallBack) {
        Handler handler = new Handler() {

            @Override
            public void handleMessage(Message msg) {
                if (msg.what == 0) {
                    safeCallback(dbCallBack, true, msg.obj);
                } else {
                    safeCallback(dbCallBack, false, msg.obj);
                }
            }
        };
        new Thread(new Runnable() {
            private SQLiteDatabase db = null;
            private DBHelper dbHelper = null;

            @Override
            public void run() {
                synchronized (lock) {
                    Message msg = new Message();
                    try {
                        dbHelper = new DBHelper();
                        db = dbHelper.getReadableDatabase();
                        // The list reaches the callback typed as Object, so the receiver must cast
                        // it.
                        List<?> list = BaseSQL.sql2VOList(db, sql,
                                clazz);
                        db.close();
                        dbHelper.close();
                        msg.obj = list;
                        msg.what = 0;
                    } catch (Exception e) {
                        e.printStackTrace();
                        msg.what = 1;
                    }finally {
                        handler.sendMessage(msg);
                    }
                }
            }
        }).start();
    }

    /**
     * query
     */
    public static List<?> queryToList(String sql, Class<?> clazz) {
        // Blocking form: runs on the calling thread, waits for the lock, and returns null if
        // anything throws.
        synchronized (lock) {
            List<?> list = null;
            try {
                DBHelper dbHelper = new DBHelper();
                SQLiteDatabase db = dbHelper.getReadableDatabase();
                list = BaseSQL.sql2VOList(db, sql, clazz);
                db.close();
                dbHelper.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
            return list;
        }
    }

    /**
     * update or insert or delete..
     */
    public static synchronized boolean execSQL(String sql) {
        // Blocking write: returns true once the statement ran and the transaction was marked
        // successful; the finally block still runs after that return and ends the transaction,
        // which is where the commit happens.
        synchronized (lock) {
            SQLiteDatabase db = null;
            DBHelper dbHelper = null;
            try {
                dbHelper = new DBHelper();
                db = dbHelper.getWritableDatabase();
                db.beginTransaction();

                db.execSQL(sql);

                db.setTransactionSuccessful();
                return true;
            } catch (Exception e) {
                e.printStackTrace();
                return false;
            } finally {
                try {
                    db.endTransaction();
                    db.close();
                    dbHelper.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }


    /**
     * A null callback is allowed, and the result is then dropped.
     */
    private static void safeCallback(IDBCallBack dbCallBack, boolean isSucc, Object obj) {
        if (dbCallBack != null) {
            dbCallBack.onResult(isSucc, obj);
        }
    }


    /**
     * Callback for the asynchronous methods: isSucc is true when msg.what was 0, and obj is the
     * mapped object, the list, or null.
     */
    public interface IDBCallBack {

        void onResult(boolean isSucc, Object obj);
    }

}
