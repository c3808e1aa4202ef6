/*
 * Lets the user rotate a picture in 90-degree steps, then saves its central square as a JPEG in
 * the app cache and returns that file's path as the result. initData decodes the path from the
 * starting intent. If nothing can be decoded, it ends with RESULT_CANCELED, so the rotate and save
 * handlers can rely on mBitmap being set. Each rotation replaces mBitmap, so the square is cut
 * from the orientation currently shown.
 */
package com.android.app.ui.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.android.app.manager.image.ImageUtils;
import com.android.util.UIUtils;
import com.jalravel.umsapp.aphone.appid1.R;

import java.io.File;
import java.io.FileOutputStream;

/**
 * 头像裁剪：旋转图片后取中间的正方形，保存为新文件，
 * 以extra "path"返回裁剪后的文件路径。
 */
public class CropImageActivity extends MyBaseActivity {
    private Context mContext;
    private ImageView avatarImage;
    private Bitmap mBitmap;

    @Override
    public int getRootViewId() {
        return R.layout.p_change_avatar;
    }

    @Override
    public void initView(View rootView, Bundle savedInstanceState) {
        mContext = this;
        avatarImage = (ImageView) rootView.findViewById(R.id.gl_modify_avatar_image);
        rootView.findViewById(R.id.gl_modify_avatar_rotate_left).setOnClickListener(onClickListener);
        rootView.findViewById(R.id.gl_modify_avatar_rotate_right).setOnClickListener(onClickListener);
        rootView.findViewById(R.id.gl_modify_avatar_save).setOnClickListener(onClickListener);
        rootView.findViewById(R.id.gl_modify_avatar_cancel).setOnClickListener(onClickListener);
    }

    @Override
    public void initData(Bundle savedInstanceState) {
        String path = getIntent().getStringExtra("path");
        if (path != null) {
            mBitmap = ImageUtils.decodeFile(path);
        }
        // 图片无法读取时不裁剪
        if (mBitmap == null) {
            UIUtils.showToast(mContext, getString(R.string.select_pic_file_error));
            setResult(RESULT_CANCELED);
            finish();
            return;
        }
        avatarImage.setImageBitmap(mBitmap);
    }

    private View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.gl_modify_avatar_rotate_left:
                    rotate(-90);
                    break;
                case R.id.gl_modify_avatar_rotate_right:
                    rotate(90);
                    break;
                case R.id.gl_modify_avatar_save:
                    saveCropImage();
                    break;
                case R.id.gl_modify_avatar_cancel:
                    setResult(RESULT_CANCELED);
                    finish();
                    break;
            }
        }
    };

    private void rotate(float degrees) {
        Matrix matrix = new Matrix();
        matrix.postRotate(degrees);
        // A new rotated bitmap replaces the old one, with width and height swapped: 800x600 turned
        // 90 degrees becomes 600x800. Filtering is on so the resampled pixels are smoothed.
        mBitmap = Bitmap.createBitmap(mBitmap, 0, 0, mBitmap.getWidth(), mBitmap.getHeight(),
                matrix, true);
        avatarImage.setImageBitmap(mBitmap);
    }

    /**
     * 取中间的正方形保存，不覆盖原图
     */
    private void saveCropImage() {
        // For 800x600, size is 600 and the square starts at x 100, y 0. Integer division drops
        // half a pixel when the difference is odd: 801x600 still starts at x 100, leaving the
        // extra column on the right.
        int size = Math.min(mBitmap.getWidth(), mBitmap.getHeight());
        Bitmap cropBitmap = Bitmap.createBitmap(mBitmap, (mBitmap.getWidth() - size) / 2,
                (mBitmap.getHeight() - size) / 2, size, size);
        // The file name is fixed, so each save overwrites the previous crop file.
        File cropFile = new File(getCacheDir(), "crop_avatar.jpg");
        try {
            FileOutputStream fOut = new FileOutputStream(cropFile);
            cropBitmap.compress(Bitmap.CompressFormat.JPEG, 90, fOut);
            fOut.close();
        } catch (Exception e) {
            e.printStackTrace();
            // On a write failure, the screen stays open and no result is set, so the user can try
            // again or cancel.
            UIUtils.showToast(mContext, getString(R.string.select_pic_file_error));
            return;
        }
        Intent data = new Intent();
        data.putExtra("path", cropFile.getAbsolutePath());
        setResult(RESULT_OK, data);
        finish();
    }
}
