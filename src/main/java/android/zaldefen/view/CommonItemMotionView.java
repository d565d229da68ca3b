/*
 * Compound row with an icon, a scrolling name and four choice buttons, of which at most one is
 * highlighted. init inflates the layout, reads XML attributes for labels, colors, backgrounds,
 * icon and starting choice, and applies them. setType is the one place that repaints the buttons:
 * resetView clears all four, then the chosen one is highlighted. A button click goes through
 * onClick to selectedType, which repaints and notifies the listener, while selectedTypeNotCallBack
 * repaints silently. mCurrentType and mLastType hold the present and previous choice.
 */
package android.zaldefen.view;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.support.annotation.DrawableRes;
import android.support.annotation.Nullable;
import android.support.annotation.StringRes;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.view.animation.AnimationSet;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zaldefen.ulifeplus.R;

public class CommonItemMotionView extends RelativeLayout implements View.OnClickListener {

    /**
     * Choice codes used by setType, setContentText and the listener; in order they map to
     * btn_choose_1 through btn_choose_4.
     */
    public static final int TYPE_HIGH = 0;
    public static final int TYPE_MIDDLE = 1;
    public static final int TYPE_LOW = 2;
    public static final int TYPE_OFF = 3;
    /**
     * Size for the four buttons, passed to TextView.setTextSize(float), which reads it as scaled
     * pixels; applied from initView and setTextSize.
     */
    private float mTxtSize = 12;
    private int mSelectedTxtColor;
    private int mNoSelectTxtColor;
    /**
     * Background resource ids for selected and unselected buttons. They stay 0 without attributes,
     * and setTextBg turns 0 into a transparent background.
     */
    private int mSelectedBg;
    private int mNoSelectBg;
    private AnimationSet mRotateAnimationSet;
    private int mIcon;
    private ImageView mImgIcon;
    private MarqueeTextView mTxtName;
    private TextView mTxtHigh;
    private TextView mTxtMiddle;
    private TextView mTxtLow;
    private TextView mTxtOff;
    /**
     * mLastType is whatever mCurrentType held before the latest setType call, silent or repeated
     * ones included, so selecting the same value twice makes both equal.
     */
    private int mCurrentType;
    private int mLastType;
    private OnItemSelectedListener mItemSelectedListener;

    /**
     * The one- and two-argument constructors chain into this one; this and the API 21 constructor
     * each run init exactly once.
     */
    public CommonItemMotionView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs);
    }

    @TargetApi(21)
    public CommonItemMotionView(Context context, @Nullable AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init(context, attrs);
    }

    public CommonItemMotionView(Context context) {
        this(context, null);
    }

    public CommonItemMotionView(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    protected void init(Context context, AttributeSet attributeSet) {
        // Inflating first is required because the attribute block below writes button labels
        // straight into the views found here.
        initView(context);

        CharSequence name = null;
        int type = TYPE_OFF;
        // These defaults hold when no AttributeSet is given; the attribute block overrides them.
        int nameColor = getResources().getColor(R.color.btn_not_tf_confirm_text_color);
        mSelectedTxtColor = getResources().getColor(R.color.CommonItemMotionView_cim_selected_textcolor);
        mNoSelectTxtColor = getResources().getColor(R.color.CommonItemMotionView_cim_no_select_textcolor);

        if (attributeSet != null) {
            // The TypedArray is recycled in the finally block even if a read throws.
            TypedArray attr = context.obtainStyledAttributes(attributeSet, R.styleable.CommonItemMotionView, 0, 0);
            try {
                if (attr != null) {
                    name = attr.getText(R.styleable.CommonItemMotionView_cim_name);
                    // The name color falls back to a theme color when the attribute is not set.
                    nameColor = attr.getColor(R.styleable.CommonItemMotionView_cim_name_textcolor, getResources().getColor(R.color.btn_not_tf_confirm_text_color));

                    // If cim_type is not set, the view starts on TYPE_OFF.
                    type = attr.getInt(R.styleable.CommonItemMotionView_cim_type, TYPE_OFF);
                    mIcon = attr.getResourceId(R.styleable.CommonItemMotionView_cim_icon, 0);

                    // Button labels given as attributes replace the layout's text; unset ones keep it.
                    String high = attr.getString(R.styleable.CommonItemMotionView_cim_high);
                    String middle = attr.getString(R.styleable.CommonItemMotionView_cim_middle);
                    String low = attr.getString(R.styleable.CommonItemMotionView_cim_low);
                    String off = attr.getString(R.styleable.CommonItemMotionView_cim_off);
                    if (high != null) mTxtHigh.setText(high);
                    if (middle != null) mTxtMiddle.setText(middle);
                    if (low != null) mTxtLow.setText(low);
                    if (off != null) mTxtOff.setText(off);

                    mSelectedTxtColor = attr.getColor(R.styleable.CommonItemMotionView_cim_selected_textcolor, getResources().getColor(R.color.CommonItemMotionView_cim_selected_textcolor));
                    mNoSelectTxtColor = attr.getColor(R.styleable.CommonItemMotionView_cim_no_select_textcolor, getResources().getColor(R.color.CommonItemMotionView_cim_no_select_textcolor));

                    mSelectedBg = attr.getResourceId(R.styleable.CommonItemMotionView_cim_selected, 0);
                    mNoSelectBg = attr.getResourceId(R.styleable.CommonItemMotionView_cim_no_select, 0);
                }
            } finally {
                if (attr != null)
                    attr.recycle();
            }
        }

        // After init both fields equal the starting type, because setType below copies
        // mCurrentType into mLastType before storing sel.
        mCurrentType = type;
        mLastType = mCurrentType;

        mTxtName.setTextColor(nameColor);

        // The whole row is a click target as well, but onClick only reacts to the four button ids,
        // so a tap on the row itself normally does nothing.
        setOnClickListener(this);

        setName(name);

        setIcon(mIcon);

        // Paints the initial highlight without a callback; no listener can be registered yet at
        // this point.
        setType(mCurrentType);
    }

    private void initView(Context context) {
        inflate(context, R.layout.widget_common_item_motion, this);

        mImgIcon = (ImageView) findViewById(R.id.img_item_icon);
        mTxtName = (MarqueeTextView) findViewById(R.id.txt_item_name);
        mTxtHigh = (TextView) findViewById(R.id.btn_choose_1);
        mTxtMiddle = (TextView) findViewById(R.id.btn_choose_2);
        mTxtLow = (TextView) findViewById(R.id.btn_choose_3);
        mTxtOff = (TextView) findViewById(R.id.btn_choose_4);

        mTxtHigh.setOnClickListener(this);
        mTxtMiddle.setOnClickListener(this);
        mTxtLow.setOnClickListener(this);
        mTxtOff.setOnClickListener(this);

        // Applies the default size of 12 to all four buttons.
        setTxtSize();

    }

    /**
     * GONE removes the button from the layout. setType(TYPE_MIDDLE) from code still stores the
     * type and styles the hidden view.
     */
    public void setMiddleButtonInvisible() {
        mTxtMiddle.setVisibility(GONE);
    }

    public void setTextSize(float size) {
        mTxtSize = size;
        setTxtSize();
    }

    private void setTxtSize() {
        mTxtHigh.setTextSize(mTxtSize);
        mTxtMiddle.setTextSize(mTxtSize);
        mTxtLow.setTextSize(mTxtSize);
        mTxtOff.setTextSize(mTxtSize);
    }

    public void setOffItemGone() {
        mTxtOff.setVisibility(GONE);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
    }

    public void setName(@Nullable CharSequence itemName) {
        mTxtName.setText(itemName);
    }

    public void setName(@StringRes int resId) {
        mTxtName.setText(getResources().getString(resId));
    }

    public String getName() {
        return mTxtName.getText().toString();
    }

    /**
     * A value of 0 replaces any previous icon with a transparent drawable rather than leaving it
     * showing.
     */
    public void setIcon(@DrawableRes int resId) {
        if (resId == 0)
            mImgIcon.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        else
            mImgIcon.setBackgroundResource(resId);
    }

    public void setContentText(String high, String middle, String low, String off) {
        mTxtHigh.setText(high);
        mTxtMiddle.setText(middle);
        mTxtLow.setText(low);
        mTxtOff.setText(off);
    }

    /**
     * Type values other than the four codes are ignored.
     */
    public void setContentText(int type, String text) {
        switch (type) {
            case TYPE_HIGH:
                mTxtHigh.setText(text);
                break;
            case TYPE_MIDDLE:
                mTxtMiddle.setText(text);
                break;
            case TYPE_LOW:
                mTxtLow.setText(text);
                break;
            case TYPE_OFF:
                mTxtOff.setText(text);
                break;
            default:
                break;
        }
    }

    private void setTextColor(TextView textView, int color) {
        textView.setTextColor(color);
    }

    private void setTextBg(TextView textView, int resId) {
        if (resId == 0)
            textView.setBackground(new ColorDrawable(Color.TRANSPARENT));
        else
            textView.setBackgroundResource(resId);
    }

    /**
     * Repaints and then notifies the listener, even when sel equals the current type or is not one
     * of the four codes; onClick goes through here.
     */
    public void selectedType(int sel) {

        setType(sel);

        if (mItemSelectedListener != null)
            mItemSelectedListener.onItemSelectedListener(sel);

    }

    /**
     * Same repaint as selectedType, but the listener is never called.
     */
    public void selectedTypeNotCallBack(int sel) {
        setType(sel);

    }

    public int getLastType() {
        return mLastType;
    }

    public int getType() {
        return mCurrentType;
    }

    /**
     * The previous choice is recorded before anything else, so mLastType moves even for an unknown
     * sel. Example: with current TYPE_LOW, setType(TYPE_HIGH) sets mLastType to TYPE_LOW and
     * mCurrentType to TYPE_HIGH, resets all buttons, then highlights btn_choose_1.
     */
    private void setType(int sel) {

        mLastType = mCurrentType;
        mCurrentType = sel;

        // Clearing every button first means the old highlight never survives next to the new one.
        resetView();

        TextView txtSelected = null;

        switch (sel) {
            case TYPE_HIGH:
                txtSelected = mTxtHigh;
                break;
            case TYPE_MIDDLE:
                txtSelected = mTxtMiddle;
                break;
            case TYPE_LOW:
                txtSelected = mTxtLow;
                break;
            case TYPE_OFF:
                txtSelected = mTxtOff;
                break;
            default:
                break;
        }

        // An unknown value leaves every button unselected but is still kept in mCurrentType; the
        // log tag is the item's name.
        if (txtSelected == null) {
            Log.w(getName(), "Unkown Type!!!");
            return;
        }

        setTextColor(txtSelected, mSelectedTxtColor);
        setTextBg(txtSelected, mSelectedBg);
    }

    /**
     * Applies the unselected color and background to all four buttons, hidden ones included.
     */
    private void resetView() {
        setTextColor(mTxtHigh, mNoSelectTxtColor);
        setTextColor(mTxtMiddle, mNoSelectTxtColor);
        setTextColor(mTxtLow, mNoSelectTxtColor);
        setTextColor(mTxtOff, mNoSelectTxtColor);

        setTextBg(mTxtHigh, mNoSelectBg);
        setTextBg(mTxtMiddle, mNoSelectBg);
        setTextBg(mTxtLow, mNoSelectBg);
        setTextBg(mTxtOff, mNoSelectBg);
    }

    /**
     * Holds one listener; a later call replaces it, and null stops notifications.
     */
    public void setOnItemSelectedListener(OnItemSelectedListener l) {
        mItemSelectedListener = l;
    }

    @Override
    public void onClick(View view) {
        // Maps clicked view ids to choice codes; these ids must match the ones looked up in
        // initView.
        switch (view.getId()) {
            case R.id.btn_choose_4:
                selectedType(TYPE_OFF);
                break;
            case R.id.btn_choose_3:
                selectedType(TYPE_LOW);
                break;
            case R.id.btn_choose_2:
                selectedType(TYPE_MIDDLE);
                break;
            case R.id.btn_choose_1:
                selectedType(TYPE_HIGH);
                break;
            default:
                break;
        }
    }

    /**
     * Called with the choice code after the views have already been repainted.
     */
    public interface OnItemSelectedListener {
        void onItemSelectedListener(int sel);
    }
}
