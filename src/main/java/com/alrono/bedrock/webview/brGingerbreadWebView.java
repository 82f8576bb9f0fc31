/*
 * The browser's WebView on platforms before Honeycomb, where brBrowser creates it on the
 * application activity. It asks for the keyboard focus when touched, so that the page's text
 * fields take input on those platforms.
 */
package com.alrono.bedrock.webview;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.MotionEvent;
import android.webkit.WebView;

public class brGingerbreadWebView extends WebView {
	public brGingerbreadWebView(Context context) {
		super(context);
	}

	@SuppressLint("ClickableViewAccessibility")
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_DOWN && !hasFocus()) {
			requestFocus();
		}
		return super.onTouchEvent(event);
	}
}
