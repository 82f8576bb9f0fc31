/*
 * The game activity that both launch gates start. It would host the game's native engine, which is
 * not part of this project: the engine's calls into the Java side are made by the README's example.
 * It keeps the running instance for the rangers classes, hands the back key to the newest pushed
 * override handler, and shows Bedrock's browser over the game's content.
 */
package com.activision.skylanders.trapteam;

import android.app.Activity;
import android.os.Bundle;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.alrono.bedrock.BedrockActivityInterface;

import java.util.ArrayList;

public class TfbNativeActivity extends Activity implements BedrockActivityInterface {
	/**
	 * Returns true when it has handled the back key.
	 */
	public interface BackButtonOverrideHandler {
		public boolean onBackPressed();
	}

	private static TfbNativeActivity _instance;
	private static final ArrayList<BackButtonOverrideHandler> _backButtonOverrideHandlers = new ArrayList<BackButtonOverrideHandler>();

	public static TfbNativeActivity getInstance() {
		return _instance;
	}

	public static void pushBackButtonOverrideHandler(BackButtonOverrideHandler handler) {
		_backButtonOverrideHandlers.add(handler);
	}

	public static void popBackButtonOverrideHandler(BackButtonOverrideHandler handler) {
		_backButtonOverrideHandlers.remove(handler);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		_instance = this;
		setContentView(new FrameLayout(this));
	}

	@Override
	protected void onDestroy() {
		if (_instance == this) {
			_instance = null;
		}
		super.onDestroy();
	}

	@Override
	public void onBackPressed() {
		int last = _backButtonOverrideHandlers.size() - 1;
		if (last < 0 || !_backButtonOverrideHandlers.get(last).onBackPressed()) {
			super.onBackPressed();
		}
	}

	public void onBrowserOpen(FrameLayout browserLayout, FrameLayout.LayoutParams layoutParams) {
		addContentView(browserLayout, layoutParams);
	}

	public void onBrowserClose(FrameLayout browserLayout) {
		((ViewGroup) browserLayout.getParent()).removeView(browserLayout);
	}
}
