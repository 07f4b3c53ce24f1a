/*
 * Hosts the game as an Android activity and runs two rewarded-video ad slots, A and B, through the
 * ad SDK. onCreate starts the game, hands this activity to GameApp.session, installs TouchInput,
 * and then initializes the SDK to build adNative. The load methods depend on adNative, so they can
 * only run after onCreate. Each slot field holds its loaded ad from the load callback until that
 * ad closes or its video fails. The cached flag records whether the video has been cached. The
 * show methods post the playback to the main thread, and switchTo picks a slot by number.
 */
package calvitec.com.game.anzhi;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.backends.android.AndroidApplication;
import com.badlogic.gdx.backends.android.AndroidApplicationConfiguration;
import com.bytedance.sdk.openadsdk.AdSlot;
import com.bytedance.sdk.openadsdk.TTAdConfig;
import com.bytedance.sdk.openadsdk.TTAdManager;
import com.bytedance.sdk.openadsdk.TTAdNative;
import com.bytedance.sdk.openadsdk.TTAdSdk;
import com.bytedance.sdk.openadsdk.TTAppDownloadListener;
import com.bytedance.sdk.openadsdk.TTRewardVideoAd;

public class GTS extends AndroidApplication {
    /**
     * Set in onStop and cleared in onResume.
     */
    private boolean stopped;
    
    public Activity activity;
    private Context appContext;
    public TTAdManager adManager;
    public TTAdNative adNative;
    
    // Reward video instances
    public TTRewardVideoAd rewardVideoAdA;
    public TTRewardVideoAd rewardVideoAdB;
    public boolean rewardVideoAdACached = false;
    public boolean rewardVideoAdBCached = false;
    
    // Main-thread handler used to show the ads
    public static Handler mainHandler = new Handler(Looper.getMainLooper());
    
    /**
     * 加载所有奖励视频广告
     */
    public void loadAllRewardAds() {
        // Each load returns at once while its slot still holds an ad, so calling this again only
        // refills the slots that have been emptied.
        loadRewardVideoA();
        loadRewardVideoB();
    }
    
    public void onViewportChanged(int width, int height) {
    }
    
    /**
     * 加载奖励视频广告 A
     */
    public void loadRewardVideoA() {
        // The slot stays non-null from the load callback until the ad closes or its video errors,
        // so no new request is made while an ad is held.
        if (rewardVideoAdA != null) {
            // 已经加载过，不需要重复加载
            return;
        }
        AdSlot adSlot = new AdSlot.Builder()
                .setCodeId("YOUR_REWARD_CODE_ID_A") // 广告位id
                .setSupportDeepLink(true)
                .setAdCount(2)
                .setExpressViewAcceptedSize(500, 500) // 期望模板广告view的大小
                .setImageAcceptedSize(1080, 1920)
                .setRewardName("金币") // 奖励的名称
                .setRewardAmount(1) // 奖励的数量
                .setUserID("user123") // 用户id
                .setOrientation(2) // 期望视频的播放方向
                .setMediaExtra("media_extra") // 用户扩展信息
                .build();
        // The outcome arrives through the listener callbacks, not as a return value.
        adNative.loadRewardVideoAd(adSlot, new TTAdNative.RewardVideoAdListener() {
            @Override
            public void onError(int code, String message) {
                // The slot is left empty, so the next loadRewardVideoA call requests again.
                rewardVideoAdA = null;
            }
            @Override
            public void onRewardVideoCached() {
                // 视频缓存完成，标记已缓存
                rewardVideoAdACached = true;
            }
            @Override
            public void onRewardVideoAdLoad(TTRewardVideoAd ad) {
                // showRewardVideoA plays the ad stored here. The flag is cleared first so that it
                // turns true only once this ad reports its video cached.
                rewardVideoAdA = ad;
                // 重置缓存标志，等待onRewardVideoCached回调
                rewardVideoAdACached = false;
                rewardVideoAdA.setRewardAdInteractionListener(new TTRewardVideoAd.RewardAdInteractionListener() {
                    @Override
                    public void onAdShow() {
                    }
                    @Override
                    public void onAdVideoBarClick() {
                    }
                    @Override
                    public void onAdClose() {
                        // Emptying the slot lets the guard at the top pass on the next load call.
                        // Nothing here starts that reload.
                        rewardVideoAdA = null;
                    }
                    @Override
                    public void onVideoComplete() {
                    }
                    @Override
                    public void onVideoError() {
                        rewardVideoAdA = null;
                    }
                    @Override
                    public void onRewardVerify(boolean rewardVerify, int rewardAmount, String rewardName, int errorCode, String errorMsg) {
                        // 不处理奖励
                    }
                    @Override
                    public void onSkippedVideo() {
                    }
                });
                rewardVideoAdA.setDownloadListener(new TTAppDownloadListener() {
                    @Override
                    public void onIdle() {
                    }
                    @Override
                    public void onDownloadActive(long totalBytes, long currBytes, String fileName, String appName) {
                    }
                    @Override
                    public void onDownloadPaused(long totalBytes, long currBytes, String fileName, String appName) {
                    }
                    @Override
                    public void onDownloadFailed(long totalBytes, long currBytes, String fileName, String appName) {
                    }
                    @Override
                    public void onDownloadFinished(long totalBytes, String fileName, String appName) {
                    }
                    @Override
                    public void onInstalled(String fileName, String appName) {
                    }
                });
            }
        });
    }
    /**
     * 加载奖励视频广告 B
     */
    public void loadRewardVideoB() {
        // Same flow as slot A, using the B fields and the B slot id.
        if (rewardVideoAdB != null) {
            // 已经加载过，不需要重复加载
            return;
        }
        AdSlot adSlot = new AdSlot.Builder()
                .setCodeId("YOUR_REWARD_CODE_ID_B") // 广告位id
                .setSupportDeepLink(true)
                .setAdCount(2)
                .setExpressViewAcceptedSize(500, 500) // 期望模板广告view的大小
                .setImageAcceptedSize(1080, 1920)
                .setRewardName("金币") // 奖励的名称
                .setRewardAmount(1) // 奖励的数量
                .setUserID("user123") // 用户id
                .setOrientation(2) // 期望视频的播放方向
                .setMediaExtra("media_extra") // 用户扩展信息
                .build();
        adNative.loadRewardVideoAd(adSlot, new TTAdNative.RewardVideoAdListener() {
            @Override
            public void onError(int code, String message) {
                rewardVideoAdB = null;
            }
            @Override
            public void onRewardVideoCached() {
                // 视频缓存完成，标记已缓存
                rewardVideoAdBCached = true;
            }
            @Override
            public void onRewardVideoAdLoad(TTRewardVideoAd ad) {
                rewardVideoAdB = ad;
                // 重置缓存标志，等待onRewardVideoCached回调
                rewardVideoAdBCached = false;
                rewardVideoAdB.setRewardAdInteractionListener(new TTRewardVideoAd.RewardAdInteractionListener() {
                    @Override
                    public void onAdShow() {
                    }
                    @Override
                    public void onAdVideoBarClick() {
                    }
                    @Override
                    public void onAdClose() {
                        rewardVideoAdB = null;
                    }
                    @Override
                    public void onVideoComplete() {
                    }
                    @Override
                    public void onVideoError() {
                        rewardVideoAdB = null;
                    }
                    @Override
                    public void onRewardVerify(boolean rewardVerify, int rewardAmount, String rewardName, int errorCode, String errorMsg) {
                        // 不处理奖励
                    }
                    @Override
                    public void onSkippedVideo() {
                    }
                });
                rewardVideoAdB.setDownloadListener(new TTAppDownloadListener() {
                    @Override
                    public void onIdle() {
                    }
                    @Override
                    public void onDownloadActive(long totalBytes, long currBytes, String fileName, String appName) {
                    }
                    @Override
                    public void onDownloadPaused(long totalBytes, long currBytes, String fileName, String appName) {
                    }
                    @Override
                    public void onDownloadFailed(long totalBytes, long currBytes, String fileName, String appName) {
                    }
                    @Override
                    public void onDownloadFinished(long totalBytes, String fileName, String appName) {
                    }
                    @Override
                    public void onInstalled(String fileName, String appName) {
                    }
                });
            }
        });
    }
    
    /**
     * 显示广告 A
     */
    public void showRewardVideoA() {
        // Posting runs the show call on the UI thread whatever thread calls this method, and the
        // method returns before the ad appears. The slot field is read when the runnable runs, not
        // when it is posted.
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                rewardVideoAdA.showRewardVideoAd(activity);
            }
        });
    }
    
    /**
     * 显示广告 B
     */
    public void showRewardVideoB() {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                rewardVideoAdB.showRewardVideoAd(activity);
            }
        });
    }
    
    public void onIdleAds() {
    }

    /**
     * Shows reward video slot 1 (A) or 2 (B). The second argument is not used.
     */
    public void switchTo(int slot, int mode) {
        // Slot numbers other than 1 and 2 do nothing, and mode is never read.
        if (slot == 1) {
            showRewardVideoA();
        } else if (slot == 2) {
            showRewardVideoB();
        }
    }

    @Override
    public void onBackPressed() {
        // super.onBackPressed is never called, so the back key only switches game screens and does
        // not get the default activity handling. On screen 15, back is ignored while the scene's
        // scripts are running.
        if (GameData.screenId == 15) {
            if (GameApp.screen != null 
                    && GameApp.screen.scene != null 
                    && GameApp.screen.scene.scripts.isRunning()) {
                return;
            }
            GameApp.screen.setScreen((short) 71);
            return;
        }
        // On every screen except 15 and 2, back is ignored.
        if (GameData.screenId != 2) {
            return;
        }
        GameApp.screen.setScreen((short) 13);
    }
	@Override
	public void onCreate (Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
    	AndroidApplicationConfiguration cfg = new AndroidApplicationConfiguration();
		cfg.useAccelerometer = false;// 加速计不使用
		cfg.useCompass = false;// 指南针不使用
		// initialize sets up the Gdx statics, so the input processor can only be installed after
		// this call.
		initialize(new GameApp(), cfg);
		GameApp.session = this;
		TouchInput touchInput = new TouchInput();
		Gdx.input.setInputProcessor(touchInput);
		GameData.platformFlag = 1;
		
		// Both fields point at this activity. activity is the one passed to showRewardVideoAd.
		appContext = this;
		activity = this;
		
		// 初始化穿山甲广告SDK
		TTAdConfig config = new TTAdConfig.Builder()
				.appId("YOUR_APP_ID")  // 应用ID
				.useTextureView(true)  // 使用TextureView播放视频
				.allowShowNotify(true)
				.allowShowPageWhenScreenLock(true)
				.debug(false)  // 关闭调试
				.directDownloadNetworkType(4, 3)
				.supportMultiProcess(true)
				.build();
		
		// The SDK must be initialized before getAdManager and createAdNative. Until adNative is
		// set, the load methods have nothing to call.
		TTAdSdk.init(getApplicationContext(), config);
		
		// 初始化TTAdManager
		adManager = TTAdSdk.getAdManager();
		// 请求权限
		adManager.requestPermissionIfNecessary(getApplicationContext());
		
		// 创建TTAdNative对象
		adNative = adManager.createAdNative(getApplicationContext());
    }
    
    @Override
    protected void onStop () {
    	super.onStop();
    	// Cleared again in onResume.
    	this.stopped = true;
    }
    
    @Override
    protected void onResume () {
    	if (this.stopped) {
    		this.stopped = false;
      	}
    	super.onResume();
    }
    
    @Override
    protected void onPause () {
    	super.onPause();
    }
}
