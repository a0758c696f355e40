/*
 * Hosts a native Cocos2d-x puzzle player inside an Android activity and keeps its Java-side menus,
 * dialogs and bars in step with the native game state. onCreate copies the current volume and
 * puzzle IDs into the playing IDs and hands the puzzle ID to native code, while init places a load
 * overlay over the GL view. UI actions (undo, redo, solve, restart, check, settings changes) are
 * posted to the GL thread as native calls. Native code reports each change back through the static
 * onNativePuzzleChanged, which reaches the live instance via currentPuzzleActivity and mirrors
 * solved, cleared, undo and redo flags on the UI thread. An optional alternate bar slides in at
 * the top or bottom and sends its height to native code as a bottom inset, and in standalone mode
 * a banner ad and an interaction ad are loaded.
 */
package com.valvodex.generic;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.util.TypedValue;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.TextView;

import com.bytedance.sdk.openadsdk.AdSlot;
import com.bytedance.sdk.openadsdk.TTAdConstant;
import com.bytedance.sdk.openadsdk.TTAdNative;
import com.bytedance.sdk.openadsdk.TTAdSdk;
import com.bytedance.sdk.openadsdk.TTAppDownloadListener;
import com.bytedance.sdk.openadsdk.TTNativeExpressAd;

import java.util.List;
import java.util.Locale;
import java.util.concurrent.CountDownLatch;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.cocos2dx.lib.Cocos2dxGLSurfaceView;

/**
 * Subclasses customise it through the protected hooks loadPreferences, onPrepareAlternateBar and
 * onNativePuzzleChangedExt, and through setAlternateActionBar, which supplies the layout placed
 * inside the alternate bar.
 */
public class GenPuzzleActivity extends Cocos2dxActivity {
    static {
        // Runs once when the class loads, so the "game" library, which supplies the native methods
        // declared at the end of the class, is present before any of them is called.
        System.loadLibrary("game");
    }

    /**
     * Static, so that the static callbacks invoked from native code can reach an instance. It is
     * set in onCreate and cleared in onDestroy only if it still points to the instance being
     * destroyed.
     */
    protected static GenPuzzleActivity currentPuzzleActivity = null;
    /**
     * Stays false until the first native change callback arrives. onResume uses it so that a
     * restart is only sent to a puzzle that native code has already loaded.
     */
    protected boolean isPuzzleLoadedAndInited = false;

    /**
     * Change kinds that native code passes to onNativePuzzleChanged. In this class only NONE
     * (fades the load overlay out) and USER (allows the congratulations dialog) are compared.
     */
    private static final int NATIVE_CHANGE_NONE = 0;
    private static final int NATIVE_CHANGE_USER = 1;
    private static final int NATIVE_CHANGE_SOLVE = 2;
    private static final int NATIVE_CHANGE_CLEAR = 3;
    /**
     * Request codes for startActivityForResult, which onActivityResult uses to tell the actions
     * screen from the settings screen.
     */
    protected static final int ACTION_RESULT_CODE = 1;
    protected static final int SETTINGS_RESULT_CODE = 2;

    /**
     * These four flags mirror native state. They are written only inside the UI-thread runnable of
     * onNativePuzzleChanged and are read by onPrepareOptionsMenu and dispatchTouchEvent.
     */
    protected boolean isPuzzleSolved = false;
    protected boolean isPuzzleCleared = false;
    protected boolean isPuzzleWithUndo = false;
    protected boolean isPuzzleWithRedo = false;

    /**
     * Pixel height reserved at the bottom for a bottom-aligned alternate bar, sent to native code
     * with nativeSetBottomInset. It is 0 whenever the bar sits at the top or is hidden.
     */
    protected int puzzleBottomInset = 0;

    /**
     * Remembers whether the last ACTION_DOWN was passed to the views. While it is true, every
     * later event of that gesture is passed on too, until ACTION_UP resets it, so a gesture is not
     * cut off halfway if the puzzle becomes solved during it.
     */
    private boolean touchDownDispatched = false;

    /**
     * Bar state: Bottom chooses the parent view, Pinned keeps the bar open when the user taps
     * elsewhere, Touched tracks a press on the bar background, and Hidden starts true because the
     * bar is inflated invisible.
     */
    private View alternateBar = null;
    protected boolean isAlternateBarPinned = false;
    protected boolean isAlternateBarTouched = false;
    protected boolean isAlternateBarBottom = false;
    protected boolean isAlternateBarHidden = true;

    /**
     * Created once in init and filled with the background drawable. It covers the GL view until
     * native code reports its first NONE change.
     */
    private View loadOverlayView = null;

    protected boolean isReady = false; //when alternative bar is not rendered, turn off animation
    /**
     * Resolved in onCreate after the current IDs are copied into the playing IDs. onResume reads
     * its save.
     */
    private GenVolumesManager.Puzzle playingPuzzle;
    //toutiao广告
    private TTNativeExpressAd mTTAd;
    /**
     * Banner ad container found in the standalone layout. Each successful render replaces the
     * container's contents.
     */
    private FrameLayout mExpressContainer;
    /**
     * Interaction ad shown over the activity once it renders. This ad and mTTAd are both destroyed
     * in onDestroy.
     */
    private TTNativeExpressAd mIBAd;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The order matters: the custom action bar is set first, preferences are loaded next, and
        // the playing puzzle is then resolved before any native call.
        super.onCreate(savedInstanceState);

        // This must come before getActionBar().getCustomView() below, which reads the badge view
        // from this layout.
        setCustomActionBar(R.layout.activity_puzzle_view_action_bar);
        currentPuzzleActivity = this;

        // This count drives the back badge. For example, 0 gives INVISIBLE, which hides the badge
        // but keeps its layout space, while 3 shows the text "3".
        int badgeNumber = GenVolumesManager.getSharedManager().getFamily().getMoreVolumesCount();

        TextView textView = getActionBar().getCustomView().findViewById(R.id.backBadge);
        textView.setText(String.format("%d", badgeNumber));
        textView.setVisibility(badgeNumber > 0 ? View.VISIBLE : View.INVISIBLE);

        // Load preferences from file
        SharedPreferences pfs = getSharedPreferences("Cocos2dxPrefsFile", Context.MODE_PRIVATE);
        // Subclass hook. It reads the same preferences file that is read again when the settings
        // screen returns with RESULT_OK.
        loadPreferences(pfs);

        GenVolumesManager manager = GenVolumesManager.getSharedManager();
        // Empty defaults let the diagnostic log lines below print something even when a volume or
        // puzzle object is null.
        String currentVolId = "", playingVolId = "", currentPuzId = "";
        String playingVolIdBeforeCopyCurrent, playingPuzzleIdBeforeCopyCurrent;
        GenVolumesManager.Volume currentVolume = manager.getCurrentVolume();
        if (currentVolume != null)
            currentVolId = currentVolume.getVolumeId();
        GenVolumesManager.Volume playingVolume = manager.getPlayingVolume();
        if (playingVolume != null)
            playingVolId = playingVolume.getVolumeId();
        GenVolumesManager.Puzzle currentPuzzle = manager.getCurrentPuzzle();
        if (currentPuzzle != null)
            currentPuzId = currentPuzzle.getPuzzleId();
        // The previous playing IDs are kept only for the error log. After these calls the playing
        // volume and puzzle IDs equal the current ones.
        playingVolIdBeforeCopyCurrent = manager.getPlayingVolumeId();
        manager.setPlayingVolumeId(manager.getCurrentVolumeId());
        playingPuzzleIdBeforeCopyCurrent = manager.getPlayingPuzzleId();
        manager.setPlayingPuzzleId(manager.getCurrentPuzzleId());
        // This looks up the puzzle for the IDs just copied. It returns null when those IDs do not
        // resolve to a puzzle.
        playingPuzzle = manager.getPlayingPuzzle();
        if (playingPuzzle == null) {
            // Every relevant object and ID is logged so that a missing puzzle can be traced, and
            // then the activity is closed.
            Log.e("Error! playing puzzle object is null");
            // Analyse current volume, playing volume and current Puzzle
            if (currentVolume == null)
                Log.e("Volume info: current volume is null");
            else {
                Log.e("Volume Id: current volumeId from object: %s", currentVolId);
            }
            if (playingVolume == null)
                Log.e("Volume info: playing volume is null");
            else {
                Log.e("Volume Id: playing volumeId from object: %s", playingVolId);
            }
            if (currentPuzzle == null)
                Log.e("Puzzle info: current puzzle is null");
            else {
                Log.e("Puzzle Id: current puzzleId from object: %s", currentPuzId);
            }
            Log.e("VolumeId info: current %s, playing %s", manager.getCurrentVolumeId(), playingVolIdBeforeCopyCurrent);
            Log.e("PuzzleId info: current %s, playing %s", manager.getCurrentPuzzleId(), playingPuzzleIdBeforeCopyCurrent);
            // finish() does not return early, so the rules check below still runs on this path.
            finish();
        } else {
            // Native code receives the puzzle ID here, before init creates the GL view.
            nativeSetPuzzle(playingPuzzle.getPuzzleId());
        }
        // The first-launch rules prompt is offered only when the application reports backup and
        // restore support.
        if (GenericApplication.getIsBackupAndRestoreSupported()) {
            // "Rules must be shown at first launch" branch
            SharedPreferences sharedPreferences = GenericApplication.getAppContext().getSharedPreferences(GenAppUtils.getFamilyName(), Context.MODE_PRIVATE);

            // The flag lives in preferences named after the puzzle family, so each family suggests
            // its rules once.
            boolean shouldSuggestRules = !sharedPreferences.getBoolean("RulesWereSuggested", false);
            if (shouldSuggestRules) {
                Handler handler = new Handler();
                final Activity activity = this;
                Runnable runnable = new Runnable() {
                    public void run() {
                        // no dialog on a screen that closed within the delay
                        if (!activity.isFinishing() && !activity.isDestroyed()) {
                            firstTimeRules(activity);
                        }
                    }
                };
                // The dialog appears one second later. The flag is written straight away, so if
                // the activity finishes within that second the dialog is skipped and is not
                // offered again.
                handler.postDelayed(runnable, 1000);
                SharedPreferences.Editor sharedPreferencesEditor = sharedPreferences.edit();
                sharedPreferencesEditor.putBoolean("RulesWereSuggested", true);
                // apply() writes asynchronously and does not block onCreate.
                sharedPreferencesEditor.apply();
            }
        }
    }

    /**
     * Empty by default. It is called from onCreate and again after the settings screen returns
     * with RESULT_OK.
     */
    protected void loadPreferences(SharedPreferences pfs) {
    }

    /**
     * The welcome dialog can only be closed with its buttons: Close dismisses it, and See Rules
     * opens the help screen through showHelp.
     */
    protected void firstTimeRules(Activity activity) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(R.string.GenTipAlertTitle)
                .setMessage(R.string.GenWelcomeAlertMessage)
                .setCancelable(false)
                .setNegativeButton(R.string.GenButtonTitleClose, null)
                .setPositiveButton(R.string.GenButtonTitleSeeRules,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                showHelp();
                            }
                        }
                );
        AlertDialog alert = builder.create();
        alert.show();
    }

    @Override
    public void onEnterAnimationComplete() {
        super.onEnterAnimationComplete();
        // Until this runs, showAlternateBar and hideAlternateBar use the slide_none animation
        // instead of sliding.
        isReady = true;
    }

    /**
     * Inflates the shared bar wrapper, attaches it through layoutAlternateBar, then inflates the
     * subclass layout given by resourceId into alternateWrap. isAlternateBarBottom should be set
     * first because it decides the parent, although showAlternateBar lays the bar out again in any
     * case.
     */
    protected void setAlternateActionBar(int resourceId) {
        LayoutInflater inflater = getLayoutInflater();
        // Inflated with no root, so its layout params come only from layoutAlternateBar.
        alternateBar = inflater.inflate(R.layout.activity_puzzle_view_alternate_bar, null);
        if (alternateBar != null) {
            layoutAlternateBar();
            ViewGroup container = (ViewGroup) alternateBar.findViewById(R.id.alternateWrap);
            inflater.inflate(resourceId, container);
            // The listener returns true, so presses on the bar background are consumed there. It
            // also updates isAlternateBarTouched, which dispatchTouchEvent reads.
            container.setOnTouchListener(alternateBarTouchListener);
            alternateBar.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Chooses the framework "content" view for a bottom bar or "action_bar_container" for a top
     * bar. The bar is moved only when its parent differs, so repeated calls with an unchanged
     * position leave it where it is.
     */
    private void layoutAlternateBar() {
        ViewGroup contentView;
        if (isAlternateBarBottom) {
            contentView = (ViewGroup) findViewById(this.getResources().getIdentifier("content", "id", "android"));
        } else {
            contentView = (ViewGroup) findViewById(this.getResources().getIdentifier("action_bar_container", "id", "android"));
        }
        ViewGroup parentView = (ViewGroup) alternateBar.getParent();
        if (parentView != contentView) {

            if (parentView != null) {
                parentView.removeView(alternateBar);
            }
            // 144 px is the fallback when the theme does not resolve actionBarSize. A resolved
            // value is converted for the current display, so, for example, a dimension of 56 dp at
            // density 3 gives 168 px.
            int actionBarHeight = 144;
            TypedValue tv = new TypedValue();
            if (getTheme().resolveAttribute(android.R.attr.actionBarSize, tv, true))
            {
                actionBarHeight = TypedValue.complexToDimensionPixelSize(tv.data, getResources().getDisplayMetrics());
            }
            FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, actionBarHeight);
            // The bar is bottom-aligned inside whichever parent was chosen. Because it has the
            // action bar's height, a top bar covers the action bar itself.
            layoutParams.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
            contentView.addView(alternateBar, layoutParams);
        }
    }

    @Override
    public void init() {
        // super.init() builds mFrameLayout with the GL view. The Cocos2dx text input that comes
        // with it is hidden here.
        super.init();
        Cocos2dxGLSurfaceView.getInstance().getCocos2dxEditText().setVisibility(View.GONE);
        // Added as the last child of mFrameLayout, so it draws over the GL surface. The null check
        // keeps a repeated init from adding a second overlay.
        if (loadOverlayView == null) {
            loadOverlayView = new View(this);
            loadOverlayView.setBackgroundResource(R.drawable.background);
            mFrameLayout.addView(loadOverlayView);
        }
        // In standalone mode the content view is replaced by the ads layout and mFrameLayout is
        // moved into fragment_cocos. The ads load only after this, so that findViewById can find
        // express_container.
        if (GenericApplication.getIsStandalone()) {
            // Here plugged GLSurfaceView
            setContentView(R.layout.activity_puzzle_view_ads);
            FrameLayout frameLayout = (FrameLayout)findViewById(R.id.fragment_cocos);
            frameLayout.addView(mFrameLayout);
            loadTouTiaoIBAD();
            loadTouTiaoAD();
        }
    }
    ////////////////////////////////////////TouTiao///////
    private void loadTouTiaoIBAD() {
        // The flow for the interaction ad is load, then bind listeners, then render; the ad is
        // shown only from onRenderSuccess.
        TTAdNative mTTAdNative = TTAdSdk.getAdManager().createAdNative(this);
        AdSlot adSlot = new AdSlot.Builder()
                .setCodeId("YOUR_INTERACTION_AD_CODE_ID")
                .setAdCount(1)
                .setExpressViewAcceptedSize(300, 450)
                .build();
        mTTAdNative.loadInteractionExpressAd(adSlot, new TTAdNative.NativeExpressAdListener() {
            @Override
            public void onError(int i, String s) {
                // A load error is printed and nothing else happens; there is no retry.
                System.out.println("code=="+i+"message=="+s);
            }

            @Override
            public void onNativeExpressAdLoad(List<TTNativeExpressAd> list) {
                // An empty or missing ad list, or one that comes after onDestroy, is ignored
                // without any retry.
                if (list == null || list.size() == 0 || isDestroyed()) {
                    return;
                }
                // The slot asks for one ad, so only the first item in the list is used.
                mIBAd = list.get(0);
                bindIBAdListener(mIBAd);

                if (mIBAd != null) {
                    mIBAd.render();
                } else {
                    System.out.println("load error====");
                }

            }
        });
    }

    /**
     * Attaches the interaction ad's callbacks. A successful render shows the ad over this
     * activity. Download callbacks are attached only for ads of the download interaction type.
     */
    private void bindIBAdListener(TTNativeExpressAd ad) {
        ad.setExpressInteractionListener(new TTNativeExpressAd.AdInteractionListener() {
            @Override
            public void onAdDismiss() {
                System.out.println("广告关闭====");
            }

            @Override
            public void onAdClicked(View view, int i) {
                System.out.println("广告被点击====");

            }

            @Override
            public void onAdShow(View view, int i) {
                System.out.println("广告展示====");
            }

            @Override
            public void onRenderFail(View view, String s, int i) {
                System.out.println("code=="+i+"message=="+s);
            }

            @Override
            public void onRenderSuccess(View view, float width, float height) {
                System.out.println("渲染成功====" + width + "height==" + height);
                // Shows the stored mIBAd rather than the rendered view, passing this activity as
                // the host.
                mIBAd.showInteractionExpressAd(GenPuzzleActivity.this);
            }
        });
        if (ad.getInteractionType() != TTAdConstant.INTERACTION_TYPE_DOWNLOAD) {
            return;
        }
        // Each download callback only prints a status line; none of them changes the UI.
        ad.setDownloadListener(new TTAppDownloadListener() {
            @Override
            public void onIdle() {
                System.out.println("点击开始下载==");
            }

            @Override
            public void onDownloadActive(long totalBytes, long currBytes, String fileName, String appName) {

            }

            @Override
            public void onDownloadPaused(long totalBytes, long currBytes, String fileName, String appName) {
                System.out.println("下载暂停，点击继续==");
            }

            @Override
            public void onDownloadFailed(long totalBytes, long currBytes, String fileName, String appName) {
                System.out.println("下载失败，点击重新下载==");
            }

            @Override
            public void onDownloadFinished(long totalBytes, String fileName, String appName) {
                System.out.println("点击安装==");
            }

            @Override
            public void onInstalled(String fileName, String appName) {
                System.out.println("安装完成，点击图片打开==");
            }
        });
    }

    /**
     * Loads the banner ad into express_container, requesting the SDK's permissions first when
     * needed.
     */
    private void loadTouTiaoAD() {
        mExpressContainer = (FrameLayout) this.findViewById(R.id.express_container);

        TTAdNative mTTAdNative = TTAdSdk.getAdManager().createAdNative(this);
        AdSlot adSlot = new AdSlot.Builder()
                .setCodeId("YOUR_BANNER_AD_CODE_ID")
                .setAdCount(1)
                .setExpressViewAcceptedSize(400, 100)
                .build();
        TTAdSdk.getAdManager().requestPermissionIfNecessary(this);
        mTTAdNative.loadBannerExpressAd(adSlot, new TTAdNative.NativeExpressAdListener() {
            @Override
            public void onError(int i, String s) {
                System.out.println("code=="+i+"message=="+s);
            }

            @Override
            public void onNativeExpressAdLoad(List<TTNativeExpressAd> list) {
                if (list == null || list.size() == 0 || isDestroyed()) {
                    return;
                }
                mTTAd = list.get(0);
                // The banner rotates every 30*1000 = 30000 ms.
                mTTAd.setSlideIntervalTime(30*1000);
                bindAdListener(mTTAd);

                if (mTTAd != null) {
                    mTTAd.render();
                } else {
                    System.out.println("load error====");
                }

            }
        });
    }

    /**
     * Attaches the banner's callbacks. On render success the container's children are all removed
     * before the new view is added, so a refreshed banner replaces the old one instead of stacking
     * below it.
     */
    private void bindAdListener(TTNativeExpressAd ad) {
        ad.setExpressInteractionListener(new TTNativeExpressAd.ExpressAdInteractionListener() {
            @Override
            public void onAdClicked(View view, int i) {
                System.out.println("广告被点击====");

            }

            @Override
            public void onAdShow(View view, int i) {
                System.out.println("广告展示====");
            }

            @Override
            public void onRenderFail(View view, String s, int i) {
                System.out.println("code=="+i+"message=="+s);
            }

            @Override
            public void onRenderSuccess(View view, float width, float height) {
                System.out.println("渲染成功====" + width + "height==" + height);
                mExpressContainer.removeAllViews();
                mExpressContainer.addView(view);
            }
        });
        if (ad.getInteractionType() != TTAdConstant.INTERACTION_TYPE_DOWNLOAD) {
            return;
        }
        ad.setDownloadListener(new TTAppDownloadListener() {
            @Override
            public void onIdle() {
                System.out.println("点击开始下载==");
            }

            @Override
            public void onDownloadActive(long totalBytes, long currBytes, String fileName, String appName) {

            }

            @Override
            public void onDownloadPaused(long totalBytes, long currBytes, String fileName, String appName) {
                System.out.println("下载暂停，点击继续==");
            }

            @Override
            public void onDownloadFailed(long totalBytes, long currBytes, String fileName, String appName) {
                System.out.println("下载失败，点击重新下载==");
            }

            @Override
            public void onDownloadFinished(long totalBytes, String fileName, String appName) {
                System.out.println("点击安装==");
            }

            @Override
            public void onInstalled(String fileName, String appName) {
                System.out.println("安装完成，点击图片打开==");
            }
        });
    }
/////////////////////////////////////////////TouTiao/
    @Override
    protected void onDestroy() {
        // The static pointer is cleared only if it is still this instance, so a newer puzzle
        // activity is not cut off from native callbacks.
        if (currentPuzzleActivity == this) {
            currentPuzzleActivity = null;
        }
        super.onDestroy();
        // Both ads are destroyed after super.onDestroy(), whether or not each one ever loaded or
        // rendered.
        if (mTTAd != null) {
            mTTAd.destroy();
        }
        if (mIBAd != null) {
            mIBAd.destroy();
        }
    }

    /**
     * Decides whether each event reaches the views (handled is true) or is consumed (handled is
     * false). While the puzzle is solved, a tap below the action bar navigates up. For example,
     * with an action bar 168 px high, a tap at y=400 on a solved puzzle calls navigateUpActivity
     * on ACTION_UP and the puzzle never receives it.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        boolean handled;

        if (touchDownDispatched) {
            handled = true;
        } else if (isTouchEnabled()) {
            // Return back to levels/volumes when we touch below the action bar while puzzle is solved.
            if (getActionBar().getHeight() > ev.getY() || !isPuzzleSolved) {
                handled = true;
            } else {
                if (ev.getAction() == MotionEvent.ACTION_UP) {
                    navigateUpActivity();
                }
                handled = false;
            }
        } else {
            handled = false;
        }

        // This check runs before super dispatches the current event. A press on the bar background
        // sets isAlternateBarTouched on ACTION_DOWN, so its ACTION_UP does not hide the bar. A tap
        // on a child button never reaches the container listener, so its ACTION_UP inside the wrap
        // hides an unpinned bar.
        if (null != alternateBar && !isAlternateBarPinned && !isAlternateBarHidden) {
            if (getActionBar().getHeight() > ev.getY()) {
                View wrap = findViewById(R.id.alternateWrap);
                int[] viewCoords = new int[2];
                wrap.getLocationOnScreen(viewCoords);
                Rect wrapRect = new Rect(viewCoords[0], viewCoords[1],
                        viewCoords[0] + wrap.getWidth(), viewCoords[1] + wrap.getHeight());
                if (!isAlternateBarTouched && ev.getAction() == MotionEvent.ACTION_UP &&
                        wrapRect.contains((int) ev.getX(), (int) ev.getY())) {
                    hideAlternateBar();
                }
            } else {
                // A touch below the bar while it is open and unpinned only dismisses it on
                // ACTION_UP. The whole gesture is consumed and never reaches the puzzle.
                handled = false;
                if (ev.getAction() == MotionEvent.ACTION_UP) {
                    hideAlternateBar();
                }
            }
        }

        // Only ACTION_DOWN sets the gesture flag and only ACTION_UP clears it. Move events leave
        // it as it is.
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            touchDownDispatched = handled;
        } else if (ev.getAction() == MotionEvent.ACTION_UP) {
            touchDownDispatched = false;
        }

        // Touches that are not passed on are consumed here.
        return (handled) ? super.dispatchTouchEvent(ev) : true;
    }

    /**
     * Posts the runnable to the GL thread and blocks the caller on a one-count latch until the
     * runnable has run. It returns false if the wait is interrupted, in which case the runnable
     * may still run later.
     */
    public final boolean runOnGLThreadAndWait(Runnable runnable) {
        boolean waitResult = true;
        final CountDownLatch signal = new CountDownLatch(1);
        runOnGLThread(new Runnable() {
            @Override
            public void run() {
                runnable.run();
                signal.countDown();
            }
        });
        try {
            signal.await();
        } catch (InterruptedException e) {
            e.printStackTrace();
            waitResult = false;
        }
        return waitResult;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.puzzle_activity_menu, menu);
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Empty hook that receives the alternate bar's wrap view each time prepareAlternateBar runs.
     */
    protected void onPrepareAlternateBar(View wrapView) {
    }

    /**
     * Undo and redo are enabled only while the puzzle is unsolved and native code reports a step
     * to take. A disabled icon uses alpha 130 of 255, about 51% opacity.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.barbutton_undo);
        boolean undoEnabled = !isPuzzleSolved && isPuzzleWithUndo;
        item.setEnabled(undoEnabled);
        item.getIcon().setAlpha(undoEnabled ? 255 : 130);

        item = menu.findItem(R.id.barbutton_redo);
        boolean redoEnabled = !isPuzzleSolved && isPuzzleWithRedo;
        item.setEnabled(redoEnabled);
        item.getIcon().setAlpha(redoEnabled ? 255 : 130);

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * When a puzzle that native code has already loaded no longer has a save, it is restarted on
     * the GL thread as the activity returns to the foreground.
     */
    @Override
    protected void onResume() {
        invalidateOptionsMenu();

        // Restart an already loaded puzzle that has no save.
        if (playingPuzzle.getSave() == null && isPuzzleLoadedAndInited) {
            runOnGLThread(new Runnable() {
                @Override
                public void run() {
                    nativeRestart();
                }
            });
        }

        super.onResume();
    }

    /**
     * Undo and redo are posted to the GL thread without waiting. The actions screen receives the
     * solved flag and, when the timer setting is on and the puzzle is unsolved, the play time.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;

        if (item.getItemId() == R.id.barbutton_undo) {
            runOnGLThread(new Runnable() {
                public void run() {
                    nativeUndo();
                }
            });
        } else if (item.getItemId() == R.id.barbutton_redo) {
            runOnGLThread(new Runnable() {
                public void run() {
                    nativeRedo();
                }
            });
        } else if (item.getItemId() == R.id.barbutton_actions) {
            final Intent intent = new Intent(this, GenPuzzleActionsActivity.class);
            intent.putExtra("solved", isPuzzleSolved);
            if (GenSettingsActivity.getShowTime() && !isPuzzleSolved) {
                // The play time is read synchronously so that the "time" extra is already in the
                // intent when startActivityForResult runs on the next line.
                runOnGLThreadAndWait(new Runnable() {
                    @Override
                    public void run() {
                        long playTime = nativeGetPlayTime();
                        intent.putExtra("time", playTime);
                    }
                });
            }
            startActivityForResult(intent, ACTION_RESULT_CODE);
            // A transition of 0, 0 opens the actions screen with no animation.
            overridePendingTransition(0, 0);
        } else {
            handled = super.onOptionsItemSelected(item);
        }
        // refresh the menu at the end of processing to catch possible state change
        invalidateOptionsMenu();
        return handled;
    }

    /**
     * Refreshes the bar's pin button, badge and subclass content, but only once a bar has been
     * created.
     */
    protected void invalidateAlternateBar() {
        if (alternateBar != null) {
            prepareAlternateBar();
        }
    }

    /**
     * A bottom bar hides its pin button because showAlternateBar always pins it. A top bar shows
     * the pin image that matches isAlternateBarPinned. The badge uses the same count rule as the
     * action bar badge.
     */
    private void prepareAlternateBar() {
        if (alternateBar != null) {
            ImageButton button = (ImageButton) alternateBar.findViewById(R.id.barbutton_pin);
            if (null != button) {
                if (isAlternateBarBottom) {
                    button.setOnClickListener(null);
                    button.setVisibility(View.INVISIBLE);
                } else {
                    button.setOnClickListener(onPinButtonClickListener);
                    button.setImageResource(isAlternateBarPinned ?
                            R.drawable.barbutton_pinned : R.drawable.barbutton_unpinned);
                    button.setVisibility(View.VISIBLE);
                }
            }
            TextView textView = (TextView) alternateBar.findViewById(R.id.backBadge);
            if (null != textView) {
                int badgeNumber = GenVolumesManager.getSharedManager().getFamily().getMoreVolumesCount();
                textView.setText(String.format("%d", badgeNumber));
                textView.setVisibility(badgeNumber > 0 ? View.VISIBLE : View.INVISIBLE);
            }
            View wrap = alternateBar.findViewById(R.id.alternateWrap);
            if (wrap != null) {
                onPrepareAlternateBar(wrap);
            }
        }
    }

    /**
     * Does nothing unless a bar exists and is hidden. The bar is laid out and prepared before it
     * animates, so a change of isAlternateBarBottom since the last show moves it to the new
     * parent.
     */
    protected void showAlternateBar() {
        if (alternateBar != null && isAlternateBarHidden) {
            isAlternateBarHidden = false;
            if (isAlternateBarBottom) {
                isAlternateBarPinned = true;
            }
            invalidateOptionsMenu();
            layoutAlternateBar();
            prepareAlternateBar();
            Animation animation;
            if (isAlternateBarBottom) {
                if (isReady) {
                    animation = AnimationUtils.loadAnimation(this, R.anim.slide_in_down);
                } else {
                    animation = AnimationUtils.loadAnimation(this, R.anim.slide_none);
                }
                // A bottom bar reserves its own height for the native view, while a top bar
                // overlays the action bar and reserves nothing.
                puzzleBottomInset = alternateBar.getHeight();
            } else {
                if (isReady) {
                    animation = AnimationUtils.loadAnimation(this, R.anim.slide_in_up);
                } else {
                    animation = AnimationUtils.loadAnimation(this, R.anim.slide_none);
                }
                puzzleBottomInset = 0;
            }
            animation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                    // The bar becomes visible as the slide starts. The inset is sent only when the
                    // slide ends, so the native view shrinks after the bar is fully in place.
                    alternateBar.setVisibility(View.VISIBLE);
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    runOnGLThread(new Runnable() {
                        @Override
                        public void run() {
                            nativeSetBottomInset(puzzleBottomInset);
                        }
                    });
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }
            });
            alternateBar.startAnimation(animation);
        }
    }

    /**
     * Does nothing unless the bar is showing. Hiding always unpins it, so the next show starts
     * unpinned unless the bar is bottom-aligned.
     */
    protected void hideAlternateBar() {
        if (alternateBar != null && !isAlternateBarHidden) {
            isAlternateBarHidden = true;
            isAlternateBarPinned = false;
            invalidateOptionsMenu();
            Animation animation;
            if (isAlternateBarBottom) {
                if (isReady) {
                    animation = AnimationUtils.loadAnimation(this, R.anim.slide_out_down);
                } else {
                    animation = AnimationUtils.loadAnimation(this, R.anim.slide_none);
                }
            } else {
                if (isReady) {
                    animation = AnimationUtils.loadAnimation(this, R.anim.slide_out_up);
                } else {
                    animation = AnimationUtils.loadAnimation(this, R.anim.slide_none);
                }
            }
            // The inset is cleared before the animation and sent as it starts, the reverse of the
            // show order, so the native view grows back while the bar slides out.
            puzzleBottomInset = 0;
            animation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                    runOnGLThread(new Runnable() {
                        @Override
                        public void run() {
                            nativeSetBottomInset(puzzleBottomInset);
                        }
                    });
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    // The bar is hidden only after the slide ends, so the whole exit animation
                    // stays visible.
                    alternateBar.setVisibility(View.INVISIBLE);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }
            });
            alternateBar.startAnimation(animation);
        }
    }

    /**
     * The error count is put into the message text. A Show Errors button is added only when the
     * count is above zero, so a count of 0 shows a plain dialog with only Close.
     */
    protected void showErrorsAlert(int errorsCount) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.AllCheckPuzzleAlertTitle)
                .setMessage(String.format(getString(R.string.AllCheckPuzzleAlertMessage),
                        errorsCount))
                .setCancelable(false)
                .setNegativeButton(R.string.GenButtonTitleClose, null);
        if (errorsCount > 0) {
            builder.setPositiveButton(R.string.AllButtonTitleShowErrors,
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            runOnGLThread(new Runnable() {
                                public void run() {
                                    nativeShowErrors();
                                }
                            });
                        }
                    }
            );
        }
        AlertDialog alert = builder.create();
        alert.show();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // When settings return with RESULT_OK, the menu is refreshed, preferences are reread, and
        // native code is told on the GL thread that the settings changed.
        if (requestCode == SETTINGS_RESULT_CODE) {
            if (resultCode == RESULT_OK) {
                invalidateOptionsMenu();
                SharedPreferences pfs = getSharedPreferences("Cocos2dxPrefsFile", Context.MODE_PRIVATE);
                loadPreferences(pfs);
                runOnGLThread(new Runnable() {
                    public void run() {
                        nativeSettingsChanged();
                    }
                });
            }
        } else if (requestCode == ACTION_RESULT_CODE && resultCode == RESULT_OK) {
            // Only OK results from the actions screen reach this point, and the action is chosen
            // from the "key" extra.
            String key = data.getStringExtra("key");
            // Solve and restart ask for confirmation first, and the native call runs only after
            // the positive button is pressed.
            if (key.equals("solve")) {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(R.string.GenWarningAlertTitle)
                        .setMessage(R.string.GenSolvePuzzleWarningAlertMessage)
                        .setCancelable(false)
                        .setNegativeButton(R.string.GenButtonTitleCancel, null)
                        .setPositiveButton(R.string.GenButtonTitleSolve,
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        runOnGLThread(new Runnable() {
                                            public void run() {
                                                nativeSolve();
                                            }
                                        });
                                    }
                                }
                        );
                AlertDialog alert = builder.create();
                alert.show();
            } else if (key.equals("restart")) {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(R.string.GenWarningAlertTitle)
                        .setMessage(R.string.GenRestartPuzzleWarningAlertMessage)
                        .setCancelable(false)
                        .setNegativeButton(R.string.GenButtonTitleCancel, null)
                        .setPositiveButton(R.string.GenButtonTitleRestart,
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        runOnGLThread(new Runnable() {
                                            public void run() {
                                                nativeRestart();
                                            }
                                        });
                                    }
                                }
                        );
                AlertDialog alert = builder.create();
                alert.show();
            } else if (key.equals("check")) {
                // The error count is read on the GL thread and the dialog is shown back on the UI
                // thread. A negative count shows no dialog.
                runOnGLThread(new Runnable() {
                    public void run() {
                        final int errors = nativeGetErrorsCount();
                        if (errors >= 0) {
                            runOnUiThread(new Runnable() {
                                public void run() {
                                    showErrorsAlert(errors);
                                }
                            });
                        }
                    }
                });
            } else if (key.equals("info")) {
                showInfo();
            } else if (key.equals("settings")) {
                showSettings();
            } else if (key.equals("help")) {
                showHelp();
            }
        }
    }

    /**
     * The concrete help activity class is resolved through GenericApplication.getConcreteClass. It
     * slides in from the top while this screen stays still.
     */
    private void showHelp() {
        Class<?> cls = GenericApplication.getConcreteClass(GenHelpActivity.class);
        Intent intent = new Intent(this, cls);
        startActivity(intent);
        overridePendingTransition(R.anim.slide_in_down, R.anim.slide_none);
    }

    private void showSettings() {
        Class<?> cls = GenericApplication.getConcreteClass(GenSettingsActivity.class);
        Intent intent = new Intent(this, cls);
        // Started for a result, so that returning from settings with RESULT_OK reloads preferences
        // in onActivityResult.
        startActivityForResult(intent, SETTINGS_RESULT_CODE);
        overridePendingTransition(R.anim.slide_in_down, R.anim.slide_none);
    }

    /**
     * Builds the info text from the current puzzle's name, size, ID, difficulty and optional
     * title. Resource flags can replace the name and size for particular puzzle families.
     */
    private void showInfo() {
        GenVolumesManager manager = GenVolumesManager.getSharedManager();
        GenVolumesManager.Puzzle puzzle = manager.getCurrentPuzzle();
        String name = getString(R.string.GenPuzzleInfoNameFmt,
                GenAppUtils.getLocalizedVariantName(puzzle.getVariant()),
                GenAppUtils.getLocalizedFamilyName());
        String size = getString(R.string.GenPuzzleInfoSizeFmt, puzzle.getSize());

//modifications for Sudoku
        final boolean isMultiSudoku = GenericApplication.getAppContext().getResources().getBoolean(R.bool.isMultiSudoku);
        // When this flag is set, the size comes from the text before the first dot of the model;
        // for example, the model "A.B" gives "A".
        if ( isMultiSudoku ) {

            name = GenAppUtils.getLocalizedFamilyName();
            String model = puzzle.getModel();
            if  (model.length() > 0 ) {
                String[] modelParts = model.split("\\.");
                if (modelParts.length > 0) {
                    String firstModelPart = modelParts[0];
                    size = getString(R.string.SudPuzzleInfoSizeFmt, firstModelPart);
                }
            }
        }
// <--modifications for Sudoku
//modifications for Dot-a-Pix
        final boolean isDot_a_Pix = GenericApplication.getAppContext().getResources().getBoolean(R.bool.isDot_a_Pix);
        // When this flag is set, the multi-line name is chosen if the variant is "3" or any
        // dot-separated model part equals "3". For example, "1.3" splits into ["1", "3"] and
        // matches, while "13" does not.
        if ( isDot_a_Pix ) {
            int puzzlePlayerDimension = 0;
            String model = puzzle.getVariant();
            if ( model != null && model.equals("3") ) {
                puzzlePlayerDimension = 3;
            }
            else {
                model = puzzle.getModel();
                if (model.length() > 0) {
                    String[] modelParts = model.split("\\.");
                    if (modelParts.length > 0) {
                        for (int i = 0; i < modelParts.length; i++) {
                            if (modelParts[i].equals("3")) {
                                puzzlePlayerDimension = 3;
                                break;
                            }
                        }
                    }
                }
            }
            name = getString( (puzzlePlayerDimension != 0) ? R.string.DapPuzzleMultiLine : R.string.DapPuzzleSingleLine );
            int puzzleSize = puzzle.getDots();
            if ( puzzleSize > 0 ) {
                // Locale.ROOT keeps the dot count in ASCII digits whatever the device locale.
                size = getString(R.string.DapPuzzleInfoSizeFmt, String.format(Locale.ROOT, "%d", puzzleSize));
            }
        }
// <--modifications for Dot-a-Pix
        final String informationSudoku = String.format("%s\n%s\n%s\n%s%s", name, size,
            getString(R.string.GenPuzzleInfoIdFmt, puzzle.getPuzzleId()),
            getString(R.string.GenPuzzleInfoDifficultyFmt, puzzle.getDifficulty()),
            (puzzle.getName().isEmpty()) ? "" : getString(R.string.GenPuzzleInfoTitleFmt, puzzle.getName()));
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.GenPuzzleInfoAlertTitle)
                .setMessage(informationSudoku)
                .setCancelable(false)
                .setNegativeButton(R.string.GenButtonTitleClose, null)
                .setPositiveButton(R.string.GenButtonTitleCopy, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        ClipboardManager cm =
                                (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                        ClipData cd = ClipData.newPlainText(getString(R.string.GenPuzzleInfoAlertTitle), informationSudoku);
                        // The Copy button puts the same text shown in the dialog onto the
                        // clipboard, labelled with the dialog title.
                        cm.setPrimaryClip(cd);
                    }
                });
        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Splits the play time in seconds into hours, minutes and seconds when the timer setting is
     * on. For example, 3725 gives 3725/3600 = 1, (3725%3600)/60 = 2 and 3725%60 = 5.
     */
    private void showCongratulations(long playTime) {
        GenVolumesManager manager = GenVolumesManager.getSharedManager();
        GenVolumesManager.Puzzle puzzle = manager.getCurrentPuzzle();
        String message;
        Resources resources = getResources();
        if (GenSettingsActivity.getShowTime()) {
            message = String.format(resources.getString(R.string.AllCongratulationsAlertMessageWithTimer),
                    playTime / 3600, (playTime % 3600) / 60, (playTime % 60));
        } else {
            message = resources.getString(R.string.AllCongratulationsAlertMessage);
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(puzzle.getName())
                .setMessage(message)
                .setCancelable(false)
                .setPositiveButton(R.string.GenButtonTitleOk, null);
        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Returns the default display's rotation for the live puzzle activity, or -1 when there is no
     * activity or no display. It is static, so a caller needs no instance.
     */
    public static final int getNativeDeviceOrientation() {
        if (null != currentPuzzleActivity) {
            Display display = currentPuzzleActivity.getWindowManager().getDefaultDisplay();
            if (null != display) {
                return display.getRotation();
            }
        }
        return -1;
    }

    /**
     * Runs on the thread that calls onNativePuzzleChanged, not on the UI thread. An override that
     * does not call super leaves isPuzzleLoadedAndInited false, which stops the restart in
     * onResume.
     */
    protected void onNativePuzzleChangedExt(int changeKind) {
        isPuzzleLoadedAndInited = true;
    }

    /**
     * All native state is read on the calling thread before the UI hop, so the runnable applies a
     * snapshot taken at the moment of the change.
     */
    public static void onNativePuzzleChanged(final int changeKind) {
        final boolean isSolved = nativeIsSolved();
        final boolean isCleared = nativeIsCleared();
        final boolean hasUndo = nativeHasUndo();
        final boolean hasRedo = nativeHasRedo();
        // Play time is read only for a USER change that solves the puzzle. A SOLVE change that
        // ends solved gives 0, so using the solve action never shows the congratulations dialog.
        final long  playTime = (changeKind == NATIVE_CHANGE_USER && isSolved) ? nativeGetPlayTime() : 0;
        if (null != currentPuzzleActivity) {
            currentPuzzleActivity.onNativePuzzleChangedExt(changeKind);
            currentPuzzleActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Checked again because the activity may be destroyed between posting the
                    // runnable and running it.
                    if (currentPuzzleActivity != null) {
                        currentPuzzleActivity.isPuzzleSolved = isSolved;
                        currentPuzzleActivity.isPuzzleCleared = isCleared;
                        currentPuzzleActivity.isPuzzleWithUndo = hasUndo;
                        currentPuzzleActivity.isPuzzleWithRedo = hasRedo;
                        if (playTime > 0) {
                            currentPuzzleActivity.showCongratulations(playTime);
                        }
                        currentPuzzleActivity.invalidateOptionsMenu();
                        // Solving hides the alternate bar, and hideAlternateBar also unpins it.
                        if (currentPuzzleActivity.isPuzzleSolved) {
                            currentPuzzleActivity.hideAlternateBar();
                        }
                        // The overlay fades out over 400 ms only on the first NONE change while it
                        // is visible. Any running overlay animation is cancelled first, and the
                        // view is set to GONE when the fade ends, so later changes skip this
                        // block.
                        if (null != currentPuzzleActivity.loadOverlayView &&
                                currentPuzzleActivity.loadOverlayView.getVisibility() == View.VISIBLE &&
                                changeKind == NATIVE_CHANGE_NONE) {
                            currentPuzzleActivity.loadOverlayView.animate().cancel();
                            currentPuzzleActivity.loadOverlayView.animate().setListener(new AnimatorListenerAdapter() {
                                @Override
                                public void onAnimationEnd(Animator animation) {
                                    if (null != currentPuzzleActivity) {
                                        currentPuzzleActivity.loadOverlayView.setVisibility(View.GONE);
                                    }
                                }
                            }).alpha(0.f).setDuration(400).start();
                        }
                    }
                }
            });
        }
    }

    /**
     * Shows the cursor tip dialog on the UI thread, and only while a puzzle activity is live.
     */
    public static void onNativeAlertCursorTip() {
        if (null != currentPuzzleActivity) {
            currentPuzzleActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    AlertDialog.Builder builder = new AlertDialog.Builder(currentPuzzleActivity);
                    builder.setTitle(R.string.GenTipAlertTitle)
                            .setMessage(R.string.GenCursorTipAlertMessage)
                            .setCancelable(false)
                            .setPositiveButton(R.string.GenButtonTitleOk, null);
                    AlertDialog alert = builder.create();
                    alert.show();
                }
            });
        }
    }

    /**
     * Marks a press on the bar background between ACTION_DOWN and ACTION_UP, which
     * dispatchTouchEvent checks. Returning true consumes the press.
     */
    private View.OnTouchListener alternateBarTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View view, MotionEvent event) {
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                isAlternateBarTouched = true;
            } else if (event.getAction() == MotionEvent.ACTION_UP) {
                isAlternateBarTouched = false;
            }
            return true;
        }
    };

    /**
     * Toggles the pin and swaps its image. Unpinning hides the bar at once.
     */
    private View.OnClickListener onPinButtonClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            ImageButton button = (ImageButton) view;
            isAlternateBarPinned = !isAlternateBarPinned;
            button.setImageResource(isAlternateBarPinned ?
                    R.drawable.barbutton_pinned : R.drawable.barbutton_unpinned);
            if (!isAlternateBarPinned) {
                hideAlternateBar();
            }
        }
    };

    /**
     * These methods are implemented in the "game" library. Most calls from UI code are posted
     * through runOnGLThread, but nativeSetPuzzle is called directly from onCreate, and the state
     * getters run on whatever thread calls onNativePuzzleChanged.
     */
    protected static native void nativeUndo();
    protected static native void nativeRedo();
    protected static native void nativeSolve();
    protected static native void nativeRestart();
    protected static native boolean nativeHasUndo();
    protected static native boolean nativeHasRedo();
    protected static native long nativeGetPlayTime();
    protected static native boolean nativeIsSolved();
    protected static native boolean nativeIsCleared();
    protected static native void nativeSetBottomInset(int inset);
    protected static native int nativeGetBottomInset();
    protected static native void nativeSetPuzzle(String puzzleString);
    protected static native void nativeSettingsChanged();
    protected static native int nativeGetErrorsCount();
    protected static native void nativeShowErrors();
}
