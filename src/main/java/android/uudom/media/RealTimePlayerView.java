/*
 * A RelativeLayout with no added behaviour. The one- and two-argument constructors chain to the
 * three-argument one, passing null attributes and style 0, and the four-argument constructor is
 * marked for API 21.
 */
package android.uudom.media;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

public class RealTimePlayerView extends RelativeLayout {
	public RealTimePlayerView(Context context) {
		this(context, null);
	}

	public RealTimePlayerView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public RealTimePlayerView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}

	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	public RealTimePlayerView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
		super(context, attrs, defStyleAttr, defStyleRes);
	}
}
