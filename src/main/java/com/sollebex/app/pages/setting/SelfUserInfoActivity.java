/*
 * Shows the signed-in user's avatar, nickname, uid and phone from Datas.getUserInfo(), and lets
 * the user pick a new avatar or open ChangeUsernameActivity. Both flows start an activity with
 * request code 1 and come back through onActivityResult, where the result code tells them apart:
 * RESULT_OK means the Matisse picker returned an image, and 100 means a new nickname came back. A
 * picked image is previewed at once, its file suffix is read from the content provider, and its
 * bytes are copied to the cache directory and handed to QiNiuUtil for upload. A new nickname is
 * shown and posted as a sticky EventBus event.
 */
package com.sollebex.app.pages.setting;

import android.Manifest;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.google.gson.Gson;
import com.lanraria.app.R;
import com.umeng.analytics.MobclickAgent;
import com.yanzhenjie.permission.Action;
import com.yanzhenjie.permission.AndPermission;
import com.sollebex.app.base.BaseActivity;
import com.sollebex.app.base.Datas;
import com.sollebex.app.event.user.Event_Update_Username;
import com.sollebex.app.util.EncryptUtil;
import com.sollebex.app.util.GlideRoundTransform;
import com.sollebex.app.util.GlideUtil;
import com.sollebex.app.util.IOUtil;
import com.sollebex.app.util.QiNiuUtil;
import com.sollebex.app.util.SizeUtil;
import com.zhihu.matisse.Matisse;
import com.zhihu.matisse.MimeType;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.List;

import org.greenrobot.eventbus.EventBus;

public class SelfUserInfoActivity extends BaseActivity {

    ImageView icon;
    TextView username, uid, tel;
    View change_icon;
    String TAG = "SelfUserInfoActivity";
    /**
     * Request code shared by the avatar picker and the nickname screen, so onActivityResult tells
     * the two replies apart by result code.
     */
    final int REQUEST_CODE_CHOOSE = 1;
    /**
     * Holds the Uris from the last picker result; only the first is read, since the picker allows
     * one image.
     */
    List<Uri> mSelected;
    /**
     * Result code, not request code, that this activity treats as a returned nickname; the name is
     * read from the "username" extra.
     */
    final int CHANGE_USERNAME_RESULT_CODE = 100;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_self_user_info);
        // Pads the app bar by the status bar height so its content starts below the status bar
        // area.
        findViewById(R.id.appbar).setPadding(0, SizeUtil.getStatusBarHeight(this), 0, 0);
        // The light status bar flag exists from API 23; it gives the status bar icons a dark tint
        // for a light background.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            Window window = this.getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            View decorView = window.getDecorView();
            decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
        }

        findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // initView sets the back listener again, replacing the one above; both only finish the
        // activity.
        initView();

    }

    @Override
    protected void onResume() {
        // Umeng page session tracking: this call pairs with MobclickAgent.onPause in onPause.
        MobclickAgent.onResume(this);
        super.onResume();
    }

    @Override
    protected void onPause() {
        MobclickAgent.onPause(this);
        super.onPause();
    }

    /**
     * Fills the views from the cached user info and wires the back, nickname and avatar click
     * targets. Datas.getUserInfo().getData() is dereferenced on each read, so it must be non-null
     * by the time this runs.
     */
    private void initView() {
        icon = findViewById(R.id.icon);
        change_icon = findViewById(R.id.change_icon);
        username = findViewById(R.id.username);
        uid = findViewById(R.id.uid1);
        tel = findViewById(R.id.tel1);

        findViewById(R.id.back).setOnClickListener(v -> finish());

        // DiskCacheStrategy.ALL keeps both the downloaded image and the transformed result on
        // disk; if loading fails, the app logo is shown.
        RequestOptions icon_options = new RequestOptions()
                .error(R.drawable.logo)
                .transform(new GlideRoundTransform(this, 4))
                .diskCacheStrategy(DiskCacheStrategy.ALL);
        Glide.with(this)
                .load(Datas.getUserInfo().getData().getAvatar())
                .apply(icon_options)
                .into(icon);

        username.setText(Datas.getUserInfo().getData().getNick_name());
        // Opens the nickname editor under the same request code as the picker; its reply is
        // recognised by result code 100.
        username.setOnClickListener(v -> {
            Intent intent = new Intent(SelfUserInfoActivity.this, ChangeUsernameActivity.class);
            startActivityForResult(intent, REQUEST_CODE_CHOOSE);
        });
        // Concatenating with an empty string yields a String whatever type getUid returns, so
        // setText does not take the uid as a resource id.
        uid.setText("" + Datas.getUserInfo().getData().getUid());
        tel.setText(Datas.getUserInfo().getData().getPhone());

        // Each tap requests runtime storage read and write permission; if granted the picker
        // opens, and if denied a toast asks the user to grant it.
        View.OnClickListener onClickListener = v -> AndPermission.with(this)
                .runtime()
                .permission(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                .onGranted(new Action<List<String>>() {
                    @Override
                    public void onAction(List<String> permissions) {
                        // Configures a picker limited to a single image; its result arrives in
                        // onActivityResult with REQUEST_CODE_CHOOSE and RESULT_OK.
                        Matisse.from(SelfUserInfoActivity.this)
                                .choose(MimeType.ofImage())       //选择 mime 的类型
                                .countable(false)              //true:选中后显示数字;false:选中后显示对号
                                .maxSelectable(1)                 //可选的最大数
                                .autoHideToolbarOnSingleTap(true)
                                .restrictOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED)
                                .thumbnailScale(0.85f)         //缩放比例
                                .imageEngine(new GlideUtil())  //图片加载引擎
                                .autoHideToolbarOnSingleTap(true)
                                .showSingleMediaType(true)
                                .originalEnable(true)
                                .forResult(REQUEST_CODE_CHOOSE);
                    }
                })
                .onDenied(new Action<List<String>>() {
                    @Override
                    public void onAction(List<String> permissions) {
                        Toast.makeText(SelfUserInfoActivity.this, "请授权", Toast.LENGTH_LONG).show();
                    }
                })
                .start();
        change_icon.setOnClickListener(onClickListener);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_CODE_CHOOSE && resultCode == RESULT_OK) {
            // The picker allows one image, so the first Uri is the chosen one.
            mSelected = Matisse.obtainResult(data);
            icon.setVisibility(View.VISIBLE);
            Uri uri = mSelected.get(0);
            // The preview uses RESOURCE, which caches only the transformed image on disk.
            RequestOptions icon_options = new RequestOptions()
                    .error(R.drawable.logo)
                    .transform(new GlideRoundTransform(this, 4))
                    .diskCacheStrategy(DiskCacheStrategy.RESOURCE);
            Glide.with(this)
                    .load(uri)
                    .apply(icon_options)
                    .into(icon);
            // 上传到七牛云
            Log.i(TAG, "onActivityResult: uri " + new Gson().toJson(uri));
            // If the query returns no row, the suffix stays empty and the upload key ends in a
            // bare dot.
            String suffix = "";

            ContentResolver contentResolver = this.getContentResolver();
            Cursor cursor = contentResolver.query(uri, null, null, null, null);
            // The suffix is the text after the last dot of DISPLAY_NAME: "photo.jpg" gives
            // lastIndexOf 5 and substring(6), "jpg"; a name without a dot gives -1 + 1 = 0, the
            // whole name. If there are several rows, the last one wins.
            while (cursor != null && cursor.moveToNext()) {
                String display_name = cursor.getString(cursor.getColumnIndex(MediaStore.MediaColumns.DISPLAY_NAME));
                Log.i(TAG, "onActivityResult: _display_name --- " + display_name);
                suffix = display_name.substring(display_name.lastIndexOf(".") + 1);
            }
            // Closed whether or not any row was read.
            if (cursor != null) {
                cursor.close();
            }
            try {
                // Opens the picked content read-only; a null descriptor skips the copy and the
                // upload with no message.
                AssetFileDescriptor assetFileDescriptor = contentResolver.openAssetFileDescriptor(uri, "r");
                if (assetFileDescriptor != null) {
                    // 拿到输入流，准备开始复制
                    FileInputStream inputStream = assetFileDescriptor.createInputStream();
                    // 输出到对应文件夹下，文件名字为 cache,知道后缀了，就可以写了
                    File file = new File(getApplicationContext()
                            .getCacheDir(), "cache");
                    IOUtil.copy(inputStream, file);
                    // After the copy, the file, an upload key and this activity go to
                    // QiNiuUtil.getToken. The key is the MD5 of "avatar_" plus the uid plus the
                    // current milliseconds, then "." and the suffix, so each pick gets a fresh
                    // key.
                    Log.i(TAG, "onActivityResult: file length --- " + file.length());
                    // 文件地址有了，可以上传了

                    QiNiuUtil.getInstance()
                            .getToken(TAG
                                    , file
                                    , EncryptUtil.md5Encrypt("avatar_" + Datas.getUserInfo().getData().getUid() + System.currentTimeMillis()) + "." + suffix
                                    , this);

                }
            } catch (FileNotFoundException e) {
                // Open or copy failures are printed and shown. The preview still shows the new
                // image, but no upload happens.
                e.printStackTrace();
                Toast.makeText(this, "上传头像失败！", Toast.LENGTH_LONG).show();
            } catch (IOException e) {
                e.printStackTrace();
                Toast.makeText(this, "上传头像失败！", Toast.LENGTH_LONG).show();
            }


        } else if (requestCode == REQUEST_CODE_CHOOSE && resultCode == CHANGE_USERNAME_RESULT_CODE) {
            // With no reply intent there is no name to read, so the view and listeners are left
            // unchanged.
            if (data != null) {
                String new_username = data.getStringExtra("username");
                // The new name is shown here and then posted sticky, so EventBus keeps the latest
                // event and delivers it to subscribers that register later.
                username.setText(new_username);
                // 通知更新 username
                EventBus.getDefault().postSticky(new Event_Update_Username(TAG, new_username));
            }

        }
    }
}
