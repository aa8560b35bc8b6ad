/*
 * Supplies GLSurfaceView with an EGL config by asking EGL twice with one fixed attribute list. The
 * first call only counts the matching configs, the second fills an array of that size, and the
 * first entry is returned.
 */
package jp.brivibex.app;

import android.opengl.GLSurfaceView;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLDisplay;

/**
 * Picks the EGL config the game draws with: RGB565 with a 16-bit depth buffer, the first one
 * EGL offers.
 */
public class AppEGLChooser implements GLSurfaceView.EGLConfigChooser {

    private static final int[] CONFIG_SPEC = {
        EGL10.EGL_RED_SIZE, 5,
        EGL10.EGL_GREEN_SIZE, 6,
        EGL10.EGL_BLUE_SIZE, 5,
        EGL10.EGL_DEPTH_SIZE, 16,
        EGL10.EGL_NONE
    };

    @Override
    public EGLConfig chooseConfig(EGL10 egl, EGLDisplay display) {
        int[] numConfig = new int[1];
        // With a null array and size 0, eglChooseConfig only writes the count of matches into
        // numConfig[0]. A failed call or a count of zero throws here, so the array below is never
        // allocated with length 0.
        if (!egl.eglChooseConfig(display, CONFIG_SPEC, null, 0, numConfig) || numConfig[0] <= 0) {
            throw new IllegalArgumentException("No EGL config matches the game's spec");
        }
        EGLConfig[] configs = new EGLConfig[numConfig[0]];
        egl.eglChooseConfig(display, CONFIG_SPEC, configs, numConfig[0], numConfig);
        // EGL returns matches in its own sort order, so the first entry is EGL's preferred match
        // for the spec.
        return configs[0];
    }
}
