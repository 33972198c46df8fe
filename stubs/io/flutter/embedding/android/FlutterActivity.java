// Stand-in for Flutter's FlutterActivity: no Dart UI is drawn; onCreate makes an in-process
// FlutterEngine and hands it to configureFlutterEngine before the subclass's onCreate continues.
package io.flutter.embedding.android;

import android.app.Activity;
import android.os.Bundle;

import io.flutter.embedding.engine.FlutterEngine;

public class FlutterActivity extends Activity {
    private FlutterEngine flutterEngine;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        flutterEngine = new FlutterEngine(this);
        configureFlutterEngine(flutterEngine);
    }

    public void configureFlutterEngine(FlutterEngine flutterEngine) {
    }

    /** The engine made in onCreate; its DartExecutor is the test's way in (see DartExecutor). */
    public FlutterEngine getFlutterEngine() {
        return flutterEngine;
    }
}
