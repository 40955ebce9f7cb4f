/*
 * Shows the signed-in user's profile as a list and lets each row open an editor: camera or gallery
 * then a cropper for the portrait, separate activities for nickname and signature, and wheel
 * dialogs or a country picker for gender, place and birthday. Edits are written straight into the
 * shared MineFragment.profile, and an UPDATE_PROFILE event is posted. When onEventMainThread
 * receives that event, it checks the network and calls updateProfileInfo, which posts the fields,
 * and any cropped portrait, to the server. On a "1" reply, serProfileList rebuilds the rows from
 * the profile and saves it locally. After a photo change, the profile is also fetched again from
 * the server.
 */
package com.app.ehang.copter.activitys;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;

import com.app.ehang.copter.R;
import com.app.ehang.copter.activitys.NewHome.home.MineFragment;
import com.app.ehang.copter.activitys.NewHome.home.functions.countrys.CountryActivity;
import com.app.ehang.copter.activitys.base.BaseActivity;
import com.app.ehang.copter.adapter.PropertiesAdapter;
import com.app.ehang.copter.app.App;
import com.app.ehang.copter.bean.ActionBarBean;
import com.app.ehang.copter.bean.ListItem;
import com.app.ehang.copter.bean.ProfileBean;
import com.app.ehang.copter.bean.UserBean;
import com.app.ehang.copter.dialog.ChangeAddressDialog;
import com.app.ehang.copter.dialog.ChangeBirthDialog;
import com.app.ehang.copter.dialog.ChangeGenderDialog;
import com.app.ehang.copter.event.EventType;
import com.app.ehang.copter.event.MessageEvent;
import com.app.ehang.copter.utils.AuthCodeUtil;
import com.app.ehang.copter.utils.CopterUtil;
import com.app.ehang.copter.utils.NetworkUtils;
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
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;

import de.greenrobot.event.EventBus;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

/**
 * The list rows, portrait view, camera Uri and cropped bitmap are static, so any other instance of
 * this screen in the same process shares them. The adapter and photoChangeFlag belong to each
 * instance.
 */
public class EditProfileActivity extends BaseActivity {

    /**
     * Stays null unless onCreate found a profile and built the rows; onDestroy uses that to know
     * whether items holds a portrait row.
     */
    private PropertiesAdapter adapter;
    private ListView listView;
    /**
     * In the 1001 result case this view gets the cropped bitmap only when it is non-null; while it
     * is null that step is skipped.
     */
    private static ImageView ivEditPortrait;
    /**
     * Holds ListItem rows: index 0 is a blank spacer, and indices 1 to 6 are portrait, nickname,
     * gender, place, birthday and signature. The click positions in onCreate and the set() calls
     * in serProfileList both depend on this order.
     */
    private static ArrayList items;
    /**
     * The camera writes its photo to this file through EXTRA_OUTPUT, and the same path is then
     * handed to the cropper.
     */
    private static final File PHOTO_FILE = new File(ConfigFile.CONFIG_SD_PATH, "portraitPhoto.jpg");
    /**
     * Set by takePhoto; the 1002 result case goes on to the cropper only when it is non-null.
     */
    private static Uri imageUri;
    /**
     * The cropped portrait; when non-null, updateProfileInfo saves it to a file and uploads it as
     * "ico". Nothing here resets it after a successful upload, so later updates in the same
     * process send it again.
     */
    private static Bitmap portraitBitmap;
    /**
     * Set as soon as the camera or gallery is launched. On a successful update it makes the
     * success path also refetch the profile from the server, and then it is reset.
     */
    private boolean photoChangeFlag = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_profile);
        final ActionBarBean actionBarBean = ActionBarBean.build()
                .setTitle(getString(R.string.edit_profile))
                .setLeftButton(R.drawable.back_icon)
                .setLeftButtonClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        finish();
                    }
                });
        initActionBar(actionBarBean);

        // Falls back to the locally stored profile when the shared one is still null. If both are
        // null, no rows are built and the list stays empty.
        if (MineFragment.profile == null)
            MineFragment.profile = ProfileBean.getProfile();

        if (MineFragment.profile != null) {
            String sex;
            // A sex of 1 shows as female and any other value as male; serProfileList and
            // WheelDialog use the same mapping.
            if (1 == MineFragment.profile.sex) {
                sex = getString(R.string.female);//女
            } else
                sex = getString(R.string.male);//男

            String location = MineFragment.profile.location;


            listView = (ListView) findViewById(R.id.editProfileList);
            items = new ArrayList();

            final ListItem blank = new ListItem();
            blank.setType(0).setLeftText("");
            items.add(blank);

            final ListItem item1 = new ListItem();
            // Relative portrait paths get the portrait base URL prefixed, while absolute http or
            // https URLs are used as they are; for example, "a.jpg" becomes the base URL followed
            // by "a.jpg".
            String ico = MineFragment.profile.ico;
            if (!ico.startsWith("http://") && !ico.startsWith("https://"))
                ico = PropertiesUtils.PORTRAIT_BASE_URL.value() + ico;
            // Tapping the image opens a full preview, while tapping the row itself (position 1)
            // opens the camera or gallery chooser.
            item1.setLeftText(getResources().getString(R.string.my_portrait)).setRightImageUrl(ico).setShowRightArrow(true).setRightImageOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    portraitPreviewDialog();
                }
            });
            items.add(item1);

            final ListItem item2 = new ListItem();
            item2.setLeftText(getResources().getString(R.string.nick_name)).setShowRightArrow(true).setRightText(MineFragment.profile.nick);
            items.add(item2);
            final ListItem item3 = new ListItem();
            item3.setLeftText(getResources().getString(R.string.gender)).setShowRightArrow(true).setRightText(sex);
            items.add(item3);

            final ListItem item4 = new ListItem();
            item4.setLeftText(getResources().getString(R.string.position)).setShowRightArrow(true);
            // These three rows read ProfileBean.getProfile() again rather than
            // MineFragment.profile. Place and birthday show a placeholder when blank, and the
            // signature shows one only when it is exactly empty.
            if (StringUtil.isBlank(ProfileBean.getProfile().location))
                item4.setRightText(getResources().getString(R.string.no_location));
            else
                item4.setRightText(ProfileBean.getProfile().location);
            items.add(item4);

            final ListItem item5 = new ListItem();
            item5.setLeftText(getResources().getString(R.string.birthday)).setShowRightArrow(true);
            if (StringUtil.isBlank(ProfileBean.getProfile().birthday))
                item5.setRightText(getResources().getString(R.string.no_birthday));
            else
                item5.setRightText(ProfileBean.getProfile().birthday);
            items.add(item5);

            final ListItem item6 = new ListItem();
            item6.setLeftText(getResources().getString(R.string.signature)).setShowRightArrow(true);
            if (ProfileBean.getProfile().sign.equals(""))
                item6.setRightText(getResources().getString(R.string.no_sign));
            else
                item6.setRightText(ProfileBean.getProfile().sign);
            items.add(item6);

            adapter = new PropertiesAdapter(items, getApplicationContext());
            listView.setAdapter(adapter);
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                    // Positions count the spacer as 0, so each value here must match the index at
                    // which its row was added above.
                    if (position == 1) {
                        showChoosePortraitDialog();
                    }
                    if (position == 2) {
                        startActivity(new Intent(EditProfileActivity.this, EditNickActivity.class));
                    }
                    if (position == 3) {
                        WheelDialog();
                    }
                    if (position == 4) {

                        // Chinese-language users get the province and city wheel; all others pick
                        // a country, which comes back through request code 1003.
                        if(VoiceUtil.getInstance().isChinese())
                        {
                            PlaceWheelDialog();
                        }
                        else
                        {
                            Intent intent=new Intent(EditProfileActivity.this,CountryActivity.class);
                            EditProfileActivity.this.startActivityForResult(intent,1003);
                        }




                    }
                    if (position == 5) {
                        BirthdayWheelDialog();
                    }
                    if (position == 6) {
                        startActivity(new Intent(EditProfileActivity.this, EditSignActivity.class));
                    }
                }
            });
        }
    }

    /**
     * Shows a default male picture for sex 0 and a female one otherwise when ico is empty.
     * Otherwise it loads the portrait from a URL built the same way as the list row.
     */
    private void portraitPreviewDialog() {
        final Dialog dialog = new Dialog(this, R.style.myDialog);
        dialog.show();
        Window window = dialog.getWindow();
        window.setContentView(R.layout.dialog_portrait_preview);
        ImageView pre_portrait = (ImageView) window.findViewById(R.id.pre_portrait);
        if (MineFragment.profile.ico.equals("")) {
            if (0 == MineFragment.profile.sex) {
                pre_portrait.setImageResource(R.mipmap.icon_head_portrait_male);
            } else {
                pre_portrait.setImageResource(R.mipmap.icon_head_portrait_woman);
            }
        } else {
            String ico = MineFragment.profile.ico;
            if (!ico.startsWith("http://") && !ico.startsWith("https://"))
                ico = PropertiesUtils.PORTRAIT_BASE_URL.value() + ico;
            CopterUtil.newInstance().initBitmapUtils().display(pre_portrait, ico);
        }

    }

    /**
     * Replaces rows 1 to 6 with new items built only from MineFragment.profile and keeps the
     * spacer at 0. items must already hold seven entries, because set() throws
     * IndexOutOfBoundsException on a missing index. Every caller is a server success callback, so
     * the local save at the end follows an accepted change.
     */
    private void serProfileList() {


        ListItem item1 = new ListItem();
        String ico = MineFragment.profile.ico;
        if (!ico.startsWith("http://") && !ico.startsWith("https://"))
            ico = PropertiesUtils.PORTRAIT_BASE_URL.value() + ico;
        item1.setLeftText(getString(R.string.my_portrait)).setRightImageUrl(ico).setShowRightArrow(true).setRightImageOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                portraitPreviewDialog();
            }
        });
        items.set(1, item1);

        ListItem item2 = new ListItem();
        item2.setLeftText(getString(R.string.nick_name)).setShowRightArrow(true).setRightText(MineFragment.profile.nick);
        items.set(2, item2);

        ListItem item3 = new ListItem();
        item3.setLeftText(getString(R.string.gender)).setShowRightArrow(true);
        if (1 == MineFragment.profile.sex) {
            item3.setRightText(getString(R.string.female));//女
        } else
            item3.setRightText(getString(R.string.male));//男
        items.set(3, item3);

        ListItem item4 = new ListItem();
        item4.setLeftText(getString(R.string.position)).setShowRightArrow(true);
        // Blank checks here use equals(""), so a value of only spaces is shown as it is, unlike
        // onCreate's isBlank.
        if (MineFragment.profile.location.equals(""))
            item4.setRightText(getString(R.string.no_location));
        else
            item4.setRightText(MineFragment.profile.location);
        items.set(4, item4);

        ListItem item5 = new ListItem();
        // The birthday text is set first and is then replaced by the placeholder when it is empty.
        item5.setLeftText(getString(R.string.birthday)).setShowRightArrow(true).setRightText(MineFragment.profile.birthday);
        if (MineFragment.profile.birthday.equals(""))
            item5.setRightText(getString(R.string.no_birthday));
        items.set(5, item5);

        ListItem item6 = new ListItem();
        item6.setLeftText(getString(R.string.signature)).setShowRightArrow(true).setRightText(MineFragment.profile.sign);
        if (MineFragment.profile.sign.equals(""))
            item6.setRightText(getString(R.string.no_sign));
        items.set(6, item6);
        // Notifies once after all six replacements so the list redraws a single time.
        adapter.notifyDataSetChanged();
        ProfileBean.saveProfile(MineFragment.profile);
    }

    /**
     * Each button starts its intent first and then dismisses the chooser.
     */
    private void showChoosePortraitDialog() {
        final Dialog dialog = new Dialog(this, R.style.myDialog);
        dialog.show();
        Window window = dialog.getWindow();
        window.setContentView(R.layout.dialog_select_picture_new_version);
        final ImageView ibCamera = (ImageView) window.findViewById(R.id.ibCamera);
        final ImageView ibPicture = (ImageView) window.findViewById(R.id.ibPicture);
        ibCamera.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                takePhoto();
                dialog.dismiss();
            }
        });
        ibPicture.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pickImage();
                dialog.dismiss();
            }
        });
    }

    private void pickImage() {
        Intent i = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        startActivityForResult(i, 1000);
        // The flag is set when the picker opens, before any result arrives.
        photoChangeFlag = true;
    }

    /**
     * 拍照获取图片
     */
    private void takePhoto() {
        // The camera is given this file Uri as output, so the 1002 result case reads PHOTO_FILE
        // rather than the returned Intent.
        imageUri = Uri.fromFile(PHOTO_FILE);
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
        startActivityForResult(intent, 1002);
        photoChangeFlag = true;
    }

    /**
     * Preselects wheel item 0 for sex 0 and item 1 for any other value. The chosen label is
     * compared with the localized male string: a match stores 0, and anything else stores 1. Then
     * UPDATE_PROFILE is posted so the change is uploaded.
     */
    private void WheelDialog() {
        ChangeGenderDialog mChangeGenderDialog = new ChangeGenderDialog(this);
        if (0 == MineFragment.profile.sex)
            mChangeGenderDialog.setCurrentItem(0);
        else
            mChangeGenderDialog.setCurrentItem(1);
        mChangeGenderDialog.setGenderListener(new ChangeGenderDialog.OnGenderListener() {
            @Override
            public void onClick(String gender) {

                if (gender.equals(getResources().getString(R.string.male)))
                    MineFragment.profile.sex = 0;
                else
                    MineFragment.profile.sex = 1;
                MessageEvent mEvent = new MessageEvent();
                mEvent.setEventType(EventType.UPDATE_PROFILE);
                EventBus.getDefault().post(mEvent);
            }
        });
        mChangeGenderDialog.show();
    }

    /**
     * Location is stored as "province-city". An empty value starts the wheel on a fixed default
     * pair, "A-B" calls setAddress("A", "B"), and a value without a dash leaves the dialog's own
     * default.
     */
    private void PlaceWheelDialog() {
        ChangeAddressDialog mChangeAddressDialog = new ChangeAddressDialog(this);
        if (MineFragment.profile.location.equals(""))
            mChangeAddressDialog.setAddress("广东", "广州");
        else {
            String s3 = MineFragment.profile.location;
            if (s3.contains("-")) {
                String[] temp = s3.split("-");
                mChangeAddressDialog.setAddress(temp[0], temp[1]);
            }
        }
        mChangeAddressDialog.show();
        mChangeAddressDialog.setAddresskListener(new ChangeAddressDialog.OnAddressCListener() {
            @Override
            public void onClick(String province, String city) {
                String posi = province + "-" + city;
                // When the province name contains any of the listed region names, only the city is
                // stored. That value has no dash, so the next opening of this dialog skips
                // setAddress.
                if (province.contains("重庆") || province.contains("上海") || province.contains("天津") ||
                        province.contains("北京") || province.contains("香港") || province.contains("澳门") || province.contains("台湾"))
                    posi = city;
                MineFragment.profile.location = posi;
                MessageEvent mEvent = new MessageEvent();
                mEvent.setEventType(EventType.UPDATE_PROFILE);
                EventBus.getDefault().post(mEvent);
            }
        });
    }

    /**
     * The birthday is stored as "year-month". For "1995-7", characters 0 to 4 give year 1995 and
     * the rest after index 5 gives month 7. If parsing fails, the defaults of 1999 and 1 stay, or
     * only the month stays 1 if the year was already parsed. The day passed in is always 29.
     */
    private void BirthdayWheelDialog() {

        ChangeBirthDialog mChangeBirthDialog = new ChangeBirthDialog(this);
        if (MineFragment.profile.birthday.equals(""))
            mChangeBirthDialog.setDate(1990, 1, 29);
        else {
            int y = 1999, m = 1;
            try {
                y = Integer.parseInt(MineFragment.profile.birthday.substring(0, 4));
                m = Integer.parseInt(MineFragment.profile.birthday.substring(5, MineFragment.profile.birthday.length()));
            } catch (Exception e) {
            }
            mChangeBirthDialog.setDate(y, m, 29);
        }
        mChangeBirthDialog.show();
        mChangeBirthDialog.setBirthdayListener(new ChangeBirthDialog.OnBirthListener() {
            @Override
            public void onClick(String year, String month, String day) {
                // Only year and month are kept; the day argument is not stored.
                String birth = new String(year + "-" + month);
                MineFragment.profile.birthday = birth;
                MessageEvent mEvent = new MessageEvent();
                mEvent.setEventType(EventType.UPDATE_PROFILE);
                EventBus.getDefault().post(mEvent);
            }
        });
    }

    /**
     * Builds the auth code from the user's simple id, sex and birthday, and sends it under the key
     * named by a string resource. Sex and birthday reach the server only through this code, while
     * nick and loc are sent as plain fields.
     */
    private void updateProfileInfo(ProfileBean bean) {
        String code = AuthCodeUtil.authCode(UserBean.getUser().getSimpleId(),
                String.valueOf(bean.sex), bean.birthday);
        RequestParams params = new RequestParams();
        params.addBodyParameter(App.getInstance().getString(R.string.params_keys), code);
        params.addBodyParameter("nick", bean.nick);
        params.addBodyParameter("loc", bean.location);
        if (portraitBitmap != null) {
            try {
                // Writes the bitmap to portrait.jpg in the app's files directory. On IOException
                // the request still goes out, just without "ico".
                File file = PictureOpration.saveBitmap(new File(getFilesDir(), "portrait.jpg").getAbsolutePath(), portraitBitmap);
                params.addBodyParameter("ico", file);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        EhHttpUtils.post(PropertiesUtils.UPDATE_PROFILE.value(), params, new HttpCallback(){

            @Override
            public void onStart() {

            }

            @Override
            public void onSuccess(String result) {
                // The progress dialog closes on every reply. Only "1" counts as success; any other
                // reply leaves the list unchanged and shows no message.
                dismissProgressDialog();
                if (result.equals("1")) {
                    ToastUtil.showLongToast(EditProfileActivity.this, getResources().getString(R.string.modifySuccess));
                    // After a photo change, the list is rebuilt and saved from the local profile
                    // first. The server copy is then fetched so that the new ico path replaces it,
                    // and the list is rebuilt again.
                    if (photoChangeFlag) {
                        serProfileList();
                        getProfileInfoAndSetUi();
                        photoChangeFlag = false;
                    } else {
                        serProfileList();
                    }

                }
            }

            @Override
            public void onFailure(HttpException exception, String message) {
                ToastUtil.showLongToast(getApplicationContext(), getResources().getString(R.string.uploadFailure));
                dismissProgressDialog();

            }
        });
    }

    /**
     * Reloads the profile from local storage, which serProfileList has just saved, then asks the
     * server for the profile using the user's simple id and language code. A "-2" reply is
     * ignored. Otherwise the JSON replaces the shared profile and rebuilds the list, while a parse
     * error is printed and keeps the previous profile. A failed request is ignored.
     */
    private void getProfileInfoAndSetUi() {
        photoChangeFlag = false;
        final UserBean userBean = UserBean.getUser();
        MineFragment.profile = ProfileBean.getProfile();
        EhHttpUtils.post(PropertiesUtils.GET_PROFILE.value(), new HttpCallback() {
            @Override
            public void onStart() {

            }

            @Override
            public void onSuccess(String result) {
                if (!result.equals("-2")) {
                    try {
                        MineFragment.profile = new Gson().fromJson(result, ProfileBean.class);
                        serProfileList();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }

            @Override
            public void onFailure(HttpException exception, String message) {

            }
        }, userBean.getSimpleId(), VoiceUtil.getInstance().getChineseCode());

    }

    private void updateSign(ProfileBean bean) {
        // The auth code uses two empty strings in place of sex and birthday, and only the
        // signature is posted.
        String code = AuthCodeUtil.authCode(UserBean.getUser().getSimpleId(), "", "");
        RequestParams params = new RequestParams();
        params.addBodyParameter(App.getInstance().getString(R.string.params_keys), code);
        params.addBodyParameter("sign", bean.sign);
        EhHttpUtils.post(App.getInstance().getString(R.string.url_sign), params, new HttpCallback(){
            @Override
            public void onStart() {

            }

            @Override
            public void onSuccess(String result) {
                dismissProgressDialog();
                // A "1" reply rebuilds the list and saves the profile, and any other reply is
                // silent.
                if (result.equals("1")) {
                    ToastUtil.showLongToast(getApplicationContext(), getResources().getString(R.string.upload_successful));
                    serProfileList();
                }
            }

            @Override
            public void onFailure(HttpException exception, String message) {
                ToastUtil.showLongToast(getApplicationContext(), getResources().getString(R.string.uploadFailure));
                dismissProgressDialog();

            }
        });
    }

    /**
     * Only RESULT_OK is handled, so a cancelled step ends the chain. Gallery (1000) and camera
     * (1002) both lead to the cropper under 1001. That step loads the cropped bitmap and posts
     * UPDATE_PROFILE, and 1003 stores the chosen country.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case 1000://相册上传图片
                    if (data != null) {
                        Uri selectedImage = data.getData();
                        // Turns the gallery content Uri into a file path, because the cropper
                        // takes its input as a path extra named "image".
                        String picturePath = CopterUtil.newInstance().getUriPath(selectedImage);
                        Intent intent = new Intent(this, CutActivity.class);
                        intent.putExtra("image", picturePath);
                        startActivityForResult(intent, 1001);
                    }
                    break;
                case 1001://剪切的图片
                    if (data != null) {
                        portraitBitmap = PictureOpration.dealCutPic(this, data);
                        if (portraitBitmap != null && ivEditPortrait != null) {
                            ivEditPortrait.setImageBitmap(portraitBitmap);
                        }
                        // The event is posted even when the cropped bitmap is null, and in that
                        // case the update carries no "ico" file.
                        MessageEvent mEvent = new MessageEvent();
                        mEvent.setEventType(EventType.UPDATE_PROFILE);
                        EventBus.getDefault().post(mEvent);
                    }
                    break;
                case 1002://照相上传头像
                    if (imageUri != null) {
                        Intent intent = new Intent(this, CutActivity.class);
                        intent.putExtra("image", PHOTO_FILE.getAbsolutePath());
                        startActivityForResult(intent, 1001);
                    }
                    break;
                case 1003:
                    String country=data.getStringExtra("country");
                    // The country string replaces the whole location and has no province-city
                    // dash.
                    MineFragment.profile.location = country;
                    MessageEvent mEvent = new MessageEvent();
                    mEvent.setEventType(EventType.UPDATE_PROFILE);
                    EventBus.getDefault().post(mEvent);
                    break;
            }
        }
    }

    /**
     * Both event types need the network, or a toast is shown instead. The progress dialog opens
     * before the request, and the request's callbacks close it.
     */
    @Override
    public void onEventMainThread(MessageEvent event) {
        switch (event.getEventType()) {
            case UPDATE_PROFILE:
                if (NetworkUtils.isNetworkAvailable(App.getInstance())) {
                    showProgressDialog(getResources().getString(R.string.uploading));
                    updateProfileInfo(MineFragment.profile);
                } else {
                    ToastUtil.showLongToast(this, R.string.download_failed_please_try_again);
                }
                break;
            case UPDATE_SIGN:
                if (NetworkUtils.isNetworkAvailable(App.getInstance())) {
                    showProgressDialog(getResources().getString(R.string.uploading));
                    updateSign(MineFragment.profile);
                } else {
                    ToastUtil.showLongToast(this, R.string.download_failed_please_try_again);
                }
                break;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // A non-null adapter means items holds the portrait row. That row's listener is an inner
        // object referring to this activity, and clearing it removes that reference from the
        // static list.
        if (adapter != null)
            ((ListItem) items.get(1)).setRightImageOnClickListener(null);
        // Closes a progress dialog that is still open for a request that has not yet replied.
        dismissProgressDialog();
    }
}
