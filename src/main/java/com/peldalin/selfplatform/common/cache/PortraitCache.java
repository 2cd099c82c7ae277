/*
 * Stores and loads portrait bitmaps as JPEG files in a "portrait" folder under the app's private
 * files directory, one file per key. The constructor creates the folder if needed; put writes a
 * file named after the key's hash code and get decodes the file at that same name, so two keys
 * with equal hash codes share one file.
 */
package com.peldalin.selfplatform.common.cache;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class PortraitCache {

    private Context mContext;
    private String pathPortrait;
    private File mDirectory;

    public PortraitCache(Context context) {
        mContext = context;
        pathPortrait = mContext.getFilesDir() + "/portrait/";
        mDirectory = new File(pathPortrait);
        if(!mDirectory.exists()){
        	mDirectory.mkdir();
        }
    }

    /**
     * data must be a Bitmap or null; a null bitmap still leaves a freshly created empty file,
     * which get then decodes to null.
     */
    public <T> void put(String key, T data) {
        File fullPath = new File(mDirectory, String.valueOf(key.hashCode()));
        if (fullPath.exists())
            fullPath.delete();

        FileOutputStream fos = null;
        try {
            fullPath.createNewFile();
            Bitmap bmPortrait = (Bitmap) data;

            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            if (bmPortrait != null) {

                // 75 is the JPEG quality, so the stored portrait is a lossy copy of the bitmap
                // passed in.
                bmPortrait.compress(Bitmap.CompressFormat.JPEG, 75, stream);
                byte[] byteArray = stream.toByteArray();

                fos = new FileOutputStream(fullPath);
                fos.write(byteArray);
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    public <T> T get(String key) {

        // Returns null when no file exists for the key or its contents cannot be decoded.
        return (T)BitmapFactory.decodeFile(pathPortrait + key.hashCode());
    }
}
