// Stand-in for the zbar camera scanner: there is no camera. startScan reads the QR picture in the
// image file named by the system property "zbar.scan.image" (e.g. -Dzbar.scan.image=/tmp/qr.png,
// or System.setProperty in a test), decodes it with zxing and calls onScanSuccess with its text.
// With no such file or no readable QR code in it nothing is called, as when a user backs out.
package cn.bertsir.zbar;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.ReaderException;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import java.util.Collections;

public class QrManager {
    public static final String IMAGE_PROPERTY = "zbar.scan.image";
    private static final QrManager instance = new QrManager();
    private QrConfig config;

    public static QrManager getInstance() {
        return instance;
    }

    public QrManager init(QrConfig config) {
        this.config = config;
        return this;
    }

    public void startScan(Activity activity, OnScanResultCallback callback) {
        String path = System.getProperty(IMAGE_PROPERTY);
        Bitmap image = path == null ? null : BitmapFactory.decodeFile(path);
        if (image == null) {
            Log.w("QrManager", "no picture to scan in " + IMAGE_PROPERTY + "=" + path);
            return;
        }
        int width = image.getWidth();
        int height = image.getHeight();
        int[] pixels = new int[width * height];
        image.getPixels(pixels, 0, width, 0, 0, width, height);
        BinaryBitmap bitmap = new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(width, height, pixels)));
        try {
            String text = new QRCodeReader().decode(bitmap,
                    Collections.singletonMap(DecodeHintType.TRY_HARDER, Boolean.TRUE)).getText();
            callback.onScanSuccess(text);
        } catch (ReaderException e) {
            Log.w("QrManager", "no QR code in " + path, e);
        }
    }

    public interface OnScanResultCallback {
        void onScanSuccess(String result);
    }
}
