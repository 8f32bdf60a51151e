/*
 * Builds the navigation bar from its layout and connects its close, setting, info and refresh
 * buttons to one shared listener. Each click becomes an empty message with that button's own code,
 * sent to the Handler given in the constructor, followed by a sound effect. show and hide toggle
 * the whole bar, and setRefreshVisible toggles only the refresh button.
 */
package com.melmetro.android.game.yopuzzle.ui;

import android.content.Context;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;

import com.melmetro.android.game.yopuzzle.SoundManager;
import com.melmetro.android.game.yopuzzleFootball.R;

public class NavigationBar {
	private final Context context;
	private final Handler handler;
	private final View barView;

	/**
	 * Maps each button id to a fixed message code, so the handler's owner decides what every
	 * button does.
	 */
	private View.OnClickListener clickListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			switch (view.getId()) {
			case R.id.btn_close:
				handler.sendEmptyMessage(5);
				break;

			case R.id.btn_setting:
				handler.sendEmptyMessage(6);
				break;

			case R.id.btn_info:
				handler.sendEmptyMessage(8);
				break;

			case R.id.btn_refresh:
				handler.sendEmptyMessage(20);
				break;
			}
			// Sound effect 2 plays after every click, whichever case ran.
			SoundManager.playSoundEffect(2);
		}
	};

	public NavigationBar(Context context, Handler h) {
		this.context = context;
		handler = h;

		LayoutInflater inflater = (LayoutInflater)this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		barView = inflater.inflate(R.layout.navigation_bar, null, false);

		// If inflation returns null, no listeners are attached.
		if (barView == null) {
			return;
		}

		ImageButton imageButton = barView.findViewById(R.id.btn_close);
		if (imageButton != null) {
			imageButton.setOnClickListener(clickListener);
		}

		imageButton = barView.findViewById(R.id.btn_setting);
		if (imageButton != null) {
			imageButton.setOnClickListener(clickListener);
		}

		imageButton = barView.findViewById(R.id.btn_info);
		if (imageButton != null) {
			imageButton.setOnClickListener(clickListener);
		}

		imageButton = barView.findViewById(R.id.btn_refresh);
		if (imageButton != null) {
			imageButton.setOnClickListener(clickListener);
		}
	}

	public View getBarView() {
		return barView;
	}

	public void hide() {
		barView.setVisibility(View.GONE);
	}

	public void show() {
		barView.setVisibility(View.VISIBLE);
	}

	/**
	 * GONE rather than INVISIBLE, so the bar's layout closes the gap left by the refresh button.
	 */
	public void setRefreshVisible(boolean v) {
		ImageButton refreshButton = barView.findViewById(R.id.btn_refresh);
		if (refreshButton != null) {
			refreshButton.setVisibility(v ? View.VISIBLE : View.GONE);
		}
	}
}
