/*
 * Shows the signed-in user's profile and settings entries, and lets the user change the avatar and
 * the nickname. onCreateView inflates the layout, then initView fills the version, nickname, id,
 * phone and avatar from Datas.getUserInfo() and wires the clicks, and initSetting wires the about
 * and share rows. A new avatar goes through a runtime permission request, the Matisse picker and
 * onActivityResult, which copies the chosen image into the cache directory and hands it to
 * QiNiuUtil under a hashed name. The fragment stays on the default EventBus from onCreate to
 * onDestroy, so avatar and nickname events update the views it holds.
 */
package com.sollebex.app.pages.setting;

import android.Manifest;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.google.android.material.appbar.AppBarLayout;
import com.google.gson.Gson;
import com.lanraria.app.R;
import com.yanzhenjie.permission.AndPermission;
import com.sollebex.app.base.Datas;
import com.sollebex.app.base.MainPresenter;
import com.sollebex.app.event.user.Event_Update_Avatar;
import com.sollebex.app.event.user.Event_Update_Username;
import com.sollebex.app.util.EncryptUtil;
import com.sollebex.app.util.GlideRoundTransform;
import com.sollebex.app.util.GlideUtil;
import com.sollebex.app.util.IOUtil;
import com.sollebex.app.util.QiNiuUtil;
import com.zhihu.matisse.Matisse;
import com.zhihu.matisse.MimeType;
import com.zhihu.matisse.internal.entity.CaptureStrategy;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

public class SettingFragment extends Fragment {

    /**
     * Root view inflated in onCreateView; initView and initSetting find every child through it, so
     * both must run after the inflate.
     */
    private View contentView;
    private TextView set;
    private TextView tel;
    private TextView username;
    private TextView tel1;
    private TextView username1;
    /**
     * Also the sender tag for events and for the upload call, and updateAvatar ignores avatar
     * events that carry this same tag.
     */
    private String TAG = "SettingFragment";
    private ImageView icon_img;
    /**
     * Request code shared by the image picker and the rename screen.
     */
    final int REQUEST_CODE_CHOOSE = 1;
    /**
     * Result code the rename screen returns with the new name; onActivityResult checks for it in
     * place of RESULT_OK.
     */
    final int CHANGE_USERNAME_RESULT_CODE = 100;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Paired with the unregister in onDestroy; between the two, the @Subscribe methods below
        // receive events posted on the default bus.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onDestroy() {
        // Unregistering before super.onDestroy keeps later events from reaching a fragment that is
        // being torn down.
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        contentView = inflater.inflate(R.layout.fragment_setting, container, false);
        AppBarLayout appBarLayout = contentView.findViewById(R.id.appbar);
        initView();
        initSetting();
        return contentView;
    }

    /**
     * 初始化view
     */
    private void initView() {


        //获取当前版本
        TextView versionText = contentView.findViewById(R.id.vv1);
        PackageManager packageManager = getActivity().getPackageManager();
        try {
            // Reads this app's own package with flags 0, which is enough for versionName; on
            // NameNotFoundException the text is left as the layout set it.
            versionText.setText(packageManager.getPackageInfo(getActivity().getPackageName(), 0).versionName+"");
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        icon_img = contentView.findViewById(R.id.icon_img);
        username = contentView.findViewById(R.id.username);
        tel = contentView.findViewById(R.id.tel);
        icon_img.setVisibility(View.VISIBLE);
        username1 = contentView.findViewById(R.id.username1);
        tel1 = contentView.findViewById(R.id.tel1);



        //点击修改用户名
        View.OnClickListener goModifyUserName = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The request code is REQUEST_CODE_CHOOSE, as for the image picker.
                // onActivityResult therefore tells a rename result from a picked image only by
                // resultCode, CHANGE_USERNAME_RESULT_CODE (100) against RESULT_OK.
                startActivityForResult(new Intent(getContext(), ChangeUsernameActivity.class), REQUEST_CODE_CHOOSE);
            }
        };

        contentView.findViewById(R.id.qrcode).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(getContext(),QrCodeActivity.class));
            }
        });

        // The nickname is shown in two views, username and username1; both open the rename screen
        // and updateUsername sets both.
        username1.setText(Datas.getUserInfo().getData().getNick_name());
        username1.setOnClickListener(goModifyUserName);
        username.setOnClickListener(goModifyUserName);
        tel1.setText(Datas.getUserInfo().getData().getPhone());

        // Rounded corners with a radius argument of 4, only the transformed image is kept in the
        // disk cache, and a failed load shows R.drawable.ava.
        RequestOptions requestOptions = new RequestOptions()
                .error(R.drawable.ava)
                .transform(new GlideRoundTransform(getContext(), 4))
                .diskCacheStrategy(DiskCacheStrategy.RESOURCE);
        Glide.with(this).load(Datas.getUserInfo().getData().getAvatar())
                .apply(requestOptions).into(icon_img);

        username.setText(Datas.getUserInfo().getData().getNick_name());
        // tel shows the user id with a label, while tel1 shows the phone number.
        tel.setText("用户 ID ："+Datas.getUserInfo().getData().getUid());

        //退出登录
        contentView.findViewById(R.id.logout).setOnClickListener(v -> {
            // A new confirmation dialog is inflated from pop_del_user on each logout tap, reusing
            // its title, content, cancel and ok views.
            View myview = LayoutInflater.from(getContext()).inflate(R.layout.pop_del_user, null);
            TextView title = myview.findViewById(R.id.title);
            TextView content = myview.findViewById(R.id.content);
            title.setText("退出登录");
            content.setText("确定要退出登录吗？");
            TextView cancel = myview.findViewById(R.id.cancel);
            TextView ok = myview.findViewById(R.id.ok);
            ok.setText("确定");
            AlertDialog dialog = new AlertDialog.Builder(getContext())
                    .setView(myview)
                    .create();
            Window window = dialog.getWindow();
            // The window background is replaced by R.drawable.circle_white_10 before show.
            window.setBackgroundDrawableResource(R.drawable.circle_white_10);
            if (dialog != null && window != null) {
                // Wrap-content size and centring are written into the window's attributes object
                // in place, before dialog.show().
                WindowManager.LayoutParams layoutParams = window.getAttributes();
                if (layoutParams != null) {
                    layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
                    layoutParams.width = WindowManager.LayoutParams.WRAP_CONTENT;
                    layoutParams.gravity = Gravity.CENTER_VERTICAL | Gravity.CENTER_HORIZONTAL;
                }

            }
            cancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (dialog!=null)
                        dialog.dismiss();
                }
            });
            ok.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    //去退出登录
                    MainPresenter.getInstance().logout(getActivity());

                }
            });
            dialog.show();
        });

        //设置
        contentView.findViewById(R.id.set).setOnClickListener(v -> {
            startActivity(new Intent(getContext(),SetActivity.class));
        });

        //打开添加照片
        View.OnClickListener pickImageListener = v -> {
            // Storage and camera permissions are asked for together because the picker can also
            // take a photo; if they are refused, only the toast appears and the picker does not
            // open.
            AndPermission.with(getActivity())
                    .runtime()
                    .permission(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA)
                    .onGranted(permissions -> {
                        // Started from the fragment so the result returns to this fragment's
                        // onActivityResult; at most one image, and a photo taken with the camera
                        // is stored through the given FileProvider authority.
                        Matisse.from(SettingFragment.this)
                                .choose(MimeType.ofImage())
                                .countable(false)
                                .maxSelectable(1)
                                .showSingleMediaType(true)
                                .capture(true)
                                .captureStrategy(new CaptureStrategy(true, "com.sollebex.app.fileprovider"))
                                .autoHideToolbarOnSingleTap(true)                                                    //单击预览时自动隐藏工具栏
                                .restrictOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED)
                                .thumbnailScale(0.85f)
                                .imageEngine(new GlideUtil())
                                .autoHideToolbarOnSingleTap(true)
                                .showSingleMediaType(true)
                                .originalEnable(true)
                                .forResult(REQUEST_CODE_CHOOSE);
                    })
                    .onDenied(permissions -> {
                        Toast.makeText(getContext(), "请授权", Toast.LENGTH_LONG).show();
                    })
                    .start();


        };
        icon_img.setOnClickListener(pickImageListener);
    }

    /**
     * 初始化设置
     */
    private void initSetting() {
        View about = contentView.findViewById(R.id.about);
        View share = contentView.findViewById(R.id.share);


        about.setOnClickListener(v -> {
            //打开关于我们
            startActivity(new Intent(getContext(),AboutActivity.class));
        });
        share.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //打开分享二维码
                startActivity(new Intent(getContext(),ShareActivity.class));
            }
        });
    }


    @Subscribe
    public void updateAvatar(Event_Update_Avatar event_update_avatar) {
        // The upload in onActivityResult passes this TAG to QiNiuUtil, and onActivityResult has
        // already loaded the picked image, so only events from other senders reload icon_img from
        // their URL.
        if (!event_update_avatar.TAG.equals(TAG)) {
            //更新头像了
            RequestOptions requestOptions = new RequestOptions()
                    .error(R.drawable.ava)
                    .transform(new GlideRoundTransform(getContext(), 4))
                    .diskCacheStrategy(DiskCacheStrategy.RESOURCE);
            Glide.with(this).load(event_update_avatar.url)
                    .apply(requestOptions).into(icon_img);
        }
    }

    @Subscribe
    public void updateUsername(Event_Update_Username event_update_username) {
        // Also runs for the event that onActivityResult posts after a rename, setting the same
        // text again on username.
        username.setText(event_update_username.username);
        username1.setText(event_update_username.username);
    }

    /**
     * 选择头像或修改用户名后的返回结果
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // RESULT_OK under this request code is taken to be the picker; with maxSelectable(1),
        // index 0 of the Matisse result is the only image.
        if (requestCode == REQUEST_CODE_CHOOSE && resultCode == Activity.RESULT_OK) {
            //选择了照片之后
            mSelected = Matisse.obtainResult(data);

            icon_img.setVisibility(View.VISIBLE);
            Uri uri = mSelected.get(0);
            RequestOptions requestOptions = new RequestOptions()
                    .error(R.drawable.logo)
                    .transform(new GlideRoundTransform(getContext(), 4))
                    .diskCacheStrategy(DiskCacheStrategy.RESOURCE);
            Glide.with(this).load(uri)
                    .apply(requestOptions).into(icon_img);
            //重新打开文件
            Log.i(TAG, "onActivityResult: uri " + new Gson().toJson(uri));

            ContentResolver resolver = getContext().getContentResolver();
            // A null projection returns all columns, from which the display name is read to get
            // the file extension.
            Cursor cursor = resolver.query(uri, null, null, null, null);
            // 从文件名中取出扩展名
            String extension = "";
            // extension ends up holding the text after the last '.' of the display name. For
            // "IMG_01.jpg" that is "jpg". A name with no dot keeps the whole name, because
            // lastIndexOf returns -1 and +1 gives 0. If the query returns several rows, the last
            // row wins.
            while (cursor != null && cursor.moveToNext()) {
                String name = cursor.getString(cursor.getColumnIndex(MediaStore.Images.ImageColumns.DISPLAY_NAME));
                Log.i(TAG, "onActivityResult: _display_name --- " + name);
                extension = name.substring(name.lastIndexOf(".") + 1);
            }
            if (cursor != null) {
                cursor.close();
            }

            try {
                // The picked URI is read through the content resolver, and the bytes go to one
                // fixed file named cache, so each new pick overwrites the previous one.
                AssetFileDescriptor fd = resolver.openAssetFileDescriptor(uri, "r");
                // A null descriptor skips the upload without any message.
                if (fd != null) {
                    FileInputStream inputStream = fd.createInputStream();

                    File cacheFile = new File(getActivity().getApplicationContext().getCacheDir(), "cache");
                    IOUtil.copy(inputStream, cacheFile);
                    Log.i(TAG, "onActivityResult: file length --- " + cacheFile.length());
                    //上传图片
                    QiNiuUtil.getInstance().getToken(TAG,cacheFile, EncryptUtil.md5Encrypt("avatar_"+Datas.getUserInfo().getData().getUid()+ System.currentTimeMillis())+"."+extension,getContext());
                }
            } catch (FileNotFoundException e) {
                e.printStackTrace();
                // Failing to open or to copy the image gives the same toast; the picked image
                // stays shown in icon_img.
                Toast.makeText(getContext(), "上传头像失败！", Toast.LENGTH_LONG).show();
            } catch (IOException e) {
                e.printStackTrace();
                Toast.makeText(getContext(), "上传头像失败！", Toast.LENGTH_LONG).show();
            }


        } else if (requestCode == REQUEST_CODE_CHOOSE && resultCode == CHANGE_USERNAME_RESULT_CODE) {
            // The new name comes back in the username extra; username1 is set when the posted
            // event reaches updateUsername, and the sticky post also stays on the bus for later
            // sticky subscribers.
            if (data != null) {
                String newUsername = data.getStringExtra("username");
                username.setText(newUsername);
                EventBus.getDefault().postSticky(new Event_Update_Username(TAG, newUsername));
            }
        }
    }

    /**
     * Last picker result, set and read only inside onActivityResult.
     */
    List<Uri> mSelected;

}
