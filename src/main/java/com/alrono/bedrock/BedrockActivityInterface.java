/*
 * What Bedrock's browser asks of the activity it runs on: to show its layout over the game, and to
 * take it away again.
 */
package com.alrono.bedrock;

import android.widget.FrameLayout;

public interface BedrockActivityInterface {
	public void onBrowserOpen(FrameLayout browserLayout, FrameLayout.LayoutParams layoutParams);

	public void onBrowserClose(FrameLayout browserLayout);
}
