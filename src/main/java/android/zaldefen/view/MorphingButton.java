/*
 * Adds nothing to Button beyond the XML constructor; IProgress is declared here but this class
 * does not implement it.
 */
package android.zaldefen.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

/**
 * A button that shows a progress; ProgressGenerator drives it through IProgress.
 */
public class MorphingButton extends Button {

    public MorphingButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public interface IProgress {
        void setProgress(int progress);
    }
}
