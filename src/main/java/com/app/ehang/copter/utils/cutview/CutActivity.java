package com.app.ehang.copter.utils.cutview;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.app.ehang.copter.R;
import com.app.ehang.copter.activitys.base.BaseActivity;
import com.app.ehang.copter.utils.PictureOpration;

import java.io.File;
import java.io.IOException;

/**
 * Crops the picture at the path in the extra "image" to its centred square and shows it. Confirm
 * saves the square, SIZE pixels a side, as a JPEG in the cache folder and returns RESULT_OK with
 * that file's path in the extra "image" (PictureOpration.dealCutPic reads it); cancel, or a
 * picture that cannot be read or saved, returns RESULT_CANCELED.
 */
public class CutActivity extends BaseActivity implements View.OnClickListener {
    private static final int SIZE = 300;
    private Bitmap cutBitmap;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cut);
        cutBitmap = cut(getIntent().getStringExtra("image"));
        if (cutBitmap == null) {
            setResult(RESULT_CANCELED);
            finish();
            return;
        }
        ((ImageView) findViewById(R.id.ivCutPreview)).setImageBitmap(cutBitmap);
        findViewById(R.id.btnCutCancel).setOnClickListener(this);
        findViewById(R.id.btnCutConfirm).setOnClickListener(this);
    }

    private static Bitmap cut(String path) {
        if (path == null) {
            return null;
        }
        // Decode at no less than twice the output size, to spare memory on camera pictures.
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        options.inSampleSize = 1;
        while (Math.min(options.outWidth, options.outHeight) / (options.inSampleSize * 2) >= SIZE * 2) {
            options.inSampleSize *= 2;
        }
        options.inJustDecodeBounds = false;
        Bitmap bitmap = BitmapFactory.decodeFile(path, options);
        if (bitmap == null) {
            return null;
        }
        int side = Math.min(bitmap.getWidth(), bitmap.getHeight());
        Bitmap square = Bitmap.createBitmap(bitmap, (bitmap.getWidth() - side) / 2, (bitmap.getHeight() - side) / 2, side, side);
        return Bitmap.createScaledBitmap(square, SIZE, SIZE, true);
    }

    @Override
    public void onClick(View v) {
        setResult(RESULT_CANCELED);
        if (v.getId() == R.id.btnCutConfirm) {
            try {
                File file = PictureOpration.saveBitmap(new File(getCacheDir(), "cut_image.jpg").getAbsolutePath(), cutBitmap);
                setResult(RESULT_OK, new Intent().putExtra("image", file.getAbsolutePath()));
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        finish();
    }
}
