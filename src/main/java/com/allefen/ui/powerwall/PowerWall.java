/*
 * Builds a full-screen overlay view that shows a background image, the time and date, weather,
 * battery state and a scrolling feed of cards, and runs its dismiss flow. Construction inflates
 * and wires the layout in getView, then postGetView plays the intro animation. The listener
 * constructor also registers battery, time/screen, temperature-unit and local ad receivers, and
 * onDetachedFromWindow removes them. A swipe runs animateDownView, which may show an ad, then
 * animateDownFrameAndExit, then postPowerWallDismiss, and finally exploreCanvas or exitCanvas.
 * Several static fields (image counters, charging, preview and unlock flags) are shared across
 * instances and with other classes, and sendInsight reports and resets the counters on event 855.
 */
package com.allefen.ui.powerwall;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.BatteryManager;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.ScaleAnimation;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.allefen.ads.model.AdSource;
import com.allefen.config.AppContext;
import com.allefen.config.ConfigKey;
import com.allefen.data.WeatherKeys;
import com.allefen.insights.kinesis.KinesisEvent;
import com.allefen.remo.RemoLibraryInitialiser;
import com.allefen.remo.SelfieScanner;
import com.allefen.remo.db.DataHelper;
import com.allefen.remo.db.PersonalImage;
import com.allefen.ui.R;
import com.allefen.ui.helper.AdHelper;
import com.allefen.ui.powerwall.canvas.PeelCanvasLoader;
import com.allefen.util.AppFlags;
import com.allefen.util.BackgroundTasks;
import com.allefen.util.DayNames;
import com.allefen.util.DeviceMode;
import com.allefen.util.Log2;
import com.allefen.util.NetworkUtils;
import com.allefen.util.PeelUtils;
import com.allefen.util.PrefUtil;
import com.allefen.util.UriRouter;

import java.io.File;
import java.text.DateFormatSymbols;
import java.util.Calendar;

import tv.peel.widget.ui.OverlayActivity;
import tv.peel.widget.ui.PowerWallAdActivity;

/**
 * Overlay screen showing a background image, date and time, weather
 * and a feed of cards.
 */
public class PowerWall extends RelativeLayout {
	
	public static final String LOG_TAG = PowerWall.class.getName();

	/**
	 * Broadcast action names: ACTION_POWER_WALL_DISMISS is sent by postPowerWallDismiss and
	 * ACTION_POWER_WALL_LAUNCHED by postGetView.
	 */
	public static final String ACTION_POWER_WALL_DISMISS = "POWERWALL_DISMISS";
	public static final String ACTION_POWER_WALL_DISMISS_AUTO = "AUTO_POWERWALL_DISMISS";
	
	public static final String ACTION_POWER_WALL_LAUNCHED = "POWERWALL_LAUNCHED";
	public static final String ACTION_HOROSCOPE_SIGN_CHANGED = "ACTION_HOROSCOPE_SIGN_CHANGED";
	
	public static final String ACTION_UPDATE_NOTIFICATION = "UPDATE_MUSIC_NOTIFICATION";
	public static final String ACTION_PLAY_PAUSE = "SLEEP_MODE_PLAY_PAUSE";
	public static final String ACTION_STOP = "SLEEP_MODE_STOP";
	public static final String ACTION_ACTIVATE_POWERWALL = "PowerWallActivated";
	public static final String ACTION_NOTIFICATION_TAPPED = "NOTIFICATION";
	public static final int START_TIME = 18;
	public static final int END_TIME = 8;
	public static final int WEEKEND_END_TIME = 18;
	public static final long ONE_HOUR_MILLIS = 3600*1000;
	public static final int HOURS_IN_A_DAY = 24;
	/**
	 * Preference key holding the time in millis until which the wall is muted. The not-interested
	 * option writes it, and updateMenuForBg reads it to decide whether the disable option is
	 * shown.
	 */
	public static final String KEY_POWER_WALL_BAN = "notinterested";
	/**
	 * Preference key that postPowerWallDismiss sets to true each time the wall is dismissed.
	 */
	public static final String POWER_WALL_DISSMISS_KEY = "powerwalldismiss";
	
	private ImageView backgroundScene;
	private LinearLayout powerWallMenuLayout;
	private TextView time;
	private TextView date;
	private RelativeLayout welcomeLayout;
	private RelativeLayout menuLayout;
	private RelativeLayout pwContextMenu;
	private TextView notInterested;
	private TextView doNotShowPictures;
	private TextView disablePowerWall;
	private View fadingOverlay;
	private ImageView batteryImage;
	private TextView batteryText;

	private ImageView settingsGear;
	private ListView menuListView;
	private PowerWallAdapter adapter;
	private RecyclerView powerRecycler;
	private PowerWallLayoutManager layoutManager;
	private RelativeLayout rootView;
	private RelativeLayout contentsLayout;
	
	private LinearLayout swipeDismissLayout;
	private TextView slideDismissText;
	private TextView optionExit;
	private TextView optionExplore;
	private TextView customizeMark;
	
	private final Context mContext;
	/**
	 * Follows ACTION_SCREEN_ON/OFF from the time receiver; together with isForeground it decides
	 * whether minute ticks refresh the display.
	 */
	public boolean isScreenOn = true;
	private boolean prepareForDismiss = false;

	/**
	 * Static, so it is shared by all instances. Power connect and disconnect broadcasts set it,
	 * and while it is true the battery icon uses image level 11 instead of the charge level.
	 */
	public static boolean isCharging;
	/**
	 * Bitmap currently shown in backgroundScene, owned by this view. getView and updateBackground
	 * recycle the old one before assigning a new one.
	 */
	private Bitmap bitmap = null;
	private BroadcastReceiver batteryInfoReceiver = null;
	private BroadcastReceiver temperatureUnitChangeReceiver = null;
	private BroadcastReceiver adActionsReceiver = null;
	
	public static final String DISMISS_ACTION_DISABLE = "DISABLE";
	public static final String DISMISS_ACTION_MUTE = "MUTE";
	public static final String DISMISS_ACTION_SETTINGS = "SETTINGS";
	public static final String DISMISS_ACTION_SWIPE = "SWIPE";
	public static final String DISMISS_ACTION_OTHER = "OTHER";

	public static final String BATTERY_CONNECTED = "PLUG";
	public static final String BATTERY_DISCONNECTED = "UNPLUG";
	public static final String SHOW_ACTION_PLUG = "PLUG";
	public static final String SHOW_ACTION_UN_PLUG = "UNPLUG";
	public static final String SHOW_ACTION_OTHER = "OTHER";
	public static final String DISMISS_ACTION_DISABLE_ALL = "DISABLE ALL";
	private BroadcastReceiver timeChangedReceiver = null;
	/**
	 * Static flag that getView sets in preview or opt-in mode. When true, no ad is requested in
	 * getView and none is shown on dismiss in animateDownView.
	 */
	public static boolean isSkipAdForPreview = false;
	
	/**
	 * False while the wall is in the background. setPowerWallVisibility changes it, and the time
	 * receiver refreshes time and background only while it is true.
	 */
	private boolean isForeground = true;
	/**
	 * exploreCanvas sets this when canvas mode is on but the device is locked, and clears it when
	 * it starts the canvas loader directly.
	 */
	public static boolean isCanvasLaunchRequiredOnUnlock =  false;
	/**
	 * Charge level in tenths (0..10) from the last ACTION_BATTERY_CHANGED. It is kept so a
	 * power-disconnect broadcast, which carries no level, can restore the icon.
	 */
	private int batteryLevel = 0;

	private RelativeLayout powerWallContentScreen;
	
	/**
	 * Static counters of backgrounds shown and of those that were personal images. sendInsight
	 * reports them with event 855 and then zeroes them; getView also zeroes them for each new
	 * wall.
	 */
	private static int imageCount = 0;
	private static int personalBgCount = 0;
	/**
	 * Set true when the launch-count rule in getView opens settings directly; launchSettingCard
	 * sets it back to false when it forces the settings card.
	 */
	public static boolean isDirectLaunch = false;
	
	/**
	 * Null when the view is built from XML; otherwise postPowerWallDismiss calls it after the
	 * dismiss broadcast.
	 */
	private final OverlayActivity.DismissListener powerWallListener;
	/**
	 * Set when a non-canvas wall is dismissed on a locked device and no ad is ready; getView
	 * clears it for every new wall.
	 */
	private static boolean powerWallDismissWaitingForUnlock = false;
	
	// card menu heights in dp
	private static final int MAX_MENU_HEIGHT = 240;
	/**
	 * Height of one menu row; showCardMenu multiplies it by the item count for up to four items.
	 */
	private static final int HEIGHT_OF_MENU_ITEM = 60;

	/**
	 * Constructor used for layout inflation. It builds the view and starts the intro animation,
	 * but it registers no receivers and has no dismiss listener.
	 */
	public PowerWall(Context context, AttributeSet attrs) {
		super(context, attrs);
		isSkipAdForPreview = false;
		mContext = context;
		powerWallListener = null;
		// getView must run before postGetView, because postGetView animates
		// powerWallContentScreen, which is only assigned inside getView.
		View view = getView(context);
		addView(view);
		postGetView(context, view);
	}

	/**
	 * Main constructor. Besides building the view, it registers the ad, battery, time and
	 * temperature-unit receivers, which onDetachedFromWindow removes again.
	 */
	public PowerWall(Context context, OverlayActivity.DismissListener listener) {
		super(context);
		isSkipAdForPreview = false;
		mContext = context;
		powerWallListener = listener;
		View view = getView(context);
		addView(view);
		postGetView(context, view);
		registerAdActionsReceiver();

		registerBatteryInfoReceiver();
		registerTimeChangeListener();
		registerTemperatureUnitChangeListener();
	}

	public static boolean isPowerWallDismissAndWaitingForUnlock() {
		return powerWallDismissWaitingForUnlock;
	}

	public static void setPowerWallDismissAndWaitingForUnlock(boolean powerWallDismiss) {
		PowerWall.powerWallDismissWaitingForUnlock = powerWallDismiss;
	}

	/**
	 * Cleanup PowerWall adapter
	 */
	public void cleanUp() {
		// Detaches the feed adapter from the list; a later startPowerWall installs a fresh one.
		powerRecycler.setAdapter(null);
	}
	
	/**
	 * Invoked when PowerWall comes to foreground/background
	 * @param visible
	 */
	public void setPowerWallVisibility(boolean visible) {
		// Refreshes only on a background-to-foreground change. While in the background, the time
		// receiver skips updates because isForeground is false, so the clock may be stale.
		if (visible && !this.isForeground) {
			// update time right away when coming back to foreground.
			updateDateAndTime(false);
		}
		this.isForeground = visible;
	}

	/**
	 * Replace current background to other.
	 */
	public void hideAndReloadBackground() {
		// The view stays black until updateBackground's fetch completes and fades the next image
		// in.
		backgroundScene.setImageBitmap(null);
		backgroundScene.setBackgroundColor(Color.BLACK);
		// A String tag is the id of the personal image shown; its hashCode becomes the stored
		// record id to delete. With any other tag the view stays black and no reload starts.
		Object tag = backgroundScene.getTag();
		if (tag instanceof String){
			String imageId = tag.toString();
			if (imageId != null) {
				PersonalImage bgInfo = new PersonalImage();
				bgInfo.setId(imageId.hashCode());
				DataHelper.getInstance(mContext).deleteBackground(bgInfo);
				updateBackground();
			}
		}
	}
	
	/**
	 * Scroll to specific position
	 * @param position
	 */
	public void scrollToPosition(final int position) {
		if (powerRecycler != null) {
			// Locking here makes the next idle scroll state skip the scroll insight, so
			// programmatic scrolls are not logged as user scrolls. Nothing in this class sets the
			// lock back to false, so at most one scroll insight is sent per wall.
			isScrollEventLocked = true;
			powerRecycler.smoothScrollToPosition(position);
		}
	}

	/**
	 * Show inline card menu
	 * @param cardMenuItems
	 * @param listener
	 */
	public void showCardMenu(CardMenuItem[] cardMenuItems, final ICardMenuListener listener) {
		if (menuListView != null) {
			menuLayout.setVisibility(View.VISIBLE);
			ViewGroup.LayoutParams layoutParams = menuListView.getLayoutParams();
			// More than four items get a fixed 240dp list that scrolls; otherwise each item gets
			// 60dp. For example, 3 items give 180dp and 5 items give 240dp.
			if (cardMenuItems.length > 4) {
				layoutParams.height = DeviceMode.dpToPx(mContext.getResources(),MAX_MENU_HEIGHT);
			} else {
				layoutParams.height = DeviceMode.dpToPx(mContext.getResources(), HEIGHT_OF_MENU_ITEM) * cardMenuItems.length;
			}
			menuListView.setDivider(null);
			menuListView.setAdapter(new MenuAdapter(mContext, cardMenuItems));
			menuListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {
					// The menu is hidden before the listener runs, so the listener may open
					// another menu without it being closed afterwards.
					menuLayout.setVisibility(View.GONE);
					if (listener != null) {
						listener.onMenuItemSelected(position);
					}
				}
			});
		}
	}
	
	
	/**
	 * adds animation to slide upwards and fade in the layout, then broadcasts the launch.
	 * @param context
	 * @param view
	 */
	public void postGetView(Context context, View view) {
		// Slides the whole view up over 250ms; fill-after keeps it at its end position once the
		// animation stops.
		Animation animation = AnimationUtils.loadAnimation(context, R.anim.slide_in_up);
		animation.setDuration(250);
		animation.setInterpolator(context, android.R.anim.accelerate_decelerate_interpolator);
		animation.setFillAfter(true);
		view.startAnimation(animation);
		
		// hide the content and make it visible after some time, so that after background loaded there is no flicker.
		powerWallContentScreen.setVisibility(View.GONE);
		
		// The fade-in waits 1s and lasts 2s. The content becomes visible only when the fade
		// starts, which gives the saved or fetched background that second to appear first.
		animation = AnimationUtils.loadAnimation(context, android.R.anim.fade_in);
		animation.setStartOffset(1000);
		animation.setDuration(2000);
		animation.setFillAfter(true);
		animation.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
				BackgroundTasks.runOnUi(LOG_TAG, "fade in power wall welcome layout", new Runnable() {
					@Override
					public void run() {
						powerWallContentScreen.setVisibility(View.VISIBLE);
					}
				});
			}
			@Override
			public void onAnimationRepeat(Animation animation) {}
			@Override
			public void onAnimationEnd(Animation animation) {}
		});
		powerWallContentScreen.startAnimation(animation);
		
		// The launch broadcast is sent right away, before either animation has run.
		context.sendBroadcast(new Intent(ACTION_POWER_WALL_LAUNCHED));
	}

	/**
	 * Updates the time and date text; optionally reloads the background.
	 */
	private void updateDateAndTime(boolean checkBackground) {
		Calendar calendar = Calendar.getInstance();
		// Calendar.HOUR runs 0 to 11, so noon and midnight read as 0 and are shown as 12. "%2d"
		// pads single digits with a space, e.g. 9 becomes " 9".
		int hourInt = calendar.get(Calendar.HOUR);
		if (hourInt == 0){
			hourInt = 12;
		}
		String hour = String.format("%2d", hourInt);
		String minute = String.format("%02d", calendar.get(Calendar.MINUTE));
		String amPm = "";
		if (calendar.get(Calendar.AM_PM) == Calendar.AM){
			amPm = "AM";
		} else {
			amPm = "PM";
		}
		time.setText(hour + ":" + minute + " " + amPm);
		
		// Calendar.MONTH is zero-based, like the short month array; any value outside 0..11 gives
		// an empty month name.
		int month = calendar.get(Calendar.MONTH);
		String[] months = new DateFormatSymbols().getShortMonths();
		String monthText = ((month >= 0) && (month <= 11)) ? months[month] : "";
		String dayOfMonth = "" + calendar.get(Calendar.DAY_OF_MONTH);
		// DAY_OF_WEEK runs from 1 (Sunday) to 7, so subtracting 1 indexes DayNames.WEEKDAYS; for
		// example, Tuesday is 3 and reads index 2.
		String dateText = DayNames.WEEKDAYS[calendar.get(Calendar.DAY_OF_WEEK)-1] + ", " + monthText + " " + dayOfMonth;
		date.setText(dateText);

		// getView and the time receiver pass true. The foreground refresh passes false, so coming
		// back to the foreground does not start a new image fetch.
		if (checkBackground) {
			updateBackground();
		}
		// Greeting and weather are redrawn on every call, including each minute tick while the
		// wall is visible.
		updateWelcomeLayout();
	}

	private void updateWelcomeLayout() {
		if (welcomeLayout != null) {
			Log2.d(LOG_TAG, "PowerWall### udpateWelcomeLayout");
			TextView greetingText = (TextView) welcomeLayout.findViewById(R.id.wall_greeting);
			greetingText.setText(PeelUtils.getGreeting());
			final RelativeLayout miniWeatherLayout = (RelativeLayout) welcomeLayout.findViewById(R.id.mini_weather_layout);
			final TextView locationText = (TextView) welcomeLayout.findViewById(R.id.location_name);
			final TextView currentWeather = (TextView) welcomeLayout.findViewById(R.id.current_temp);
			final ImageView weatherIcon = (ImageView) welcomeLayout.findViewById(R.id.weather_wall_icon);

			// Weather is read from the shared app context; when none is stored, the mini weather
			// block is hidden and nothing else is shown.
			final WeatherNow weatherNow = AppContext.get(WeatherKeys.WEATHER_NOW);
			if (weatherNow != null) {
				final boolean isCelcius = WeatherUtil.isCurrentUnitCelcius(); 
				final String formatString = isCelcius ? "%d\u00b0C" : "%d\u00b0F";
				// The text and icon updates are posted to the UI thread, and the block becomes
				// visible only after they are set.
				BackgroundTasks.runOnUi(LOG_TAG, "weather report post ", new Runnable() {
					@Override
					public void run() {
						if (!TextUtils.isEmpty(weatherNow.getLocation())) {
							// Only the part before the first comma of the location is shown; an
							// empty location leaves the previous text.
							locationText.setText(weatherNow.getLocation().split(",")[0]);
						}
						// The stored temperature is converted for Celsius and shown unchanged for
						// Fahrenheit, so the stored value is taken as Fahrenheit.
						currentWeather.setText(String.format(formatString, isCelcius ? WeatherUtil.farenhietToCelcius(weatherNow.getTempCurr()):weatherNow.getTempCurr()));
						weatherIcon.setImageResource(WeatherUtil.getIcon(weatherNow.getIcon()));
						miniWeatherLayout.setVisibility(View.VISIBLE);
						Log2.d(LOG_TAG, "PowerWall### miniweatherLayout is visible");
					}
				});
			} else {
				miniWeatherLayout.setVisibility(View.GONE);
				Log2.d(LOG_TAG, "PowerWall### miniweatherLayout is gone");
			}
		}
	}
	
	/**
	 * When there is valid image to get, launch fade animation twice before & after setting the background. Also save the image.
	 */
	private void updateBackground() {
		// The fetch runs off the UI thread, and the manager calls back with a success flag and the
		// image. On failure or a null image it only logs, and the current background stays.
		BackgroundTasks.runAsync(LOG_TAG, "PowerWall### fetching background image", new Runnable() {
			@Override
			public void run() {
				PowerWallBackgroundManager.getInstance(mContext).getBackgroundForPowerWall(backgroundScene, new BackgroundTasks.Callback2<Bitmap>() {
					@Override
					public void execute(boolean success, final Bitmap image, String message) {
						if (success) {
							if (image != null) {
								// Saving runs in parallel with the display animation below, on a
								// copy, since the animation recycles the image.
								final Bitmap imageToSave = image.copy(image.getConfig(), false);
								BackgroundTasks.runInBackground(LOG_TAG, "saving power wall background", new Runnable() {
									@Override
									public void run() {
										PowerWallBackgroundManager.getInstance(mContext).savePowerWallBackground(imageToSave);
									}
								});
								Log2.i(LOG_TAG, "PowerWall### saving background image ");
								BackgroundTasks.runOnUi(LOG_TAG, "PowerWall### get bitmap for image ", new Runnable() {
									@Override
									public void run() {
										// Two-stage swap: the old image fades out over 2s after
										// 0.3s, then the fade-in starts. The new bitmap is set
										// only when the fade-in starts, so the change happens
										// while the view is transparent.
										Animation animation = AnimationUtils.loadAnimation(mContext, android.R.anim.fade_out);
										animation.setDuration(2000);
										animation.setStartOffset(300);
										animation.setFillAfter(true);
										animation.setAnimationListener(new Animation.AnimationListener() {
											@Override public void onAnimationStart(Animation animation) {}
											@Override
											public void onAnimationEnd(Animation animation) {
												Animation fadeInAnimation = AnimationUtils.loadAnimation(mContext, android.R.anim.fade_in);
												fadeInAnimation.setDuration(2000);
												fadeInAnimation.setStartOffset(300);
												fadeInAnimation.setFillAfter(true);
												fadeInAnimation.setAnimationListener(new Animation.AnimationListener() {
													@Override
													public void onAnimationStart(Animation animation) {
														// The old owned bitmap is recycled first. A mutable
														// RGB_565 copy of the fetched image becomes the new
														// owned bitmap, and the fetched image is recycled
														// after that.
														if (bitmap != null && !bitmap.isRecycled()) {
															bitmap.recycle();
														}
														bitmap = image.copy(Bitmap.Config.RGB_565, true);
														backgroundScene.setImageBitmap(bitmap);
														if(image != null && !image.isRecycled()) {
															image.recycle();
														}
														// Both counters go out with the next event 855 and
														// are zeroed there.
														imageCount++;
														if (PowerWallBackgroundManager.getInstance(mContext).isPersonalImageShown()) {
															personalBgCount++;
														}
														backgroundScene.setVisibility(View.VISIBLE);
													}
													@Override public void onAnimationRepeat(Animation animation) {}
													@Override public void onAnimationEnd(Animation animation) {
														Log2.i(LOG_TAG, "PowerWall### background animation end ");
													}
												});
												backgroundScene.startAnimation(fadeInAnimation);
											}
											@Override public void onAnimationRepeat(Animation animation) {}
										});
										Log2.i(LOG_TAG, "PowerWall### background animation start ");
										backgroundScene.startAnimation(animation);
									}
								});
							} else {
								Log2.w(LOG_TAG, "PowerWall### error in image fetch, may be null or interrupted by dismiss");
							}
						} else {
							Log2.w(LOG_TAG, "PowerWall### error in image fetch, may be null or interrupted by dismiss");
						}
					}
				});
			}
		});
	}
	
	/**
	 * Inflates and wires the layout, updates the launch-count and coach-mark preferences, builds
	 * the feed, and starts time, background and ad loading. It runs once per constructor, before
	 * any receiver is registered.
	 */
	private View getView(final Context context) {
		Log2.d(LOG_TAG,"PowerWall### getview method");

		// count power wall launches until the settings card is shown directly
		if (AppContext.has(ConfigKey.POWERWALL_LAUNCH_COUNT)) {
			Log2.d(LOG_TAG,"OptOut PowerWall Has PW setting LAUNCH COUNT");
			Integer settingLaunchesBeforeDirectlyAccessingSettings = AppContext.get(ConfigKey.POWERWALL_LAUNCH_COUNT);
			Log2.d(LOG_TAG,"OptOut PowerWall Has PW setting LAUNCH COUNT is " + settingLaunchesBeforeDirectlyAccessingSettings);

			// stored launch count of the current cycle
			if (PrefUtil.has(mContext,"pref_powerwall_launch_count")) {
				Log2.d(LOG_TAG,"OptOut PowerWall contains key PREF_POWERWALL_LAUNCH_COUNT");
				int count = PrefUtil.getInt(mContext,"pref_powerwall_launch_count");
				Log2.d(LOG_TAG,"OptOut PowerWall contains key PREF_POWERWALL_LAUNCH_COUNT is " + count);
				if (count + 1 == settingLaunchesBeforeDirectlyAccessingSettings.intValue()) {
					AppContext.remove(ConfigKey.POWERWALL_LAUNCH_COUNT);
					PrefUtil.remove(mContext,"pref_powerwall_launch_count");
					AppFlags.launchSettingsDirectly = true;
					isDirectLaunch = true;
					Log2.d(LOG_TAG,"OptOut PowerWall launched settings");
				}
				else {
					PrefUtil.put(mContext,"pref_powerwall_launch_count",++count);
					Log2.d(LOG_TAG,"OptOut PowerWall incremented PREF_POWERWALL_LAUNCH_COUNT");
				}
			}
			else {
				if (settingLaunchesBeforeDirectlyAccessingSettings.intValue() == 1) {
					Log2.d(LOG_TAG,"OptOut PowerWall settingLaunchCount is 1 so launching directly");
					AppContext.remove(ConfigKey.POWERWALL_LAUNCH_COUNT);
					PrefUtil.remove(mContext,"pref_powerwall_launch_count");
					AppFlags.launchSettingsDirectly = true;
					isDirectLaunch = true;
				}
				else {
					Log2.d(LOG_TAG,"OptOut PowerWall initializing PREF_POWERWALL_LAUNCH_COUNT to 1");
					PrefUtil.put(mContext,"pref_powerwall_launch_count",1);
				}
			}
		}
		else {
			Log2.d(LOG_TAG,"OptOut PowerWall NO PW setting Launch count found");
		}

		// Zeroed per new wall, so the counters cover only the backgrounds this wall shows.
		imageCount = 0;
		personalBgCount = 0;
		final View view = LayoutInflater.from(context).inflate(R.layout.power_wall_layout, null, false);
		menuLayout = (RelativeLayout) view.findViewById(R.id.card_menu_layout);
		backgroundScene = (ImageView) view.findViewById(R.id.background_scene);
		customizeMark = (TextView) view.findViewById(R.id.customize_mark);

		fadingOverlay = view.findViewById(R.id.fadded_overlay);
		// Shows the last saved background at once, if the file exists. updateDateAndTime(true)
		// below then fetches a fresh one and fades it in.
		if(new File(PowerWallBackgroundManager.BG_PATH).exists()) {
			if (bitmap != null && !bitmap.isRecycled()) {
				bitmap.recycle();
			}
			bitmap = BitmapFactory.decodeFile(PowerWallBackgroundManager.BG_PATH);
			backgroundScene.setImageBitmap(bitmap);
		}

		powerWallContentScreen = (RelativeLayout) view.findViewById(R.id.power_wall_main_screen);
		welcomeLayout = (RelativeLayout) view.findViewById(R.id.welcome_layout);

		menuListView = (ListView) view.findViewById(R.id.menuListView);
		// Tapping the dimmed area around the card menu closes it.
		menuLayout.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				menuLayout.setVisibility(View.GONE);
			}
		});
		
		rootView = (RelativeLayout) view.findViewById(R.id.rootview);
		powerRecycler = (RecyclerView) view.findViewById(R.id.power_feed_recycler);
		notInterested = (TextView) view.findViewById(R.id.not_interested);
		
		doNotShowPictures = (TextView) view.findViewById(R.id.show_images_setting);
		disablePowerWall = (TextView) view.findViewById(R.id.disable_powerwall);
		powerWallMenuLayout = (LinearLayout) view.findViewById(R.id.power_wall_menu_layout);
		pwContextMenu = (RelativeLayout) view.findViewById(R.id.not_interested_layout);
		pwContextMenu.setVisibility(View.GONE);
		
		settingsGear = (ImageView) view.findViewById(R.id.settings_powerwall);
		settingsGear.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				customizeMark.setVisibility(View.GONE);
				// In opt-in mode, the gear also enables the full wall through app-scope routes.
				// These keep the current horoscope and personal-background choices, log an opt-in
				// event, and drop the settings-enabled key.
				if (DeviceMode.isOptInMode()) {
					// enable features if disabled
					boolean isHoroScopeFlag = DeviceMode.isHoroscopeEnabled();
					// Personal backgrounds count as off when the key is absent.
					boolean isPrivateBg = AppContext.has(ConfigKey.PERSONAL_BG_ENABLED)? AppContext.get(ConfigKey.PERSONAL_BG_ENABLED): false;
					UriRouter.route("peel://appscope?key=enableFullPowerWall&value=" + true + "&settingLaunchCount=" + 10);
					UriRouter.route("peel://appscope?key=enableHoroscopeCard&value=" + isHoroScopeFlag);
					UriRouter.route("peel://appscope?key=enablePersonalBackground&value=" + isPrivateBg);

					new KinesisEvent().setContextId(getPWContextId())
					.setEventId(859)
					.setName(OverlayInsightParams.Name.SETTINGS.toString())
					.setType(OverlayInsightParams.Type.Settings.toString())
					.setScreen(DeviceMode.isDeviceLocked() ? "lockscreen" : "homescreen")
					.setAction(OverlayInsightParams.Action.OptIn.toString()).send();					
					AppContext.remove(ConfigKey.POWERWALL_SETTINGS_ENABLED);
				}
				sendInsight(852, null);
				launchSettingCard(context);
			}
		});
		
		pwContextMenu.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Shrinks the menu toward the gear's position over 250ms and hides it at the end.
				// Other handlers call performClick to close it the same way.
				ScaleAnimation animation = new ScaleAnimation(1.0f, 0.0f, 1.0f, 0.0f, settingsGear.getX(), settingsGear.getY());
				animation.setFillAfter(true);
				animation.setDuration(250);
				animation.setAnimationListener(new Animation.AnimationListener() {
					@Override public void onAnimationStart(Animation animation) {}
					@Override public void onAnimationRepeat(Animation animation) {}
					@Override public void onAnimationEnd(Animation animation) {
						pwContextMenu.setVisibility(View.GONE);
					}
				});
				powerWallMenuLayout.startAnimation(animation);
			}
		});
		
		disablePowerWall.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				Log2.i(LOG_TAG, "Powerwall### disabled power wall, this will not showup again");
				disablePowerWall(context);
			}
		});

		notInterested.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// mute the power wall for a week
				Calendar nextWeek = Calendar.getInstance();
				// The ban lasts exactly seven days from the tap. For example, a tap on Monday at
				// 22:00 mutes the wall until the next Monday at 22:00.
				nextWeek.add(Calendar.DATE, 7);
				PrefUtil.put(context, KEY_POWER_WALL_BAN, nextWeek.getTimeInMillis());
				sendInsight(698, DISMISS_ACTION_SETTINGS);
				sendInsight(855, DISMISS_ACTION_MUTE);
				animateAndDismiss(context);
			}
		});
		
		doNotShowPictures.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// change the text of menu 
				boolean isPersonalImgFlag = AppContext.get(ConfigKey.PERSONAL_BG_ENABLED);
				AppContext.put(ConfigKey.PERSONAL_BG_ENABLED, !isPersonalImgFlag);
				if (isPersonalImgFlag) {
					new KinesisEvent().setContextId(getPWContextId())
					.setEventId(859)
					.setType(OverlayInsightParams.Type.Settings.toString())
					.setScreen(DeviceMode.isDeviceLocked() ? "lockscreen" : "homescreen")
					.setAction(OverlayInsightParams.Action.Later.toString())
					.setName(OverlayInsightParams.Name.PHOTO_ACESS.toString()).send();
					doNotShowPictures.setText(R.string.include_photos);
				} else {
					new KinesisEvent().setContextId(getPWContextId())
					.setEventId(859)
					.setType(OverlayInsightParams.Type.Settings.toString())
					.setScreen(DeviceMode.isDeviceLocked() ? "lockscreen" : "homescreen")
					.setAction(OverlayInsightParams.Action.Yes_IAMIN.toString())
					.setName(OverlayInsightParams.Name.PHOTO_ACESS.toString()).send();
					doNotShowPictures.setText(R.string.donot_show_photos);
				}
				// Closes the context menu through its own click handler and shrink animation.
				pwContextMenu.performClick();
				
				// try to change background immediately when user has chnaged the photo acess.
				if (PowerWallBackgroundManager.isTimeForPersonalImage()) {
					updateBackground();
				}
				// photos were just enabled but there are none yet - start a scan
				if (!isPersonalImgFlag &&  DataHelper.getInstance(mContext).getCount() == 0) {
					SelfieScanner.startScan(mContext, RemoLibraryInitialiser.ImageScanType.CAMERA_ROLL, null);
				}
			}
		});
		
		batteryImage = (ImageView) view.findViewById(R.id.battery_level_image);
		batteryText = (TextView) view.findViewById(R.id.battery_level_text);
		time = (TextView) view.findViewById(R.id.time);
		date = (TextView) view.findViewById(R.id.date);
		
		// Custom manager so that vertical scrolling can be suspended and resumed.
		layoutManager = new PowerWallLayoutManager(context);
		layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
		powerRecycler.setLayoutManager(layoutManager);
		
		swipeDismissLayout = (LinearLayout) view.findViewById(R.id.swipe_dismiss_layout);
		swipeDismissLayout.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				// Disabled at once so repeated taps cannot start a second dismiss;
				// animateDownFrameAndExit enables it again at its end. If the content is still
				// showing it slides out first; otherwise the frame exits directly.
				swipeDismissLayout.setEnabled(false);
				if (contentsLayout.getVisibility() == View.VISIBLE) {
					animateDownView();
				} else {
					animateDownFrameAndExit();
				}
			}
		});
		
		optionExit = (TextView) view.findViewById(R.id.option_exit);
		optionExplore = (TextView) view.findViewById(R.id.option_explore);
		slideDismissText = (TextView) view.findViewById(R.id.slide_dismiss);
		contentsLayout = (RelativeLayout) view.findViewById(R.id.powerwall_contents_layout);
		contentsLayout.setVisibility(View.VISIBLE);

		// The hint text depends on whether canvas mode is on.
		slideDismissText.setText(DeviceMode.isCanvasMode()?mContext.getString(R.string.slide):mContext.getString(R.string.swipe_to_unlock));

		// Needs powerRecycler and swipeDismissLayout, which are both found above this call.
		startPowerWall(context);
				
		// Each coach-mark counter advances only once its key exists, one step per wall, and the
		// key is removed once the value exceeds 3. For example, opt-out value 2 shows the text (2
		// < 3) and stores 3. The next wall reads 3, shows nothing and stores 4, and the wall after
		// that reads 4 and removes the key.
		int optOutCount = PrefUtil.getInt(mContext, "pref_opt_out_coach_mark_count");
		if (optOutCount > 3) {
			PrefUtil.remove(mContext, "pref_opt_out_coach_mark_count");
		} else {
			if (PrefUtil.has(mContext, "pref_opt_out_coach_mark_count")) {
				PrefUtil.put(mContext, "pref_opt_out_coach_mark_count", optOutCount + 1);
			}
		}
		
		int optInCount = PrefUtil.getInt(mContext, "pref_opt_in_coach_mark_count");
		if (optInCount > 3) {
			PrefUtil.remove(mContext, "pref_opt_in_coach_mark_count");
		} else {
			if (PrefUtil.has(mContext, "pref_opt_in_coach_mark_count")) {
				PrefUtil.put(mContext, "pref_opt_in_coach_mark_count", optInCount + 1);
			}
		}
		
		if (customizeMark != null) {
			// The values read before the increment decide the text. Opt-out text wins over opt-in
			// text, and opt-in text needs a count under 2. Preview mode shows the mark even when
			// neither text was chosen here.
			boolean showOptOutTxt = PrefUtil.has(mContext, "pref_opt_out_coach_mark_count") && optOutCount < 3;
			boolean showOptInTxt = PrefUtil.has(mContext, "pref_opt_in_coach_mark_count") && optInCount < 2;

			if (showOptOutTxt) {
				customizeMark.setText(mContext.getString(R.string.turn_off_anytime));
			} else if (showOptInTxt) {
				customizeMark.setText(mContext.getString(R.string.customize_here));
			}
			customizeMark.setVisibility((DeviceMode.isPreviewMode() || showOptOutTxt || showOptInTxt) ? View.VISIBLE : View.GONE);
		}

		// The listener field is initialised before the constructor body runs, so it is non-null
		// here.
		powerRecycler.addOnScrollListener(listener);
		// Sets the time, date, greeting and weather, and starts a fresh background fetch.
		updateDateAndTime(true);
		
		if (DeviceMode.isPreviewMode() || DeviceMode.isOptInMode()) {
			isSkipAdForPreview = true;
		}

		PeelUtils.fetchBackgrounds(null);
		// A newly built wall is never waiting for unlock.
		setPowerWallDismissAndWaitingForUnlock(false);
		// Requests an ad up front when none is ready, which animateDownView can then show at
		// dismiss time. This is skipped in preview and opt-in modes.
		if (!AdHelper.getInstance().isAdReady(System.currentTimeMillis()) && !isSkipAdForPreview) {
			AdHelper.getInstance().showAd(AdSource.POWERWALL, false);
		}

		return view;
	}
	
	/**
	 * Swipe dismiss while content is visible. It logs the swipe dismiss, slides the content down
	 * over 400ms, then either exits or shows a ready ad. When an ad is shown, adActionsReceiver
	 * calls animateDownFrameAndExit after the ad is clicked or closed.
	 */
	private void animateDownView() {
		exitCanvas(mContext, DISMISS_ACTION_SWIPE);
		Animation animation = AnimationUtils.loadAnimation(mContext, R.anim.slide_out_down);
		animation.setFillAfter(true);
		animation.setDuration(400);
		animation.setInterpolator(mContext, android.R.anim.accelerate_interpolator);
		animation.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {}
			@Override
			public void onAnimationRepeat(Animation animation) {}
			
			@Override
			public void onAnimationEnd(Animation animation) {
				contentsLayout.setVisibility(View.GONE);
				// A locked device always exits straight away here; the ad branch is only for an
				// unlocked device.
				if (DeviceMode.isDeviceLocked()) {
					animateDownFrameAndExit();
				} else if (AdHelper.getInstance().isAdReady(System.currentTimeMillis()) && !isSkipAdForPreview) {
					AdHelper.getInstance().showAd(AdSource.POWERWALL);
				} else {
					animateDownFrameAndExit();
				}
			}
		});
		contentsLayout.startAnimation(animation);
	}
	
	/**
	 * Slides the whole root down over 400ms after a 100ms delay. It then always calls
	 * postPowerWallDismiss, followed by either explore or exit, and enables the swipe control
	 * again.
	 */
	private void animateDownFrameAndExit() {
		Animation animation = AnimationUtils.loadAnimation(mContext, R.anim.slide_out_down);
		animation.setFillAfter(true);
		animation.setDuration(400);
		animation.setStartOffset(100);
		animation.setInterpolator(mContext, android.R.anim.accelerate_interpolator);
		
		animation.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {}
			@Override
			public void onAnimationRepeat(Animation animation) {}
			@Override
			public void onAnimationEnd(Animation animation) {
				// Uses the app's current context from the shared app context rather than mContext.
				Context context = AppContext.get(ConfigKey.CURRENT_CONTEXT);
				// check the direction here
				if (!DeviceMode.isCanvasMode()) {
					postPowerWallDismiss(context);
					exploreCanvas(context);
				} else {
					if (AppContext.has(ConfigKey.SWIPE_DIRECTION) && AppContext.get(ConfigKey.SWIPE_DIRECTION) != null && AppContext.get(ConfigKey.SWIPE_DIRECTION).equals("right")) {
						postPowerWallDismiss(context);
						exploreCanvas(context);
					} else if (!AppContext.has(ConfigKey.SWIPE_DIRECTION)) {
						postPowerWallDismiss(context);
						exploreCanvas(context);
					} else if (AppContext.get(ConfigKey.SWIPE_DIRECTION).equals("left")) {
						postPowerWallDismiss(context);
						exitCanvas(context, OverlayInsightParams.Action.Exit.toString());
					} else {
						postPowerWallDismiss(context);
						exitCanvas(context, OverlayInsightParams.Action.Exit.toString());
					}
				}
				swipeDismissLayout.setEnabled(true);
			}
		});
		rootView.startAnimation(animation);
	}

	/**
	 * Logs event 855 with the given action, which also reports and zeroes the image counters. The
	 * last-shown time is stored only when the sleep player is not loaded.
	 */
	public void exitCanvas(Context context, String dismissAction) {
		sendInsight(855, dismissAction);
		if (!SleepMusicPlayer.getInstance().isSleepPlayerLoaded()) {
			PrefUtil.put(context, "last_powerwall_shown_time", System.currentTimeMillis());
		}
	}

	/**
	 * Does nothing in preview mode. On a locked device outside canvas mode, it opens the ad
	 * activity if an ad is ready; otherwise it marks the dismiss as waiting for unlock. In canvas
	 * mode, it starts the loader now if unlocked, or sets isCanvasLaunchRequiredOnUnlock if
	 * locked.
	 */
	public void exploreCanvas(Context context) {
		if (!DeviceMode.isPreviewMode()) {
			if (DeviceMode.isOptInMode()) {
				AppContext.remove(ConfigKey.POWERWALL_SETTINGS_ENABLED);
				// when opting in, enable the features through app scope
				boolean isHoroScopeFlag = DeviceMode.isHoroscopeEnabled();
				boolean isPrivateBg = AppContext.has(ConfigKey.PERSONAL_BG_ENABLED)? AppContext.get(ConfigKey.PERSONAL_BG_ENABLED): false;
				// Same app-scope routes as the settings gear: the full wall is enabled while the
				// horoscope and personal-background choices are carried over.
				UriRouter.route("peel://appscope?key=enableFullPowerWall&value=" + true + "&settingLaunchCount=" + 10);
				UriRouter.route("peel://appscope?key=enableHoroscopeCard&value=" + isHoroScopeFlag);
				UriRouter.route("peel://appscope?key=enablePersonalBackground&value=" + isPrivateBg);

				new KinesisEvent().setContextId(getPWContextId())
				.setEventId(859)
				.setName(OverlayInsightParams.Name.OPT_IN_PROFILE.toString())
				.setType(OverlayInsightParams.Type.Settings.toString())
				.setScreen(DeviceMode.isDeviceLocked() ? "lockscreen" : "homescreen")
				.setAction(OverlayInsightParams.Action.OptIn.toString()).send();
			}

			if (DeviceMode.isDeviceLocked() && !DeviceMode.isCanvasMode()) {
				if (!AdHelper.getInstance().isAdReady(System.currentTimeMillis())) {
					setPowerWallDismissAndWaitingForUnlock(true);
				} else {
					Intent intentPowerWallAd = new Intent();
					intentPowerWallAd.setClass(context, PowerWallAdActivity.class);
					// NEW_TASK is needed because the context passed in need not be an Activity.
					intentPowerWallAd.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					context.startActivity(intentPowerWallAd);
				}
			}

			if (DeviceMode.isCanvasMode() && !DeviceMode.isDeviceLocked()) {
				isCanvasLaunchRequiredOnUnlock = false;
				Intent intentPeelCanvas = new Intent();
				intentPeelCanvas.setClass(context, PeelCanvasLoader.class);
				intentPeelCanvas.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				context.startActivity(intentPeelCanvas);
				exitCanvas(context, OverlayInsightParams.Action.Explore.toString());
			} else if (DeviceMode.isCanvasMode() && DeviceMode.isDeviceLocked()) {
				isCanvasLaunchRequiredOnUnlock = true;
				exitCanvas(context, OverlayInsightParams.Action.Explore.toString());
			}
		}
	}
	
	/**
	 * Scrolls to the settings card if the feed has one. When getCardIndex returns -1, it sets
	 * launchSettingsDirectly and rebuilds the feed so the card is added. Nothing happens before an
	 * adapter exists.
	 */
	public void launchSettingCard(Context context) {
		if (adapter != null) {
			int position = adapter.getCardIndex(SettingsCard.class.getName());
			if (position == -1) {
				AppFlags.launchSettingsDirectly = true;
				isDirectLaunch = false;
				startPowerWall(context);
			} else {
				scrollToPosition(position);
			}
		}
	}

	/**
	 * Removes both opt-out keys from the app context, logs event 855 with DISABLE, and runs the
	 * exit animation.
	 */
	public void disablePowerWall(Context context) {
		AppContext.remove(ConfigKey.POWERWALL_OPT_OUT);
		AppContext.remove(ConfigKey.POWERWALL_OPT_OUT_FLAG);
		sendInsight(855, DISMISS_ACTION_DISABLE);
		animateAndDismiss(context);
	}
	
	/**
	 * The photo option is shown only when the personal-background key exists, labelled with the
	 * action a tap would take. The disable option appears only when a positive ban time is stored,
	 * that is, after the wall has been muted.
	 */
	public void updateMenuForBg() {
		if (!AppContext.has(ConfigKey.PERSONAL_BG_ENABLED)) {
			doNotShowPictures.setVisibility(View.GONE);
		} else {
			doNotShowPictures.setVisibility(View.VISIBLE);
			boolean isPrivateBg = AppContext.get(ConfigKey.PERSONAL_BG_ENABLED);
			if (isPrivateBg) {
				doNotShowPictures.setText(R.string.donot_show_photos);
			} else {
				doNotShowPictures.setText(R.string.include_photos);
			}
		}
		
		if (PrefUtil.getLong(mContext, KEY_POWER_WALL_BAN) > 0) {
			disablePowerWall.setVisibility(View.VISIBLE);
		} else {
			disablePowerWall.setVisibility(View.GONE);
		}
	}

	/**
	 * Rebuilds the card feed from scratch, resetting the scroll offset and refreshing the menu.
	 * The swipe control is hidden and then shown 500ms later, except in preview mode. Callers
	 * include getView, launchSettingCard, onWeatherUpdate and the 21:00 and 06:00 checks in the
	 * time receiver.
	 */
	public void startPowerWall(Context context) {
		// reset right in start. no need to sync with dismiss.
		PowerWallNotificationUtil.isSilentHandled = false;
		scrolledY = 0;
		adapter = new PowerWallAdapter(context, this);
		powerRecycler.setAdapter(adapter);
		updateMenuForBg();

		swipeDismissLayout.setVisibility(View.GONE);
		BackgroundTasks.runOnUiDelayed(LOG_TAG, "enabling swipe to dismiss ", new Runnable() {
			@Override
			public void run() {
				if (swipeDismissLayout != null) {
					if (DeviceMode.isPreviewMode()) {
						swipeDismissLayout.setVisibility(View.GONE);
					} else {
						swipeDismissLayout.setVisibility(View.VISIBLE);
					}
				}
			}
		}, 500);
	}

	/**
	 * Shows the dimming overlay when fade is true and hides it otherwise, over 200ms each way. The
	 * visibility checks skip the animation when the overlay is already in the wanted state, so
	 * repeated scroll callbacks do not restart it.
	 */
	public void textMode(final boolean fade) {
		if (fade) {
			if (fadingOverlay.getVisibility() == View.GONE) {
				fadingOverlay.setVisibility(View.VISIBLE);
				Animation animation = AnimationUtils.loadAnimation(mContext, R.anim.fade_in);
				animation.setDuration(200);
				animation.setFillAfter(true);
				fadingOverlay.startAnimation(animation);
			}
		} else {
			if (fadingOverlay.getVisibility() == View.VISIBLE) {
				Animation animation = AnimationUtils.loadAnimation(mContext, R.anim.fade_out);
				animation.setDuration(200);
				animation.setFillAfter(true);
				animation.setAnimationListener(new Animation.AnimationListener() {
					@Override public void onAnimationStart(Animation animation) {}
					@Override public void onAnimationRepeat(Animation animation) {}
					@Override public void onAnimationEnd(Animation animation) {
						fadingOverlay.setVisibility(View.GONE);
					}
				});
				fadingOverlay.startAnimation(animation);
			}
		}
	}

	/**
	 * Runs the same frame exit as a swipe that starts with the content already hidden.
	 */
	public void animateAndDismiss(Context context) {
		animateDownFrameAndExit();
	}

	/**
	 * Posted to the UI thread. It marks the dismiss in preferences, broadcasts
	 * ACTION_POWER_WALL_DISMISS, then notifies the listener if there is one.
	 */
	public void postPowerWallDismiss(final Context context) {
		BackgroundTasks.runOnUi(LOG_TAG, "removing power wall", new Runnable() {
			@Override
			public void run() {
				PrefUtil.put(context, POWER_WALL_DISSMISS_KEY, true);
				mContext.sendBroadcast(new Intent(ACTION_POWER_WALL_DISMISS));
				if (powerWallListener != null){
					powerWallListener.onDismissed();
				}
			}
		});
	}
	
	@Override
	protected void onDetachedFromWindow() {
		Log2.i(LOG_TAG, "PowerWall### detached from window");
		// Each unregister method does nothing for a receiver that was never registered, so a view
		// built by the XML constructor, which registers none, passes through without effect.
		unregisterAdActionsReceiver();

		unregisterBatteryInfoReceiver();
		unregisterTimeChangeListener();
		unregisterTemperatureUnitChangeListener();
		super.onDetachedFromWindow();
	}
	
	/**
	 * True rebuilds the feed and redraws the weather. The coach mark then shows only in preview or
	 * opt-in mode, with the turn-off text in opt-in mode. False changes nothing.
	 */
	public void onWeatherUpdate(boolean show) {
		if (show) {
			startPowerWall(mContext);
			updateWelcomeLayout();
			if (customizeMark != null) {
				customizeMark.setVisibility((DeviceMode.isPreviewMode() || DeviceMode.isOptInMode()) ? View.VISIBLE : View.GONE);
				if (DeviceMode.isOptInMode()) {
					customizeMark.setText(R.string.turn_off_anytime);
				}
			}
		}
	}

	/**
	 * The screen value comes from NetworkUtils.isLockScreenActive, whereas the other events here
	 * use DeviceMode.isDeviceLocked. For 855 it also attaches the image counters and ad cache
	 * state, then zeroes the counters.
	 */
	public static void sendInsight(int insightNo, String action) {
		KinesisEvent kinesisEvent = new KinesisEvent();
		kinesisEvent.setContextId(getPWContextId())
				.setEventId(insightNo)
				.setScreen(NetworkUtils.isLockScreenActive() ? "lockscreen" : "homescreen")
				.setAction(action);
		if (insightNo == 855) {
			kinesisEvent.setImageCounts(imageCount,personalBgCount);
			kinesisEvent.setAdCacheStatus(AdHelper.getInstance().isAdReady(System.currentTimeMillis())?"Cached":"NotCached");
			imageCount = 0;
			personalBgCount = 0;
		}
		kinesisEvent.send();
	}
	
	/**
	 * Receives the selection made in the inline card menu.
	 */
	interface ICardMenuListener {
		void onMenuItemSelected(final int position);
	}
	
	/**
	 * When the feed settles, this sends at most one scroll insight and the impressions for the
	 * visible cards. On every scroll it fades the welcome block according to the distance
	 * scrolled.
	 */
	RecyclerView.OnScrollListener listener = new RecyclerView.OnScrollListener() {
		@Override
		public void onScrollStateChanged(RecyclerView recyclerView,int newState) {
			super.onScrollStateChanged(recyclerView, newState);
			if (newState == RecyclerView.SCROLL_STATE_IDLE) {
				// Events are sent only once the first fully visible card is past position 0, that
				// is, once the feed has left the top. Every position from first to last visible,
				// including partly visible ones, gets handleImpression.
				int offset = layoutManager.findFirstCompletelyVisibleItemPosition();
				if (offset > 0) {
					if (!isScrollEventLocked ){
						new KinesisEvent().setContextId(getPWContextId())
						.setEventId(859)
						.setSource("power_wall")
						.setScreen(DeviceMode.isDeviceLocked() ? "lockscreen" : "homescreen")
						.setAction(OverlayInsightParams.Action.Scroll.toString()).send();
						isScrollEventLocked = true;
					}
					
					int firstPosition = layoutManager.findFirstVisibleItemPosition();
					int lastPosition = layoutManager.findLastVisibleItemPosition();
					for (int pos = firstPosition; pos <= lastPosition; pos++) {
						if (adapter != null) {
							adapter.handleImpression(pos);
						}
					}
				}
				Log2.d(LOG_TAG, "power wall scroll state changed");
			}
		}
		
		@Override
		public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
			super.onScrolled(recyclerView, dx, dy);
			
			// Running vertical offset in pixels; startPowerWall resets it to 0 whenever it builds
			// a new feed.
			scrolledY = scrolledY + dy;
			
			// fade the welcome layout once scrolled past a sixth of the height
			int gap = recyclerView.getHeight() / 255;
			// The comparison works in integer steps of height/255 pixels. For a height of 1530,
			// the gap is 6, 1530/6 = 255 and 255/6 = 42, so the fade-out starts once scrolledY/6
			// exceeds 42, at 258 pixels. Heights under 255 give a gap of 0, and then no fading
			// happens.
			if (gap != 0) {
				if (scrolledY / gap > (recyclerView.getHeight()/gap)/6) {
					// The tag records the last fade started, so each direction runs once per
					// crossing instead of on every onScrolled call.
					if (welcomeLayout.getTag() == null || !welcomeLayout.getTag().toString().equals("fading out")) {
						welcomeLayout.setTag("fading out");
						Animation animation = AnimationUtils.loadAnimation(mContext, android.R.anim.fade_out);
						animation.setDuration(500);
						animation.setFillAfter(true);
						welcomeLayout.startAnimation(animation);
						textMode(true);
					}
				} else {
					if (welcomeLayout.getTag() == null || !welcomeLayout.getTag().toString().equals("fading in")) {
						welcomeLayout.setTag("fading in");
						Animation animation = AnimationUtils.loadAnimation(mContext, android.R.anim.fade_in);
						animation.setDuration(500);
						animation.setFillAfter(true);
						welcomeLayout.startAnimation(animation);
						textMode(false);
					}
				}
			}
		}
	};

	@Override
	public void onViewRemoved(View child) {
		super.onViewRemoved(child);
	}

	/**
	 * Declared down here, but as field initialisers they are set before the constructor body and
	 * getView run.
	 */
	private boolean isScrollEventLocked = false;
	private int scrolledY = 0;
	
	private void registerBatteryInfoReceiver(){
		if (batteryInfoReceiver == null) {
			IntentFilter filter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
			filter.addAction(Intent.ACTION_POWER_CONNECTED);
			filter.addAction(Intent.ACTION_POWER_DISCONNECTED);
	
			batteryInfoReceiver = new BroadcastReceiver() {
				@Override
				public void onReceive(Context context, Intent intent) {
					if (!intent.getAction().equals(Intent.ACTION_POWER_CONNECTED)
							&& !intent.getAction().equals(Intent.ACTION_POWER_DISCONNECTED)) {
						// extract level
						int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);
						// Dividing the percent by 10 maps it to image levels 0..10, so 87 gives 8;
						// level 11 is reserved for charging. The text shows the full percent.
						batteryLevel = level / 10;
						//get level Number
						if (batteryText != null) {
							batteryText.setText(String.valueOf(level)+"%");
						}
						//get battery Pic
						if (batteryImage != null) {
							if (isCharging) {
								batteryImage.setImageLevel(11);
							} else {
								batteryImage.setImageLevel(batteryLevel);
							}
						}
					} else {
						// Connect and disconnect broadcasts carry no level, so the icon switches
						// between 11 and the stored batteryLevel.
						if (intent.getAction().equals(Intent.ACTION_POWER_CONNECTED)) {
							isCharging = true;
							batteryImage.setImageLevel(11);
						} else {
							isCharging = false;
							batteryImage.setImageLevel(batteryLevel);
						}
					}
				}
			};
			// ACTION_BATTERY_CHANGED is a sticky broadcast, so the current level is delivered
			// right after registration.
			mContext.registerReceiver(batteryInfoReceiver, filter);
		}
	}
	
	private void unregisterBatteryInfoReceiver(){
		if (batteryInfoReceiver != null) {
			mContext.unregisterReceiver(batteryInfoReceiver);
			batteryInfoReceiver = null;
		}
	}

	/**
	 * Listens through the local broadcast manager. Only intents whose source extra equals the
	 * POWERWALL source id change anything.
	 */
	private void registerAdActionsReceiver(){
		if (adActionsReceiver == null) {
			adActionsReceiver = new BroadcastReceiver() {
				@Override
				public void onReceive(final Context context, Intent intent) {
					if (intent != null && intent.getAction() != null){
						if (intent.getAction().equalsIgnoreCase("ACTION_INTERSTITIAL_AD_CLICKED")
								|| intent.getAction().equalsIgnoreCase("ACTION_INTERSTITIAL_AD_CLOSED")) {
							AdSource source = AdSource.POWERWALL;
							// An ad click or close finishes the dismiss that animateDownView
							// paused to show the ad.
							if (intent.getIntExtra("source", -1) == source.getSourceId()){
								animateDownFrameAndExit();
							}
						} else if (intent.getAction().equalsIgnoreCase("ACTION_INTERSTITIAL_AD_DISPLAYED")) {
							AdSource source = AdSource.POWERWALL;
							if (intent.getIntExtra("source", -1) == source.getSourceId()){
								// Stores the next 17:50:00 as the cache kick time. An ad shown at
								// 09:00 gives today's 17:50, and one shown at 20:00 (hour above
								// 17) gives tomorrow's.
								Calendar baseTime = Calendar.getInstance();
								int hour = baseTime.get(Calendar.HOUR_OF_DAY);
								// if already past 5 PM then we set for next day
								if (hour > 17) {
									baseTime.add(Calendar.DAY_OF_YEAR, 1);
								}
								baseTime.set(Calendar.HOUR_OF_DAY,17);
								baseTime.set(Calendar.MINUTE,50);
								baseTime.set(Calendar.SECOND,00);
								PrefUtil.put(mContext, "LoadCacheKickTime", baseTime.getTimeInMillis());
							}
						}
					}
				}
			};
			IntentFilter intentFilter = new IntentFilter();
			intentFilter.addAction("ACTION_INTERSTITIAL_AD_LOADED");
			intentFilter.addAction("ACTION_INTERSTITIAL_AD_FAILED");
			intentFilter.addAction("ACTION_INTERSTITIAL_AD_CLICKED");
			intentFilter.addAction("ACTION_INTERSTITIAL_AD_DISPLAYED");
			intentFilter.addAction("ACTION_INTERSTITIAL_AD_CLOSED");
			LocalBroadcastManager.getInstance(mContext).registerReceiver(adActionsReceiver, intentFilter);
		}
	}

	private void unregisterAdActionsReceiver(){
		if (adActionsReceiver != null) {
			LocalBroadcastManager.getInstance(mContext).unregisterReceiver(adActionsReceiver);
			adActionsReceiver = null;
		}
	}
	
	/**
	 * One receiver handles screen on/off tracking, minute ticks, and clock or time-zone changes.
	 */
	private void registerTimeChangeListener() {
		if (timeChangedReceiver == null) {
			timeChangedReceiver = new BroadcastReceiver() {
				@Override
				public void onReceive(final Context context, Intent intent) {
					String action = intent.getAction();
					if(action.equals(Intent.ACTION_SCREEN_ON)){
	                     // Refreshes on screen-on only after the screen was off, because ticks
	                     // received while off skip the refresh.
	                     if (!isScreenOn) {
	                    	 updateDateAndTime(false);
	                     }
	                    	 isScreenOn = true;
	                }else if(action.equals(Intent.ACTION_SCREEN_OFF)){
	                    	 isScreenOn = false;
	                }
					
					// this is for time set boundary listening & update background.
					if(action.equals(Intent.ACTION_TIME_CHANGED)
							|| action.equals(Intent.ACTION_TIMEZONE_CHANGED)
							|| action.equals(Intent.ACTION_TIME_TICK)){
						// The feed is rebuilt only when the clock reads exactly 21:00:00 or
						// 06:00:00, and at 06:00:00 the sleep player is also stopped first.
						boolean isAlarmRequired = false;
						boolean shouldStopMusic = false;
						
						Calendar calendar = Calendar.getInstance();
						if (calendar.get(Calendar.HOUR_OF_DAY) == 21 && calendar.get(Calendar.MINUTE) == 00 && calendar.get(Calendar.SECOND) == 00) {
							// start
							isAlarmRequired = true;
						}

						if (calendar.get(Calendar.HOUR_OF_DAY) == 6 && calendar.get(Calendar.MINUTE) == 00 && calendar.get(Calendar.SECOND) == 00) {
							// stop 
							isAlarmRequired = true;
							shouldStopMusic = true;
						}
						
						
						if (isAlarmRequired) {
							if (shouldStopMusic) {
								SleepMusicPlayer.getInstance().stop();
							}
							startPowerWall(mContext);
						}
						
						// update the background & datetime while visible
						if (isScreenOn && isForeground) {
							updateDateAndTime(true);
						}
					}
				}
			};
			IntentFilter intentFilter = new IntentFilter();
			intentFilter.addAction(Intent.ACTION_TIME_TICK);
			intentFilter.addAction(Intent.ACTION_TIMEZONE_CHANGED);
			intentFilter.addAction(Intent.ACTION_TIME_CHANGED);
			intentFilter.addAction(Intent.ACTION_SCREEN_OFF);
			intentFilter.addAction(Intent.ACTION_SCREEN_ON);
			mContext.registerReceiver(timeChangedReceiver, intentFilter);
		}
	}
	
	private void unregisterTimeChangeListener(){
		if (timeChangedReceiver != null) {
			mContext.unregisterReceiver(timeChangedReceiver);
			timeChangedReceiver = null;
		}
	}
	
	private void registerTemperatureUnitChangeListener() {
		if (temperatureUnitChangeReceiver == null) {
			// Redraws the weather block whenever a WEATHER_UNIT_CHANGED broadcast arrives, so a
			// new Celsius or Fahrenheit choice shows at once.
			temperatureUnitChangeReceiver = new BroadcastReceiver() {
				@Override
				public void onReceive(final Context context, Intent intent) {
					if (welcomeLayout != null) {
						updateWelcomeLayout();
					}
				}
			};
			IntentFilter intentFilter = new IntentFilter();
			intentFilter.addAction("WEATHER_UNIT_CHANGED");
			mContext.registerReceiver(temperatureUnitChangeReceiver, intentFilter);
		}
	}

	private void unregisterTemperatureUnitChangeListener() {
		if (temperatureUnitChangeReceiver != null) {
			mContext.unregisterReceiver(temperatureUnitChangeReceiver);
			temperatureUnitChangeReceiver = null;
		}
	}

	/**
	 * Linear layout manager whose vertical scrolling can be suspended.
	 */
	class PowerWallLayoutManager extends LinearLayoutManager {
		private boolean isVerticalScroll = true;

		public PowerWallLayoutManager(Context context) {
			super(context);
		}

		public void suspendVerticalScrolling() {
			isVerticalScroll = false;
		}

		public void resumeVerticalScrolling() {
			isVerticalScroll = true;
		}
		@Override
		public boolean canScrollVertically() {
			// Vertical scrolling needs both the flag and the base manager's orientation to allow
			// it.
			return isVerticalScroll && super.canScrollVertically();
		}
	}
	
	/**
	 * Row views cached on each convertView's tag so findViewById runs once per row view.
	 */
	static class ViewHolder {
	    private ImageView cardIcon;
	    private TextView cardMenuTitle;
	}
	
	/**
	 * Lists the card menu items for the inline menu. The selection reaches the caller by position,
	 * through the click listener set in showCardMenu.
	 */
	class MenuAdapter extends BaseAdapter {

		private final CardMenuItem[] cardMenuItems;
		private final Context context;

		public MenuAdapter(Context context, CardMenuItem[] cardMenuItems) {
			this.cardMenuItems = cardMenuItems;
			this.context = context;
		}
		
		@Override
		public int getCount() {
			return cardMenuItems.length;
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder viewHolder = null;
			// Only new row views are inflated and tagged; recycled rows reuse the holder kept in
			// their tag.
			if (convertView == null) {
				LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				convertView = inflater.inflate(R.layout.card_menu_row, null);

				viewHolder = new ViewHolder();
				viewHolder.cardIcon = (ImageView) convertView.findViewById(R.id.card_menu_icon);
				viewHolder.cardMenuTitle = (TextView) convertView.findViewById(R.id.card_menu_title);
				convertView.setTag(viewHolder);
			} else {
				viewHolder = (ViewHolder) convertView.getTag();
			}
			
			CardMenuItem item = cardMenuItems[position];
			viewHolder.cardIcon.setImageResource(item.getIcon());
			viewHolder.cardMenuTitle.setText(item.getTitle());
			return convertView;
		}
		
	}

	public static final class OverlayInsightParams {
		/**
		 * Type keeps the default toString, so events carry the constant name itself, such as
		 * Settings.
		 */
		public static enum Type {
			Card, Overlay, Widget, Settings, SaveBatteryOverlay, SaveBatterySettings,
		}

		public static enum Status {
			Success, Fail,
		}

		/**
		 * Each action carries the string sent in events. toString returns that string, and
		 * equalsName compares against it rather than against the constant name.
		 */
		public static enum Action {
			Visible("Visible"),
			Yes_IAMIN("Personal"),
			Later("Curated"),
			Silent("Silent"),
			Ring("Ring"),
			AutoScroll("Auto-scroll"),
			Mute("Mute"),
			Yank("Yank Photo"),
			Scroll("Scroll"),
			TappedOutSide("Tapped Outside"),
			Swipe("Swipe"),
			ButtonTap("Button Tap"),
			SleepModeTileTap("tap_audio_tile"),
			AudioDownload("audio_file_download"),
			StartAudio("Start Audio"),
			PauseAudio("Pause Audio"),
			ResumeAudio("Resume Audio"),
			StopAudio("Stop Audio"),
			AutoStopAudio("Auto Stop Audio"),
			Launch("Launch"),
			Other("Other"),
			Done("Done"),
			Dismiss("Dismiss"),
			TileTap("Tile Tap"),
			Yes("Yes"),
			ChangeSign("Change Sign"),
			DownloadHoroScope("Download Horoscope"),
			AddContact("Add Contact"),
			Spam("Mark As Spam"),
			NotSpam("Not Spam"),
			DecideLater("Decide Later"),
			On("On"),
			Off("Off"),
			OptIn("OptIn"),
			DisableForEver("Disable For Ever"),
			Exit("Exit"),
			Explore("Explore"),
			AutoDismiss("Auto Dismiss"),
			AutoDismissWhenScreenOff("Auto Dismiss When Screen OFF");
			private final String name;

			Action(String name) {
				this.name = name;
			}

			public boolean equalsName(String otherName) {
				return name.equals(otherName);
			}

			public String toString() {
				return name;
			}
		}

		/**
		 * Event names follow the same pattern as Action: toString and equalsName use the display
		 * string.
		 */
		public static enum Name {
			PHOTO_ACESS("Photo Access"),
			SOUND_PROFILE("Sound Profile"),
			SLEEP_CARD("Sleep Card"),
			MISSED_CALL("Missed Call"),
			SLEEP_MODE_PROFILE("Sleep Mode Profile"),
			ADD_CONTACT("Add Contact"),
			SPAM_ALERT("Spam Alert"),
			HOROSCOPE("Horoscope"),
			OPT_HOROSCOPE("Opt Horoscope"),
			WEATHER_CARD("Weather Card"),
			WEATHER_SEVENDAY_CARD("Weather 7 Days Card"),
			SAVE_BATTERY_OVERLAY_MODE("Save Battery"),
			SETTINGS("Settings"),
			ALERT("Alert"),
			Cancel("Cancel"),
			Save("Save"),
			OPT_IN_PROFILE("Opt In Profile"),
			OPT_OUT_PROFILE("Opt Out Profile"),
			RESTORE_SETTINGS("Restore settings"),
			DO_ALL_BUTTON_TAP("Do all, Automatically");
			private final String name;

			Name(String name) {
				this.name = name;
			}

			public boolean equalsName(String otherName) {
				return name.equals(otherName);
			}

			public String toString() {
				return name;
			}
		}
	}

	public static enum TimesOfDay {
		Morning,
		Afternoon,
		Evening,
		Night,
	}

	/**
	 * Eligibility outcomes; toString returns each one's description rather than the constant name.
	 */
	public static enum ShouldShow {
		NONE("None"),
		ELIGIBLE("Eligible"),
		ELIGIBLE_BY_AD("Eligible By Ad"),
		NOT_IN_DISPLAY_RANGE("not in 6PM-8AM"),
		DISPLAYED_IN_ONE_HOUR("displayed in last 1 hour"),
		OPT_IN_EXPERIENCE("This is an OptIn Experience");

		private final String description;

		ShouldShow(String description) {
			this.description = description;
		}

		public boolean equalsName(String otherName) {
			return description.equals(otherName);
		}

		public String toString() {
			return description;
		}
	}

	/**
	 * Preview is checked first, so it takes priority over opt-in: 149 for preview, 150 for opt-in,
	 * otherwise 146.
	 */
	public static int getPWContextId() {
		return DeviceMode.isPreviewMode() ? 149 : DeviceMode.isOptInMode() ? 150 : 146;
	}

}
