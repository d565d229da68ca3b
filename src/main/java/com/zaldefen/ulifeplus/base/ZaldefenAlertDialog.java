/*
 * onCreate inflates the layout without a parent, sets it as the content of a title-less window and
 * hands the root view to the callback once. Each later onStart hands over the same root view
 * again, so the callback can bind its views once and refresh them every time the dialog shows.
 */
package com.zaldefen.ulifeplus.base;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.LayoutRes;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;

/**
 * A plain dialog showing one layout; the callback binds the layout's views once it is inflated.
 */
public class ZaldefenAlertDialog extends Dialog {

	public interface ZaldefenAlertDialogCallback {
		void onZaldefenAlertDialogViewCreate(ZaldefenAlertDialog dialog, View rootView);

		void onZaldefenAlertDialogStart(ZaldefenAlertDialog dialog, View rootView);
	}

	@LayoutRes
	private final int mLayoutRes;
	private final ZaldefenAlertDialogCallback mCallback;
	private View mRootView;

	public ZaldefenAlertDialog(Context context, @LayoutRes int layoutRes, ZaldefenAlertDialogCallback callback) {
		super(context);
		mLayoutRes = layoutRes;
		mCallback = callback;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must come before setContentView, because the window refuses features requested after
		// content is set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		mRootView = LayoutInflater.from(getContext()).inflate(mLayoutRes, null);
		setContentView(mRootView);
		if (mCallback != null)
			mCallback.onZaldefenAlertDialogViewCreate(this, mRootView);
	}

	@Override
	protected void onStart() {
		super.onStart();
		if (mCallback != null)
			mCallback.onZaldefenAlertDialogStart(this, mRootView);
	}
}
