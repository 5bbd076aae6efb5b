package io.flutter.embedding.android;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

import io.flutter.embedding.engine.FlutterEngine;

/**
 * Stand-in for Flutter's activity: no Dart runs here. onCreate makes the engine and hands it to
 * configureFlutterEngine, where subclasses register their channels, then shows a plain view where
 * Flutter's would be drawn.
 */
public class FlutterActivity extends Activity {
    private FlutterEngine flutterEngine;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        flutterEngine = new FlutterEngine();
        configureFlutterEngine(flutterEngine);
        setContentView(new View(this));
    }

    /**
     * Empty here; Flutter's FlutterActivity registers the generated plugins in it by default.
     */
    public void configureFlutterEngine(FlutterEngine flutterEngine) {
    }

    /** The engine made in onCreate, through which the Dart side's part reaches the channels. */
    public FlutterEngine getFlutterEngine() {
        return flutterEngine;
    }
}
