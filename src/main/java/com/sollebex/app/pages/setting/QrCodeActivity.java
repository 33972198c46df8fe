/*
 * Shows the signed-in user's avatar, nickname and id, plus a QR code for adding them as a friend.
 * The code text is the stored user_code after a fixed prefix, encrypted with AESTool,
 * Base64-encoded and drawn as a 1024×1024 bitmap. Everything is read from Datas and
 * PreferenceUtil, and no state is kept between calls. qrCreate builds the same text but shows it
 * in a dialog.
 */
package com.sollebex.app.pages.setting;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Base64;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import cn.bertsir.zbar.utils.QRUtils;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.lanraria.app.R;
import com.sollebex.app.base.BaseActivity;
import com.sollebex.app.base.Datas;
import com.sollebex.app.util.AESTool;
import com.sollebex.app.util.GlideRoundTransform;
import com.sollebex.app.util.PreferenceUtil;
import com.sollebex.app.util.SizeUtil;
import com.sollebex.app.util.StatusBarUtil;

public class QrCodeActivity extends BaseActivity {
    String TAG = "QrCodeActivity";
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_qr_code);
        StatusBarUtil.setAndroidNativeLightStatusBar(this, true);
        findViewById(R.id.appBarLayout).setPadding(0, SizeUtil.getStatusBarHeight(this), 0, 0);
        findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        ImageView icon=findViewById(R.id.icon);
        TextView name=findViewById(R.id.name);
        TextView mid=findViewById(R.id.mid);


        RequestOptions options = new RequestOptions()
                .error(R.drawable.ava)
                .transform(new GlideRoundTransform(QrCodeActivity.this, 4))
                .diskCacheStrategy(DiskCacheStrategy.RESOURCE);
        // Expects Datas.getUserInfo().getData() to be non-null; a failed avatar load shows the ava
        // drawable, with corner radius 4.
        Glide.with(QrCodeActivity.this).load(Datas.getUserInfo().getData().getAvatar()).apply(options).into(icon);
        name.setText(Datas.getUserInfo().getData().getNick_name());
        // For example, uid 42 is shown as "用户ID：42".
        mid.setText("用户ID："+Datas.getUserInfo().getData().getUid());


        //生成二维码,用加密的方式保存数据

        //加密编码

        String body = "";
        // user_code is read from preferences and appended after the fixed prefix; a scanner has to
        // decrypt and check this prefix to recognise a friend request.
        String code = "sannew:add_friend:" + PreferenceUtil.getString("user_code", "");
        Log.e(TAG, "qrCreate: " + code);
        String key = "YOUR_AES_KEY_16B";
        byte[] data = AESTool.encrypt(code, key);
        // Base64.DEFAULT inserts line breaks every 76 characters and a trailing newline, and these
        // become part of the QR text.
        body = Base64.encodeToString(data, Base64.DEFAULT);
        Log.e(TAG, "qrCreate: " + body);

        if (body != null && !body.equals("")) {
            // The QR bitmap is only created when the encoded text is non-empty, at 1024×1024
            // pixels.
            Bitmap bitmap = QRUtils.getInstance().createQRCode(body, 1024, 1024);
            ImageView imageView = findViewById(R.id.img);
            imageView.setImageBitmap(bitmap);
        }


    }
    /**
     * Builds the same encrypted QR text as onCreate but shows it in a dialog; its share and save
     * buttons have empty handlers, so tapping either one only closes the dialog.
     */
    private void qrCreate(){
        String body = "";
        String code = "sannew:add_friend:" + PreferenceUtil.getString("user_code", "");
        Log.e(TAG, "qrCreate: " + code);
        String key = "YOUR_AES_KEY_16B";
        byte[] data = AESTool.encrypt(code, key);
        body = Base64.encodeToString(data, Base64.DEFAULT);
        Log.e(TAG, "qrCreate: " + body);

        if (body != null && !body.equals("")) {
            Bitmap bitmap = QRUtils.getInstance().createQRCode(body, 1024, 1024);
            //弹窗显示二维码
            View view = LayoutInflater.from(QrCodeActivity.this).inflate(R.layout.pop_show_qrcode, null, false);
            ImageView img = view.findViewById(R.id.img);
            img.setImageBitmap(bitmap);
            new AlertDialog.Builder(QrCodeActivity.this)
                    .setTitle("扫码加好友")
                    .setView(view)
                    .setPositiveButton("分享", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    })
                    .setNegativeButton("保存", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    })

                    .create().show();
        }

    }
}
