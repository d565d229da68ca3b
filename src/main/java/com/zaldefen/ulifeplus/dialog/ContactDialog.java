/*
 * Shows a contact screen with underlined blue Facebook and website links and a back button that
 * dismisses it. The show factory attaches a fresh instance under its class name, and
 * getLayoutResource supplies the layout. The is_zaldefen_app resource flag decides whether the
 * website row is removed and the content text is moved down.
 */
package com.zaldefen.ulifeplus.dialog;

import android.goscam.view.ViewsUtils;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.support.annotation.LayoutRes;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zaldefen.ulifeplus.R;
import com.zaldefen.ulifeplus.base.ActivityBase;
import com.zaldefen.ulifeplus.base.DialogBase;

/**
 * 联系我们界面
 */
public class ContactDialog<T extends ActivityBase> extends DialogBase<T> implements View.OnClickListener {

	public static <T extends ActivityBase> ContactDialog<T> show(T activity, Bundle args) {
		ContactDialog<T> dlg = new ContactDialog<>();
		dlg.setArguments(args);
		dlg.show(activity.getSupportFragmentManager(), ContactDialog.class.getSimpleName());
		return dlg;
	}

	@Override
	public void onViewCreated(View root, Bundle savedInstanceState) {
		super.onViewCreated(root, savedInstanceState);
		boolean isZaldefen = getResources().getBoolean(R.bool.is_zaldefen_app);
		root.findViewById(R.id.btn_backspace).setOnClickListener(this);
		TextView facebookUrl = ((TextView) root.findViewById(R.id.tv_contact_facebook_url));
		TextView websiteUrl = ((TextView) root.findViewById(R.id.tv_contact_website_url));
		// setFlags replaces every paint flag with underline only, which also clears anti-aliasing,
		// so setAntiAlias(true) must come after it; swapping the two calls would leave the text
		// unsmoothed.
		facebookUrl.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
		facebookUrl.getPaint().setAntiAlias(true);
		facebookUrl.setTextColor(Color.BLUE);
		websiteUrl.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
		websiteUrl.getPaint().setAntiAlias(true);
		websiteUrl.setTextColor(Color.BLUE);
		// The website row is hidden only for the is_zaldefen_app build, and the content text gets a
		// top margin from the _16dip dimension instead.
		if (isZaldefen) {
			TextView contactContent = ((TextView) root.findViewById(R.id.tv_contact_content));
			RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) contactContent.getLayoutParams();
			float dimension = getResources().getDimension(R.dimen._16dip);
			layoutParams.topMargin = ViewsUtils.dp2px(getBaseActivity(), dimension);
			websiteUrl.setVisibility(View.GONE);
			root.findViewById(R.id.tv_contact_website_lable).setVisibility(View.GONE);
		}
		TextView facebookLabel = ((TextView) root.findViewById(R.id.tv_contact_facebook_lable));
		// Only the label is underlined here; its colour stays as the layout defines it.
		facebookLabel.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
		facebookLabel.getPaint().setAntiAlias(true);
	}
	
	private void setText(View view, int resid) {
		((TextView) view).setText(resid);
	}
	
	@Override
	public void onClick(View v) {
		// onViewCreated registers only the back button with this listener, so no other ids reach
		// this switch.
		switch (v.getId()) {
		case R.id.btn_backspace:
			dismiss();
			break;
		}
	}
	
	@Override
	@LayoutRes
	protected int getLayoutResource() {
		return R.layout.dialog_contact;
	}
}
