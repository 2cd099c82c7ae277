/*
 * Lets the user set a portrait for an EHR id by taking a photo or choosing one from the gallery,
 * and stores it in PortraitCache under that id. onClick shows a two-choice dialog and launches the
 * camera with request code 0 or a picker with request code 1; the hosting activity must forward
 * its onActivityResult here along with the ImageView to update. A camera result under code 0 is
 * passed on to a crop activity under code 1, so both paths end in the code 1 branch, which shows
 * and caches the bitmap. getImage reads the cached portrait and falls back to a built-in drawable.
 */
package com.peldalin.selfplatform.common.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ImageView;

import com.peldalin.phr.fssdwrmyy.R;
import com.peldalin.selfplatform.common.cache.PortraitCache;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

public class PickImage implements View.OnClickListener {
    private Activity mActivity;

    /**
     * The capture file and its Uri are kept between onClick and onActivityResult, because the crop
     * step for request code 0 needs the Uri of the photo just taken.
     */
    private File file;
    private Uri outputFileUri;
    private PortraitCache mPortraitCache;
    private String mEhrId;

    public PickImage(Activity activity, String ehrId) {
        mActivity = activity;
        mEhrId = ehrId;
        mPortraitCache = new PortraitCache(mActivity.getApplicationContext());
    }

    /**
     * mEhrId is the cache key, so changing it with setEhrId switches which portrait is read and
     * written.
     */
    public Bitmap getImage() {
        Bitmap bitMap = (Bitmap) mPortraitCache.get(mEhrId);

        if (bitMap == null) {
            bitMap = BitmapFactory.decodeResource(mActivity.getResources(),
                    R.drawable.ic_portrait);
        }
        return bitMap;
    }

    public void setEhrId(String ehrId) {
        mEhrId = ehrId;
    }

    @Override
    public void onClick(View v) {
        String[] items = { "拍 摄", "从手机相册中选择" };
        new AlertDialog.Builder(
                mActivity)
                .setTitle("图片")
                .setItems(items, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        if (which == 0) { // 拍摄

                            // Any earlier capture file is deleted first; the new one is always
                            // named test.jpg in the external storage root.
                            if (file != null) {
                                file.delete();//this deletes any existing file
                            }
                            
                            file = new File(
                                    Environment.getExternalStorageDirectory(),
                                    "test.jpg");
                            outputFileUri = Uri.fromFile(file);
                            
                            Intent intent = new Intent(
                                    MediaStore.ACTION_IMAGE_CAPTURE);
                            intent.putExtra(MediaStore.EXTRA_OUTPUT,
                                    outputFileUri);

                            mActivity.startActivityForResult(intent, 0);
                        } else {// 从相册
                            Intent intent;
                            // Up to API 19 the picker uses ACTION_PICK on the media store; later
                            // levels use ACTION_GET_CONTENT, whose returned Uri is decoded in
                            // onActivityResult.
                            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT) {
                                intent = new Intent(
                                        Intent.ACTION_PICK,
                                        android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                            } else {
                                intent = new Intent(Intent.ACTION_GET_CONTENT);
                            }

                          intent.setType("image/*");
                          
                          // These extras ask for a square 200 by 200 crop returned inline as a
                          // "data" bitmap.
                          intent.putExtra("crop", "true");
                          intent.putExtra("outputX", 200);
                          intent.putExtra("outputY", 200);
                          intent.putExtra("aspectX", 1);
                          intent.putExtra("aspectY", 1);
                          intent.putExtra("scale", true);
                          // 剪裁后返回数据
                          intent.putExtra("return-data", true);
                          intent.putExtra("noFaceDetection", true); // 取消人脸识别

                            mActivity.startActivityForResult(intent, 1);
                        }
                    }
                }).show();
    }

    public void onActivityResult(ImageView imageView, int requestCode, int resultCode,
            Intent data) {

        Bundle extras = null;

        switch (requestCode) {
        case 0:
            if (resultCode == Activity.RESULT_OK) {
                // The photo just taken is handed to the system crop action with the same square
                // crop extras, and its result comes back under request code 1.
                Intent intent = new Intent("com.android.camera.action.CROP");
                intent.setDataAndType(outputFileUri, "image/*");

                intent.putExtra("crop", "true");
                intent.putExtra("outputX", 200);
                intent.putExtra("outputY", 200);
                intent.putExtra("aspectX", 1);
                intent.putExtra("aspectY", 1);
                intent.putExtra("scale", true);
                // 剪裁后返回数据
                intent.putExtra("return-data", true);
                intent.putExtra("noFaceDetection", true); // 取消人脸识别

                mActivity.startActivityForResult(intent, 1);
                
            }
            break;
        case 1:
            // Above API 19 a picked Uri is decoded first (a crop of a photo carries none). A "data"
            // bitmap in the extras then replaces that image in both the view and the cache.
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT && resultCode == Activity.RESULT_OK && data.getData() != null) {
                handleGalleryResult(imageView, data);
            }
            
            if (resultCode == Activity.RESULT_OK) {
                extras = data.getExtras();
            }
            break;
        }

        // extras is set only for an OK result under request code 1, so cancelled results and the
        // code 0 branch leave the view and cache untouched here.
        if (extras != null) {
            Bitmap photo = (Bitmap) extras.getParcelable("data");
            imageView.setImageBitmap(photo);
            savePortrait(photo);
        }
    }

    private void savePortrait(Bitmap photo) {
        mPortraitCache.put(mEhrId, photo);
    }

    /*
     * For API levels above 19
     */
    private void handleGalleryResult(ImageView imageView, Intent data) {

        // Decodes the full image behind the returned Uri through the content resolver; an
        // IOException while opening or closing the stream is printed and leaves the view
        // unchanged.
        Uri selectedImage = data.getData();
        InputStream inputStream;
        try {
            inputStream = mActivity.getContentResolver().openInputStream(selectedImage);
            Bitmap photo = BitmapFactory.decodeStream(inputStream);
            inputStream.close();
            imageView.setImageBitmap(photo);
            savePortrait(photo);

        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
