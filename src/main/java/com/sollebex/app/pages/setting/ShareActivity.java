/*
 * Shows the user's share page: it asks the server for share info using the user's token, then
 * shows the returned share URL as text and as a QR code and lets the user save or share a picture
 * of the page. onCreate starts the POST and sets up the toolbar, and initView runs only from the
 * success callback, so the QR, the logo, the snapshot and the save and share listeners all need a
 * reply with code 0. The snapshot is taken once in initView, and both buttons write that same
 * bitmap through FileUtil.saveBitmap.
 */
package com.sollebex.app.pages.setting;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import cn.bertsir.zbar.utils.QRUtils;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.google.android.material.appbar.AppBarLayout;
import com.kymjs.rxvolley.RxVolley;
import com.kymjs.rxvolley.client.HttpCallback;
import com.kymjs.rxvolley.client.HttpParams;
import com.lanraria.app.R;
import com.sollebex.app.base.Datas;
import com.sollebex.app.util.FileUtil;
import com.sollebex.app.util.GlideRoundTransform;
import com.sollebex.app.util.ShareUtil;
import com.sollebex.app.util.ShowUtil;
import com.sollebex.app.util.SizeUtil;
import com.sollebex.app.util.TimeUtil;

import org.json.JSONException;
import org.json.JSONObject;

public class ShareActivity extends AppCompatActivity {
    ImageView qr;
    /**
     * Empty until a code 0 reply sets it; initView encodes whatever it holds when it runs.
     */
    String share_url = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_share);

        HttpParams params = new HttpParams();
        // The token travels as the x-token header; the params carry no form fields.
        params.putHeaders("x-token", Datas.getUserInfo().getData().getToken());
        HttpCallback callback = new HttpCallback() {
            @Override
            public void onSuccess(String s) {
                Log.e("ShareActivity", "onSuccess: " + s);
                try {
                    JSONObject res = new JSONObject(s);
                    // Only code 0 fills the page. Any other code, or malformed JSON, leaves the
                    // URL text and the QR image empty, and the save and share buttons get no
                    // listeners; malformed JSON shows a message. A closed screen is not filled.
                    if (res.getInt("code") == 0 && !isDestroyed()) {
                        JSONObject data = res.getJSONObject("data");
                        share_url = data.getString("share_url");
                        ((TextView) findViewById(R.id.url)).setText(share_url);
                        initView();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    ShowUtil.showToast(getApplicationContext(), "获取分享信息失败！");
                }
            }
        };

        // shouldCache(false) makes each opening of the screen fetch fresh share info; only
        // onSuccess is overridden, so a network error shows nothing.
        RxVolley.Builder builder = new RxVolley.Builder()
                .url("https://api.example/api/v1/tool/common_info.json")
                .httpMethod(RxVolley.Method.POST)
                .contentType(RxVolley.ContentType.FORM)
                .params(params)
                .shouldCache(false)
                .callback(callback)
                .encoding("UTF-8");
        builder.doTask();
        // Runs at once while the request is in flight, so the back button works even if no reply
        // arrives.
        initToolBar();
    }

    private void initToolBar() {
        AppBarLayout appBarLayout = findViewById(R.id.appbar);
        // Top padding equal to the status bar height keeps the app bar below the status bar.
        appBarLayout.setPadding(0, SizeUtil.getStatusBarHeight(this), 0, 0);

        findViewById(R.id.back).setOnClickListener(v -> finish());
    }

    private void initView() {

        qr = findViewById(R.id.qr);
        ((TextView) findViewById(R.id.my_id)).setText(Datas.getUserInfo().getData().getUid() + "");
        // The share URL is encoded into a 1024 by 1024 pixel QR bitmap.
        Bitmap qrcode = QRUtils.getInstance().createQRCode(share_url, 1024, 1024);
        qr.setImageBitmap(qrcode);
        View share = findViewById(R.id.share);
        View save = findViewById(R.id.save);
        ImageView logo = findViewById(R.id.logo);

        // Load the logo.
        RequestOptions requestOptions = new RequestOptions()
                .error(R.drawable.logo)
                .transform(new GlideRoundTransform(this, 4))
                .diskCacheStrategy(DiskCacheStrategy.ALL);
        // Loads R.drawable.logo with the same drawable as the error fallback, rounded with
        // argument 4 and cached on disk in both forms.
        Glide.with(this).load(R.drawable.logo)
                .apply(requestOptions).into(logo);
        // Captured once here, right after the QR and id are set; changes to the content view made
        // later are not in the saved or shared image.
        Bitmap bitmap = loadBitmapFromView(findViewById(R.id.content));
        save.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // save
                FileUtil.saveBitmap(bitmap, getString(R.string.app_name) + TimeUtil.getCurrentTime() + ".jpg", ShareActivity.this);
                ShowUtil.showToast(getApplicationContext(), "二维码已经保存到相册了哦！");
            }
        });

        // Share the picture.
        share.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Saves a fresh copy of the snapshot first, then passes the path that saveBitmap
                // returns to ShareUtil.shareImage.
                String filePath = FileUtil.saveBitmap(bitmap, getString(R.string.app_name) + TimeUtil.getCurrentTime() + ".jpg", ShareActivity.this);
                Log.e("filePath", "onClick: " + filePath);
                ShareUtil.shareImage(ShareActivity.this, filePath);
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        //处理toolbar Menu按钮点击
        finish();
        // Every menu item, the home button included, closes the screen.
        return super.onOptionsItemSelected(item);
    }


    // activity显示部分截屏
    public Bitmap activityShot(Activity activity) {
        /*获取windows中最顶层的view*/
        WindowManager windowManager = activity.getWindowManager();
        DisplayMetrics displayMetrics = new DisplayMetrics();
        windowManager.getDefaultDisplay().getMetrics(displayMetrics);
        //获得屏幕宽高
        int width = displayMetrics.widthPixels;
        int height = displayMetrics.heightPixels;
        // The decor view is measured with unspecified specs, laid out at its measured size and
        // read back from its drawing cache, and that cache bitmap is what the method returns.
        View view = activity.getWindow().getDecorView();
        //允许当前窗口保存缓存信息
        view.setDrawingCacheEnabled(true);
        view.measure(View.MeasureSpec.makeMeasureSpec(0,
                View.MeasureSpec.UNSPECIFIED), View.MeasureSpec
                .makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        view.layout(0, 0, view.getMeasuredWidth(), view
                .getMeasuredHeight());
        view.buildDrawingCache(true);
        //获取状态栏高度
        Rect rect = new Rect();
        view.getWindowVisibleDisplayFrame(rect);
        int statusBarHeights = rect.top;
        Log.e("activityShot", "activityShot: " + width + "," + height);
        Bitmap bitmap = view.getDrawingCache();
        Log.e("activityShot", "activityShot: bb " + bitmap.getWidth() + "," + bitmap.getHeight());
        return bitmap;
    }

    /**
     * Measures v with no size limit, makes an ARGB_8888 bitmap of the measured size, lays v out at
     * that size and draws it in, so the result is the view at its natural size, not its size on
     * screen; a view that measures to zero width or height makes createBitmap throw.
     */
    public Bitmap loadBitmapFromView(View v) {

        v.measure(
                View.MeasureSpec.makeMeasureSpec(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED),
                View.MeasureSpec.makeMeasureSpec(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED));

        int h = v.getMeasuredHeight();
        int w = v.getMeasuredWidth();

        Log.e("loadBitmapFromView", "loadBitmapFromView: " + v.getMeasuredWidth() + "," + v.getMeasuredHeight());

        Bitmap bitmap = Bitmap.createBitmap(v.getMeasuredWidth(), v.getMeasuredHeight(), Bitmap.Config.ARGB_8888);

        Canvas c = new Canvas(bitmap);
        v.layout(0, 0, v.getMeasuredWidth(), v.getMeasuredHeight());
        v.draw(c);

        return bitmap;

    }
}
