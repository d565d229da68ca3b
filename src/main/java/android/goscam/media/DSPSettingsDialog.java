/*
 * Builds a dialog that lists every DSP setting as one row and lets the user read and change them
 * while processing is on. The constructor lays out a ListView inside a FrameLayout and hands the
 * dialog's Configs object to the adapter, so both share one instance. show() refuses with a toast
 * unless nativeDspState reports 1; otherwise it refreshes that instance from native code before
 * displaying it. Each row is a DSPItemHolder showing either a switch or a text field with SET and
 * GET buttons. The adapter handles their events by writing into the shared Configs, pushing it
 * with nativeDspSet, reading it straight back with nativeDspGet and redrawing the list.
 */
package android.goscam.media;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.Context;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.FrameLayout.LayoutParams;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
public class DSPSettingsDialog {
    private Adapter mAdapter;
    private AlertDialog mDlg;
    private DSP.Configs mConfigs = new DSP.Configs();
    private ListView mListView;
    private TextView mEmptyView;
    /**
     * Static so the static nested DSPItemHolder can size its rows; each new dialog overwrites the
     * values for all instances.
     */
    private static int mWinWidth, mWinHeight;

    /**
     * Scales by screen density and adds 0.5 before truncating, which rounds to the nearest pixel:
     * 10 dip at density 2.75 gives 27.5 + 0.5, which truncates to 28 px.
     */
    public static int dip2px(Context context, int dip) {
        final float scale = context.getResources().getDisplayMetrics().density;
        return (int) (dip * scale + 0.5f);
    }

    public DSPSettingsDialog(Context context) {
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        // Dialog content is four fifths of the screen width and, after the second height
        // assignment, one third of its height; a 1080 x 1920 screen gives 864 x 640 px.
        mWinWidth = dm.widthPixels * 4 / 5;
        mWinHeight = dip2px(context, 260);
        mWinHeight = dm.heightPixels / 3;
        LayoutParams params = new LayoutParams(mWinWidth, mWinHeight);
        FrameLayout layout = new FrameLayout(context);
        layout.setLayoutParams(params);

        mListView = new ListView(context);
        mListView.setLayoutParams(params);
        mListView.setDividerHeight(dip2px(context, 10));
        mAdapter = new Adapter();
        mListView.setAdapter(mAdapter);
        layout.addView(mListView);
        // Passing mConfigs makes the adapter hold this same object, so later
        // nativeDspGet(mConfigs) calls change what the list draws. At this point every value is
        // FLAG_UNUSED and all rows are disabled.
        mAdapter.updateData(mConfigs);

        mEmptyView = new TextView(context);
        mEmptyView.setLayoutParams(new ViewGroup.LayoutParams(LayoutParams.MATCH_PARENT,
                                                              LayoutParams.MATCH_PARENT));
        mEmptyView.setGravity(Gravity.CENTER);
        mEmptyView.setText("~.~ ...");
        mEmptyView.setVisibility(View.GONE);
        layout.addView(mEmptyView);
        // The adapter reports one row per E_CONFIG constant, so this view shows only if that count
        // is zero.
        mListView.setEmptyView(mEmptyView);

        mDlg = new AlertDialog.Builder(context).setTitle("").setCancelable(true).setView(layout).create();
    }

    /**
     * Fills the shared Configs from native code without redrawing the list; rows show the new
     * values the next time they are drawn.
     */
    public void getDspConfigs() {
        DSP.nativeDspGet(mConfigs);
    }

    public void show() {
        // Settings are read only while the processor reports on; otherwise a short toast is shown
        // and the dialog stays hidden.
        if (DSP.nativeDspState() == 1) {
            mDlg.show();
            DSP.nativeDspGet(mConfigs); // refresh DSP configs
            mAdapter.updateData(mConfigs);
            // Clearing these flags after show() lets the row text fields take focus and the soft
            // keyboard, which the next line asks to be shown.
            mDlg.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                    | WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
            mDlg.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        } else
            Toast.makeText(mDlg.getContext(), "亲, 请先打开音频~", Toast.LENGTH_SHORT).show();
    }

    public void dismiss() {
        mDlg.dismiss();
    }

    /**
     * Serves as the adapter and as the single listener for every row's switch and buttons, finding
     * the row through the DSPItemHolder stored as each view's tag.
     */
    private static class Adapter extends BaseAdapter implements OnCheckedChangeListener, OnClickListener {

        private DSP.Configs configs = new DSP.Configs();

        public Adapter() {

        }

        public void updateData(DSP.Configs data) {
            // A null argument keeps the current Configs and still redraws.
            if (data != null)
                configs = data;
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            // 21 rows, in E_CONFIG declaration order.
            return DSP.E_CONFIG.values().length;
        }

        @Override
        public Object getItem(int position) {
            return DSP.E_CONFIG.values()[position];
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            boolean enabled = true;
            DSPItemHolder holder;
            if (convertView == null) {
                // Rows are recycled, so a reused DSPItemHolder gets its position, tags and
                // listeners reset below and keeps nothing from the setting it showed before.
                convertView = holder = new DSPItemHolder(parent.getContext());
            } else {
                holder = (DSPItemHolder) convertView;
            }
            holder.position = position;

            DSP.E_CONFIG e = DSP.E_CONFIG.parse(position);
            float value = configs.getValue(e);
            // Settings still at FLAG_UNUSED (-2015, or -2015.0 for float fields) get a disabled
            // row.
            if ((int) value == DSP.FLAG_UNUSED) {
                enabled = false;
            }
            holder.txtLabel.setText(e.label);
            holder.btnSet.setTag(holder);
            holder.btnGet.setTag(holder);
            holder.btnSet.setOnClickListener(this);
            holder.btnGet.setOnClickListener(this);
            holder.swButton.setTag(holder);
            // Detach the listener before updateUi calls setChecked; otherwise redrawing a row
            // would fire onCheckedChanged and push a value to native code. It is reattached right
            // after.
            holder.swButton.setOnCheckedChangeListener(null);
            holder.updateUi(e.isSwitch, e.isReadOnly, value);
            holder.swButton.setOnCheckedChangeListener(this);
            // Runs after updateUi, so the text field's enabled state ends up depending only on
            // whether the value is set.
            holder.setEnabled(enabled);
            return convertView;
        }

        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            DSPItemHolder holder = (DSPItemHolder) buttonView.getTag();
            DSP.E_CONFIG e = DSP.E_CONFIG.values()[holder.position];
            // Switch rows store 1 for on and 0 for off, matching updateUi, which checks the switch
            // only when the value is exactly 1.
            configs.setValue(e, isChecked ? 1 : 0);
            update();
        }

        private void update() {
            // Pushes every field, not just the changed one, then reads them all back so the list
            // shows what the native side holds after the write.
            DSP.nativeDspSet(configs); // set
            DSP.nativeDspGet(configs); // then get immediately
            notifyDataSetChanged();
        }

        @Override
        public void onClick(View v) {
            DSPItemHolder holder = (DSPItemHolder) v.getTag();
            DSP.E_CONFIG e = DSP.E_CONFIG.values()[holder.position];
            // Buttons are told apart by their text, so changing the "SET" label in DSPItemHolder
            // would make that button act as GET.
            boolean isBtnSet = ((Button) v).getText().equals("SET");
            if (isBtnSet) {
                float value;
                try {
                    // Empty or unparsable text is ignored with no feedback, and nothing is sent.
                    value = Float.parseFloat(holder.editValue.getText().toString());
                } catch (NumberFormatException ex) {
                    return;
                }
                configs.setValue(e, value);
                update();
            } else {
                // GET refreshes every setting, not only this row's.
                DSP.nativeDspGet(configs);
                notifyDataSetChanged();
            }
        }

    }

    /**
     * Row view that also serves as its own holder. The label sits top left, and a value field or a
     * switch takes the same top-right slot. SET and GET buttons sit side by side below the label,
     * each half the dialog width.
     */
    private static class DSPItemHolder extends RelativeLayout {

        int position;
        TextView txtLabel;
        EditText editValue;
        Switch swButton;
        Button btnSet;
        Button btnGet;

        public DSPItemHolder(Context context) {
            super(context);
            txtLabel = new TextView(context);
            editValue = new EditText(context);
            editValue.setInputType(2);
            swButton = new Switch(context);
            btnSet = new Button(context);
            btnGet = new Button(context);
            btnSet.setText("SET");
            btnGet.setText("GET");

            addViews(context);

            setLayoutParams(new AbsListView.LayoutParams(mWinWidth, LayoutParams.WRAP_CONTENT));
        }

        private void addViews(Context context) {
            RelativeLayout.LayoutParams args;
            // The id only needs to be set on txtLabel, since the buttons below refer to it with
            // BELOW.
            int id = 0x20150625;

            args = new RelativeLayout.LayoutParams(mWinWidth / 2, dip2px(context, 28));
            args.addRule(ALIGN_PARENT_LEFT);
            args.addRule(ALIGN_PARENT_TOP);
            txtLabel.setId(id);
            addView(txtLabel, args);

            // editValue and swButton share this top-right slot; updateUi makes exactly one of them
            // visible.
            args = new RelativeLayout.LayoutParams(mWinWidth / 2, LayoutParams.WRAP_CONTENT);
            args.addRule(ALIGN_PARENT_RIGHT);
            args.addRule(ALIGN_PARENT_TOP);
            addView(editValue, args);

            args = new RelativeLayout.LayoutParams(mWinWidth / 2, LayoutParams.WRAP_CONTENT);
            args.addRule(ALIGN_PARENT_RIGHT);
            args.addRule(ALIGN_PARENT_TOP);
            addView(swButton, args);

            args = new RelativeLayout.LayoutParams(mWinWidth / 2, LayoutParams.WRAP_CONTENT);
            args.addRule(ALIGN_PARENT_LEFT);
            args.addRule(BELOW, id);
            args.topMargin = dip2px(context, 8);
            addView(btnSet, args);

            args = new RelativeLayout.LayoutParams(mWinWidth / 2, LayoutParams.WRAP_CONTENT);
            args.addRule(ALIGN_PARENT_RIGHT);
            args.addRule(BELOW, id);
            args.topMargin = dip2px(context, 8);
            addView(btnGet, args);
        }

        /**
         * Switch settings show only the switch, checked when value is exactly 1. Other settings
         * show the value as text, such as "3.0" for 3 and "-2015.0" when unset. These rows always
         * show GET, and show SET only when the setting is not read-only.
         */
        public void updateUi(boolean isSwitch, boolean isReadOnly, float value) {
            editValue.setEnabled(isReadOnly);
            if (isSwitch) {
                editValue.setVisibility(View.GONE);
                btnSet.setVisibility(View.GONE);
                btnGet.setVisibility(View.GONE);
                swButton.setVisibility(View.VISIBLE);
                if (value == 1)
                    swButton.setChecked(true);
                else
                    swButton.setChecked(false);
            } else {
                editValue.setText(String.valueOf(value));
                editValue.setVisibility(View.VISIBLE);
                if (isReadOnly)
                    btnSet.setVisibility(View.GONE);
                else
                    btnSet.setVisibility(View.VISIBLE);
                btnGet.setVisibility(View.VISIBLE);
                swButton.setVisibility(View.GONE);
            }
        }

        @Override
        public void setEnabled(boolean enabled) {
            txtLabel.setEnabled(enabled);
            editValue.setEnabled(enabled);
            btnSet.setEnabled(enabled);
            btnGet.setEnabled(enabled);
            swButton.setEnabled(enabled);
        }
    }
}
