/*
 * Lists the push-notification settings of the current user, one switch row per id, and saves each
 * switch change. onViewCreated sets up an empty list and its adapter. onActivityCreated then fills
 * that list from the database helper, and onResume refreshes the adapter so the rows appear.
 * Toggling a row updates the row's PushEnable object, the flag in AppLocal and the database record
 * for that id.
 */
package com.zaldefen.ulifeplus.dialog;

import android.content.Context;
import android.goscam.dbg.dbg;
import android.zaldefen.view.CommonItemView;
import android.os.Bundle;
import android.support.annotation.LayoutRes;
import android.support.annotation.Nullable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.zaldefen.ulifeplus.AppLocal;
import com.zaldefen.ulifeplus.R;
import com.zaldefen.ulifeplus.base.ActivityBase;
import com.zaldefen.ulifeplus.base.DialogBase;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class PushEnableDialog<T extends ActivityBase> extends DialogBase<T> implements CommonItemView.OnCheckedChangeListener, View.OnClickListener {

    /**
     * Shared with PushAdapter, which reads this same list, so entries added here show up after
     * notifyDataSetChanged.
     */
    private List<PushEnable> mData;
    private BaseAdapter mAdapter;
    private ListView mLvPushEnable;

    @Override
    protected @LayoutRes int getLayoutResource() {
        return R.layout.dialog_push_enable;
    }

    public static <T extends ActivityBase> PushEnableDialog<T> show(T activity, Bundle args) {
        PushEnableDialog<T> dlg = new PushEnableDialog<>();
        dlg.setArguments(args);
        dlg.show(activity.getSupportFragmentManager(), PushEnableDialog.class.getSimpleName());
        return dlg;
    }

    @Override
    public void onViewCreated(View root, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(root, savedInstanceState);

        View backSpace = root.findViewById(R.id.btn_backspace);
        backSpace.setOnClickListener(this);

        TextView deviceInfo = (TextView) root.findViewById(R.id.txt_device_info);
        deviceInfo.setText(R.string.push_message);

        mLvPushEnable = (ListView) root.findViewById(R.id.lv_push_enable);
        // Created here because onActivityCreated, which runs after this, adds to it.
        mData = new ArrayList<>();
        mAdapter = new PushAdapter(getBaseActivity(), mData, this);
        mLvPushEnable.setAdapter(mAdapter);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Keys are push ids and values are their enabled flags for the current user; a null map
        // leaves the list empty.
        Map<String, Boolean> map = getBaseActivity().getDbHelper().getPushNoticeEnable(getBaseActivity().getUser_2());
        if (map != null) {
            Set<String> ids = map.keySet();
            Iterator<String> iter = ids.iterator();
            PushEnable temp;
            // Rows appear in the map's iteration order.
            while (iter.hasNext()) {
                temp = new PushEnable();
                temp.id = iter.next();
                temp.enable = map.get(temp.id);
                mData.add(temp);
            }
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_backspace:
                dismiss();
                break;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Shows the entries loaded in onActivityCreated, which were added without notifying the
        // adapter.
        mAdapter.notifyDataSetChanged();
    }

    @Override
    public void onCheckedChanged(CommonItemView item, boolean isChecked) {
        // The tag is the PushEnable that getView bound to this row, so a recycled view always
        // points at its current item.
        PushEnable push = (PushEnable) item.getTag();
        push.enable = isChecked;

        // The in-memory flag in AppLocal is updated first, and the database write follows; the
        // write result is only logged.
        AppLocal.setPushEnable(push.id, isChecked);
        boolean flag = getBaseActivity().getDbHelper().setPushNoticeEnable(getBaseActivity().getUser_2(), push.id, isChecked);
        dbg.d("york", "insert flag="+ flag);
    }

    /**
     * The context is held weakly; getView uses it only when it has to create a new row view.
     */
    static class PushAdapter extends BaseAdapter {
        private List<PushEnable> mData;
        private CommonItemView.OnCheckedChangeListener listener;
        private WeakReference<Context> weak;

        public PushAdapter(Context context, List<PushEnable> mData, CommonItemView.OnCheckedChangeListener listener) {
            this.mData = mData;
            this.listener = listener;
            this.weak = new WeakReference<>(context);
        }

        @Override
        public int getCount() {
            return mData == null ? 0 : mData.size();
        }

        @Override
        public Object getItem(int position) {
            return mData == null ? null : mData.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                CommonItemView children = new CommonItemView(weak.get());
                children.setType(3);
                // The listener is attached only when a view is first created, and recycled views
                // keep it.
                children.setOnCheckedChangeListener(listener);
                convertView = children;
            }
            CommonItemView view = (CommonItemView) convertView;
            PushEnable item = (PushEnable) getItem(position);
            // Every call rebinds the name, switch state and tag, because a recycled view still
            // shows the values of an earlier position.
            view.setName(item.id);
            view.setChecked(item.enable, false);
            view.setTag(item);
            return view;
        }
    }

    static class PushEnable {
        public String id;
        public boolean enable;
    }
}
