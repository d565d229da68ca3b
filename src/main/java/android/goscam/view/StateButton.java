/*
 * Builds a compound button inside a RelativeLayout from a text label, an icon image and a progress
 * spinner, placed with the icon left, right or above the text. resize converts dp sizes to pixels
 * and reload rebuilds the child layout from those sizes and the icon position. Touches and clicks
 * land on the icon, and its handlers forward them to external listeners stored by the overridden
 * setters, passing this button as the view. A click puts the button into a loading state that
 * swaps the icon drawable, shows the spinner and blocks further clicks until setLoading(false).
 */
package android.goscam.view;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.support.annotation.DrawableRes;
import android.support.annotation.StringRes;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

/**
 *
 * a custom button
 * show an icon image and a text title;
 * you can set the two value to change its' appearance;
 *
 **/
public class StateButton extends RelativeLayout implements  View.OnClickListener,View.OnLongClickListener,View.OnTouchListener{

    private static final boolean DBG_STATEBTN = false;

    /**
     * Icon position codes taken by reload and setIconPosition; any other value gets no
     * position-specific rules.
     */
    public static final int ICON_POS_LEFT = 0;
    public static final int ICON_POS_RIGHT = 1;
    public static final int ICON_POS_TOP = 2;

    public static final int DEF_TEXT_WIDTH_DP = 100;
    public static final int DEF_TEXT_HEIGHT_DP = 20;
    public static final int DEF_PADDING_DP = 6;
    public static final int DEF_IMG_HEIGHT_DP = 228;
    public static final int DEFAULT_COVER_COLOR = 0x80EAEAEA;

    private ProgressBar mPrLoading;
    private TextView mTxtName;
    private ImageView mImgIcon;
    private int mDefImgId;
    private int mLoadingImgId;

    public StateButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context,attrs);
    }

    @TargetApi(21)
    public StateButton(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init(context,attrs);

    }

    public StateButton(Context context) {
        this(context,null);
    }

    public StateButton(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * Pixel sizes; init overwrites these defaults through resize before the first layout is built.
     */
    private int mViewHeight = 240;
    private int mPadding = 6;
    private int mImgSize = 228;
    private int mTextWidth = 100;
    private int mTextHeight = 20;
    private int mImgPosition = 0;//default

    /**
     * resize runs first while mInitialized is false, so it only stores sizes; reload then builds
     * the views from them, and setting the flag last makes later resize calls rebuild.
     */
    private void init(Context context, AttributeSet attrs){
        /*default*/
        resize(DEF_IMG_HEIGHT_DP,DEF_PADDING_DP, DEF_TEXT_WIDTH_DP); // Make all its back style effect
        reload(context, attrs, ICON_POS_TOP);// make all the ui style effect;

        mInitialized = true;
    }

    private boolean mInitialized = false;

    public void resize(int iconHeightInDp){
        resize(iconHeightInDp,DEF_PADDING_DP, DEF_TEXT_WIDTH_DP);
    }
    public void resize(int iconHeightInDp,int paddingInDp){
        resize(iconHeightInDp,paddingInDp, DEF_TEXT_WIDTH_DP);
    }
    public void resize(int iconHeightInDp,int paddingInDp,int textWidthInDp){

        // Example: 228 dp icon and 6 dp padding give a view height of dp2px(240), the same as the
        // field default of 240.
        this.mImgSize = ViewsUtils.dp2px(getContext(),iconHeightInDp);
        this.mPadding = ViewsUtils.dp2px(getContext(),paddingInDp);
        this.mViewHeight = ViewsUtils.dp2px(getContext(),paddingInDp*2+iconHeightInDp);
        this.mTextWidth = ViewsUtils.dp2px(getContext(),textWidthInDp);
        this.mTextHeight = ViewsUtils.dp2px(getContext(),mTextHeight);
        if (mInitialized){
            reload(getContext(),null,mImgPosition);
            requestLayout();
        }
    }
    /**
     * Takes pixels and does no dp conversion; the view height comes from the stored mPadding, e.g.
     * mPadding 12 and a 100 px icon give 124.
     */
    public void resizePx(int iconHeightInPx,int padding,int textWidthInPx){
        this.mImgSize = iconHeightInPx;
        this.mViewHeight = mPadding*2+iconHeightInPx;
        this.mTextWidth = textWidthInPx;
        if (mInitialized){
            reload(getContext(),null,mImgPosition);
            requestLayout();
        }
    }

    /**
     * The topMargin of 10 px is set on the current LayoutParams; a later reload creates new params
     * and drops it.
     */
    public void setTextParams(int textParamsResId){
        mTxtName.setBackgroundResource(textParamsResId);
        ((RelativeLayout.LayoutParams)mTxtName.getLayoutParams()).topMargin = 10;
    }

    /**
     * Removes all children and re-adds the same lazily created views, so text, drawables and the
     * fixed ids text1/button1 used by the RIGHT_OF and BELOW rules survive each rebuild.
     */
    private void reload(Context context, AttributeSet attrs, int position) {
        mImgPosition = position;
        removeAllViews();
        //Text title
        if (mTxtName == null) {
            mTxtName = new TextView(context);
            mTxtName.setId(android.R.id.text1);
            mTxtName.setText("zaldefen btn");
            mTxtName.setTextColor(Color.BLACK);
        }
        //Icon image
        if (mImgIcon == null) {
            mImgIcon = new ImageView(context);
            mImgIcon.setId(android.R.id.button1);
            mImgIcon.setScaleType(ImageView.ScaleType.FIT_XY);
            mDefImgId = android.R.drawable.ic_dialog_info;
            mLoadingImgId = mDefImgId;
            mImgIcon.setBackgroundResource(mDefImgId);
        }
        //Progress loading;
        if (mPrLoading == null) {
            mPrLoading = new ProgressBar(context);
            mPrLoading.setId(android.R.id.progress);
            mPrLoading.setVisibility(GONE);
        }


        //Layout text and icon param

        LayoutParams paramTxt = new LayoutParams(mTextWidth,  LayoutParams.WRAP_CONTENT);
        paramTxt.addRule(CENTER_VERTICAL);
        // The icon and the spinner share these params, so the spinner sits exactly over the icon.
        LayoutParams paramImg = new LayoutParams(mImgSize, mImgSize);
        paramImg.addRule(CENTER_VERTICAL);

        switch (position) {
            case ICON_POS_RIGHT:
                mTxtName.setGravity(Gravity.RIGHT);
                paramImg.addRule(RIGHT_OF, android.R.id.text1);
                break;
            case ICON_POS_TOP:
                mTxtName.setGravity(Gravity.CENTER_HORIZONTAL);
                mTxtName.setTextSize(10);
                ViewsUtils.removeRule(paramTxt, CENTER_VERTICAL);
                paramTxt.addRule(BELOW, android.R.id.button1);
                paramTxt.addRule(CENTER_HORIZONTAL, RelativeLayout.TRUE);

                ViewsUtils.removeRule(paramImg, CENTER_VERTICAL);
                paramImg.addRule(CENTER_HORIZONTAL, RelativeLayout.TRUE);
                break;
            // Falls through to default; the icon has no horizontal rule so it stays at the left,
            // with the text placed to its right.
            case ICON_POS_LEFT:
                mTxtName.setGravity(Gravity.LEFT);
                paramTxt.addRule(RIGHT_OF, android.R.id.button1);
            default:

                break;
        }
        //layout
        addView(mTxtName, paramTxt);
        addView(mImgIcon, paramImg);
        addView(mPrLoading, paramImg);
        //state
        setLoading(false);
        setPadding(mPadding, mPadding, mPadding, mPadding);
        //listener
        setClickable(true);
        // Listeners sit on the icon rather than the layout, which is why the setters below store
        // external listeners instead of registering them.
        mImgIcon.setOnTouchListener(this);
        mImgIcon.setOnClickListener(this);
        mImgIcon.setOnLongClickListener(this);
    }


    /**
     * When true, the spinner shows during loading and clicks are ignored until loading ends.
     */
    private boolean mIsNeedLoading = true;

    /**
     * Whether the progress spinner is shown while loading;
     * if so, clicks are ignored until loading ends.
     */

    public void setNeedLoading(boolean isNeedLoading){
        mIsNeedLoading = isNeedLoading;
    }

    private OnTouchListener mExtrenalOnTouchListener;
    /**
     * Does not call super, so the layout itself never gets this listener; it is only invoked from
     * the icon's onTouch.
     */
    @Override
    public void setOnTouchListener(OnTouchListener l) {
        mExtrenalOnTouchListener = l;
    }
    private OnClickListener mExtrenalOnClickListener;
    @Override
    public void setOnClickListener(OnClickListener l) {
        mExtrenalOnClickListener = l;
    }

    private OnVideoViewMeasureCallback mOnVideoViewMeasureCallback;

    public void setOnVideoViewMeasureCallback(OnVideoViewMeasureCallback l) {
        mOnVideoViewMeasureCallback = l;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {

        // Returns false when disabled or without a listener, letting the icon go on to click
        // handling. An external listener returning true consumes the touch and can suppress the
        // click.
        if(mExtrenalOnTouchListener != null && isEnabled() ){
            return mExtrenalOnTouchListener.onTouch(this,event);
        }

        return false;
    }

    @Override
    public void onClick(View v) {
        // Drops repeated clicks while loading; the caller must end loading with setLoading(false)
        // to accept the next one.
        if (mIsNeedLoading && mIsLoading) return;
        if(isEnabled()){
            setLoading(true);
            mImgIcon.setBackgroundResource(mLoadingImgId);
            if(mExtrenalOnClickListener != null){
                mExtrenalOnClickListener.onClick(this);
            }
        }
    }

    @Override
    public boolean onLongClick(View v) {
        // A long press ends loading only if the button is both loading and disabled. Returning
        // true keeps a long press from also firing a click.
        if(mIsNeedLoading && mIsLoading){
            if(!this.isEnabled()){
                setLoading(false);
            }
        }

        return true;
    }

    @TargetApi(17)
    private static void removeRule(RelativeLayout.LayoutParams param, int rule) {
        if (Build.VERSION.SDK_INT >= 17) {
            param.removeRule(RIGHT_OF);
        } else {
            param.addRule(RIGHT_OF, 0);
        }
    }


    /*-----------------------------------------public methods----------------------------------*/
    public void setText(@StringRes int strResId){
        mTxtName.setText(this.getResources().getString(strResId));
    }

    public void setText(String text){
        mTxtName.setText(text);
    }

    public void setImageResource(@DrawableRes int defResId){
        setImageResource(defResId,defResId);
    }

    /**
     * Shows the default drawable immediately, even during loading; the loading drawable appears on
     * the next setLoading(true).
     */
    public void setImageResource(@DrawableRes int defResId,@DrawableRes int loadingResId){
        mDefImgId = defResId;
        mLoadingImgId = loadingResId;
        mImgIcon.setBackgroundResource(defResId);
    }


    /**
     * Rebuilding through reload also resets the loading state to false.
     */
    public void setIconPosition(int position) {
        reload(getContext(), null, position);
    }

    private boolean mIsLoading;

    /**
     * The spinner is toggled only when mIsNeedLoading is set, but the icon drawable is swapped in
     * either case.
     */
    public void setLoading(boolean isLoading) {
        this.mIsLoading = isLoading;
        if (mIsNeedLoading) {
            mPrLoading.setVisibility(isLoading ? VISIBLE : GONE);
        }
        mImgIcon.setBackgroundResource(isLoading ? mLoadingImgId : mDefImgId);
    }



    /*------------------------------- some inner interface types---------------------------------*/

    public interface OnVideoViewMeasureCallback {
        void onVideoViewMeasureCallBack(int viewWidth, int viewHeight);
    }

}
