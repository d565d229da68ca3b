/*
 * Runs blocking GET and POST requests with HttpURLConnection and turns each into an HttpRet: the
 * HTTP status, or a local code 10001 to 10004 for a malformed URL, connect timeout, socket timeout
 * or other I/O error. The body is read as UTF-8 only when the status is 200, so content is
 * otherwise null. The async variants run the blocking call on a new thread and post the result to
 * a shared Handler, so callbacks arrive on that Handler's thread.
 */
package com.zaldefen.ulifeplus.net;

import android.os.Handler;

import com.zaldefen.ulifeplus.net.cyulife.NetCallback;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;

import org.apache.http.conn.ConnectTimeoutException;

/**
 * http 网络请求工具类
 */
public class HttpUtils {

    /**
     * Created when the class is first loaded, with that thread's Looper; the first use must happen
     * on a thread that has one, such as the main thread, and all async callbacks run there.
     */
    private static Handler mHandler = new Handler();
    private static final String DEFAULT_CHARSET = "utf-8";
    private static final int CONN_TIME_OUT = 10 * 1000;
    private static final int SOCKET_TIME_OUT = 30 * 1000;

    /**
     * GET请求
     */
    private static HttpRet doGet(String url) {
        InputStream is = null;
        HttpRet httpRet = new HttpRet();

        // The specific catches below must come before IOException, which each of them extends.
        try {
            URL mURL = new URL(url);
            HttpURLConnection conn = (HttpURLConnection) mURL.openConnection();
            conn.setConnectTimeout(CONN_TIME_OUT);
            conn.setReadTimeout(SOCKET_TIME_OUT);
            conn.setRequestMethod("GET");
            conn.setUseCaches(false);
            conn.setRequestProperty("Connection", "close");
            httpRet.code = conn.getResponseCode();
            if (httpRet.code == 200) {
                is = conn.getInputStream();
                httpRet.content = getStringFromInputStream(is, DEFAULT_CHARSET);
            }

        } catch (MalformedURLException e) {
            e.printStackTrace();
            httpRet.code = 10001;
        } catch (ConnectTimeoutException e) {
            e.printStackTrace();
            httpRet.code = 10002;
        } catch (SocketTimeoutException e) {
            e.printStackTrace();
            httpRet.code = 10003;
        } catch (IOException e) {
            e.printStackTrace();
            httpRet.code = 10004;
        } finally {
            // Errors while closing are ignored so they cannot replace the result already recorded.
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {

                }
            }
        }

        return httpRet;

    }

    /**
     * POST请求
     */
    private static HttpRet doPost(String url, String data) {
        HttpRet httpRet = new HttpRet();
        InputStream is = null;
        OutputStream os = null;
        // Runs before the try, so data must not be null. The length is in bytes of the platform
        // default charset, so "a=1" gives 3.
        byte[] bytes = data.getBytes();
        int length = bytes.length;

        try {
            URL mURL = new URL(url);
            HttpURLConnection conn = (HttpURLConnection) mURL.openConnection();
            conn.setConnectTimeout(CONN_TIME_OUT);
            conn.setReadTimeout(SOCKET_TIME_OUT);
            // Required before getOutputStream can be used to send the body.
            conn.setDoOutput(true);
            conn.setUseCaches(false);
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Content-Length", String.valueOf(length));
            os = conn.getOutputStream();
            os.write(bytes);
            os.flush();
            // Asked only after the body has been written and flushed.
            httpRet.code = conn.getResponseCode();
            if (httpRet.code == 200) {
                is = conn.getInputStream();
                httpRet.content = getStringFromInputStream(is, DEFAULT_CHARSET);
            }

        } catch (MalformedURLException e) {
            e.printStackTrace();
            httpRet.code = 10001;
        } catch (ConnectTimeoutException e) {
            e.printStackTrace();
            httpRet.code = 10002;
        } catch (SocketTimeoutException e) {
            e.printStackTrace();
            httpRet.code = 10003;
        } catch (IOException e) {
            e.printStackTrace();
            httpRet.code = 10004;
        } finally {
            // Each stream is closed in its own try, so a failure closing one still lets the other
            // close.
            if (os != null) {
                try {
                    os.close();
                } catch (IOException e) {

                }
            }
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {

                }
            }
        }

        return httpRet;
    }

    /**
     * GET方法 异步请求
     */
    public static void doGetAsync(final String url, final NetCallback callback) {
        // One new thread per call, with no limit on how many run at once.
        new Thread(new Runnable() {
            @Override
            public void run() {
                final HttpRet httpRet = doGet(url);
                mHandler.post(new Runnable() {
                    public void run() {
                        // With a null callback the request still runs but its result is dropped.
                        if (callback != null) {
                            callback.onResult(httpRet);
                        }
                    }
                });
            }
        }).start();
    }

    /**
     * POST方法 异步请求
     */
    public static void doPostAsync(final String url, final String data, final NetCallback callback) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                final HttpRet httpRet = doPost(url, data);
                mHandler.post(new Runnable() {
                    public void run() {
                        if (callback != null) {
                            callback.onResult(httpRet);
                        }
                    }
                });
            }
        }).start();
    }

    /**
     * 根据流返回一个字符串信息
     *
     * @param charset 字符集
     */
    private static String getStringFromInputStream(InputStream is, String charset) throws IOException {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        int len;
        // Collects every byte first and decodes once at the end, so a multi-byte character split
        // across two 1024-byte reads still decodes correctly.
        while ((len = is.read(buffer)) != -1) {
            baos.write(buffer, 0, len);
        }
        String result = new String(baos.toByteArray(), charset);
        baos.close();
        return result;
    }

}
