/*
 * Shows an about screen with the installed version name and rounded logo, plus entry points to the
 * privacy page, feedback, the app-store listing, the home page and an account-deletion flow.
 * onCreate sets the layout, then initToolBar fits the app bar under the status bar, then initView
 * fills the views and wires every click listener. Each tap either starts another screen of the app
 * or fires an external ACTION_VIEW intent. Account deletion first shows a centered confirmation
 * dialog and only starts DelUserActivity from its ok button.
 */
package com.sollebex.app.pages.setting;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.lanraria.app.R;
import com.sollebex.app.pages.friends.del.FeedbackActivity;
import com.sollebex.app.pages.setting.del.DelUserActivity;
import com.sollebex.app.pages.web.WebActivity;
import com.sollebex.app.util.GlideRoundTransform;
import com.sollebex.app.util.SizeUtil;
import com.sollebex.app.util.StatusBarUtil;

public class AboutActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);
        initToolBar();
        initView();
    }

    private void initToolBar() {

        // Top padding equal to the status bar height keeps the app bar's content from sitting
        // under the status bar.
        findViewById(R.id.appbar).setPadding(0, SizeUtil.getStatusBarHeight(this), 0, 0);
        findViewById(R.id.back).setOnClickListener(v -> {
            finish();
        });
        StatusBarUtil.setAndroidNativeLightStatusBar(this, true);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Every menu item, including the home/up button, closes the screen; the super call still
        // runs and its result is returned.
        finish();
        return super.onOptionsItemSelected(item);
    }

    private void initView() {
        ImageView logo = findViewById(R.id.logo);
        TextView secret = findViewById(R.id.secret);

        TextView version = findViewById(R.id.version);
        TextView ver = findViewById(R.id.ver);
        //获取packagemanager的实例
        PackageManager packageManager = getPackageManager();
        //读取当前应用的版本名
        try {
            PackageInfo packInfo = null;
            // Flags 0 ask only for basic package info; if the lookup throws, the stack trace is
            // printed and the version label keeps its layout text.
            packInfo = packageManager.getPackageInfo(getPackageName(), 0);
            // For example, a versionName of "2.1.0" is shown as "Version 2.1.0".
            ver.setText("Version " + packInfo.versionName);

        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        TextView update = findViewById(R.id.update);
        View home = findViewById(R.id.home);
        TextView feedback = findViewById(R.id.feedback);
        TextView deleteAccount = findViewById(R.id.secret2);
        deleteAccount.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Inflated with no parent because the dialog takes ownership of the view through
                // setView.
                View vv = LayoutInflater.from(AboutActivity.this).inflate(R.layout.pop_del_user, null, false);

                TextView cancel = vv.findViewById(R.id.cancel);
                TextView ok = vv.findViewById(R.id.ok);
                final AlertDialog dialog = new AlertDialog.Builder(AboutActivity.this)
                        .setView(vv).create();
                Window dialogWindow = dialog.getWindow();
                // The window gets a rounded white background and is sized to wrap its content and
                // centered; these attributes are changed before show() so the first display
                // already uses them.
                dialogWindow.setBackgroundDrawableResource(R.drawable.circle_white_10);
                if (dialog != null && dialogWindow != null) {
                    WindowManager.LayoutParams layoutParams = dialogWindow.getAttributes();
                    if (layoutParams != null) {
                        layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
                        layoutParams.width = WindowManager.LayoutParams.WRAP_CONTENT;
                        layoutParams.gravity = Gravity.CENTER;
                    }
                }

                cancel.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        //取消按钮的点击事件
                        if (dialog != null) {
                            dialog.dismiss();
                        }
                    }
                });

                ok.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        //跳转注销页面
                        startActivity(new Intent(AboutActivity.this, DelUserActivity.class));
                        if (dialog != null) {
                            dialog.dismiss();
                        }

                    }
                });
                dialog.show();
            }
        });
        feedback.setOnClickListener(v -> {
            startActivity(new Intent(this, FeedbackActivity.class));
        });
        // Images fall back to the ava drawable on error, get rounded corners of radius 10 through
        // GlideRoundTransform, and the transformed result is cached on disk.
        RequestOptions options = new RequestOptions()
                .error(R.drawable.ava)
                .transform(new GlideRoundTransform(this, 10))
                .diskCacheStrategy(DiskCacheStrategy.RESOURCE);

        Glide.with(this).load(R.mipmap.logo512).apply(options).into(logo);

        secret.setOnClickListener(v -> {
//隐私政策
            Intent intent = new Intent(this, WebActivity.class);

            // The page address is handed to WebActivity under the extra key "URL".
            intent.putExtra("URL", "http://im-web.example/api/v1/user/protocol.html");

            startActivity(intent);
        });
        //检测更新--跳转应用商店
        update.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //跳转应用商店，打开我们的app主页
                launchAppDetail(AboutActivity.this, "com.sollebex.app", "");
            }
        });
        //跳应用官网
        home.setOnClickListener(v -> {

                    // The address comes from the home_url string resource; unlike launchAppDetail,
                    // no exception handling surrounds this startActivity call.
                    Uri uri = Uri.parse(getString(R.string.home_url));
                    Intent it_home = new Intent(Intent.ACTION_VIEW, uri);
                    startActivity(it_home);
                }
        );
    }

    /**
     * 跳转应用市场
     *
     * @param context
     * @param packageName   要打开的应用包名
     * @param marketPkgName 指定应用市场（如华为，魅族）的包名
     */
    public void launchAppDetail(Context context, String packageName, String marketPkgName) {
        try {
            // An empty or null package name returns without doing anything.
            if (TextUtils.isEmpty(packageName))
                return;
            Uri uri = Uri.parse("market://details?id=" + packageName);
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            if (!TextUtils.isEmpty(marketPkgName))
                intent.setPackage(marketPkgName);
            // FLAG_ACTIVITY_NEW_TASK lets the start work even when the given context is not an
            // activity.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        } catch (Exception e) {
            // If no store app can handle the link, the exception is only logged and the tap has no
            // visible effect.
            e.printStackTrace();
        }
    }

}
