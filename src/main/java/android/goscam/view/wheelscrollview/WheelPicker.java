/*
 * setData replaces the list and resets the picker's range and labels, so positions 0 to size-1
 * match list indexes. The picker registers itself as its own value listener and forwards each
 * change to an optional OnItemSelectedListener, together with the item at the new index.
 */
package android.goscam.view.wheelscrollview;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.NumberPicker;

import java.util.ArrayList;
import java.util.List;

/**
 * A scrolling wheel of text items, built on NumberPicker. The position of the shown item is the
 * picker's value, and each change of it is reported with the item's text.
 */
public class WheelPicker extends NumberPicker implements NumberPicker.OnValueChangeListener {
    private List<String> mData = new ArrayList<>();
    private OnItemSelectedListener mOnItemSelectedListener;

    public WheelPicker(Context context) {
        this(context, null);
    }

    public WheelPicker(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Keeps the picker's inner text field from taking focus, so items are chosen by scrolling,
        // not by typing.
        setDescendantFocusability(FOCUS_BLOCK_DESCENDANTS);
        setOnValueChangedListener(this);
    }

    public void setData(List<String> data) {
        // The list is kept by reference; onValueChange reads items from it by index.
        mData = data;
        // The old labels go first: NumberPicker checks them against the new range.
        setDisplayedValues(null);
        setMinValue(0);
        setMaxValue(data.size() - 1);
        setDisplayedValues(data.toArray(new String[0]));
    }

    public void setOnItemSelectedListener(OnItemSelectedListener l) {
        mOnItemSelectedListener = l;
    }

    @Override
    public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
        if (mOnItemSelectedListener != null) {
            // newVal can index mData directly because setData always sets the minimum to 0.
            mOnItemSelectedListener.onItemSelected(this, mData.get(newVal), newVal);
        }
    }

    public interface OnItemSelectedListener {
        void onItemSelected(WheelPicker picker, Object data, int position);
    }
}
