/*
 * Stand-in for the Vungle SDK's ad event listener, which no registry here serves.
 */
package com.vungle.publisher;

public interface EventListener {
	void onAdEnd(boolean wasSuccessfulView);

	@Deprecated
	void onVideoView(boolean isCompletedView, int watchedMillis, int videoDurationMillis);

	void onAdStart();

	void onAdUnavailable(String reason);

	void onAdPlayableChanged(boolean isAdPlayable);
}
