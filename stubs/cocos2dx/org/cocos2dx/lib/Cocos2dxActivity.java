// Stand-in for cocos2d-x's Cocos2dxActivity (the engine's Java side): a frame holding the
// puzzle surface as the content, and one GL thread of its own on which engine calls run.
package org.cocos2dx.lib;

import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.widget.FrameLayout;

import com.valvodex.generic.GenericActivity;

public class Cocos2dxActivity extends GenericActivity {
    protected FrameLayout mFrameLayout;
    private HandlerThread glThread;
    private Handler glHandler;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        glThread = new HandlerThread("GLThread");
        glThread.start();
        glHandler = new Handler(glThread.getLooper());
        init();
    }

    public void init() {
        mFrameLayout = new FrameLayout(this);
        Cocos2dxGLSurfaceView surfaceView = new Cocos2dxGLSurfaceView(this);
        mFrameLayout.addView(surfaceView);
        mFrameLayout.addView(surfaceView.getCocos2dxEditText());
        setContentView(mFrameLayout);
    }

    public void runOnGLThread(Runnable runnable) {
        glHandler.post(runnable);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        glThread.quitSafely();
    }
}
