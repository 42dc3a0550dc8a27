/*
 * Callbacks through which ad adapters and the controller report init, load, show and reward
 * results by platform name.
 */
package com.branozo.onesdk.platform.ads;

public interface AdvertisementListener {

	void onInitResult(boolean isSuccess, String platform);
	void onLoadResult(boolean isSuccess, boolean isRewardAd, String platform, String errMsg);
	void onShowResult(boolean isSuccess, boolean isRewardAd, String platform, String errMsg);
	void onAdReward(String rewardName, int rewardAmount, String platform);
}
