/*
 * Stand-in for SDL's Java activity layer, which no registry serves here. SDL and the native
 * game it runs are the engine this shell lives in and are not part of this project: this class
 * holds only the members that HeroesActivity uses, starts no game loop and fakes no native
 * values. The native methods resolve only when the game's libraries are loaded.
 */
package org.libsdl.app;

import android.app.Activity;
import android.os.Bundle;
import android.view.SurfaceView;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

public class SDLActivity extends Activity {
    // The running activity; null when there is none.
    public static SDLActivity mSingleton;
    // The surface the game draws to, inside mLayout.
    protected static SurfaceView mSurface;
    protected static ViewGroup mLayout;
    // Set when one of getLibraries() will not load.
    public static boolean mBrokenLibraries;

    /** Library names to load, in order. */
    protected String[] getLibraries() {
        return new String[] {"SDL3", "main"};
    }

    /** Arguments for the game's main(). */
    protected String[] getArguments() {
        return new String[0];
    }

    public static native void nativeSetScreenResolution(int surfaceWidth, int surfaceHeight,
        int deviceWidth, int deviceHeight, float density, float rate);

    public static native void onNativeResize();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mSingleton = this;
        mBrokenLibraries = false;
        try {
            for (String lib : getLibraries())
                System.loadLibrary(lib);
        } catch (UnsatisfiedLinkError | SecurityException e) {
            mBrokenLibraries = true;
        }
        mSurface = new SurfaceView(this);
        mLayout = new RelativeLayout(this);
        mLayout.addView(mSurface, new ViewGroup.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        setContentView(mLayout);
    }
}
