/*
 * Runs one round of a spot-the-difference game. It loads a picture and a transparent overlay for
 * the chosen level, draws the overlay onto a copy so the two previews differ, and randomly picks
 * which preview shows the altered copy. After the first layout it measures the drawn picture size.
 * A background task then scans the overlay's opaque regions into tap zones and sets the number of
 * wrong taps allowed to the number of zones. Taps and hints mark found zones on both bitmaps,
 * while wrong taps drain the attempts bar, whose finished animation ends the game or first offers
 * a reward video. Shared flags such as doInBackground, endOfGame and isDialogShown gate input and
 * dialogs across lifecycle and ad callbacks.
 */
package com.zallalin.aplication.template;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ClipDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.view.GestureDetectorCompat;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.kovacnicaCmsLibrary.CMSMain;
import com.zallalin.aplication.template.customComponents.PauseDialog;
import com.zallalin.aplication.template.customComponents.ProgressBarBackgroundDrawable;
import com.zallalin.aplication.template.customComponents.VideoRewardDialog;
import com.zallalin.aplication.template.helpers.Constants;
import com.zallalin.aplication.template.helpers.ImageHelper;
import com.zallalin.aplication.template.helpers.PreferencesManager;
import com.zallalin.aplication.template.helpers.SoundManager;
import com.zallalin.aplication.template.helpers.floodFill.FloodFillThread;
import com.zallalin.aplication.template.helpers.floodFill.QueueLinearFloodFiller;

import java.util.ArrayList;
import java.util.Random;

import me.grantland.widget.AutofitTextView;

public class GameActivity extends MasterActivity
{
	/**
	 * Set while a full-screen ad is on screen, so returning from it does not open the pause
	 * dialog.
	 */
	boolean interstitialIsShown;
	public boolean isDialogShown = false;
	/**
	 * Set in onPause when a pause dialog would be allowed, so onResume opens one on return.
	 */
	boolean openPauseAfterPause = false;
	/**
	 * Set when the reward video's reward is granted; read and cleared when that video closes.
	 */
	boolean videoIsShown = false;

	/**
	 * Mask pixels in row-major order (index = y * maskWidth + x) and a matching visited flag per
	 * pixel, rebuilt by findDifferences; public static, so code outside this activity can read
	 * them.
	 */
	public static boolean[] pixelsChecked;
	public static int pixels[];
	/**
	 * Wrong taps left; set to the number of zones found, so a level with 5 differences allows 5
	 * misses.
	 */
	int attemptsLeft;
	public static int maskWidth;
	public static int maskHeight;
	/**
	 * image is the clean picture that receives found-zone marks; image2 is the same picture with
	 * the overlay drawn on; clearImage stays unmarked until the failure picture; differenceImage
	 * is the overlay whose opaque pixels define the zones.
	 */
	Bitmap image;
	Bitmap image2;
	Bitmap clearImage;
	Bitmap differenceImage;
	private ImageView previewUp, previewDown, frameUp, frameDown;
	/**
	 * True when the upper preview shows the altered image2, so redraws keep each bitmap in its own
	 * view.
	 */
	boolean isOnFirstPreview;
	private RelativeLayout upperContainer;
	private RelativeLayout downContainer;
	private View hintsContainer;
	public AutofitTextView hintsTextView;
	private RelativeLayout upper;
	private RelativeLayout root;
	private RelativeLayout adView;
	private GestureDetectorCompat mDetector;
	private RelativeLayout down;
	private ImageView pause;
	private LinearLayout header;
	private RelativeLayout seekBarContainer;
	private ProgressBar attemptsBar;
	private LinearLayout container;
	boolean firstTime = true;
	/**
	 * True while the attempts bar is animating.
	 */
	boolean loadingNewTimeInProcess;
	/**
	 * Width over height of the decoded picture, used to size the previews after a banner changes
	 * the layout.
	 */
	float imageAspect;
	/**
	 * Attached to each bar animation by animateSeekBar.
	 */
	Animator.AnimatorListener seekBarListener = new Animator.AnimatorListener()
	{

		@Override
		public void onAnimationStart(Animator animation)
		{
			loadingNewTimeInProcess = true;
		}

		@Override
		public void onAnimationRepeat(Animator animation)
		{

		}

		// The game over step waits for the bar to finish draining, so the last wrong tap is
		// visible before any dialog opens. A game won while the bar drains is not lost.
		@Override
		public void onAnimationEnd(Animator animation)
		{
			if(endOfGame && attemptsLeft <= 0)
			{
				endOfGame();
			}
			loadingNewTimeInProcess = false;
		}

		@Override
		public void onAnimationCancel(Animator animation)
		{
			loadingNewTimeInProcess = false;
		}
	};
	/**
	 * Zero-based level number; resource names use index + 1, so index 0 loads content_1 and
	 * content_1a.
	 */
	int index;
	/**
	 * Blocks taps, hints, the pause dialog and further misses once set; set by the last allowed
	 * miss and by finishGame, cleared by startGame or a granted extra attempt.
	 */
	boolean endOfGame;
	public Point dot;
	Bitmap targetBitmap;
	Bitmap correct, wrong;
	ObjectAnimator objectAnimator;
	InitTask task;
	/**
	 * Tap zones in the order findDifferences discovers them while scanning the mask row by row;
	 * useHint reveals them in that order.
	 */
	ArrayList<Ranges> ranges;
	/**
	 * True while an InitTask runs; taps and hints are ignored until the zones are ready.
	 */
	boolean doInBackground;
	/**
	 * Limits the reward-video offer to once per game; startGame resets it.
	 */
	boolean videoRewardShown;
	/**
	 * Parallel lists: the runnable at position j was posted on the handler at position j, so
	 * clearHandlers can cancel pending fades pair by pair.
	 */
	ArrayList<Handler> handlers;
	ArrayList<Runnable> runnables;
	PauseDialog pd;
	/**
	 * numOfDifferences counts zones found; numOfCorrect counts zones marked, and reaching the
	 * count wins.
	 */
	int numOfDifferences;
	int numOfCorrect;

	private void findViews()
	{
		root = (RelativeLayout) findViewById(R.id.root);
		adView = (RelativeLayout) findViewById(R.id.adView);
		container = (LinearLayout) findViewById(R.id.container);
		header = (LinearLayout) findViewById(R.id.header);
		hintsContainer = findViewById(R.id.hintsContainer);
		pause = (ImageView) findViewById(R.id.pause);
		seekBarContainer = (RelativeLayout) findViewById(R.id.seekBarContainer);
		attemptsBar = (ProgressBar) findViewById(R.id.seekBarTimeLeft);

		upper = (RelativeLayout) findViewById(R.id.upper);
		upperContainer = (RelativeLayout) findViewById(R.id.upperContainer);
		previewUp = (ImageView) findViewById(R.id.previewUp);
		frameUp = (ImageView) findViewById(R.id.frameUp);
		downContainer = (RelativeLayout) findViewById(R.id.downContainer);
		down = (RelativeLayout) findViewById(R.id.down);
		previewDown = (ImageView) findViewById(R.id.previewDown);
		frameDown = (ImageView) findViewById(R.id.frameDown);

	}

	/**
	 * Views must be found before setHints and setGame use them; setGame attaches the touch
	 * listeners, but zones only exist once the task started in onFirstInit finishes.
	 */
	@Override public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_game);

		findViews();

		setHints();
		index = getIntent().getIntExtra("index", 0);
		Constants.lastPlayedIndex = index;
		setGame(index);

		hintsContainer.setOnClickListener(new View.OnClickListener()
		{
			@Override public void onClick(View v)
			{
				useHint();
			}
		});
		pause.setOnClickListener(new View.OnClickListener()
		{
			@Override public void onClick(View v)
			{
				openPauseDialog();
			}
		});
	}

	private void setGame(int index)
	{
		// The clean picture is decoded twice: image receives marks later, while clearImage stays
		// unmarked until the failure picture is drawn.
		clearImage = ImageHelper.decodeSampledBitmapFromResource(getResources(), getRes("content_" + (index + 1)),
				(int) (200 * UIApplication.scale), (int) (200 * UIApplication.scale));
		image = ImageHelper.decodeSampledBitmapFromResource(getResources(), getRes("content_" + (index + 1)),
				(int) (200 * UIApplication.scale), (int) (200 * UIApplication.scale));
		differenceImage = ImageHelper.decodeSampledBitmapFromResource(getResources(), getRes("content_" + (index + 1) + "a"),
				(int) (200 * UIApplication.scale), (int) (200 * UIApplication.scale));
		imageAspect = (float) image.getWidth() / image.getHeight();
		maskWidth = differenceImage.getWidth();
		maskHeight = differenceImage.getHeight();
		// A mutable copy is needed so the Canvas can draw the overlay on it without touching
		// image.
		image2 = image.copy(image.getConfig(), true);
		Canvas c = new Canvas(image2);
		c.drawBitmap(differenceImage, 0, 0, new Paint());
		// nextInt() may be negative, and a negative odd value leaves -1, which also takes the else
		// branch; each branch is chosen about half the time.
		if(new Random().nextInt() % 2 == 0)
		{
			previewUp.setImageBitmap(image);
			previewDown.setImageBitmap(image2);
			isOnFirstPreview = false;
		}
		else
		{
			previewDown.setImageBitmap(image);
			previewUp.setImageBitmap(image2);
			isOnFirstPreview = true;
		}

		previewUp.setOnTouchListener(onTouchListener);
		previewDown.setOnTouchListener(onTouchListener);

		// correct and wrong are decoded at full resource size; drawCorrect rotates correct, and
		// marker positions are centred using wrong's size.
		correct = BitmapFactory.decodeResource(getResources(), getRes("correct"));
		wrong = BitmapFactory.decodeResource(getResources(), getRes("wrong"));
	}

	private void setHints()
	{
		// The count shown comes from preferences under "hintsValue", defaulting to
		// Constants.startHintsValue on first play.
		hintsTextView = (AutofitTextView) hintsContainer.findViewById(R.id.hintsTextView);
		hintsTextView.setText(String.valueOf(
				PreferencesManager.getInstance(getApplicationContext()).getIntValue("hintsValue", Constants.startHintsValue)));

		hintsTextView.setTextColor(Color.parseColor("#" + Constants.getInstance().getValue("helpsColor")));
		hintsTextView.setTypeface(MainActivity.typeface);

	}

	@Override protected void onFirstInit()
	{
		super.onFirstInit();
		// The ImageView's matrix scale times the drawable's intrinsic size gives the size the
		// picture is drawn at; e.g. 400 px at scale 1.5 is drawn 600 px wide.
		Drawable drawable = previewUp.getDrawable();
		Matrix m = new Matrix();
		m.set(previewUp.getImageMatrix());
		float[] values = new float[9];
		m.getValues(values);
		bitmapWidth = (int) (values[Matrix.MSCALE_X] * drawable.getIntrinsicWidth());
		bitmapHeight = (int) (values[Matrix.MSCALE_Y] * drawable.getIntrinsicHeight());
		// Containers are made 5% wider and 10% taller than the drawn picture and centred; e.g.
		// 600x400 gives 630x440.
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams((int) (bitmapWidth * 1.05f), (int) (bitmapHeight * 1.1f));

		// Display pixels per mask pixel; finishGame divides tap coordinates by these to place
		// markers on the bitmap.
		imageScaleWidth = bitmapWidth / (float) maskWidth;
		imageScaleHeight = bitmapHeight / (float) maskHeight;

		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
		{
			task = new InitTask(true);
			task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void[]) null);
		}
		else
		{
			task = new InitTask(true);
			task.execute((Void) null);
		}

		params.addRule(RelativeLayout.CENTER_IN_PARENT);
		upper.setLayoutParams(params);
		down.setLayoutParams(params);
		frameUp.setBackgroundResource(getRes("picture_frame"));
		frameDown.setBackgroundResource(getRes("picture_frame"));


		setProgressBar();
	}

	private void startGame()
	{
		// Each attempt is worth 1000 progress units so the drain animates smoothly; 5 zones give a
		// max and progress of 5000.
		attemptsBar.setMax(attemptsLeft * 1000);
		attemptsBar.setProgress(attemptsLeft * 1000);


		endOfGame = false;
		videoRewardShown = false;
		numOfCorrect = 0;
		// Clearing misses recorded by an earlier game keeps the failure picture to this game's
		// misses.
		Constants.getInstance().wrongPoints.clear();
	}

	private void animateSeekBar(long start, int end)
	{
		// Removing the old animator's listeners keeps its end callback from running endOfGame or
		// clearing loadingNewTimeInProcess after the new one starts.
		if(objectAnimator != null)
		{
			objectAnimator.removeAllListeners();
		}

		objectAnimator = ObjectAnimator.ofInt(attemptsBar, "progress", (int) start, end);
		// The duration string must parse as a whole number of milliseconds, or Long.valueOf
		// throws.
		objectAnimator.setDuration(Long.valueOf(getString(R.string.resetProgressDuration)));
		objectAnimator.setInterpolator(new LinearInterpolator());
		objectAnimator.addListener(seekBarListener);
		objectAnimator.start();
	}

	private void setProgressBar()
	{
		// Layer 0 shows the empty image and layer 1 the full image, both clipped from the left;
		// the ids tell the ProgressBar which layer is the track and which follows progress.
		Bitmap progressFull = BitmapFactory.decodeResource(this.getResources(), R.drawable.timer_full);
		Bitmap progressEmpty = BitmapFactory.decodeResource(this.getResources(), R.drawable.timer_empty);

		ProgressBarBackgroundDrawable backgroundDrawable = new ProgressBarBackgroundDrawable(this);
		backgroundDrawable.setWidth((int) (attemptsBar.getWidth() * 0.9));

		BitmapDrawable progressDrawable = new BitmapDrawable(getResources(), progressFull);
		BitmapDrawable progressDrawable2 = new BitmapDrawable(getResources(), progressEmpty);

		ClipDrawable clipProgressDrawable = new ClipDrawable(progressDrawable, Gravity.LEFT, ClipDrawable.HORIZONTAL);
		ClipDrawable clipProgressDrawable2 = new ClipDrawable(progressDrawable2, Gravity.LEFT, ClipDrawable.HORIZONTAL);

		Drawable[] drawables = new Drawable[2];
		drawables[0] = clipProgressDrawable2;
		drawables[1] = clipProgressDrawable;

		LayerDrawable layerDrawable = new LayerDrawable(drawables);
		layerDrawable.setId(0, android.R.id.background);
		layerDrawable.setId(1, android.R.id.progress);

		attemptsBar.setProgressDrawable(layerDrawable);
	}

	/**
	 * Scans the mask off the main thread, then on the main thread shows or hides the loading
	 * overlay and, when startGame is true, resets the bar and counters.
	 */
	public class InitTask extends AsyncTask<Void, Void, Boolean>
	{
		boolean startGame = true;

		public InitTask(boolean startGame)
		{
			this.startGame = startGame;
		}

		@Override protected Boolean doInBackground(Void... params)
		{
			// A task that starts a new game builds zones from scratch; otherwise the previous
			// zones' found flags are carried over.
			findDifferences(!startGame);
			return true;
		}

		@Override protected void onPreExecute()
		{
			doInBackground = true;
			findViewById(R.id.loadingContainerR).setVisibility(View.VISIBLE);
			super.onPreExecute();
		}

		@Override protected void onPostExecute(Boolean success)
		{
			if(startGame)
			{
				startGame();
			}
			findViewById(R.id.loadingContainerR).setVisibility(View.GONE);
			doInBackground = false;
		}

		@Override protected void onCancelled()
		{
			doInBackground = false;
			findViewById(R.id.loadingContainerR).setVisibility(View.GONE);
		}
	}

	int bitmapWidth;
	int bitmapHeight;
	float imageScaleWidth;
	float imageScaleHeight;

	/**
	 * Builds one tap zone per opaque region of the mask, stored as fractions of the mask size so
	 * they compare with tap fractions at any display size.
	 */
	private void findDifferences(boolean usePrevRanges)
	{
		ArrayList<Boolean> isCheckedList = new ArrayList<Boolean>();

		// Found flags are saved by list position, so reuse assumes the rescan finds regions in the
		// same order.
		if(usePrevRanges && ranges != null)
		{
			for(Ranges r : ranges)
			{
				isCheckedList.add(r.alreadyClicked);
			}
		}
		else if(ranges != null)
		{
			ranges.clear();
		}
		else
		{
			ranges = new ArrayList<Ranges>();
		}

		if(image != null && !image.isRecycled())
		{
			Canvas c = new Canvas(image);
			Paint p = new Paint();
			p.setColor(Color.parseColor("#5f00ff00"));

			// Both arrays are allocated per scan, one entry per mask pixel.
			pixels = new int[differenceImage.getWidth() * differenceImage.getHeight()];
			pixelsChecked = new boolean[pixels.length];

			differenceImage.getPixels(pixels, 0, maskWidth, 0, 0, maskWidth, maskHeight);

			// min_zone_percent gives the smallest zone side as a percent of mask height; e.g. 10
			// on a 400 px tall mask gives m = 0.1 and min = 40 px.
			float percent = Integer.valueOf(getString(R.string.min_zone_percent));
			float m = percent / 100f;
			int min = (int) (maskHeight * m);

			for(int j = 0; j < differenceImage.getHeight(); j++)
			{
				for(int i = 0; i < differenceImage.getWidth(); i++)
				{
					// Only opaque pixels not yet flagged in pixelsChecked start a region.
					if(CheckPixel(j * differenceImage.getWidth() + i))
					{
						if(!pixelsChecked[j * differenceImage.getWidth() + i])
						{
							// After the FloodFillThread is constructed, the region's bounds are
							// read from QueueLinearFloodFiller's static fields; these are shared,
							// so two scans must not run at once.
							dot = new Point(i, j);
							new FloodFillThread(dot, Color.BLACK, Color.RED, true);
							Ranges range = new Ranges(QueueLinearFloodFiller.MIN_X, QueueLinearFloodFiller.MAX_X, QueueLinearFloodFiller.MIN_Y, QueueLinearFloodFiller.MAX_Y);
							// Regions only one pixel wide or tall are dropped and do not count as
							// differences.
							if(QueueLinearFloodFiller.MAX_X - QueueLinearFloodFiller.MIN_X > 0 &&
									QueueLinearFloodFiller.MAX_Y - QueueLinearFloodFiller.MIN_Y > 0)
							{
								numOfDifferences++;
								// widen zones that are too small to tap comfortably
								if(QueueLinearFloodFiller.MAX_X - QueueLinearFloodFiller.MIN_X < min)
								{
									// Widening is centred in mask fractions: with m = 0.1, a 20 px
									// wide region centred at 0.5 becomes 0.45 to 0.55, which is 40
									// px on a 400 px wide mask.
									range.percentMinX = range.percentCenterX - (m / 2);
									range.percentMaxX = range.percentCenterX + (m / 2);
								}
								if(QueueLinearFloodFiller.MAX_Y - QueueLinearFloodFiller.MIN_Y < min)
								{
									range.percentMinY = range.percentCenterY - (m / 2);
									range.percentMaxY = range.percentCenterY + (m / 2);
								}
								// With enable_marking set to YES, each zone's box is painted
								// translucent green on image, so zones show in the clean preview.
								if(getString(R.string.enable_marking).equals("YES"))
								{
									c.drawRect(QueueLinearFloodFiller.MIN_X, QueueLinearFloodFiller.MIN_Y, QueueLinearFloodFiller.MAX_X, QueueLinearFloodFiller.MAX_Y, p);

								}
								try
								{
									// The restored flag is taken at the index this range will
									// occupy; an index beyond the saved list throws and is
									// ignored, leaving the zone unfound.
									if(isCheckedList.size() > 0 && usePrevRanges)
									{
										range.alreadyClicked = isCheckedList.get(ranges.size());
									}
								}
								catch(Exception e)
								{

								}
								ranges.add(range);

								Log.i("flood", "" + numOfDifferences);
							}
						}
					}
				}

			}
			// One wrong tap is allowed per difference found.
			attemptsLeft = numOfDifferences;
		}
	}

	// a mask pixel belongs to a difference when it is mostly opaque
	protected boolean CheckPixel(int py)
	{
		// Takes the top byte of the ARGB colour; alpha 0x80 and above counts, 0x7F and below does
		// not.
		int alpha = (pixels[py] >>> 24) & 0xFF;
		if(alpha > 127)
		{
			return true;
		}
		return false;
	}

	/**
	 * A zone as fractions of mask width and height plus whether it has been found; an inner class
	 * because it reads the activity's mask and display sizes.
	 */
	public class Ranges
	{
		public float percentMinX;
		public float percentMaxX;
		public float percentMinY;
		public float percentMaxY;
		public float percentCenterX;
		public float percentCenterY;
		public boolean alreadyClicked;

		public Ranges(int minX, int maxX, int minY, int maxY)
		{
			// Negative bounds are clamped to 0 before dividing; e.g. minX 100 on a 400 px wide
			// mask gives 0.25.
			maxX = maxX < 0 ? 0 : maxX;
			minY = minY < 0 ? 0 : minY;
			maxY = maxY < 0 ? 0 : maxY;
			minX = minX < 0 ? 0 : minX;
			percentMinX = (float) minX / differenceImage.getWidth();
			percentMaxX = (float) maxX / differenceImage.getWidth();
			percentMinY = (float) minY / differenceImage.getHeight();
			percentMaxY = (float) maxY / differenceImage.getHeight();
			percentCenterX = (percentMaxX + percentMinX) / 2;
			percentCenterY = (percentMaxY + percentMinY) / 2;
			alreadyClicked = false;
		}

		/**
		 * Inclusive on all four edges; arguments are tap positions as fractions of the drawn
		 * picture.
		 */
		public boolean check(float percentX, float percentY)
		{
			return percentMinX <= percentX
					&& percentMaxX >= percentX
					&& percentMinY <= percentY
					&& percentMaxY >= percentY;
		}

		/**
		 * Returns a square around the zone centre in mask pixel coordinates, since multiplying by
		 * bitmapWidth and dividing by imageScaleWidth equals multiplying by maskWidth.
		 */
		public RectF getRectF()
		{
			float tmpCenterX = percentCenterX * bitmapWidth / imageScaleWidth;
			float tmpCenterY = percentCenterY * bitmapHeight / imageScaleHeight;
			float tmpMinX = percentMinX * bitmapWidth / imageScaleWidth;
			float tmpMinY = percentMinY * bitmapHeight / imageScaleHeight;

			float percent = Integer.valueOf(getString(R.string.min_zone_percent));
			int minZoneSize = (int) (maskHeight * (percent / 100f));
			// The radius is the smaller half side, capped at half the minimum zone size; e.g. half
			// sides 30 and 12 px with a 40 px minimum give radius 12, a 24 px square.
			int radius = (int) Math.min(tmpCenterX - tmpMinX, tmpCenterY - tmpMinY);

			radius = Math.min(minZoneSize / 2, radius);

			return new RectF(tmpCenterX - radius, tmpCenterY - radius, tmpCenterX + radius, tmpCenterY + radius);
		}
	}

	View.OnTouchListener onTouchListener = new View.OnTouchListener()
	{
		// Returning true consumes the gesture so ACTION_UP is delivered; only the release is
		// checked, at the first pointer's position in the view.
		@Override public boolean onTouch(View v, MotionEvent event)
		{
			int touchX, touchY;
			switch(event.getAction())
			{
				case MotionEvent.ACTION_UP:
				{
					touchX = (int) event.getX(0);
					touchY = (int) event.getY(0);
					checkPress(touchX, touchY);
					break;
				}
			}
			return true;
		}
	};

	/**
	 * Zones are checked with the tap as a fraction of the drawn picture; x 300 in a 600 px wide
	 * picture is 0.5.
	 */
	private void checkPress(int x, int y)
	{
		if(doInBackground || endOfGame)
		{
			return;
		}

		boolean wrongAttempt = true;

		// The first zone containing the tap wins; tapping an already found zone is neither
		// rewarded nor penalised.
		for(Ranges range : ranges)
		{
			if(range.check((float) x / bitmapWidth, (float) y / bitmapHeight))
			{
				if(!range.alreadyClicked)
				{
					drawCorrect(range);
					SoundManager.getInstance(this.getApplicationContext()).playSounds(R.raw.correct);
				}
				wrongAttempt = false;
				break;
			}
		}

		if(wrongAttempt)
		{
			SoundManager.getInstance(this.getApplicationContext()).playSounds(R.raw.wrong);
			drawWrong(x, y);
		}
	}

	private void drawCorrect(Ranges range)
	{
		// The square canvas, as wide and tall as correct's width, lets the marker rotate about its
		// centre by a random angle; parts outside the square are cut.
		targetBitmap = Bitmap.createBitmap(correct.getWidth(), correct.getWidth(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(targetBitmap);

		Matrix matrix = new Matrix();
		matrix.setRotate(new Random().nextInt(360), correct.getWidth() / 2, correct.getHeight() / 2);
		canvas.drawBitmap(correct, matrix, new Paint());

		// The marker is drawn on both pictures so the zone shows as found in both previews, then
		// the bitmaps are set again so the views redraw.
		Canvas c = new Canvas(image);
		c.drawBitmap(targetBitmap, null, range.getRectF(), new Paint());

		Canvas c2 = new Canvas(image2);
		c2.drawBitmap(targetBitmap, null, range.getRectF(), new Paint());

		if(!isOnFirstPreview)
		{
			previewUp.setImageBitmap(image);
			previewDown.setImageBitmap(image2);
		}
		else
		{
			previewUp.setImageBitmap(image2);
			previewDown.setImageBitmap(image);
		}

		range.alreadyClicked = true;
		numOfCorrect++;
		// Finding the last zone wins at once, even while a miss animation is still running.
		if(numOfCorrect >= numOfDifferences)
		{
			finishGame(true);
		}
	}

	private void drawWrong(int x, int y)
	{
		// endOfGame is already set after the last allowed miss, so later taps are ignored here as
		// well as in checkPress.
		if(endOfGame)
		{
			return;
		}

		attemptsLeft--;
		// The bar drains from its current value, so a miss during a running animation continues
		// from there; e.g. 5000 to 4000.
		animateSeekBar(attemptsBar.getProgress(), attemptsLeft * 1000);

		// One marker goes into each preview container, centred on the tap using wrong's size.
		final ImageView wrongImage = new ImageView(getApplicationContext());
		wrongImage.setImageResource(getRes("wrong"));
		wrongImage.setTranslationX(x - (wrong.getWidth() / 2));
		wrongImage.setTranslationY(y - (wrong.getHeight() / 2));
		upper.addView(wrongImage);

		final ImageView wrongImage2 = new ImageView(getApplicationContext());
		wrongImage2.setImageResource(getRes("wrong"));
		wrongImage2.setTranslationX(x - (wrong.getWidth() / 2));
		wrongImage2.setTranslationY(y - (wrong.getHeight() / 2));
		down.addView(wrongImage2);

		if(handlers == null)
		{
			handlers = new ArrayList<Handler>();
			runnables = new ArrayList<Runnable>();
		}

		// Markers start fading after 2 s and vanish over 1 s; the handler and runnable are kept so
		// finishGame can cancel pending fades.
		Handler h = new Handler();
		Runnable r = new Runnable()
		{
			@Override public void run()
			{
				ObjectAnimator alphaAnimator = ObjectAnimator.ofFloat(wrongImage, View.ALPHA, 1f, 0f);
				ObjectAnimator alphaAnimator2 = ObjectAnimator.ofFloat(wrongImage2, View.ALPHA, 1f, 0f);

				alphaAnimator.setDuration(1000);
				alphaAnimator2.setDuration(1000);

				alphaAnimator.start();
				alphaAnimator2.start();
			}
		};
		h.postDelayed(r, 2000);
		handlers.add(h);
		runnables.add(r);
		// Tap points are stored in view pixels; finishGame converts them into bitmap pixels.
		Constants.getInstance().wrongPoints.add(new Point(x, y));
		if(attemptsLeft <= 0)
		{
			endOfGame = true;
		}
	}

	/**
	 * Offers the reward video at most once per game, only when an ad is ready and the device is
	 * online; otherwise the game is lost.
	 */
	private void endOfGame()
	{
		if(!videoRewardShown && CMSMain.isADreadyForActionID(GameActivity.this, getString(R.string.cms_video)) && isOnline(getApplicationContext()))
		{
			openVideoRewardDialog();
			videoRewardShown = true;
		}
		else
		{
			finishGame(false);
		}
	}

	/**
	 * Sets endOfGame first so no tap, hint or pause dialog acts during the 1 s before
	 * FinishActivity starts.
	 */
	public void finishGame(boolean isSuccess)
	{
		endOfGame = true;

		final Intent i = new Intent(this, FinishActivity.class);
		i.putExtra("isSuccess", isSuccess);

		if(!isSuccess)
		{
			SoundManager.getInstance(this.getApplicationContext()).playSounds(R.raw.level_failed);
			// Misses are drawn onto the unmarked picture, converted from view to bitmap pixels by
			// the image scale; e.g. a tap at 300 with scale 1.5 lands at 200, minus half the
			// marker width.
			Canvas canvas = new Canvas(clearImage);
			for(Point p : Constants.getInstance().wrongPoints)
			{
				canvas.drawBitmap(wrong, ((float) p.x / imageScaleWidth - (wrong.getWidth() / 2)),
						(float) p.y / imageScaleHeight - (wrong.getHeight() / 2), new Paint());
			}

			Constants.image = clearImage.copy(clearImage.getConfig(), true);
		}
		else
		{
			SoundManager.getInstance(this.getApplicationContext()).playSounds(R.raw.level_passed);
			Constants.image = image.copy(image.getConfig(), true);

			// Unlocks the next level without lowering progress: winning level 3 with INDEX 2
			// stores 4, while replaying level 0 keeps 4.
			Constants.INDEX = Math.max(Constants.INDEX, Constants.lastPlayedIndex + 1);
			PreferencesManager.getInstance(getApplicationContext()).setIntValue("indexValue", Constants.INDEX);
		}
		Handler h = new Handler();
		h.postDelayed(new Runnable()
		{
			@Override
			public void run()
			{
				startActivity(i);
				finish();
			}
		}, 1000);
		// Cancels pending marker fades; the FinishActivity launch is posted separately and is not
		// in the lists, so it still runs.
		clearHandlers();
	}

	@Override
	protected void onStop()
	{
		// Bitmaps are recycled only when the activity is closing; a stop from going to the
		// background keeps them.
		if(isFinishing())
		{
			clearBitmap(clearImage);
			clearBitmap(image);
			clearBitmap(differenceImage);
			clearBitmap(image2);
			clearBitmap(correct);
			clearBitmap(wrong);
		}
		if(pd != null)
		{
			pd.stopDialog();
		}
		if(sp != null)
		{
			sp.stopDialog();
		}

		super.onStop();
	}

	public void clearBitmap(Bitmap b)
	{
		if(b != null)
		{
			b.recycle();
		}
	}

	private void clearHandlers()
	{
		if(handlers == null)
		{
			return;
		}

		// Pairs are matched by position; removing a runnable that already ran has no effect.
		for(int j = 0; j < handlers.size(); j++)
		{
			if(handlers.get(j) != null && runnables.get(j) != null)
			{
				try
				{
					handlers.get(j).removeCallbacks(runnables.get(j));
				}
				catch(Exception e)
				{
				}
			}
		}
	}

	private void openVideoRewardDialog()
	{
		// Only one dialog at a time; showing this one also clears canOpenPauseDialog.
		if(!isDialogShown)
		{
			SoundManager.getInstance(this.getApplicationContext()).playSounds(R.raw.popup_enter);
			VideoRewardDialog videoRewardDialog = new VideoRewardDialog(this);
			videoRewardDialog.show();
			isDialogShown = true;
			canOpenPauseDialog = false;

			videoRewardDialog.setOnDismissListener(new DialogInterface.OnDismissListener()
			{
				@Override public void onDismiss(DialogInterface dialog)
				{
					GameActivity.this.isDialogShown = false;
				}
			});
		}
	}

	private void useHint()
	{
		if(endOfGame || doInBackground)
		{
			return;
		}

		// A hint reveals the first unfound zone in scan order and costs one stored hint; with none
		// left the shop opens instead.
		int hints = PreferencesManager.getInstance(getApplicationContext()).getIntValue("hintsValue", Constants.startHintsValue);

		if(hints > 0)
		{
			for(Ranges range : ranges)
			{
				if(!range.alreadyClicked)
				{
					SoundManager.getInstance(this.getApplicationContext()).playSounds(R.raw.correct);
					drawCorrect(range);
					break;
				}
			}

			PreferencesManager.getInstance(getApplicationContext()).setIntValue("hintsValue", hints - 1);
			hintsTextView.setText(String.valueOf(hints - 1));
		}
		else
		{
			openShopDialog();
		}
	}

	@Override public void onPause()
	{
		// Leaving while a pause dialog would be allowed, and not because the activity is closing,
		// arms a pause dialog for return.
		if(canOpenPauseDialog && !this.isFinishing())
		{
			openPauseAfterPause = true;
		}
		super.onPause();
	}

	@Override public void onResume()
	{
		super.onResume();
		// No pause dialog opens when coming back from a full-screen ad.
		if(openPauseAfterPause && !interstitialIsShown && canOpenPauseDialog && !this.isFinishing())
		{
			openPauseDialog();
		}
	}

	@Override public void onBackPressed()
	{
		// With a dialog open, Back gets the default handling; otherwise it pauses the game.
		if(isDialogShown)
		{
			super.onBackPressed();
		}
		else
		{
			openPauseDialog();
		}
	}

	private void openPauseDialog()
	{
		// Not opened over another dialog or after the game has ended.
		if(!isDialogShown && !endOfGame)
		{
			canOpenPauseDialog = false;
			SoundManager.getInstance(this.getApplicationContext()).playSounds(R.raw.popup_enter);
			pd = new PauseDialog(this);
			pd.show();
			isDialogShown = true;

			pd.setOnDismissListener(new DialogInterface.OnDismissListener()
			{
				@Override public void onDismiss(DialogInterface dialog)
				{
					isDialogShown = false;
					canOpenPauseDialog = true;
					SoundManager.getInstance(GameActivity.this.getApplicationContext()).playSounds(R.raw.popup_exit);
					// Only HOME acts here: it closes this game and the stages screen; other types
					// just resume.
					switch(((PauseDialog) dialog).type)
					{
						case PauseDialog.HOME:
							GameActivity.this.finish();
							if(Constants.getInstance().stagesActivity != null)
							{
								Constants.getInstance().stagesActivity.finish();
							}
							break;
					}
				}
			});
		}
	}

	@Override public void fullScreenADdisplayedForActionID(String actionID)
	{
		super.fullScreenADdisplayedForActionID(actionID);
		interstitialIsShown = true;
	}

	@Override
	public void fullScreenADclosedForActionID(String actionID)
	{
		interstitialIsShown = false;
		// Only the reward video matters here; videoIsShown tells whether its reward was granted
		// before it closed.
		if(actionID.equals(getString(R.string.cms_video)))
		{
			if(videoIsShown)
			{

				Log.i("TAG", "Nastavljamo igru");
				if(Constants.watchVideoToNotLoose)
				{
					// A granted extra life gives exactly one attempt: the bar is set to 1000
					// without animation and its max stays at the original total.
					attemptsLeft = 1;
					attemptsBar.setProgress(attemptsLeft * 1000);
					endOfGame = false;
					Constants.watchVideoToNotLoose = false;
					canOpenPauseDialog = true;
				}
				else if(sp != null && sp.isShowing())
				{
					// Otherwise a reward earned while the shop dialog is open adds hints.
					handleVideoShowed(this.getApplicationContext());
				}
				videoIsShown = false;
			}
			else if(Constants.watchVideoToNotLoose)
			{
				// Closing the video offered against losing without earning the reward counts as a
				// loss; a shop video closed early leaves the game running.
				Constants.watchVideoToNotLoose = false;
				finishGame(false);
			}
		}

		super.fullScreenADclosedForActionID(actionID);
	}

	public void handleVideoShowed(Context context)
	{
		// Adds Constants.watchVideoReward to the stored hint count and shows the new total; e.g. 2
		// stored plus a reward of 3 shows 5.
		int coinsForVideo = Constants.watchVideoReward;

		int currCoins = PreferencesManager.getInstance(context).getIntValue("hintsValue", Constants.startHintsValue);
		PreferencesManager.getInstance(context).setIntValue("hintsValue", currCoins + coinsForVideo);

		hintsTextView.setText(String.valueOf(currCoins +
				coinsForVideo));
	}

	@Override
	public void onRewardForVideo()
	{
		// Sets the flag before the superclass handles the reward; fullScreenADclosedForActionID
		// reads it when the video closes.
		videoIsShown = true;
		super.onRewardForVideo();
	}

	@Override
	public void nativeAvaiableForActionID(String actionID)
	{
		if(actionID.equalsIgnoreCase(getString(R.string.cms_native)))
		{
			mynativeAds = CMSMain.getNativeAdsForActionID(this, actionID);
			// Skips when the list is missing or empty, the device is offline, or
			// checkForNative("nativesPause") is false.
			if(!(mynativeAds != null && UIApplication.isOnline(this.getApplicationContext()) && UIApplication.checkForNative("nativesPause") && mynativeAds.size() > 0))
			{
				return;
			}

			if(sp != null && sp.isShowing())
			{
				if(sp.recycleViewNative != null)
				{
					// Each open dialog gets its own shallow copy of the ad list.
					sp.recycleViewNative.refreshNativeAds(this, (ArrayList) mynativeAds.clone());
				}
			}
			if(pd != null && pd.isShowing())
			{
				if(pd.recycleViewNative != null)
				{
					pd.recycleViewNative.refreshNativeAds(this, (ArrayList) mynativeAds.clone());
				}
			}
		}
	}

	int lastHeight = 0;

	@Override
	public void bannerAvaiableForActionID(String actionID)
	{
		ViewGroup banner = CMSMain.bannerViewForActionID(this, getString(R.string.cms_banner));
		// The ad slot is looked up again by name before use.
		adView = (RelativeLayout) findViewById(getResources().getIdentifier("adView", "id", getPackageName()));

		if(!(banner != null && adView != null))
		{
			super.bannerAvaiableForActionID(actionID);
			return;
		}

		adView.removeAllViews();
		adView.addView(banner);
		adView.setVisibility(View.VISIBLE);
		adView.requestFocus();
		if(adView != null)
		{
			adView.addOnLayoutChangeListener(new View.OnLayoutChangeListener()
			{
				@Override
				public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom)
				{
					if(bottom - top != lastHeight)
					{
						// re-measure the previews once the banner has changed the available height
						new Handler().postDelayed(new Runnable()
						{
							@Override public void run()
							{
								// Same measurement as onFirstInit after a 500 ms delay, plus each
								// preview's width is set to the drawn height times imageAspect;
								// e.g. 400 px tall at aspect 1.5 gives 600 px.
								Drawable drawable = previewUp.getDrawable();
								Matrix m = new Matrix();
								m.set(previewUp.getImageMatrix());
								float[] values = new float[9];
								m.getValues(values);
								bitmapWidth = (int) (values[Matrix.MSCALE_X] * drawable.getIntrinsicWidth());
								bitmapHeight = (int) (values[Matrix.MSCALE_Y] * drawable.getIntrinsicHeight());
								RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams((int) (bitmapWidth * 1.05f), (int) (bitmapHeight * 1.1f));

								imageScaleWidth = bitmapWidth / (float) maskWidth;
								imageScaleHeight = bitmapHeight / (float) maskHeight;

								previewUp.getLayoutParams().width = (int) (bitmapHeight * imageAspect);
								previewDown.getLayoutParams().width = (int) (bitmapHeight * imageAspect);

								previewUp.invalidate();
								previewDown.invalidate();

								params.addRule(RelativeLayout.CENTER_IN_PARENT);
								upper.setLayoutParams(params);
								down.setLayoutParams(params);
								frameUp.setBackgroundResource(getRes("picture_frame"));
								frameDown.setBackgroundResource(getRes("picture_frame"));
							}
						}, 500);
					}
					// The height is recorded on every layout, so only real changes trigger a new
					// measurement.
					lastHeight = bottom - top;
				}
			});
		}
		super.bannerAvaiableForActionID(actionID);
	}

	@Override
	public void bannerUnavaibleForActionID(String actionID)
	{
		// Hides the ad slot when no banner is available.
		if(adView != null)
		{
			adView.setVisibility(View.GONE);
		}
	}
}
