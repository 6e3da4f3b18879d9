/*
 * Adds the payment plugin and FlutterNativePlugin to the engine by hand, before FlutterActivity's
 * own configureFlutterEngine runs.
 */
package com.valrito.qingchunban_app;

import io.flutter.embedding.android.FlutterActivity;
import io.flutter.embedding.engine.FlutterEngine;

public class MainActivity extends FlutterActivity {

    @Override
    public void configureFlutterEngine(FlutterEngine flutterEngine) {
        flutterEngine.getPlugins().add(new KkbPayPlugin());
        flutterEngine.getPlugins().add(new FlutterNativePlugin());
        super.configureFlutterEngine(flutterEngine);
    }

}
