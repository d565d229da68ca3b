/*
 * Settings-style row with an icon, a name and a trailing element chosen by type: plain
 * description, description styled as a button, arrow image, switch, or a spinning image. init
 * inflates the layout, reads XML attributes, wires listeners and ends with setType, which picks
 * the visible trailing view and whether the row is clickable. Row clicks always land in this
 * class's onClick, which forwards them to the caller's listener only for button-like types. Switch
 * changes are re-emitted through the nested OnCheckedChangeListener with the row as their source.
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
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.RotateAnimation;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.zaldefen.ulifeplus.R;

public class CommonItemView extends RelativeLayout implements View.OnClickListener, CompoundButton.OnCheckedChangeListener {
    /**
     * Row kinds for setType. TYPE_TOGGLE and TYPE_SELECT set up identical visibility and
     * clickability.
     */
    public static final int TYPE_DESCRIPTION = 0;
    public static final int TYPE_DESCBTN = 1;
    public static final int TYPE_BUTTON = 2;
    public static final int TYPE_TOGGLE = 3;
    public static final int TYPE_SELECT = 4;
    public static final int TYPE_IMGBTN = 5;

    /**
     * Drawable id for the right-hand image. The constructors preset arrows_right, which survives
     * only without an AttributeSet; with one, a missing cm_iconright falls back to
     * person_setting_arrow.
     */
    private int mIconRight;
    /**
     * Running rotation kept so stopImageRotation can cancel it; it is null when none is running.
     */
    private AnimationSet mRotateAnimationSet;
    private MarqueeTextView mTxtName;
    private MarqueeTextView mTxtDesc;
    private ImageView mImgRight;
    private ImageView mImgIcon;
    private SwitchButton mSwitchBtn;
    private int mCurrentType;

    /**
     * The caller's click listener. The view itself is always the listener registered with super,
     * so onClick can filter clicks by type.
     */
    private View.OnClickListener mExternalOnClickListener;

    private OnCheckedChangeListener mOnCheckedChangeListener;

    /**
     * Both fields must be preset before init, which passes mIconRight to setIconRight and relies
     * on setType to replace the TYPE_BUTTON default.
     */
    public CommonItemView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        mIconRight = R.drawable.arrows_right;
        mCurrentType = TYPE_BUTTON;
        init(context, attrs);
    }

    @TargetApi(21)
    public CommonItemView(Context context, @Nullable AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        mIconRight = R.drawable.arrows_right;
        mCurrentType = TYPE_BUTTON;
        init(context, attrs);
    }

    public CommonItemView(Context context) {
        this(context, null);
    }

    public CommonItemView(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    protected void init(Context context, AttributeSet attributeSet) {

        inflate(context, R.layout.widget_common_item, this);

        mImgIcon = (ImageView) findViewById(R.id.img_item_icon);
        mImgRight = (ImageView) findViewById(R.id.img_item_arrow);
        mTxtName = (MarqueeTextView) findViewById(R.id.txt_item_name);
        mTxtDesc = (MarqueeTextView) findViewById(R.id.txt_item_desc);
        mSwitchBtn = (SwitchButton) findViewById(R.id.sb_item_toggle);

        // The name color is fixed here, and no attribute changes it.
        mTxtName.setTextColor(getResources().getColor(R.color.btn_not_tf_confirm_text_color));

        CharSequence name = null;
        CharSequence desc = null;
        int icon = 0;
        int type = TYPE_BUTTON;
        boolean on = false;

        if (attributeSet != null) {
            TypedArray attr = context.obtainStyledAttributes(attributeSet, R.styleable.CommonItemView, 0, 0);
            try {
                if (attr != null) {
                    name = attr.getText(R.styleable.CommonItemView_cm_name);
                    desc = attr.getText(R.styleable.CommonItemView_cm_description);
                    on = attr.getBoolean(R.styleable.CommonItemView_cm_on, false);
                    type = attr.getInt(R.styleable.CommonItemView_cm_type, TYPE_BUTTON);
                    icon = attr.getResourceId(R.styleable.CommonItemView_cm_icon, 0);
                    mIconRight = attr.getResourceId(R.styleable.CommonItemView_cm_iconright, R.drawable.person_setting_arrow);
                }
            } finally {
                if (attr != null)
                    attr.recycle();
            }
        }

        // mOnCheckedChangeListener is still null during init, so any change reported while cm_on
        // is applied reaches no external listener.
        mSwitchBtn.setOnCheckedChangeListener(this);
        // Goes through the overridden setOnClickListener; passing this leaves
        // mExternalOnClickListener untouched.
        setOnClickListener(this);
        setName(name);
        setDescription(desc);
        setIcon(icon);
        setIconRight(mIconRight);
        setChecked(on);
        // setType runs last so its visibility and clickable settings are the ones that stick.
        setType(type);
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

    public void setDescription(@Nullable CharSequence description) {
        mTxtDesc.setText(description);
    }

    public void setDescription(@StringRes int resId) {
        mTxtDesc.setText(getResources().getString(resId));
    }

    public String getName() {
        return mTxtName.getText().toString();
    }

    public String getDescription() {
        return mTxtDesc.getText().toString();
    }

    public void setIcon(@DrawableRes int resId) {
        if (resId == 0)
            mImgIcon.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        else
            mImgIcon.setBackgroundResource(resId);
    }

    public void setIconRight(@DrawableRes int resId) {
        // The stored id is overwritten even for 0, which shows a transparent image.
        mIconRight = resId;
        if (resId == 0)
            mImgRight.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        else
            mImgRight.setBackgroundResource(resId);
    }

    /**
     * trigger is passed straight to SwitchButton; the one-argument form below always passes true.
     */
    public void setChecked(boolean checked, boolean trigger) {
        mSwitchBtn.setChecked(checked, trigger);
    }

    public void setChecked(boolean checked) {
        mSwitchBtn.setChecked(checked, true);
    }

    public boolean isChecked() {
        return mSwitchBtn.isChecked();
    }

    public void setOnCheckedChangeListener(OnCheckedChangeListener l) {
        mOnCheckedChangeListener = l;
    }

    /**
     * Unknown values only update mCurrentType and leave every view as it was. Only
     * TYPE_DESCRIPTION turns off clickability and focusableInTouchMode; the other branches turn
     * clickable back on but never restore focusableInTouchMode.
     */
    public void setType(int type) {
        mCurrentType = type;
        switch (type) {
            case TYPE_DESCRIPTION:
                mTxtDesc.setVisibility(VISIBLE);
                mTxtDesc.setTextColor(getResources().getColor(R.color._999999));
                mTxtDesc.setBackgroundColor(getResources().getColor(R.color._00000000));
                mImgRight.setVisibility(GONE);
                mSwitchBtn.setVisibility(GONE);
                setClickable(false);
                setFocusable(false);
                setFocusableInTouchMode(false);
                break;
            case TYPE_DESCBTN:
                mTxtDesc.setVisibility(VISIBLE);
                mTxtDesc.setTextColor(getResources().getColor(R.color._ffffff));
                mTxtDesc.setBackgroundResource(R.drawable.shape_common_theme_nopadding);
                mImgRight.setVisibility(GONE);
                mSwitchBtn.setVisibility(GONE);
                setClickable(true);
                setFocusable(true);
                break;
            case TYPE_BUTTON:
            case TYPE_IMGBTN:
                // Example: TYPE_IMGBTN sets the right image's layout width to the _24dip dimension
                // in pixels, and TYPE_BUTTON sets it to _18dip.
                int i = type == TYPE_IMGBTN ? R.dimen._24dip : R.dimen._18dip;
                int width = getResources().getDimensionPixelSize(i);
                mImgRight.getLayoutParams().width = width;
                mTxtDesc.setVisibility(GONE);
                mImgRight.setVisibility(VISIBLE);
                mSwitchBtn.setVisibility(GONE);
                setClickable(true);
                setFocusable(true);
                break;
            case TYPE_TOGGLE:
                mTxtDesc.setVisibility(GONE);
                mImgRight.setVisibility(GONE);
                mSwitchBtn.setVisibility(VISIBLE);
                setClickable(true);
                setFocusable(true);
                break;
            case TYPE_SELECT:
                mTxtDesc.setVisibility(GONE);
                mImgRight.setVisibility(GONE);
                mSwitchBtn.setVisibility(VISIBLE);
                setClickable(true);
                setFocusable(true);
                break;
            default:
                break;
        }
    }

    /**
     * Acts only for TYPE_IMGBTN. Each call starts a new endlessly repeating 500 ms full turn
     * around the image centre and posts a stop after 3000 ms. A second call within that window
     * replaces mRotateAnimationSet, so the first posted stop also ends the newer spin.
     */
    public void startImageRotation() {
        if (TYPE_IMGBTN == mCurrentType) {
            RotateAnimation rotateAnimation = new RotateAnimation(0f, 360f, RotateAnimation.RELATIVE_TO_SELF, 0.5f, RotateAnimation.RELATIVE_TO_SELF, 0.5f);
            rotateAnimation.setRepeatMode(Animation.RESTART);
            rotateAnimation.setRepeatCount(Animation.INFINITE);
            rotateAnimation.setDuration(500);

            mRotateAnimationSet = new AnimationSet(false);
            mRotateAnimationSet.setRepeatMode(Animation.RESTART);
            mRotateAnimationSet.setRepeatCount(Animation.INFINITE);
            mRotateAnimationSet.addAnimation(rotateAnimation);

            mImgRight.startAnimation(mRotateAnimationSet);

            mImgRight.postDelayed(new Runnable() {
                @Override
                public void run() {
                    stopImageRotation();
                }
            }, 3000);
        }
    }

    /**
     * Does nothing unless the type is TYPE_IMGBTN, so a row whose type changed while spinning
     * keeps its animation. The repeat count is dropped to 0 before cancel so the set does not loop
     * again.
     */
    public void stopImageRotation() {
        if (TYPE_IMGBTN == mCurrentType) {
            if (mRotateAnimationSet != null) {
                mRotateAnimationSet.reset();
                mRotateAnimationSet.setRepeatCount(0);
                mRotateAnimationSet.cancel();
            }
            mRotateAnimationSet = null;
        }

    }

    /**
     * Any listener other than this is stored as the external one, and this is always registered
     * with super, so clicks pass through onClick's type filter. Passing null clears the external
     * listener. super marks the view clickable again, even for a TYPE_DESCRIPTION row.
     */
    @Override
    public void setOnClickListener(OnClickListener l) {
        if (l != this) {
            mExternalOnClickListener = l;
        }
        super.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // For TYPE_DESCRIPTION, TYPE_TOGGLE and TYPE_SELECT, row clicks are swallowed here.
        switch (mCurrentType) {
            case TYPE_DESCBTN:
            case TYPE_BUTTON:
            case TYPE_IMGBTN:
                if (mExternalOnClickListener != null) {
                    mExternalOnClickListener.onClick(v);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Re-emits the switch's change with this row, not the inner switch, as the source.
     */
    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        if (mOnCheckedChangeListener != null) {
            mOnCheckedChangeListener.onCheckedChanged(this, isChecked);
        }
    }

    public interface OnCheckedChangeListener {
        void onCheckedChanged(CommonItemView itemView, boolean isOn);
    }
}
