/*
 * Lets a user complete a profile with a portrait, birthday, gender and nickname, then upload it.
 * Four 0/1 flags record which of these fields are filled. The confirm button is enabled only when
 * all four are 1, and the nickname watcher, the gender listener and onWindowFocusChanged each
 * repeat that check. The portrait comes from the camera or the gallery, is cropped in CutActivity
 * and lands in the static portraitBitmap. Confirm copies gender and nickname into profile and
 * posts it together with the portrait file.
 */
package com.app.ehang.copter.activitys;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.app.ehang.copter.R;
import com.app.ehang.copter.activitys.base.BaseActivity;
import com.app.ehang.copter.app.App;
import com.app.ehang.copter.bean.ProfileBean;
import com.app.ehang.copter.bean.UserBean;
import com.app.ehang.copter.dialog.ChangeBirthDialog;
import com.app.ehang.copter.utils.AuthCodeUtil;
import com.app.ehang.copter.utils.CopterUtil;
import com.app.ehang.copter.utils.PictureOpration;
import com.app.ehang.copter.utils.PropertiesUtils;
import com.app.ehang.copter.utils.StringUtil;
import com.app.ehang.copter.utils.ToastUtil;
import com.app.ehang.copter.utils.VoiceUtil;
import com.app.ehang.copter.utils.cutview.CutActivity;
import com.app.ehang.copter.utils.file.ConfigFile;
import com.app.ehang.copter.utils.http.EhHttpUtils;
import com.app.ehang.copter.utils.http.HttpCallback;
import com.google.gson.Gson;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;

import java.io.File;
import java.io.IOException;

/**
 * 完善用户信息界面
 */

public class UploadUserInfoActivity extends BaseActivity {

    /**
     * Fixed file the camera writes its photo to. Its absolute path is passed on to the crop
     * screen.
     */
    private final static File PHOTO_FILE = new File(ConfigFile.CONFIG_SD_PATH, "portraitPhoto.jpg");
    /**
     * Static, so one value is shared by all instances of this activity within the process. Only
     * takePhoto sets it, and it is checked when the camera returns.
     */
    private static Uri imageUri;

    /**
     * Static cropped portrait. When it is non-null, updateProfileInfo saves it to a file and sends
     * it as "ico".
     */
    private static Bitmap portraitBitmap;

    @ViewInject(R.id.ivPortrait)
    private ImageView ivPortrait;

    @ViewInject(R.id.birthday)
    private TextView birthday;

    @ViewInject(R.id.rbGender)
    private RadioGroup rbGender;

    @ViewInject(R.id.btnConfirmReg)
    private Button btnConfirmReg;

    @ViewInject(R.id.nickName)
    private EditText nickName;

    /**
     * Each flag is 0 until its field is filled and 1 after that. Only nickFlag can drop back to 0,
     * when the nickname becomes shorter than two characters.
     */
    private int portraitFlag = 0, birthdayFlag = 0, radioFlag = 0, nickFlag = 0;

    /**
     * The profile being edited. The birthday picker or editProfile may create it locally, or
     * getProfileInfo may replace it with the server copy.
     */
    private ProfileBean profile;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_upload_user_info);
        ViewUtils.inject(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume, including returns from the camera, gallery and crop screens, so
        // the profile is fetched again each time.
        getProfileInfo();

        nickName.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

                // Two characters is the minimum: "a" keeps nickFlag at 0, and "ab" sets it to 1.
                if (nickName.getText().length() >= 2) {
                    nickFlag = 1;
                } else {
                    nickFlag = 0;
                }


                if (portraitFlag == 1 && birthdayFlag == 1 && radioFlag == 1 && nickFlag == 1) {
                    btnConfirmReg.setEnabled(true);
                } else {
                    btnConfirmReg.setEnabled(false);
                }

            }

            @Override
            public void afterTextChanged(Editable editable) {
            }
        });
        rbGender.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup radioGroup, int i) {
                // Checking either option counts as a choice, and the flag never returns to 0.
                radioFlag = 1;
                if (portraitFlag == 1 && birthdayFlag == 1 && radioFlag == 1 && nickFlag == 1) {
                    btnConfirmReg.setEnabled(true);
                } else {
                    btnConfirmReg.setEnabled(false);
                }
            }
        });
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Focus comes back when the portrait dialog or crop screen closes. That is when a
        // portraitFlag set in onActivityResult reaches the button.
        if (portraitFlag == 1 && birthdayFlag == 1 && radioFlag == 1 && nickFlag == 1) {
            btnConfirmReg.setEnabled(true);
        } else {
            btnConfirmReg.setEnabled(false);
        }
    }

    @OnClick({R.id.ivPortrait, R.id.birthday, R.id.btnConfirmReg})
    @Override
    public void OnClickEvent(View view) {
        switch (view.getId()) {
            case R.id.ivPortrait:
                showChoosePortraitDialog();
                break;
            case R.id.birthday:
                birthdayWheel();
                break;
            case R.id.btnConfirmReg:
                editProfile();
                break;
        }
    }

    /**
     * 生日选择器
     */
    private void birthdayWheel() {
        ChangeBirthDialog mChangeBirthDialog = new ChangeBirthDialog(this);
        // This only sets the wheel's starting position; the chosen date comes from the listener.
        mChangeBirthDialog.setDate(2016, 1, 29);
        mChangeBirthDialog.show();
        mChangeBirthDialog.setBirthdayListener(new ChangeBirthDialog.OnBirthListener() {
            @Override
            public void onClick(String year, String month, String day) {
                // Only year and month are kept and the day is dropped, so year Y and month M
                // become the text "Y-M".
                birthday.setText(year + "-" + month);
                birthdayFlag = 1;

                String bir = new String(year + "-" + month);

                // The picker may run before the server profile arrives, so a local bean is
                // created. getProfileInfo then copies the picked birthday onto the fetched bean.
                if (profile == null)
                    profile = new ProfileBean();
                profile.birthday = bir;

            }
        });
    }


    /**
     * 获取完善信息内容
     */
    private void getProfileInfo() {


        UserBean userBean = UserBean.getUser();

        if (userBean != null) {
            EhHttpUtils.post(PropertiesUtils.GET_PROFILE.value(), new HttpCallback() {


                @Override
                public void onSuccess(String result) {
                    // A body of "-2" means the server has no such user. Only a toast is shown, and
                    // profile is left as it is.
                    String temp = "-2";

                    if (result.equals(temp)) {
                        ToastUtil.showLongToast(UploadUserInfoActivity.this, getResources().getString(R.string.haveNotThisUser));


                    } else {
                        try {
                            ProfileBean fetched = new Gson().fromJson(result, ProfileBean.class);
                            // Keep a birthday the user already picked on this screen.
                            if (fetched != null && profile != null && birthdayFlag == 1)
                                fetched.birthday = profile.birthday;
                            profile = fetched;
                        } catch (Exception e) {
                            e.printStackTrace();
                            // On a parse failure, profile stays as it was.
                            return;
                        }


                    }

                }

                // Network failures do nothing, so the screen keeps whatever profile it already
                // had.
                @Override
                public void onFailure(HttpException exception, String message) {

                }
            }, UserBean.getUser().getSimpleId(), VoiceUtil.getInstance().getChineseCode());
        }


    }

    /**
     * 编辑完善信息
     */
    private void editProfile() {
        if (profile == null)
            profile = new ProfileBean();

        // rbFemale maps to 1. Any other choice, including none, maps to 0 (male).
        profile.sex = rbGender.getCheckedRadioButtonId() == R.id.rbFemale ? 1 : 0;
        // The raw text is stored, and the blank check below decides whether the upload goes ahead.
        profile.nick = nickName.getText().toString();

        if (StringUtil.isBlank(profile.nick)) {
            ToastUtil.showLongToast(getApplicationContext(), getString(R.string.nick_name_can_not_be_empty_text));
        } else {
            // The progress dialog is dismissed in both the success and failure callbacks of the
            // upload.
            showProgressDialog(getResources().getString(R.string.uploading));
            updateProfileInfo(profile);
        }
    }

    /**
     * 选择照片弹出框
     */
    private void showChoosePortraitDialog() {
        final AlertDialog ad = new AlertDialog.Builder(this).create();
        // The dialog is shown before its window content is replaced. The buttons are looked up
        // only after setContentView because they exist only in the dialog_select_picture layout.
        ad.show();
        Window window = ad.getWindow();
        window.setContentView(R.layout.dialog_select_picture);
        ImageButton ibCamera = (ImageButton) window.findViewById(R.id.ibCamera);
        ImageButton ibPicture = (ImageButton) window.findViewById(R.id.ibPicture);

        ibCamera.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                takePhoto();
                ad.dismiss();
            }
        });

        ibPicture.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                //打开相册，选择照片
                pickImage();
                ad.dismiss();
            }
        });

    }

    /**
     * 打开相册
     */
    private void pickImage() {
        Intent i = new Intent(Intent.ACTION_PICK,
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        // Request code 1000 marks a gallery result in onActivityResult.
        startActivityForResult(i, 1000);
    }

    /**
     * 拍照
     */
    private void takePhoto() {
        imageUri = Uri.fromFile(PHOTO_FILE);
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
        // Request code 1002. The camera writes into PHOTO_FILE through EXTRA_OUTPUT, so
        // onActivityResult takes the image from that file, not from the returned Intent.
        startActivityForResult(intent, 1002);
    }


    /**
     * 上传完善的用户信息
     *
     * @param bean userInfo
     */
    private void updateProfileInfo(ProfileBean bean) {
        // AuthCodeUtil folds the user id, gender as a number string and birthday into one value.
        // It is sent under the parameter name held in the params_keys resource; with sex 1 the
        // second argument is "1".
        String code = AuthCodeUtil.authCode(UserBean.getUser().getSimpleId(), String.valueOf(bean.sex), bean.birthday);

        RequestParams params = new RequestParams();
        params.addBodyParameter(App.getInstance()
                .getString(R.string.params_keys), code);
        params.addBodyParameter("nick", bean.nick);
        params.addBodyParameter("loc", bean.location);
        if (portraitBitmap != null) {
            File file = null;
            try {
                // The bitmap is written to portrait.jpg in the app's private files directory. If
                // that throws, the profile is still uploaded without an image.
                file = PictureOpration.saveBitmap(new File(getFilesDir(), "portrait.jpg").getAbsolutePath(), portraitBitmap);
                params.addBodyParameter("ico", file);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        EhHttpUtils.post(PropertiesUtils.UPDATE_PROFILE.value(), params, new HttpCallback() {
            @Override
            public void onSuccess(String t) {
                dismissProgressDialog();
                // Only a body of "1" counts as success and gets a toast; any other body just
                // closes the dialog.
                if (t.equals("1")) {
                    ToastUtil.showLongToast(getApplicationContext(), getResources().getString(R.string.modifySuccess));
                }
            }

            @Override
            public void onFailure(HttpException exception, String strMsg) {
                ToastUtil.showLongToast(getApplicationContext(), getResources().getString(R.string.uploadFailure));
                dismissProgressDialog();
            }

            @Override
            public void onStart() {

            }
        });

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled or failed results are ignored, and the flags stay unchanged.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                // 拍照返回
                case 1002:
                    // imageUri is non-null only after takePhoto has run in this process.
                    if (null != imageUri) {
                        Intent intent = new Intent(this, CutActivity.class);
                        intent.putExtra("image", PHOTO_FILE.getAbsolutePath());
                        startActivityForResult(intent, 1001);
                    }
                    break;
                // 相册返回
                case 1000:
                    if (null != data) {
                        Uri selectedImage = data.getData();
                        // The gallery returns a content Uri, which CopterUtil turns into a path.
                        // CutActivity receives that path under "image", the same as in the camera
                        // branch.
                        String picturePath = CopterUtil.newInstance().getUriPath(selectedImage);
                        Intent intent = new Intent(this, CutActivity.class);
                        intent.putExtra("image", picturePath);
                        startActivityForResult(intent, 1001);

                    }
                    break;
                // 裁剪返回
                case 1001:
                    // Request code 1001 is the crop result from either source.
                    if (null != data) {
                        portraitBitmap = PictureOpration.dealCutPic(this, data);
                        if (portraitBitmap != null && ivPortrait != null) {

                            ivPortrait.setImageBitmap(portraitBitmap);
                        }
                    }
                    // portraitFlag is set for any successful crop return, even one with no data or
                    // no bitmap.
                    portraitFlag = 1;
                    break;
                default:
                    break;
            }
        }
    }
}
