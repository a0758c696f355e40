// Stand-in for cocos2d-x's Cocos2dxGLSurfaceView: a plain view that draws nothing; a tap on it is
// one user move, handed to the engine (libgame) on the activity's GL thread.
package org.cocos2dx.lib;

import android.view.MotionEvent;
import android.view.View;

public class Cocos2dxGLSurfaceView extends View {
    private static Cocos2dxGLSurfaceView instance;
    private final Cocos2dxActivity activity;
    private final Cocos2dxEditText editText;

    public Cocos2dxGLSurfaceView(Cocos2dxActivity activity) {
        super(activity);
        this.activity = activity;
        editText = new Cocos2dxEditText(activity);
        instance = this;
    }

    public static Cocos2dxGLSurfaceView getInstance() {
        return instance;
    }

    public Cocos2dxEditText getCocos2dxEditText() {
        return editText;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_UP) {
            activity.runOnGLThread(new Runnable() {
                @Override
                public void run() {
                    nativeTouch();
                }
            });
        }
        return true;
    }

    private static native void nativeTouch();
}
