/*
 * Compound button that toggles on click and can also change state without notifying its listener.
 * The listener is kept in a field as well as in the parent, so the quiet path can detach it from
 * the parent and put it back afterwards.
 */
package android.zaldefen.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.CompoundButton;

import com.zaldefen.ulifeplus.R;

/**
 * An on/off switch: a click toggles it. {@link #setChecked(boolean, boolean)} can change it
 * without telling the listener.
 */
public class SwitchButton extends CompoundButton {
    /**
     * Copy of the listener given to the parent; the only reference setChecked(boolean, boolean)
     * can restore after a quiet change.
     */
    private OnCheckedChangeListener mListener;

    public SwitchButton(Context context) {
        this(context, null);
    }

    public SwitchButton(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SwitchButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // Makes the view take clicks even when the layout does not declare it clickable, so a
        // click reaches the toggle.
        setClickable(true);
        // A background from XML or a style is kept; the default drawable applies only when none
        // was set.
        if (getBackground() == null) {
            setBackgroundResource(R.drawable.switch_button_bg);
        }
    }

    @Override
    public void setOnCheckedChangeListener(OnCheckedChangeListener listener) {
        mListener = listener;
        super.setOnCheckedChangeListener(listener);
    }

    /**
     * @param trigger false changes the state without calling the listener
     */
    public void setChecked(boolean checked, boolean trigger) {
        if (trigger) {
            setChecked(checked);
        } else {
            // Removing the parent's listener stops setChecked from calling it; putting the stored
            // one back straight after means later toggles notify again.
            super.setOnCheckedChangeListener(null);
            setChecked(checked);
            super.setOnCheckedChangeListener(mListener);
        }
    }
}
