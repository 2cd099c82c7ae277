/*
 * Sets up the body-fat-scale profile for one family member and stores it as a T_WristBandUser. The
 * member comes from the FatscaleUserFragment extra; without that extra it falls back to the
 * current family account, and mIsFromFragment records which case applies. The screen shows the
 * member's name, a cached portrait and any stored height. Tapping the portrait picks a new one,
 * either from the camera followed by a crop or from the gallery, and onActivityResult shows the
 * result and caches it. onClick validates the form, saves the record, returns it to the caller and
 * posts it on EventBus. When the screen was not opened from the fragment, it also continues to
 * FatScaleCollectActivity.
 */
package com.peldalin.selfplatform.ui.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.peldalin.phr.fssdwrmyy.R;
import com.peldalin.selfplatform.GlobalSettings;
import com.peldalin.selfplatform.common.cache.PortraitCache;
import com.peldalin.selfplatform.db.T_WristBandUser;
import com.peldalin.selfplatform.db.gen.T_Phr_BaseInfo;
import com.peldalin.selfplatform.db.wrapper.ExDBController;
import com.peldalin.selfplatform.db.wrapper.ExDBHelper;
import com.peldalin.selfplatform.module.net.bluetooth.fatscale.FatscaleUserFragment;
import com.peldalin.selfplatform.ui.base.BaseActivity;
import com.peldalin.selfplatform.ui.view.CircleImageView;

import de.greenrobot.event.EventBus;

import java.io.File;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

// 配置使用者信息
public class FatScaleConfigActivity extends BaseActivity {

    private PortraitCache   mPortraitCache;
    private EditText        mEtHeight;
    private TextView        mTvUserName;
    private CircleImageView mPortraitView;

    private T_Phr_BaseInfo mMember;
    private boolean mIsFromFragment = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_fat_scale_config);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        
        addHomeButton();
        
        initViews();
        initEvents();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }


    @Override
    protected void initViews() {
        mTvUserName = (TextView) findViewById(R.id.wb_config_user);
        mEtHeight = (EditText) findViewById(R.id.wb_config_height);
        mPortraitView = (CircleImageView) findViewById(R.id.fat_scale_config_portait);

        mMember = (T_Phr_BaseInfo) getIntent().getSerializableExtra(FatscaleUserFragment.KEY_FAMILY_INFO);

        if (mMember == null) {
            mMember = GlobalSettings.INSTANCE.getCurrentFamilyAccount();
        }
        else {
            mIsFromFragment = true;
        }

        mTvUserName.setText(mMember.getName());

        mPortraitCache = new PortraitCache(this);
        // Portraits are keyed by the member's EhrID, the same key savePortrait writes under.
        Bitmap bitmap = (Bitmap) mPortraitCache.get(mMember.getEhrID());
        if (bitmap != null) {
            mPortraitView.setImageBitmap(bitmap);
        }

        // 设置默认身高
        try {
            // Prefills the height from the stored profile. Any database error is printed and
            // ignored, which leaves the field empty.
            T_WristBandUser wbUser = ExDBHelper.getSingleInstance().getWristBandUser(mMember.getEhrID());
            if (wbUser != null && wbUser.getHeight() != null) {
                mEtHeight.setText(wbUser.getHeight() + "");
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 按用户Id缓存头像
     * @param photo
     */
    private void savePortrait(Bitmap photo) {
        mPortraitCache.put(mMember.getEhrID(), photo);
    }

    /**
     * Camera capture target, shared between the dialog handler that starts the capture and
     * onActivityResult, which passes outputFileUri to the crop step.
     */
    File     file;
    Uri      outputFileUri;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        Bundle extras = null;
        switch (requestCode) {
            // Request 0 means the camera has written the full photo to outputFileUri. That file is
            // then sent to the crop activity as request 1, giving a 200x200 square returned inline
            // as "data".
            case 0:
                if (resultCode == RESULT_OK) {
                    Intent photoPickerIntent = new Intent("com.android.camera.action.CROP");
                    photoPickerIntent.setDataAndType(outputFileUri, "image/*");
                    photoPickerIntent.putExtra("crop", "true");
                    photoPickerIntent.putExtra("outputX", 200);
                    photoPickerIntent.putExtra("outputY", 200);
                    photoPickerIntent.putExtra("aspectX", 1);
                    photoPickerIntent.putExtra("aspectY", 1);
                    photoPickerIntent.putExtra("scale", true);
                    photoPickerIntent.putExtra("return-data", true);
                    photoPickerIntent.putExtra("noFaceDetection", true);
                    startActivityForResult(photoPickerIntent, 1);
                }
                break;
            // Request 1 covers both the crop after a camera shot and the gallery pick with
            // cropping, since both ask for return-data. Cancelled results leave extras null, so
            // the portrait is left unchanged.
            case 1:
                if (resultCode == RESULT_OK) {
                    extras = data.getExtras();
                }
                break;
            default:
                break;
        }

        if (extras != null) {
            Bitmap photo = extras.getParcelable("data");
            mPortraitView.setImageBitmap(photo);
            //存储头像图片
            savePortrait(photo);
        }
    }

    @Override
    protected void initEvents() {
        mPortraitView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String[] items = new String[]{"拍 摄", "从手机相册中选择"};
                // 创建对话框构建器
                AlertDialog.Builder builder = new AlertDialog.Builder(FatScaleConfigActivity.this).setTitle("图片")
                        .setItems(items, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                if (which == 0) {
                                    // The previous capture file is deleted before the same
                                    // test.jpg path in external storage is reused.
                                    if (file != null) {
                                        file.delete();
                                    }
                                    file = new File(Environment.getExternalStorageDirectory(), "test.jpg");
                                    outputFileUri = Uri.fromFile(file);
                                    Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                                    intent.putExtra(MediaStore.EXTRA_OUTPUT, outputFileUri);
                                    startActivityForResult(intent, 0);
                                }
                                else {
                                    Intent photoPickerIntent = new Intent(Intent.ACTION_PICK,
                                            MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                                    photoPickerIntent.setType("image/*");
                                    photoPickerIntent.putExtra("crop", "true");
                                    photoPickerIntent.putExtra("outputX", 200);
                                    photoPickerIntent.putExtra("outputY", 200);
                                    photoPickerIntent.putExtra("aspectX", 1);
                                    photoPickerIntent.putExtra("aspectY", 1);
                                    photoPickerIntent.putExtra("scale", true);
                                    photoPickerIntent.putExtra("return-data", true);
                                    photoPickerIntent.putExtra("noFaceDetection", true);
                                    startActivityForResult(photoPickerIntent, 1);
                                }
                            }
                        });
                builder.show();
            }
        });
    }

    //删除临时文件
    private void clearTempFile() {
        if (file != null) {
            file.delete();
        }
    }

    public void onClick(View v) {
       
        if(validate()) {
            // 保存到数据库
            T_WristBandUser wbUser = new T_WristBandUser();
            wbUser.setEhrID(mMember.getEhrID());
            wbUser.setSex(mMember.getSex());
            wbUser.setAge(computeAge(mMember.getBirthDay()));
            
          //目标直接设为0
            wbUser.setGoal(0);
            wbUser.setHeight(Integer.valueOf(mEtHeight.getText().toString()));
            wbUser.setWeight(0);
            
            boolean isSaved = ExDBController.INSTANCE.saveWristBandUser(wbUser);

            // 保存成功
            if (isSaved) {
                clearTempFile();
                // 不是从Fragment进入时，接着进入采集界面
                if(!mIsFromFragment) {
                    openActivity(FatScaleCollectActivity.class);
                }
               
                
                Intent i = new Intent();
                i.putExtra(T_WristBandUser.class.getSimpleName(), wbUser);
                setResult(RESULT_OK, i);
                
                finish(R.anim.zoom_enter, R.anim.zoom_exit);

                // bus user to change
                EventBus.getDefault().post(wbUser);

            } else {
                showToast("保存到数据库失败，请稍后再试！");
            }
        }
    }

    
    /**
     * Only the calendar years are subtracted, so a birthday later in the year still counts.
     * Someone born in December of year Y gets 24 in January of year Y+24. The caller must pass a
     * non-null birthday, which validate ensures before onClick gets here.
     */
    public int computeAge(Date birth) {
       
        GregorianCalendar cal = new GregorianCalendar();
        cal.setTimeInMillis(birth.getTime());
        
        GregorianCalendar now = new GregorianCalendar();
        return now.get(Calendar.YEAR) - cal.get(Calendar.YEAR);
    }
    
    /**
     * Checks the height is given and the member has a birthday. The height text is parsed with
     * Integer.valueOf in onClick.
     */
    public boolean validate() {
        boolean result = false;
        if (TextUtils.isEmpty(mEtHeight.getText())) {
            mEtHeight.setError("身高不能为空");
        }
        else if (mMember.getBirthDay() == null) {
            // the age comes from the birthday
            showToast("请先完善身份信息");
        }
        else {
            result = true;
        }
        return result;
    }

}
