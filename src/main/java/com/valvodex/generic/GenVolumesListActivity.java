/*
 * Drives the volume list screen. It picks a layout by standalone mode and places the volume list
 * fragment. When the layout has a side pane, a chosen volume's puzzles or info open in that pane
 * instead of in a new activity. Actions from the fragments arrive through the listener callbacks,
 * mostly onVolumeSelected, which start downloads, purchases, syncs, resets or hide changes through
 * the shared managers; results come back as notification-center events, and waitingVolumeId ties
 * each wait dialog to one volume so events for other products are ignored. Standalone mode loads a
 * banner ad and hides the weekly bonus button, while a timer refreshes the bonus badge each
 * minute.
 */
package com.valvodex.generic;

import android.app.AlertDialog;
import android.app.TaskStackBuilder;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.bytedance.sdk.openadsdk.AdSlot;
import com.bytedance.sdk.openadsdk.TTAdConstant;
import com.bytedance.sdk.openadsdk.TTAdNative;
import com.bytedance.sdk.openadsdk.TTAdSdk;
import com.bytedance.sdk.openadsdk.TTAppDownloadListener;
import com.bytedance.sdk.openadsdk.TTNativeExpressAd;

import java.util.List;

public class GenVolumesListActivity extends GenericActivity
		implements GenVolumesListFragment.VolumesListFragmentListener, GenPuzzlesListFragment.PuzzlesListFragmentListener,
		GenVolumeInfoFragment.VolumeInfoFragmentListener, GenPuzzlesBonusListFragment.BonusPuzzlesListFragmentListener{

	/**
	 * Request code for the sort screen; onActivityResult hands every other request code to the
	 * purchase manager as a payment result.
	 */
	private static final int SORT_REQUEST_CODE = 1;

	/**
	 * Set by the first back press and cleared 1500 ms later; a second press while it is set exits
	 * the screen.
	 */
	private boolean doubleBackToExitPressedOnce;
	/**
	 * True when the inflated layout has fragment_side. It decides whether volume details open in
	 * the side pane or in a new activity, and whether pane weights are adjusted.
	 */
	private boolean multipane;
	/**
	 * Volume whose purchase, download or sync the wait dialog is tracking; notifications carrying
	 * other product ids are ignored, and it is cleared when a tracked download or metadata update
	 * ends.
	 */
	private String waitingVolumeId;

	/**
	 * Set when a banner loads and released in onDestroy.
	 */
	private TTNativeExpressAd mTTAd;//穿山甲广告Banner实例
	private FrameLayout mExpressContainer;//广告容器

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Only the standalone layout is expected to hold express_container, which loadTouTiaoAD
		// fills.
		int contentResId = GenericApplication.getIsStandalone() ? R.layout.activity_volumes_list_ads : R.layout.activity_volumes_list;
		setContentView(contentResId);
		setCustomActionBar(R.layout.activity_volumes_list_action_bar);
		// The pane mode comes from the inflated layout itself, so any layout variant that contains
		// fragment_side switches the whole activity to two-pane behaviour.
		multipane = findViewById(R.id.fragment_side) != null;
		if(GenericApplication.getIsStandalone()){
			LinearLayout weeklyBonusButtonWrap = findViewById(R.id.weeklyBonusButtonWrap);
			if (weeklyBonusButtonWrap != null)
				weeklyBonusButtonWrap.setVisibility(View.INVISIBLE);
			TextView weeklyBonusBadge = findViewById(R.id.weeklyBonusBadge);
			if (weeklyBonusBadge != null)
				weeklyBonusBadge.setVisibility(View.INVISIBLE);

			loadTouTiaoAD();
		}
		if (findViewById(R.id.fragment_main) != null)
		{
			// On re-creation the fragment manager restores the list fragment, so adding it again
			// would stack a copy. This return also skips the side-pane setup below.
			if (savedInstanceState != null)
			{
				return;
			}
			// Create a new Fragment to be placed in the activity layout
			GenVolumesListFragment firstFragment = new GenVolumesListFragment();
			Bundle args = getIntent().getExtras();
			if (args == null)
				args = new Bundle();
			// The list fragment learns the pane mode through this flag, alongside whatever extras
			// the launching intent carried.
			args.putBoolean("needCheckState", multipane);
			firstFragment.setArguments(args);
			getSupportFragmentManager().beginTransaction().add(R.id.fragment_main, firstFragment, "volumesListFragment").commit();
		}
		if (multipane)
		{
			// On re-creation the fragment manager restores the side pane too, so the first open
			// and the weight setup are skipped.
			if (savedInstanceState != null)
			{
				return;
			}
			// A fresh two-pane start opens the current volume's puzzles in the side pane, then
			// applies the pane weights for the present orientation by calling
			// onConfigurationChanged directly.
			String volumeId = GenVolumesManager.getSharedManager().getCurrentVolumeId();
			showVolumePuzzles(volumeId);
			onConfigurationChanged(getResources().getConfiguration());
		}
	}

	/**
	 * Requests one banner of 400 by 100 from the ad SDK. On load the first ad is bound to its
	 * callbacks and rendered, and only a successful render puts its view into mExpressContainer.
	 */
	private void loadTouTiaoAD() {
		mExpressContainer = (FrameLayout) findViewById(R.id.express_container);
		TTAdNative ttAdNative = TTAdSdk.getAdManager().createAdNative(this);
		TTAdSdk.getAdManager().requestPermissionIfNecessary(this);//主动请求权限

		AdSlot adSlot = new AdSlot.Builder()
				.setCodeId("YOUR_BANNER_CODE_ID")//广告位ID
				.setAdCount(1)
				.setExpressViewAcceptedSize(400, 100)
				.build();
		//加载广告回调数据
		ttAdNative.loadBannerExpressAd(adSlot, new TTAdNative.NativeExpressAdListener() {
			@Override
			public void onError(int code, String message) {
				System.out.println("code=="+code+"message=="+message);//加载失败的原因
			}

			@Override
			public void onNativeExpressAdLoad(List<TTNativeExpressAd> ads) {
				// With no ad, or one that comes after onDestroy, the container keeps whatever it
				// already holds.
				if (ads == null || ads.size() == 0 || isDestroyed()){
					return;
				}
				// Only the first ad in the list is used, matching the single ad requested by
				// setAdCount(1).
				mTTAd = ads.get(0);
				//间隔轮询时间30s
				mTTAd.setSlideIntervalTime(30*1000);
				bindAdListener(mTTAd);
				if (mTTAd != null) {
					mTTAd.render();//调用render开始渲染广告
				}else{
					System.out.println("load error====");//广告为null
				}
			}
		});
	}

	/**
	 * Attaches render and click callbacks; onRenderSuccess is the only one that changes the UI, by
	 * swapping the container's content for the rendered view.
	 */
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
				System.out.println("code=="+code+"message=="+msg);//渲染失败的原因
			}

			@Override
			public void onRenderSuccess(View view, float width, float height) {
				System.out.println("渲染成功===="+width+"height=="+height);//返回view的宽高
				// Clearing first keeps the container at one banner when a later render succeeds
				// again.
				mExpressContainer.removeAllViews();
				mExpressContainer.addView(view);
			}
		});
		// only download-type ads get a download listener
		if (ad.getInteractionType() != TTAdConstant.INTERACTION_TYPE_DOWNLOAD){
			return;
		}
		ad.setDownloadListener(new TTAppDownloadListener() {
			@Override
			public void onIdle() {
				System.out.println("点击开始下载==");//点击下载的时候回调
			}

			@Override
			public void onDownloadActive(long totalBytes, long currBytes, String fileName, String appName) {
			}

			@Override
			public void onDownloadPaused(long totalBytes, long currBytes, String fileName, String appName) {
				System.out.println("下载暂停，点击继续==");//下载暂停的时候回调
			}

			@Override
			public void onDownloadFailed(long totalBytes, long currBytes, String fileName, String appName) {
				System.out.println("下载失败，点击重新下载==");//下载失败的时候回调
			}

			@Override
			public void onInstalled(String fileName, String appName) {
				System.out.println("安装完成，点击图片打开==");//安装成功的时候回调
			}

			@Override
			public void onDownloadFinished(long totalBytes, String fileName, String appName) {
				System.out.println("点击安装==");//下载完成的时候回调
			}
		});
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		// Splits the two panes by layout weight out of 100: landscape gives the list 42 and the
		// side pane 58, portrait gives each 50.
		if (multipane) {
			float weight;
			if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
				weight = 42;
			}
			else {
				weight = 50;
			}
			FrameLayout f = (FrameLayout) findViewById(R.id.fragment_main);
			// New params are built from the current ones so the size fields carry over and only
			// the weight changes.
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(f.getLayoutParams());
			params.weight = weight;
			f.setLayoutParams(params);
			f = (FrameLayout) findViewById(R.id.fragment_side);
			params = new LinearLayout.LayoutParams(f.getLayoutParams());
			params.weight = 100 - weight;
			f.setLayoutParams(params);
		}
		super.onConfigurationChanged(newConfig);
	}

	/**
	 * Reacts to a failed catalog refresh only while a wait dialog is up; a user cancel, marked by
	 * any non-null cancelled entry, closes the dialog without an error alert.
	 */
	private GenNotificationCenter.Observer onRefreshFailure = new GenNotificationCenter.Observer() {
		public void onNotification(GenNotificationCenter.Notification notification) {
			if (isShowingWaitDialog())
			{
				boolean cancelled = notification.getUserInfo().get("cancelled") != null;
				if (!cancelled)
				{
					AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(GenVolumesListActivity.this);
					alertDialogBuilder.setTitle(R.string.GenErrorAlertTitle).setMessage((String)notification.getUserInfo().get("error")).setCancelable(false).setPositiveButton(R.string.GenButtonTitleOk, null);
					AlertDialog alertDialog = alertDialogBuilder.create();
					alertDialog.show();
				}
				hideWaitDialog();
			}
		}
	};

	/**
	 * After a catalog update, a refresh waited on from this screen (dialog showing) reloads the
	 * whole table, while an update with no dialog only reloads the header.
	 */
	private GenNotificationCenter.Observer onRefreshSuccess = new GenNotificationCenter.Observer() {
		public void onNotification(GenNotificationCenter.Notification notification) {
			GenVolumesListFragment fragment = getMainFragment();
			if (fragment != null)
			{
				if (isShowingWaitDialog())
				{
					fragment.reloadVolumesTable();
					hideWaitDialog();
				}
				else
				{
					fragment.reloadVolumesHeader();
				}
			}
		}
	};

	private GenNotificationCenter.Observer onVolumePurchaseSuccess = new GenNotificationCenter.Observer() {
		public void onNotification(GenNotificationCenter.Notification notification) {
			String productId = (String)notification.getUserInfo().get("productId");
			// Here cancelled is read as a string and parsed, so a missing entry, or any text other
			// than true in any letter case, counts as success.
			boolean success = !Boolean.parseBoolean((String) notification.getUserInfo().get("cancelled"));
			if (productId.equals(waitingVolumeId))
			{
				// A successful purchase of the awaited volume opens a wait dialog for the download
				// that follows; a cancelled one closes a dialog already shown.
				if (!isShowingWaitDialog() && success)
				{
					showWaitDialog(R.string.GenActivityMessagePleaseWait);
				}
				else if (isShowingWaitDialog() && !success)
				{
					hideWaitDialog();
				}
			}
		}
	};

	private GenNotificationCenter.Observer onVolumeDownloadSuccess = new GenNotificationCenter.Observer() {
		public void onNotification(GenNotificationCenter.Notification notification) {
			String productId = (String)notification.getUserInfo().get("productId");
			if (productId.equals(waitingVolumeId))
			{
				if (isShowingWaitDialog())
				{
					// The volume is opened, then onRefreshSuccess runs while the dialog is still
					// showing, so it does a full table reload; hiding the dialog first would make
					// it reload only the header.
					showVolumePuzzles(productId);
					onRefreshSuccess.onNotification(notification);
					hideWaitDialog();
					waitingVolumeId = null;
				}
			}
			// The badge is refreshed on every download success, whatever the product id.
			refreshWeeklyBonusBadge();
		}
	};

	/**
	 * Unlike a catalog failure, this is tied to waitingVolumeId; a non-null cancelled entry
	 * suppresses the alert but still closes the dialog.
	 */
	private GenNotificationCenter.Observer onVolumeDownloadFailure = new GenNotificationCenter.Observer() {
		public void onNotification(GenNotificationCenter.Notification notification) {
			String productId = (String)notification.getUserInfo().get("productId");
			if (productId.equals(waitingVolumeId))
			{
				if (isShowingWaitDialog())
				{
					boolean cancelled = notification.getUserInfo().get("cancelled") != null;
					if (!cancelled)
					{
						AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(GenVolumesListActivity.this);
						alertDialogBuilder.setTitle(R.string.GenErrorAlertTitle).setMessage((String)notification.getUserInfo().get("error")).setCancelable(false).setPositiveButton(R.string.GenButtonTitleOk, null);
						AlertDialog alertDialog = alertDialogBuilder.create();
						alertDialog.show();
					}
					hideWaitDialog();
					waitingVolumeId = null;
				}
			}
		}
	};

	private GenNotificationCenter.Observer onVolumesUpdated = new GenNotificationCenter.Observer() {
		public void onNotification(GenNotificationCenter.Notification notification) {
			GenVolumesListFragment fragment = getMainFragment();
			if (fragment != null)
			{
				fragment.reloadVolumesTable();
			}
			// The menu is rebuilt too, so the now-solving item reflects the current playing
			// puzzle.
			invalidateOptionsMenu();
		}
	};

	private GenNotificationCenter.Observer onVolumeMetadataUpdate = new GenNotificationCenter.Observer() {
		public void onNotification(GenNotificationCenter.Notification notification) {
			String productId = (String)notification.getUserInfo().get("productId");
			if (isShowingWaitDialog() && productId.equals(waitingVolumeId))
			{
				// The dialog stays up until the manager reports no metadata download still running
				// for this product, so only the last success or failure closes it.
				if (!GenInAppPurchaseManager.getSharedManager().isDownloadingProductMetadata(productId))
				{
					hideWaitDialog();
					waitingVolumeId = null;
					if (notification.getName().equals("systemProductUpdateFailure"))
					{
						AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(GenVolumesListActivity.this);
						alertDialogBuilder.setTitle(R.string.GenErrorAlertTitle).setMessage(R.string.GenVolumeDataRefreshErrorMessage).setCancelable(false).setPositiveButton(R.string.GenButtonTitleOk, null);
						AlertDialog alertDialog = alertDialogBuilder.create();
						alertDialog.show();
					}
					// The observer unregisters itself from both names once finished, so every sync
					// has to register it again in synchronizeVolume.
					GenNotificationCenter.getSharedCenter().removeObserver(onVolumeMetadataUpdate, "systemProductUpdateSuccess", null);
					GenNotificationCenter.getSharedCenter().removeObserver(onVolumeMetadataUpdate, "systemProductUpdateFailure", null);
				}
			}
		}
	};

	private GenNotificationCenter.Observer onConfigUpdated = new GenNotificationCenter.Observer() {
		public void onNotification(GenNotificationCenter.Notification notification) {
			GenPuzzlesBonusListFragment bonusListFragment = (GenPuzzlesBonusListFragment)getSupportFragmentManager().findFragmentByTag("puzzlesListBonusFragment");
			// Only a bonus list shown in the side pane reloads on a configuration update.
			if (multipane && bonusListFragment != null)
			{
				bonusListFragment.reloadMobileNews();
			}
		}
	};

	private Handler bonusTimeHandler;
	private Runnable bonusTimeRunnable;

	@Override
	protected void onStart() {
		// Observers are registered on each start and removed in onStop, so notifications posted
		// while stopped are not seen here; onVolumeMetadataUpdate is managed apart from these.
		GenNotificationCenter.getSharedCenter().addObserver("systemVolumesUpdated", null, onVolumesUpdated);
		GenNotificationCenter.getSharedCenter().addObserver("systemCatalogUpdateFailure", null, onRefreshFailure);
		GenNotificationCenter.getSharedCenter().addObserver("systemCatalogUpdated", null, onRefreshSuccess);
		GenNotificationCenter.getSharedCenter().addObserver("systemProductPurchaseSuccess", null, onVolumePurchaseSuccess);
		GenNotificationCenter.getSharedCenter().addObserver("systemProductDownloadSuccess", null, onVolumeDownloadSuccess);
		GenNotificationCenter.getSharedCenter().addObserver("systemProductDownloadFailure", null, onVolumeDownloadFailure);
		GenNotificationCenter.getSharedCenter().addObserver("systemConfigUpdated", null, onConfigUpdated);

		// A new handler and runnable are made on each start; the runnable runs at once and then
		// reposts itself every 60000 ms until onStop removes it.
		bonusTimeHandler = new Handler();
		bonusTimeRunnable = new Runnable() {
			@Override
			public void run() {
				refreshWeeklyBonusBadge();
				bonusTimeHandler.postDelayed(this, 60000);
			}
		};
		bonusTimeHandler.post(bonusTimeRunnable);

		super.onStart();
	}

	@Override
	protected void onStop() {
		GenNotificationCenter.getSharedCenter().removeObserver(onVolumesUpdated);
		GenNotificationCenter.getSharedCenter().removeObserver(onRefreshFailure);
		GenNotificationCenter.getSharedCenter().removeObserver(onRefreshSuccess);
		GenNotificationCenter.getSharedCenter().removeObserver(onVolumePurchaseSuccess);
		GenNotificationCenter.getSharedCenter().removeObserver(onVolumeDownloadSuccess);
		GenNotificationCenter.getSharedCenter().removeObserver(onVolumeDownloadFailure);
		GenNotificationCenter.getSharedCenter().removeObserver(onConfigUpdated);

		// Removal needs the same runnable instance created in onStart, or the badge loop keeps
		// reposting itself.
		bonusTimeHandler.removeCallbacks(bonusTimeRunnable);
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The metadata observer outlives onStop, so a sync started before the screen stopped can
		// still close its dialog; it is dropped only here or in synchronizeVolume.
		GenNotificationCenter.getSharedCenter().removeObserver(onVolumeMetadataUpdate);
		if (mTTAd != null) {
			mTTAd.destroy();
		}
	}

	/**
	 * Shows the badge when the bonus volume's update date, shifted by the server time offset, is
	 * now or past; with no bonus volume timeLeft is Long.MIN_VALUE, which also shows it. Example:
	 * update 10:00:00, offset +60000 ms, clock 10:00:30 gives 30000 ms left, so the badge is
	 * hidden.
	 */
	private void refreshWeeklyBonusBadge() {
		if (GenericApplication.getIsStandalone())
			return;
		GenVolumesManager.Volume volume = GenVolumesManager.getSharedManager().getFamily().getBonusVolume();
		long timeOffset = GenServerInfoManager.getSharedManager().getTimeOffset();
		long timeLeft = volume == null ? Long.MIN_VALUE : (volume.getUpdateDate().getTime() + timeOffset - System.currentTimeMillis());

		// The badge is looked up in the custom action bar view set in onCreate.
		getActionBar().getCustomView().findViewById(R.id.weeklyBonusBadge).setVisibility(timeLeft <= 0 ? View.VISIBLE : View.INVISIBLE);
	}

	/**
	 * Click handler for the bonus button: makes the bonus volume current, clears the list's
	 * selected volume, then opens the bonus puzzles.
	 */
	public void onWeeklyBonusPressed(View ignored) {
		String volumeId = GenVolumesManager.getSharedManager().getFamily().getBonusVolumeId();
		GenVolumesManager.getSharedManager().setCurrentVolumeId(volumeId);
		GenVolumesListFragment fragment = getMainFragment();
		if (fragment != null)
		{
			fragment.removeSelectedVolume();
		}
		showVolumePuzzles(volumeId);
	}

	@Override
	public void onBackPressed() {
		// The first press only arms the flag and shows a toast; a second press within 1500 ms runs
		// the normal back behaviour.
		if (doubleBackToExitPressedOnce) {
			super.onBackPressed();
			return;
		}

		this.doubleBackToExitPressedOnce = true;
		Toast.makeText(this, R.string.GenToastClickBackToExit, Toast.LENGTH_SHORT).show();

		new Handler().postDelayed(new Runnable() {

			@Override
			public void run() {
				doubleBackToExitPressedOnce=false;
			}
		}, 1500);
	}

	protected void navigateUpActivity() {
		// With no parent activity declared, going up just closes this screen.
		if (getParentActivityIntent() == null) {
			finish();
		}
		else {
			super.navigateUpActivity();
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.default_menu, menu);

		// With nothing being played, the now-solving item stays in the menu but is disabled and
		// has an empty title.
		if (GenVolumesManager.getSharedManager().getPlayingPuzzle() == null) {
			MenuItem menuItem = menu.findItem(R.id.actionbutton_nowsolving);
			menuItem.setEnabled(false);
			menuItem.setTitle("");
		}
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.actionbutton_nowsolving)
			onNowSolving();
		else
			return super.onOptionsItemSelected(item);
		return true;
	}

	/**
	 * Makes the playing volume and puzzle current, then opens the puzzle screen. In two panes the
	 * list first selects the playing volume; in one pane the intent starts with its parent stack,
	 * so back leads through the puzzle screen's declared parents.
	 */
	protected void onNowSolving() {
		GenVolumesManager manager = GenVolumesManager.getSharedManager();
		manager.setCurrentVolumeId(manager.getPlayingVolumeId());
		manager.setCurrentPuzzleId(manager.getPlayingPuzzleId());

		Class<?> cls = GenericApplication.getConcreteClass(GenPuzzleActivity.class);
		Intent intent = new Intent(this, cls);
		if (multipane) {
			GenVolumesListFragment fragment = getMainFragment();
			fragment.setSelectedVolume(GenVolumesManager.getSharedManager().getPlayingVolumeId());
			startActivity(intent);
		}
		else {
			TaskStackBuilder builder = TaskStackBuilder.create(this);
			builder.addNextIntentWithParentStack(intent);
			builder.startActivities();
		}
		overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_left);
	}

	@Override
	public void onSortSelected() {
		Class<?> cls = GenVolumesSortActivity.class;
		Intent intent = new Intent(this, cls);
		startActivityForResult(intent, SORT_REQUEST_CODE);
		overridePendingTransition(0, 0);
	}

	@Override
	public void onHelpSelected() {
		Class<?> cls = GenericApplication.getConcreteClass(GenHelpActivity.class);
		Intent intent = new Intent(this, cls);
		startActivity(intent);
		overridePendingTransition(R.anim.slide_in_down, R.anim.slide_none);
	}

	@Override
	public void onSettingsSelected() {
		Class<?> cls = GenericApplication.getConcreteClass(GenSettingsActivity.class);
		Intent intent = new Intent(this, cls);
		startActivity(intent);
		overridePendingTransition(R.anim.slide_in_down, R.anim.slide_none);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The sort screen returns its choice in the key extra; the family's sort key is stored
		// before the reload so the reload uses it.
		if (requestCode == SORT_REQUEST_CODE) {
			if (resultCode == RESULT_OK) {
				String key = data.getStringExtra("key");
				GenVolumesManager.getSharedManager().getFamily().setSortKey(key);
				GenVolumesListFragment fragment = getMainFragment();
				if (fragment != null)
				{
					fragment.reloadVolumesTable();
				}
			}
		}
		else {
			GenInAppPurchaseManager.getSharedManager().processProductPayment(requestCode, resultCode, data);
		}
	}

	@Override
	public void onVolumeSelected(String volumeId, GenVolumeSelectAction action) {
		GenVolumesManager manager = GenVolumesManager.getSharedManager();
		GenVolumesManager.Volume volume = manager.getFamily().getVolumeWithId(volumeId);

		// Open shows info for a hidden volume or one with no available puzzles, but standalone
		// mode lists puzzles for any existing volume; an unknown id hides the side pane.
		switch (action) {
			case Open:
				if (volume == null) {
					hideSideFragment();
				}
				else {
					if (volume.getIsHidden() || volume.getAvailablePuzzlesCount() == 0) {
						// 离线版本不要跳到 info 页面
						if (GenericApplication.getIsStandalone()) {
							showVolumePuzzles(volumeId);
						} else {
							showVolumeInfo(volumeId);
						}
					} else
						showVolumePuzzles(volumeId);
				}
				break;
			case Info:
				showVolumeInfo(volumeId);
				break;
			case Download:
				downloadVolume(volumeId);
				break;
			case Purchase:
				purchaseVolume(volumeId);
				break;
			case Syncronize:
				synchronizeVolume(volumeId);
				break;
			case Reset:
				resetVolume(volumeId);
				break;
			case Hide:
				hideVolume(volumeId);
				break;
			case Unhide:
				unhideVolume(volumeId);
				break;
		}
		// After any action, a volume that is hidden and is the one being played stops being the
		// playing volume, and the menu is rebuilt so now-solving is disabled.
		if (volume != null && volume.getIsHidden() && manager.getPlayingVolume() == volume) {
			manager.setPlayingVolumeId(null);
			manager.setPlayingPuzzleId(null);
			invalidateOptionsMenu();
		}
	}

	private void hideSideFragment() {
		// Only hides, so the fragment stays in the manager and showVolumePuzzles can show it
		// again.
		Fragment sideFragment = getSupportFragmentManager().findFragmentById(R.id.fragment_side_view);
		if (sideFragment != null)
		{
			getSupportFragmentManager().beginTransaction().hide(sideFragment).commit();
		}
	}

	/**
	 * In one pane, opens a puzzle list activity. In two panes, normal and bonus volumes use
	 * separate tags, so each kind of list fragment is kept and reused: an existing one gets the
	 * new volume id, reloads, scrolls to the top and is shown again, since it may have been
	 * hidden.
	 */
	private void showVolumePuzzles(String volumeId) {
		if (!multipane) {
			Intent intent = new Intent(this, GenPuzzlesListActivity.class);
			intent.putExtra("selectedVolumeId", volumeId);
			startActivity(intent);
			overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_left);
		}
		else {
			Fragment f = null;
			GenPuzzlesListFragment myListFragment = null;
			GenPuzzlesBonusListFragment myBonusListFragment = null;
			String tag = "puzzlesListFragment";
			boolean isBonusVol = false;
			if (volumeId.equals(GenVolumesManager.getSharedManager().getFamily().getBonusVolumeId()))
			{
				isBonusVol = true;
				tag = "puzzlesListBonusFragment";
			}

			// try to reuse an already created puzzles list fragment
			f = getSupportFragmentManager().findFragmentByTag(tag);
			if (f != null)
			{
				// Fragment arguments survive re-creation, so updating them here also makes a
				// restored fragment use this volume.
				f.getArguments().putString("selectedVolumeId", volumeId);
				if (isBonusVol)
					myBonusListFragment = (GenPuzzlesBonusListFragment)f;
				else
					myListFragment = (GenPuzzlesListFragment) f;
				if (isBonusVol)
					myBonusListFragment.reloadPuzzleTable();
				else
					myListFragment.reloadPuzzleTable();
				ListView list = (ListView)f.getView().findViewById(R.id.listview);
				list.setSelectionFromTop(0, 0);
				getSupportFragmentManager().beginTransaction().show(f).commit();
				return;
			}
			if (isBonusVol)
				myBonusListFragment = (GenPuzzlesBonusListFragment)GenericApplication.createConcreteObject(GenPuzzlesBonusListFragment.class, null);
			else
				myListFragment = (GenPuzzlesListFragment)GenericApplication.createConcreteObject(GenPuzzlesListFragment.class, null);
			Bundle args = getIntent().getExtras();
			if (args == null)
				args = new Bundle();
			// Side-pane puzzle lists are given needActionButtons false.
			args.putBoolean("needActionButtons", false);
			args.putString("selectedVolumeId", volumeId);
			if (isBonusVol)
				myBonusListFragment.setArguments(args);
			else
				myListFragment.setArguments(args);
			// replace drops whatever the side pane held, such as the other list kind or an info
			// fragment, so later tag lookups find only this one.
			getSupportFragmentManager().beginTransaction().replace(R.id.fragment_side_view, isBonusVol ? myBonusListFragment : myListFragment, tag).commit();
		}
	}

	private void showVolumeInfo(String volumeId) {
		// In standalone mode nothing opens while the local manager is still parsing the volume.
		if (GenericApplication.getIsStandalone() && GenLocalVolumesManager.getSharedManager().isVolumeParsing(volumeId)) {
			return;
		}

		if (!multipane) {
			Intent intent = new Intent(this, GenVolumeInfoActivity.class);
			intent.putExtra("selectedVolumeId", volumeId);
			startActivity(intent);
			overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_left);
		}
		else {
			// A new info fragment is made every time, unlike the reused puzzle lists.
			GenVolumeInfoFragment volumeInfoFragment = new GenVolumeInfoFragment();
			Bundle args = getIntent().getExtras();
			if (args == null)
				args = new Bundle();
			args.putString("selectedVolumeId", volumeId);
			volumeInfoFragment.setArguments(args);
			getSupportFragmentManager().beginTransaction().replace(R.id.fragment_side_view, volumeInfoFragment, "volumeInfoFragment").commit();
		}
	}

	/**
	 * Ignored while any wait dialog is up, so only one tracked operation runs at a time. The bonus
	 * volume uses its own download call; any other volume that is the selected one in two panes
	 * gets its info shown in the side pane before the download starts.
	 */
	private void downloadVolume(String volumeId) {
		if (isShowingWaitDialog())
		{
			return;
		}
		showWaitDialog(R.string.GenActivityMessageDownloading);
		waitingVolumeId = volumeId;
		if (volumeId.equals(GenVolumesManager.getSharedManager().getFamily().getBonusVolumeId()))
		{
			GenInAppPurchaseManager.getSharedManager().downloadBonusProduct(this);
		}
		else
		{
			// in two-pane mode, show the info of the selected volume being downloaded
			String selectedVolumeId = getMainFragment().getSelectedVolumeId();
			if (multipane && volumeId.equals(selectedVolumeId))
			{
				showVolumeInfo(volumeId);
			}
			GenInAppPurchaseManager.getSharedManager().downloadMissingProduct(volumeId, this);
		}
	}

	/**
	 * Guarded like downloadVolume; the dialog is closed by onVolumeMetadataUpdate once no metadata
	 * download remains for this volume.
	 */
	private void synchronizeVolume(String volumeId) {
		if (isShowingWaitDialog())
		{
			return;
		}
		showWaitDialog(R.string.GenActivityMessagePleaseWait);
		waitingVolumeId = volumeId;
		// Both observers are added before synchronizeProduct, so a notification posted during that
		// call is still caught. They are removed in onVolumeMetadataUpdate, here before they are
		// added again, and in onDestroy, not in onStop.
		GenNotificationCenter.getSharedCenter().removeObserver(onVolumeMetadataUpdate);
		GenNotificationCenter.getSharedCenter().addObserver("systemProductUpdateSuccess", null, onVolumeMetadataUpdate);
		GenNotificationCenter.getSharedCenter().addObserver("systemProductUpdateFailure", null, onVolumeMetadataUpdate);
		GenInAppPurchaseManager.getSharedManager().synchronizeProduct(volumeId);
	}

	/**
	 * Clears every puzzle of the volume, recomputes its progress, then posts systemVolumesUpdated
	 * so onVolumesUpdated reloads the table and the menu.
	 */
	private void resetVolume(String volumeId) {
		GenVolumesManager.Volume volume = GenVolumesManager.getSharedManager().getFamily().getVolumeWithId(volumeId);
		for (GenVolumesManager.Puzzle puzzle : volume.getPuzzles())
		{
			puzzle.clear();
		}
		volume.calculateProgress();
		GenNotificationCenter.getSharedCenter().postNotification("systemVolumesUpdated", this, null);
	}

	/**
	 * No dialog is shown here; onVolumePurchaseSuccess opens one only when the purchase of this
	 * volume succeeds.
	 */
	private void purchaseVolume(String volumeId) {
		if (isShowingWaitDialog())
		{
			return;
		}
		waitingVolumeId = volumeId;
		GenInAppPurchaseManager.getSharedManager().purchaseProduct(volumeId, this);
	}

	/**
	 * The family's hidden state changes first, then the list fragment updates its rows.
	 */
	private void hideVolume(String volumeId) {
		GenVolumesManager.Volume volume = GenVolumesManager.getSharedManager().getFamily().getVolumeWithId(volumeId);
		GenVolumesManager.getSharedManager().getFamily().hideVolume(volume.getVolumeId());
		GenVolumesListFragment fragment = getMainFragment();
		if (fragment != null)
		{
			fragment.hideVolume(volumeId);
		}
	}

	private void unhideVolume(String volumeId) {
		GenVolumesManager.Volume volume = GenVolumesManager.getSharedManager().getFamily().getVolumeWithId(volumeId);
		GenVolumesManager.getSharedManager().getFamily().unhideVolume(volume.getVolumeId());
		GenVolumesListFragment fragment = getMainFragment();
		if (fragment != null)
		{
			fragment.unhideVolume(volumeId);
		}
	}

	/**
	 * A puzzle list's update request is handled as a download of that volume, with the same
	 * wait-dialog guard.
	 */
	@Override
	public void onPuzzlesUpdateSelected(String volumeId) {
		downloadVolume(volumeId);
	}

	@Override
	public void onPuzzleSelected(String puzzleId) {
		// Opens the puzzle screen only when the given id matches the manager's current puzzle;
		// otherwise the call does nothing.
		GenVolumesManager.Puzzle puzzle = GenVolumesManager.getSharedManager().getCurrentPuzzle();
		if (puzzle != null && puzzle.getPuzzleId().equals(puzzleId))
		{
			Class<?> cls = GenericApplication.getConcreteClass(GenPuzzleActivity.class);
			Intent intent = new Intent(this, cls);
			if (GenericApplication.getIsStandalone()) {
				this.startActivity(intent);
				overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_left);
			} else {
				this.startActivity(intent);
				overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_left);
			}
		}
	}

	@Override
	public void onRefreshSelected() {
		// Standalone builds skip the refresh; otherwise the dialog is closed by onRefreshSuccess
		// or onRefreshFailure.
		if (GenericApplication.getIsStandalone()) {
			return;
		}
		showWaitDialog(R.string.GenActivityMessageUpdatingLibrary);
		GenInAppPurchaseManager.getSharedManager().synchronizeCatalog(false);
	}

	/**
	 * Looks up the list by the tag used in onCreate; the result is null until that fragment has
	 * been added.
	 */
	private GenVolumesListFragment getMainFragment() {
		return (GenVolumesListFragment)getSupportFragmentManager().findFragmentByTag("volumesListFragment");
	}
}
