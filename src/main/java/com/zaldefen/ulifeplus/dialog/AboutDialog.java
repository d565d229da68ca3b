/*
 * Shows an about screen whose logo is sized from the screen: newInstance and show build the
 * fragment from a Bundle and attach it to the activity's fragment manager, onViewCreated sizes the
 * logo and hides the name and URL rows unless the is_zaldefen_app resource flag is set, and the
 * back button dismisses the dialog.
 */
package com.zaldefen.ulifeplus.dialog;

import android.goscam.view.ViewsUtils;
import android.graphics.Point;
import android.os.Bundle;
import android.support.annotation.LayoutRes;
import android.support.annotation.Nullable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.zaldefen.ulifeplus.R;
import com.zaldefen.ulifeplus.base.ActivityBase;
import com.zaldefen.ulifeplus.base.DialogBase;

/**
 * 关于界面
 */
public class AboutDialog<T extends ActivityBase> extends DialogBase<T> implements View.OnClickListener {

	public static <T extends ActivityBase> AboutDialog<T> show(T activity, Bundle args) {
		AboutDialog<T> dlg = newInstance(args);
		dlg.show(activity.getSupportFragmentManager(), ConfirmDialog.class.getSimpleName());
		return dlg;
	}

	public static <T extends ActivityBase> AboutDialog<T> newInstance(Bundle args) {
		AboutDialog<T> dlg = new AboutDialog<>();
		dlg.setArguments(args);
		return dlg;
	}

	@Override
	@LayoutRes
	protected int getLayoutResource() {
		return R.layout.dialog_about;
	}

	@Override
	public void onViewCreated(final View root, final @Nullable Bundle savedInstanceState) {
		super.onViewCreated(root, savedInstanceState);
		Point point = ViewsUtils.getRealSize(getBaseActivity());
		boolean isZaldefen = getResources().getBoolean(R.bool.is_zaldefen_app);
		int logoHeight, logoWidth;
		if (isZaldefen) {
			// The logo is square, at half the shorter side of the size returned by getRealSize;
			// for example, 1080x1920 gives 540x540.
			logoWidth = logoHeight = Math.min(point.x, point.y) / 2;
		} else {
			root.findViewById(R.id.txt_app_name).setVisibility(View.GONE);
			root.findViewById(R.id.txt_app_url).setVisibility(View.GONE);
			// The logo is three quarters of the shorter side wide, with its height kept at the
			// 90:300 ratio; a short side of 1080 gives 810 by 243.
			logoWidth = Math.min(point.x, point.y) * 3 / 4;
			logoHeight = logoWidth * 90 / 300; // 图片比例为 90 : 300
		}
		ImageView imageView = (ImageView) root.findViewById(R.id.img_app_logo);
		ViewGroup.LayoutParams params = imageView.getLayoutParams();
		params.height = logoHeight;
		params.width = logoWidth;
		imageView.setImageResource(R.drawable.about_logo_ideanext);
		root.findViewById(R.id.btn_backspace).setOnClickListener(this);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}

	@Override
	public void onClick(View v) {
		// Clicks are ignored once isFinishing reports true.
		if (isFinishing()) return;
		switch (v.getId()) {
			case R.id.btn_backspace:
				dismiss();
				break;
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}
}
