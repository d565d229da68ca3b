/*
 * Manual test screen for the camera calls: it reads host and session from SPUtils, hands them to
 * CyuLifeApi.init, and wires five buttons to add, query, authenticate, delete and edit a camera.
 * Each handler checks its text fields, calls the matching CyuLifeApi method, and shows the outcome
 * through output. output posts to a main-looper Handler, so the TextView is changed on the UI
 * thread whichever thread delivers the callback. A successful query replaces the list held by
 * CameraListAdapter, which draws each camera as one TextView row.
 */
package com.zaldefen.ulifeplus.test;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.zaldefen.ulifeplus.R;
import com.zaldefen.ulifeplus.net.cyulife.CyuLifeApi;
import com.zaldefen.ulifeplus.net.cyulife.GosgamCallBack;
import com.zaldefen.ulifeplus.net.cyulife.model.CyuLifeBaseResponse;
import com.zaldefen.ulifeplus.net.cyulife.model.CyuLifeCamera;
import com.zaldefen.ulifeplus.net.cyulife.model.CyuLifeGetCameraListResponse;
import com.zaldefen.ulifeplus.utils.SPUtils;

import java.util.Date;
import java.util.List;

public class TestActivity extends Activity implements View.OnClickListener {

    private static final String TAG = "com.zaldefen.cyulife.MainActivity";

    /**
     * Set to this in onCreate; used as the Toast context.
     */
    private Context mContext;

    /**
     * Bound to the main looper; output, showProgressBar and hideProgressBar all post through it.
     */
    private Handler mHandler;

    /**
     * Overlay that showProgressBar and hideProgressBar switch between VISIBLE and GONE.
     */
    private FrameLayout mFlProgress;

    private EditText mEtAddCameraId;
    private EditText mEtAddCameraName;
    private Button mBtnAddCamera;
    private Button mBtnQueryCamera;
    private EditText mEtAuthCameraId;
    private Button mBtnAuthCamera;
    private EditText mEtDelCameraId;
    private Button mBtnDelCamera;
    private EditText mEtModCameraId;
    private EditText mEtModCameraName;
    private Button mBtnModCamera;
    private TextView mTvInfo;
    private ListView mLvCameraList;

    /**
     * Holds the list from the latest successful query; it is null until then, which getCount
     * treats as empty.
     */
    private CameraListAdapter mCameraListAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_test);

        mContext = this;
        // The main looper makes posted Runnables run on the UI thread even when posted from
        // another thread.
        mHandler = new Handler(Looper.getMainLooper());

        // The casts need SPUtils to return Strings for these keys; init runs before any button is
        // wired, so every request has host and session set.
        CyuLifeApi.init((String) SPUtils.getValue("cyulife_host", ""), (String) SPUtils.getValue("cyulife_session", ""));
        // Runs after setContentView, because findViewById only finds views in the inflated layout.
        initViews();
    }

    private void initViews() {
        mFlProgress = (FrameLayout) findViewById(R.id.fl_progress);

        mEtAddCameraId = (EditText) findViewById(R.id.et_add_camera_id);
        mEtAddCameraName = (EditText) findViewById(R.id.et_add_camera_name);
        mBtnAddCamera = (Button) findViewById(R.id.btn_add_camera);
        mBtnAddCamera.setOnClickListener(this);

        mBtnQueryCamera = (Button) findViewById(R.id.btn_query_camera);
        mBtnQueryCamera.setOnClickListener(this);

        mEtAuthCameraId = (EditText) findViewById(R.id.et_auth_camera_id);
        mBtnAuthCamera = (Button) findViewById(R.id.btn_auth_camera);
        mBtnAuthCamera.setOnClickListener(this);

        mEtDelCameraId = (EditText) findViewById(R.id.et_del_camera_id);
        mBtnDelCamera = (Button) findViewById(R.id.btn_del_camera);
        mBtnDelCamera.setOnClickListener(this);

        mEtModCameraId = (EditText) findViewById(R.id.et_mod_camera_id);
        mEtModCameraName = (EditText) findViewById(R.id.et_mod_camera_name);
        mBtnModCamera = (Button) findViewById(R.id.btn_mod_camera);
        mBtnModCamera.setOnClickListener(this);

        mTvInfo = (TextView) findViewById(R.id.tv_info);

        mLvCameraList = (ListView) findViewById(R.id.lv_camera_list);

        mCameraListAdapter = new CameraListAdapter();
        mLvCameraList.setAdapter(mCameraListAdapter);
    }

    /**
     * Posts instead of setting the text directly, so callbacks on any thread can call it; each
     * call replaces the previous text.
     */
    private void output(final String info) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                mTvInfo.setText(info);
            }
        });
    }

    private void showProgressBar() {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                mFlProgress.setVisibility(View.VISIBLE);
            }
        });
    }

    private void hideProgressBar() {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                mFlProgress.setVisibility(View.GONE);
            }
        });
    }

    /**
     * Dispatches by view id; any id other than the five buttons does nothing.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_add_camera:
                addCamera();
                break;

            case R.id.btn_query_camera:
                queryCameraList();
                break;

            case R.id.btn_auth_camera:
                authCamera();
                break;

            case R.id.btn_del_camera:
                delCamera();
                break;

            case R.id.btn_mod_camera:
                modCamera();
                break;
        }
    }

    /**
     * Both fields must be non-empty; TextUtils.isEmpty only catches "", so whitespace-only input
     * is sent. A failed check shows a Toast and sends nothing.
     */
    private void addCamera() {
        final String id = mEtAddCameraId.getText().toString();
        if (TextUtils.isEmpty(id)) {
            Toast.makeText(mContext, "摄像头id不能为空", Toast.LENGTH_SHORT).show();
            return;
        }
        final String name = mEtAddCameraName.getText().toString();
        if (TextUtils.isEmpty(name)) {
            Toast.makeText(mContext, "摄像头name不能为空", Toast.LENGTH_SHORT).show();
            return;
        }
        CyuLifeApi.addCamera(id, name, new GosgamCallBack<CyuLifeBaseResponse>() {
            @Override
            public void onSuccess(CyuLifeBaseResponse t) {
                // Captured so the success message shows which thread delivered the callback.
                Thread thread = Thread.currentThread();
                // CyuLifeApi calls onSuccess only after seeing ret 0, so this test repeats that
                // check.
                if (t.getRet() == 0) {
                    output("添加摄像头成功！id=" + id + ", name=" + name + ",thread:" + thread.getName());
                }
            }

            @Override
            public void onFail(String errMsg) {
                // code=-1 is fixed text, because onFail receives only the message and not the
                // numeric ret.
                output("添加摄像头失败！code=-1, msg=" + errMsg + ", id=" + id + ", name=" + name);
            }
        });
    }

    private void queryCameraList() {
        CyuLifeApi.queryCameraList(new GosgamCallBack<CyuLifeGetCameraListResponse>() {
            @Override
            public void onSuccess(CyuLifeGetCameraListResponse t) {
                if (t.getRet() == 0) {
                    output("查询摄像头成功");
                    // Replaces the adapter's list with camera_list and redraws; a null list shows
                    // zero rows.
                    mCameraListAdapter.setCameraList(t.getCamera_list());
                }
            }

            @Override
            public void onFail(String errMsg) {
                // The appended time tells repeated failures apart.
                output("查询摄像头失败！code=-1, msg=" + errMsg + " " + new Date().toString());
            }
        });
    }

    /**
     * Same flow as addCamera, but only the id is required.
     */
    private void authCamera() {
        final String id = mEtAuthCameraId.getText().toString();
        if (TextUtils.isEmpty(id)) {
            Toast.makeText(mContext, "摄像头id不能为空", Toast.LENGTH_SHORT).show();
            return;
        }
        CyuLifeApi.authCamera(id, new GosgamCallBack<CyuLifeBaseResponse>() {
            @Override
            public void onSuccess(CyuLifeBaseResponse t) {
                if (t.getRet() == 0) {
                    output("摄像头鉴权成功！id=" + id);
                }
            }

            @Override
            public void onFail(String errMsg) {
                output("摄像头鉴权失败！code=-1, msg=" + errMsg + ", id=" + id);
            }
        });
    }

    /**
     * Same flow as authCamera, using the delete id field.
     */
    private void delCamera() {
        final String id = mEtDelCameraId.getText().toString();
        if (TextUtils.isEmpty(id)) {
            Toast.makeText(mContext, "摄像头id不能为空", Toast.LENGTH_SHORT).show();
            return;
        }
        CyuLifeApi.delCamera(id, new GosgamCallBack<CyuLifeBaseResponse>() {
            @Override
            public void onSuccess(CyuLifeBaseResponse t) {
                if (t.getRet() == 0) {
                    output("删除摄像头成功！id=" + id);
                }
            }

            @Override
            public void onFail(String errMsg) {
                output("删除摄像头失败！code=-1, msg=" + errMsg + ", id=" + id);
            }
        });
    }


    /**
     * Same checks as addCamera, reading the edit fields.
     */
    private void modCamera() {
        final String id = mEtModCameraId.getText().toString();
        if (TextUtils.isEmpty(id)) {
            Toast.makeText(mContext, "摄像头id不能为空", Toast.LENGTH_SHORT).show();
            return;
        }
        final String name = mEtModCameraName.getText().toString();
        if (TextUtils.isEmpty(name)) {
            Toast.makeText(mContext, "摄像头name不能为空", Toast.LENGTH_SHORT).show();
            return;
        }
        CyuLifeApi.modCamera(id, name, new GosgamCallBack<CyuLifeBaseResponse>() {
            @Override
            public void onSuccess(CyuLifeBaseResponse t) {
                if (t.getRet() == 0) {
                    output("修改摄像头成功！id=" + id + ", name=" + name);
                }
            }

            @Override
            public void onFail(String errMsg) {
                output("修改摄像头失败！code=-1, msg=" + errMsg + ", id=" + id + ", name=" + name);
            }
        });
    }


    /**
     * One plain TextView row per camera; item ids are positions, so they change when the list is
     * replaced.
     */
    private class CameraListAdapter extends BaseAdapter {

        private List<CyuLifeCamera> mCameraList;

        @Override
        public int getCount() {
            // A null list counts as empty, so the ListView can draw before the first query.
            return mCameraList == null ? 0 : mCameraList.size();
        }

        @Override
        public Object getItem(int position) {
            // With a null list, getCount is 0, so the ListView asks for no position here.
            return mCameraList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            TextView view;
            // A new row is built and styled only when no recycled view is offered; a recycled row
            // keeps its styling and only gets new text.
            if (convertView == null) {
                view = new TextView(parent.getContext());
                view.setGravity(Gravity.CENTER_VERTICAL);
                // 20dp becomes pixels by screen density; at density 2.0 that is 40 px on each
                // side.
                int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20, parent.getResources().getDisplayMetrics());
                view.setPadding(padding, padding, padding, padding);
                view.setTextColor(Color.BLACK);
                view.setBackgroundColor(Color.WHITE);
                view.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
            } else {
                view = (TextView) convertView;
            }

            CyuLifeCamera camera = mCameraList.get(position);
            view.setText("id=" + camera.getId() + ", name=" + camera.getName());

            return view;
        }

        /**
         * Keeps the caller's list reference, and notifyDataSetChanged makes the ListView ask for
         * count and rows again.
         */
        public void setCameraList(List<CyuLifeCamera> cameraList) {
            mCameraList = cameraList;
            notifyDataSetChanged();
        }

    }
}
