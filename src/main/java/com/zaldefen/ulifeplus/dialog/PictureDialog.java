/*
 * Shows one picture, loaded with Glide from the URL passed in the dialog arguments, and lets the
 * user save that picture to a file under the app working path. onResume starts the load into the
 * image view. A tap on the picture closes the dialog. A tap on the save icon takes the bitmap from
 * the image view and writes it on a SavePicThread. That thread reports back through the OnSavePic
 * callbacks, which hand the UI update to send. The thread holds the dialog only weakly, so a
 * dialog that is already gone gets no callback.
 */
package com.zaldefen.ulifeplus.dialog;

import android.goscam.app.AppImpl;
import android.goscam.dbg.dbg;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.annotation.LayoutRes;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.bitmap.GlideBitmapDrawable;
import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.zaldefen.ulifeplus.AppLocal;
import com.zaldefen.ulifeplus.R;
import com.zaldefen.ulifeplus.base.ActivityBase;
import com.zaldefen.ulifeplus.base.DialogBase;
import com.zaldefen.ulifeplus.commen.ProActivityManager;
import com.zaldefen.ulifeplus.fragment.PushMessageFragment;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;

/**
 * Both click listener and save callback; the same instance is registered on both image views and
 * passed to every SavePicThread it starts.
 */
public class PictureDialog<T extends ActivityBase> extends DialogBase<T> implements View.OnClickListener, OnSavePic {

    private ImageView mImg;
    private ImageView mImgSave;
    private String url;
    private TextView tv_load_img_err;
    /**
     * Most recent save thread, kept so that a new save request can interrupt the previous one.
     */
    private SavePicThread mThread;
    private Target<GlideDrawable> mDrawable;
    /**
     * Set from outside through setNeedExitApp and read only in onDestroy.
     */
    private boolean mNeedExitApp;

    @Override
    protected @LayoutRes int getLayoutResource() {
        return R.layout.dialog_picture;
    }

    /**
     * Creates the dialog, attaches args (expected to carry PushMessageFragment.EXTRA_URL) and
     * shows it tagged with the class simple name.
     */
    public static <T extends ActivityBase> PictureDialog<T> show(T activity, Bundle args) {
        PictureDialog<T> dlg = new PictureDialog<>();
        dlg.setArguments(args);
        dlg.show(activity.getSupportFragmentManager(), PictureDialog.class.getSimpleName());
        return dlg;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Restores the URL from saved state; onActivityCreated runs later and replaces it whenever
        // arguments exist.
        if (savedInstanceState != null) {
            url = savedInstanceState.getString(PushMessageFragment.EXTRA_URL);
        }
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (getArguments() != null) {
            url = getArguments().getString(PushMessageFragment.EXTRA_URL);
        }
    }

    @Override
    public void onViewCreated(View root, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(root, savedInstanceState);
        mImg = (ImageView) root.findViewById(R.id.iv_picture);
        mImgSave = (ImageView) root.findViewById(R.id.iv_prcture_save);
        tv_load_img_err = (TextView) root.findViewById(R.id.tv_load_img_err);

        mImgSave.setOnClickListener(this);
        mImg.setOnClickListener(this);
    }

    /** 图片保存成功 */
    @Override
    public void onSuccess(final String path) {
        // Called on SavePicThread's own thread, so the view and toast work is wrapped in a
        // Runnable for send.
        send(new Runnable() {
            @Override
            public void run() {
                // The save button stays disabled after a save, so the same picture is saved at
                // most once per dialog.
                mImgSave.setEnabled(false);
                toast(String.format(getString(R.string.snapshot_saved), path));
            }
        });
    }

    /** 图片保存失败 */
    @Override
    public void onFail() {
        send(new Runnable() {
            @Override
            public void run() {
                mImgSave.setEnabled(false);
                // A failure also disables the button, so a retry needs the dialog to be reopened.
                toast(getString(R.string.save_fali));
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        dbg.i("image->url:", url);
        // Loading from onResume means every resume issues the Glide request again.
        loadUrl(url);
    }
    private void loadUrl(String url) {
        // The boolean resource picks the error handling: the first branch shows an error text, the
        // other shows an error drawable in the image view.
        if (getResources().getBoolean(R.bool.is_voox)) {
            Glide.with(this)
                    .load(url)
                    .listener(new RequestListener<String, GlideDrawable>() {
                        @Override
                        public boolean onException(Exception e, String model, Target<GlideDrawable> target, boolean isFirstResource) {
                            tv_load_img_err.setVisibility(View.VISIBLE);
                            // Returning false lets Glide carry on with its normal failure handling
                            // after the error text is shown.
                            return false;
                        }

                        @Override
                        public boolean onResourceReady(GlideDrawable resource, String model, Target<GlideDrawable> target, boolean isFromMemoryCache, boolean isFirstResource) {
                            return false;
                        }
                    })
                    .diskCacheStrategy(DiskCacheStrategy.RESULT)
                    .crossFade()
                    .into(mImg);
        } else {
            Glide.with(this).load(url)
                    .diskCacheStrategy(DiskCacheStrategy.RESULT)
                    .crossFade()
                    .error(R.drawable.load_error)
                    .into(mImg);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_picture:
                dismissDelayed(0);
                break;
            case R.id.iv_prcture_save:
                // 保存图片
                Drawable drawable = mImg.getDrawable();
                // Only a bitmap-backed Glide drawable can be saved; anything else, such as no
                // image loaded yet, ends in the failure toast.
                if (drawable instanceof GlideBitmapDrawable) {
                    Bitmap bitmap = ((GlideBitmapDrawable) mImg.getDrawable()).getBitmap();
                    if (bitmap == null) {
                        toast(R.string.save_fali);
                    } else {
                        if (mThread != null) {
                            // The old thread checks its interrupt flag only after writing, so
                            // interrupting it changes its reported outcome to a failure but does
                            // not stop the write.
                            mThread.interrupt();
                        }
                        String name = url.substring(url.lastIndexOf("/") + 1, url.length());
                        StringBuilder sb = new StringBuilder(AppImpl.workingPath);
                        sb.append("alarm").append(File.separator).append("picture").append(File.separator).append(name);
                        mThread = new SavePicThread(bitmap, sb.toString(), this);
                        mThread.start();
                    }
                } else {
                    toast(R.string.save_fali);
                }
                break;
        }
    }

    public void setNeedExitApp(boolean needExitApp) {
        this.mNeedExitApp = needExitApp;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        mImg.setImageBitmap(null);
        mImg.setBackground(null);
        if (mNeedExitApp && !getResources().getBoolean(R.bool.is_ideanext)) {
            boolean isLogined = AppLocal.isLogined;
            if (isLogined) {
                ProActivityManager.getInstance();
            }
        }
    }

    /**
     * Writes either a bitmap or a copy of a source file to newPath, then reports the outcome to
     * the weakly held listener.
     */
    static class SavePicThread extends Thread {
        private File src;
        private Bitmap bm;
        private String newPath;
        private WeakReference<OnSavePic> ref;

        /**
         * Only one of src and bm is set, depending on the constructor; run uses bm when it is
         * non-null.
         */
        public SavePicThread(File src, String newPath, OnSavePic listener) {
            this.src = src;
            this.newPath = newPath;
            this.ref = new WeakReference<>(listener);
        }

        public SavePicThread(Bitmap bitmap, String newPath, OnSavePic listener) {
            this.bm = bitmap;
            this.newPath = newPath;
            this.ref = new WeakReference<>(listener);
        }

        @Override
        public void run() {
            boolean res;
            if (bm != null) {
                res = savePic(bm, newPath);
            } else {
                res = savePic(src, newPath);
            }

            // Thread.interrupted also clears the flag; an interrupted thread reports onFail even
            // when the file was written.
            if (res && !Thread.interrupted()) {
                if (ref.get() != null) {
                    ref.get().onSuccess(newPath);
                }
            } else {
                // The weak reference is read once into a local, so the null check and the call use
                // the same object.
                OnSavePic listener = ref.get();
                if (listener != null) {
                    listener.onFail();
                }
            }
        }

        /**
         * 保存图片到文件
         *
         * @param newPath 文件全名
         */
        private boolean savePic(Bitmap bm, String newPath) {
            if (bm == null || TextUtils.isEmpty(newPath)) {
                return false;
            }

            File newFile = new File(newPath);
            // An existing file counts as success with nothing written, so saving a second picture
            // with the same name keeps the first file.
            if (newFile.exists()) {
                return true;
            }

            FileOutputStream fileOut = null;
            Bitmap.CompressFormat format = Bitmap.CompressFormat.JPEG;
            // The text after the last dot picks the format: "123.png" gives PNG, while "123.jpg",
            // "123.PNG" or a name with no dot give JPEG.
            String formatStr = newPath.substring(newPath.lastIndexOf(".") + 1, newPath.length());
            if ("png".equals(formatStr)) {
                format = Bitmap.CompressFormat.PNG;
            }
            try {
                // Creates the missing "alarm/picture" folders; the result is ignored, and a
                // failure shows up later as an exception from the stream.
                newFile.getParentFile().mkdirs();
                newFile.createNewFile();
                fileOut = new FileOutputStream(newFile);
                // Quality 90 applies to JPEG; Android ignores the quality value for PNG.
                bm.compress(format, 90, fileOut);
                fileOut.flush();
                return true;
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (fileOut != null) {
                    try {
                        fileOut.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }

            return false;
        }

        /**
         * 复制图片文件到新路径
         *
         * @param newPath 文件全名
         */
        private boolean savePic(File src, String newPath) {
            if (null == src || TextUtils.isEmpty(newPath)) {
                return false;
            }
            File newFile = new File(newPath);
            if (newFile.exists()) {
                return true;
            }
            newFile.getParentFile().mkdirs();

            InputStream inputStream = null;
            OutputStream outputStream = null;
            try {
                newFile.createNewFile();
                inputStream = new FileInputStream(src);
                outputStream = new FileOutputStream(newFile);
                byte[] bytes = new byte[1024];
                int readLength;
                // Copies in 1024-byte chunks until read returns -1 at end of file.
                while ((readLength = inputStream.read(bytes, 0, bytes.length)) > 0) {
                    outputStream.write(bytes, 0, readLength);
                }
                outputStream.flush();
                return true;
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                if (inputStream != null) {
                    try {
                        inputStream.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }

                if (outputStream != null) {
                    try {
                        outputStream.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }

            // Reached only after an exception, and the file that was already created may remain,
            // partly written.
            return false;
        }
    }
}
