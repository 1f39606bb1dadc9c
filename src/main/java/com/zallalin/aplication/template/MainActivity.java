/*
 * Runs the main screen. onCreate binds the views, starts the loading overlay, sets up the image
 * loader, the sound effects and the music, and reads the saved progress into Constants.INDEX. It
 * then wires the two stage buttons to StagesActivity and the shop button to the shop dialog
 * inherited from MasterActivity. The hints counter is re-read from preferences on every resume. It
 * is raised by watchVideoReward when a video reward arrives through the base class.
 */
package com.zallalin.aplication.template;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.zallalin.aplication.template.helpers.Constants;
import com.zallalin.aplication.template.helpers.LoadingHelper;
import com.zallalin.aplication.template.helpers.PreferencesManager;
import com.zallalin.aplication.template.helpers.SoundManager;

import java.util.Locale;

import me.grantland.widget.AutofitTextView;

public class MainActivity extends MasterActivity {

	public static Typeface typeface;

	public AutofitTextView hintsTextView;
	private ImageView stage1;
	private ImageView stage2;
	private ImageView shop;

	private void findViews() {
		hintsTextView = (AutofitTextView) findViewById(R.id.hintsTextView);
		stage1 = (ImageView) findViewById(R.id.stage1);
		stage2 = (ImageView) findViewById(R.id.stage2);
		shop = (ImageView) findViewById(R.id.shop);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);

		findViews();
		// Set here before the hints text below uses it.
		typeface = Typeface.DEFAULT_BOLD;
		new LoadingHelper(findViewById(R.id.loadingContainerR));

		// The stage list loads its previews through the image loader.
		if (!ImageLoader.getInstance().isInited()) {
			ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(getApplicationContext()));
		}

		SoundManager soundManager = SoundManager.getInstance(getApplicationContext());
		soundManager.initSoundPool(5);
		soundManager.loadSounds(R.raw.correct, R.raw.wrong, R.raw.level_failed, R.raw.level_passed, R.raw.popup_enter,
				R.raw.popup_exit, R.raw.click, R.raw.blup, R.raw.level_locked, R.raw.add_hints);
		// The stored choice defaults to on when the player never chose. The same flag is passed
		// when loading the track and when setting whether it plays.
		boolean musicOn = PreferencesManager.getInstance(getApplicationContext()).getBooleanValue("musicValue", true);
		soundManager.loadBackgroundMusic(R.raw.music, musicOn, 0.5f);
		soundManager.setBackgroundMusicState(musicOn);

		// Restores the highest unlocked level into the process-wide static. It is 0 on a first
		// run.
		Constants.INDEX = PreferencesManager.getInstance(getApplicationContext()).getIntValue("indexValue", 0);

		// The colour setting is stored without its leading #. A missing setting makes getValue
		// return null and parseColor throw, so the settings must be loaded before this screen is
		// created.
		hintsTextView.setTextColor(Color.parseColor("#" + Constants.getInstance().getValue("helpsColor")));
		hintsTextView.setTypeface(typeface);

		stage1.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				openStage(1);
			}
		});
		stage2.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				openStage(2);
			}
		});
		shop.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				openShopDialog();
			}
		});
	}

	/**
	 * The stage number travels in the "stage" extra for StagesActivity to read.
	 */
	private void openStage(int stage) {
		SoundManager.getInstance(getApplicationContext()).playSounds(R.raw.click);
		Intent intent = new Intent(this, StagesActivity.class);
		intent.putExtra("stage", stage);
		startActivity(intent);
	}

	@Override
	public void onResume() {
		super.onResume();
		// Hints may have been spent or won on the other screens.
		hintsTextView.setText(String.valueOf(PreferencesManager.getInstance(getApplicationContext()).getIntValue("hintsValue", Constants.startHintsValue)));
	}

	@Override
	public void onRewardForVideo() {
		super.onRewardForVideo();
		// Reads, adds and writes back. With nothing stored, the default 3 plus a reward of 2 gives
		// 5, which is both saved and shown.
		int hints = PreferencesManager.getInstance(getApplicationContext()).getIntValue("hintsValue", Constants.startHintsValue) + Constants.watchVideoReward;
		PreferencesManager.getInstance(getApplicationContext()).setIntValue("hintsValue", hints);
		hintsTextView.setText(String.valueOf(hints));
	}

	/**
	 * Time left as hours:minutes:seconds, as the shop shows its countdown.
	 */
	public static String convertMini(long millis) {
		// Integer division drops the leftover milliseconds. For example, 86,399,500 ms becomes
		// 86,399 s, which shows as 23:59:59.
		long seconds = millis / 1000;
		// Hours are not wrapped at 24, and %02d only pads, so 100 hours shows as 100:00:00.
		return String.format(Locale.US, "%02d:%02d:%02d", seconds / 3600, seconds / 60 % 60, seconds % 60);
	}
}
