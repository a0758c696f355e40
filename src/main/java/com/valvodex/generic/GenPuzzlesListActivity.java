package com.valvodex.generic;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.bytedance.sdk.openadsdk.AdSlot;
import com.bytedance.sdk.openadsdk.TTAdConstant;
import com.bytedance.sdk.openadsdk.TTAdNative;
import com.bytedance.sdk.openadsdk.TTAdSdk;
import com.bytedance.sdk.openadsdk.TTAppDownloadListener;
import com.bytedance.sdk.openadsdk.TTNativeExpressAd;

import java.util.List;

/**
 * Hosts the puzzles list for the current volume: the bonus list fragment when the current volume
 * is the family's bonus volume, otherwise the regular list. Standalone builds also show an express
 * banner ad.
 */
public class GenPuzzlesListActivity extends GenericActivity
                                    implements GenPuzzlesListFragment.PuzzlesListFragmentListener,
                                    		GenPuzzlesBonusListFragment.BonusPuzzlesListFragmentListener {

    // -----------------------------------------------------------------------
	//  Activity Life Cycle
    // -----------------------------------------------------------------------
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // The layout choice must stay in step with the standalone check before loadTouTiaoAD,
        // because that method needs the container from the ads layout.
        setContentView(GenericApplication.getIsStandalone() ? R.layout.activity_puzzles_list_ads : R.layout.activity_puzzles_list);
        setCustomActionBar(R.layout.activity_puzzles_list_action_bar);
        // Initialize badge area.
        int moreVolumesCount = GenVolumesManager.getSharedManager().getFamily().getMoreVolumesCount();
        TextView badge = (TextView)getActionBar().getCustomView().findViewById(R.id.backBadge);
        // The count is formatted with the default locale.
        badge.setText(String.format("%d", moreVolumesCount));
        // INVISIBLE keeps the badge's layout space, so the action bar does not shift when the
        // count reaches zero.
        badge.setVisibility(moreVolumesCount > 0 ? View.VISIBLE : View.INVISIBLE);
        // Retrieve intent extras' if any and verify if the volume has changed.
        Bundle extras = this.getIntent().getExtras();
        if (extras == null)
        	extras = new Bundle();
        // An id passed in the intent replaces the manager's current volume before the fragment is
        // chosen.
        String volumeId = extras.getString("selectedVolumeId");
        if (volumeId != null)
        	GenVolumesManager.getSharedManager().setCurrentVolumeId(volumeId);
        // Define the title image for the weekly bonus volume.
        if (GenVolumesManager.getSharedManager().getCurrentVolumeId().equals(
        		GenVolumesManager.getSharedManager().getFamily().getBonusVolumeId())) {
        	ImageView image = (ImageView)getActionBar().getCustomView().findViewById(R.id.titleImage);
        	image.setImageResource(R.drawable.title_weeklybonus);
        }
        if (GenericApplication.getIsStandalone()){
        	loadTouTiaoAD();
        }
        // Check that the view contains a placeholder for fragment.
        if (findViewById(R.id.fragment_main) != null) {
            // If we are being restored from a previous state, then we don't need to do anything.
            // The fragment will be automatically restored.
            if (savedInstanceState != null) {
                return;
            }
            // Create an instance of the puzzles list fragment, depending on current volume.
        	Fragment fragment = null;
        	// These tags must match the strings passed to findFragmentByTag in the notification
        	// observers, or those lookups will miss.
        	String fragmentTag = "";
            // This check reads the current volume after any "selectedVolumeId" override from the
            // intent, so that id decides which fragment type is created.
            if (GenVolumesManager.getSharedManager().getCurrentVolumeId().equals(
            		GenVolumesManager.getSharedManager().getFamily().getBonusVolumeId())) {
            	// The concrete subclass registered with GenericApplication is created here, so the
            	// cast holds only if that class extends the requested base.
            	fragment = (GenPuzzlesBonusListFragment)GenericApplication.createConcreteObject(GenPuzzlesBonusListFragment.class, null);
            	fragmentTag = "puzzlesListBonusFragment";
            } else {
            	fragment = (GenPuzzlesListFragment)GenericApplication.createConcreteObject(GenPuzzlesListFragment.class, null);
            	fragmentTag = "puzzlesListFragment";
            }
            // Add our parameters extracted from intent.
            extras.putBoolean("needActionButtons", true);
            // This is overwritten with the resolved current id, so the fragment always receives a
            // volume id even when the intent carried none.
            extras.putString("selectedVolumeId", GenVolumesManager.getSharedManager().getCurrentVolumeId());
            // In case it's being created for the very first time, pass the arguments of the intent to the fragment.
            fragment.setArguments(extras);
            // Add the fragment to the 'fragment_main' FrameLayout.
            this.getSupportFragmentManager().beginTransaction().add(R.id.fragment_main, fragment, fragmentTag).commit();
        }
    }

    private FrameLayout mExpressContainer;
    private void loadTouTiaoAD() {
    	// express_container exists only in the ads layout, and this method runs only for
    	// standalone builds.
    	mExpressContainer = (FrameLayout) findViewById(R.id.express_container);
    	TTAdNative mTTAdNative = TTAdSdk.getAdManager().createAdNative(this);
    	TTAdSdk.getAdManager().requestPermissionIfNecessary(this);
    	AdSlot adSlot = new AdSlot.Builder()
		.setCodeId("YOUR_AD_SLOT_ID")	//广告位ID
		.setAdCount(1)
		.setExpressViewAcceptedSize(400, 100)//根据广告尺寸传值
		.build();
    	// Loading is asynchronous; mTTAd stays null until onNativeExpressAdLoad runs, and
    	// onDestroy must allow for that.
    	mTTAdNative.loadBannerExpressAd(adSlot, new TTAdNative.NativeExpressAdListener() {

			@Override
			public void onError(int code, String message) {
				System.out.println("code=="+code+"message=="+message);
			}

			@Override
			public void onNativeExpressAdLoad(List<TTNativeExpressAd> ads) {
				// A null or empty result, or one that comes after onDestroy, leaves the container
				// empty, and no retry is made.
				if (ads == null || ads.size() == 0 || isDestroyed()){
                    return;
                }
                // Only the first ad is used, which matches the slot's ad count of 1.
                mTTAd = ads.get(0);
                // 30*1000 = 30000 ms, so the banner carousel advances every 30 seconds.
                mTTAd.setSlideIntervalTime(30*1000);
                // The listener is bound before render() so that onRenderSuccess, which inserts the
                // view, is not missed.
                bindAdListener(mTTAd);
                if (mTTAd != null) {
                    //调用render开始渲染广告
                    mTTAd.render();
                } else {
                	System.out.println("load error====");
                }
			}
		});
    }
    
    private TTNativeExpressAd mTTAd;
    private void bindAdListener(TTNativeExpressAd ad) {
        ad.setExpressInteractionListener(new TTNativeExpressAd.ExpressAdInteractionListener() {
            @Override
            public void onAdClicked(View view, int type) {
                System.out.println("广告被点击====");
            }

            @Override
            public void onAdShow(View view, int type) {
            	System.out.println("广告展示====");
            }

            @Override
            public void onRenderFail(View view, String msg, int code) {
            	System.out.println("code=="+code+"message=="+msg);
            }

            @Override
            public void onRenderSuccess(View view, float width, float height) {
            	System.out.println("渲染成功===="+width+"height=="+height);
                //返回view的宽高 单位 dp
                mExpressContainer.removeAllViews();
                mExpressContainer.addView(view);
            }
        });
        // Download listener only applies to download-type ads.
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
            public void onInstalled(String fileName, String appName) {
                System.out.println("安装完成，点击图片打开==");
            }

            @Override
            public void onDownloadFinished(long totalBytes, String fileName, String appName) {
            	System.out.println("点击安装==");
            }
        });
    }
    
    /**
     * Observers are active only between onStart and onStop, so notifications that arrive while the
     * screen is stopped are not received. Each addObserver here needs a matching removeObserver in
     * onStop.
     */
    @Override 
    protected void onStart() {
        // Register for volume management notifications.
        GenNotificationCenter.getSharedCenter().addObserver("systemProductDownloadSuccess", null, onVolumeDownloadSuccess);
        GenNotificationCenter.getSharedCenter().addObserver("systemProductDownloadFailure", null, onVolumeDownloadFailure);
        GenNotificationCenter.getSharedCenter().addObserver("systemVolumesUpdated", null, onVolumesUpdated);
        GenNotificationCenter.getSharedCenter().addObserver("systemConfigUpdated", null, onConfigUpdated);
		super.onStart();
	}
	
    @Override 
    protected void onStop() {
        // Unregister volume notifications.
        GenNotificationCenter.getSharedCenter().removeObserver(onVolumeDownloadSuccess);
        GenNotificationCenter.getSharedCenter().removeObserver(onVolumeDownloadFailure);
        GenNotificationCenter.getSharedCenter().removeObserver(onVolumesUpdated);
        GenNotificationCenter.getSharedCenter().removeObserver(onConfigUpdated);
        super.onStop();
    }

    
    @Override
	protected void onDestroy() {
		super.onDestroy();
		
		// The field may still be null if no ad was loaded before the activity ended.
		if (mTTAd != null) {
            mTTAd.destroy();
        }
	}

	// -----------------------------------------------------------------------
	//  Notifications
	// -----------------------------------------------------------------------

    // Invoked after successful product download.
    private GenNotificationCenter.Observer onVolumeDownloadSuccess = new GenNotificationCenter.Observer() {
        @Override
        public void onNotification(GenNotificationCenter.Notification notification) {
            // Verify if we are waiting for this product to refresh list of puzzles.
            String downloadedProductId = (String)notification.getUserInfo().get("productId");
            // This acts only on a download this screen started. That means the product is the
            // current volume and the wait dialog from onPuzzlesUpdateSelected is still showing.
            if (downloadedProductId.equals(GenVolumesManager.getSharedManager().getCurrentVolumeId())
            		&& isShowingWaitDialog()) {
            	// Refresh the list if the downloaded product is the current displayed.
                if (GenVolumesManager.getSharedManager().getCurrentVolumeId().equals(
                		GenVolumesManager.getSharedManager().getFamily().getBonusVolumeId())) {
                	// The tag lookup follows the same bonus or regular rule used in onCreate, so
                	// the cast matches the fragment that was added.
                	GenPuzzlesBonusListFragment listFragment = (GenPuzzlesBonusListFragment)
        		    		getSupportFragmentManager().findFragmentByTag("puzzlesListBonusFragment");
                	listFragment.reloadPuzzleTable();
                } else {
                	GenPuzzlesListFragment listFragment = (GenPuzzlesListFragment)
        		    		getSupportFragmentManager().findFragmentByTag("puzzlesListFragment");
                	listFragment.reloadPuzzleTable();
                }
            	// Hide wait dialog.
            	hideWaitDialog();
            }
       }
    };

    // Invoked in case of failure during product download.
    private GenNotificationCenter.Observer onVolumeDownloadFailure = new GenNotificationCenter.Observer() {
        @Override
        public void onNotification(GenNotificationCenter.Notification notification) {
            // Verify if we are waiting for this product to refresh list of puzzles.
            String failingProductId = (String)notification.getUserInfo().get("productId");
            // The wait dialog is hidden on both cancel and error, which lets
            // onPuzzlesUpdateSelected start a new download.
            if (failingProductId.equals(GenVolumesManager.getSharedManager().getCurrentVolumeId())
            		&& isShowingWaitDialog()) {
            	// Check if there is an error to display.
            	boolean isCancel = notification.getUserInfo().get("cancelled") != null;
            	if (!isCancel) {
            		// Display alert for this error.
            		AlertDialog.Builder builder = new AlertDialog.Builder(GenPuzzlesListActivity.this);
            		// The alert cannot be dismissed by back or an outside tap; only OK closes it.
            		builder.setTitle(R.string.GenErrorAlertTitle)
 						   .setMessage((String)notification.getUserInfo().get("error"))
 						   .setCancelable(false)
 						   .setPositiveButton(R.string.GenButtonTitleOk, null);
            		builder.create().show();
            	}
            	// Hide wait dialog.
            	hideWaitDialog();
            }
        }
    };

    // Invoked after successfully retrieving list of volumes and their downloading status.
    private GenNotificationCenter.Observer onVolumesUpdated = new GenNotificationCenter.Observer() {
        // Invalidating the menu re-runs onCreateOptionsMenu, which refreshes the 'Now Solving'
        // item as well.
        @Override
        public void onNotification(GenNotificationCenter.Notification notification) {
        	// Potentially update the number of packages available, needing an update of the menu item.
            invalidateOptionsMenu();
        }
    };

    // Invoked after the configuration has been updated.
    private GenNotificationCenter.Observer onConfigUpdated = new GenNotificationCenter.Observer() {
        @Override
        public void onNotification(GenNotificationCenter.Notification notification) {
        	// Ensure that there is a list fragment to update.
            GenPuzzlesBonusListFragment listFragment = (GenPuzzlesBonusListFragment)getSupportFragmentManager().findFragmentByTag
            															("puzzlesListBonusFragment");
            // This is null whenever the regular list fragment is showing, so the config update is
            // then ignored.
            if (listFragment != null) {
            	// Reload the mobile news.
            	listFragment.reloadMobileNews();
            }
        }
    };

    
    // -----------------------------------------------------------------------
	//  Menu Interstitials
    // -----------------------------------------------------------------------
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.default_menu, menu);
        // Disable the 'Now Solving' menu item if there is no active puzzle.
        if (GenVolumesManager.getSharedManager().getPlayingPuzzle() == null) {
        	MenuItem nowSolvingItem = menu.findItem(R.id.actionbutton_nowsolving);
        	nowSolvingItem.setEnabled(false);
        	// Clearing the title as well as disabling the item hides its text in the action bar.
        	nowSolvingItem.setTitle("");
        }
        return true;
    }
    
    @Override
	public boolean onOptionsItemSelected(MenuItem item) {
    	// Every other item goes to the superclass.
    	if (item.getItemId() == R.id.actionbutton_nowsolving) {
    		onNowSolving();
    		return true;
    	}
		return super.onOptionsItemSelected(item);
	}
    
    // -----------------------------------------------------------------------
	//  Fragment interstitials
    // -----------------------------------------------------------------------
    
    @Override
    public void onHelpSelected() {
    	// Launch Help screen (which will override the current displayed activity).
    	Class<?> helpClass = GenericApplication.getConcreteClass(GenHelpActivity.class);
        Intent helpIntent = new Intent(GenPuzzlesListActivity.this, helpClass);
        startActivity(helpIntent);
        // The slide-down entrance is paired with no exit motion for this activity.
        overridePendingTransition(R.anim.slide_in_down, R.anim.slide_none);
    }
    
    @Override
    public void onSettingsSelected() {
    	// Launch Settings screen (which will override the current displayed activity).
    	Class<?> settingsClass = GenericApplication.getConcreteClass(GenSettingsActivity.class);
        Intent settingsIntent = new Intent(GenPuzzlesListActivity.this, settingsClass);
        startActivity(settingsIntent);
        overridePendingTransition(R.anim.slide_in_down, R.anim.slide_none);
    }
    
    @Override
    public void onPuzzleSelected(String puzzleId) {
    	// Persist the selected puzzle to launch Puzzle view.        
    	GenVolumesManager.getSharedManager().setCurrentPuzzleId(puzzleId);
    	// Display current puzzle activity.
    	Intent intent = new Intent(GenPuzzlesListActivity.this,
    			GenericApplication.getConcreteClass(GenPuzzleActivity.class));
        if (GenericApplication.getIsStandalone()) {
        	// Display current activity.
            startActivity(intent);
            overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_left);
        } else {
        	// Push current activity on the navigation stack.
        	startActivity(intent);
            overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_left);
        }
    }

    /**
     * The wait dialog doubles as the "download in progress" flag that the download observers
     * check.
     */
    @Override
    public void onPuzzlesUpdateSelected(String productId) {
    	// Prevent to reentry if there is an active wait dialog.
    	if (isShowingWaitDialog())
    		return;
    	// Display the wait dialog according to the package to update.
    	if (productId.equals(GenVolumesManager.getSharedManager().getFamily().getBonusVolumeId())) {
    		// Launch the download of the missing product; display an activity indicating the wait.
    		showWaitDialog(R.string.GenActivityMessageUpdatingWeeklyBonus);
    		// Start the download of an embedded bonus package.
        	GenInAppPurchaseManager.getSharedManager().downloadBonusProduct(GenPuzzlesListActivity.this);
    	} else {
            // Launch the download of the missing product or an update of an outdated product; display an activity indicating the wait.
           	showWaitDialog(R.string.GenActivityMessageDownloading);
           	// Start the download of the missing product.
        	GenInAppPurchaseManager.getSharedManager().downloadMissingProduct(productId, GenPuzzlesListActivity.this);
    	}
    }
}
