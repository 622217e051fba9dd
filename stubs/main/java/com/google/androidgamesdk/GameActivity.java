/*
 * Stand-in for the Android Game SDK's GameActivity, which no registry here serves. Like the real
 * one it makes the surface the engine draws on and sets it as the content view; unlike the real
 * one it loads no native library and feeds the engine neither the surface nor input.
 */
package com.google.androidgamesdk;

import android.app.Activity;
import android.os.Bundle;
import android.view.SurfaceView;

/** An Activity whose content is the engine's surface. */
public class GameActivity extends Activity {

    /** The surface the engine renders to. */
    protected SurfaceView mSurfaceView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mSurfaceView = new SurfaceView(this);
        setContentView(mSurfaceView);
    }
}
