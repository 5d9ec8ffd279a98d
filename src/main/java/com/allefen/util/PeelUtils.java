/*
 * Static helpers that post dialog show and dismiss calls to the UI thread, size list views, load
 * and sort sports teams from bundled JSON assets, save or clear user preferences on the server,
 * pick power wall background images by hour of day, test time windows, and read device state such
 * as battery, ringer, radios and volume. Shared static state includes one cached progress dialog,
 * a dismiss listener, a categories holder, and two timers that enable or disable a mini remote,
 * where starting the disable timer cancels a pending enable. Network helpers enqueue Retrofit
 * calls and report through a Callback2 as execute(success, value, message). fetchBackgrounds
 * stores its result in AppContext under POWERWALL_BACKGROUND, which getPowerWallBackground and
 * getBackgroundForTime read later.
 */
package com.allefen.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.KeyguardManager;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.location.LocationManager;
import android.media.AudioManager;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;
import android.os.Build;
import android.provider.Settings;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.allefen.apiv2.client.PeelCloud;
import com.allefen.app.AppKeys;
import com.allefen.config.AppContext;
import com.allefen.config.ConfigKey;
import com.allefen.config.DeviceType;
import com.allefen.content.ContentManager;
import com.allefen.epg.model.client.UserPrefs;
import com.allefen.insights.kinesis.KinesisEvent;
import com.allefen.powerwall.Categories;
import com.allefen.powerwall.PowerWallBackground;
import com.allefen.powerwall.SleepTrack;
import com.allefen.ui.R;
import com.allefen.ui.helper.AdHelper;
import com.allefen.ui.powerwall.PowerWall;
import com.allefen.util.json.GsonProvider;
import com.allefen.util.model.SportsTeamInfo;

import java.io.InputStreamReader;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Random;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import tv.peel.widget.ui.OverlayActivity;
import tv.peel.widget.ui.OverlayType;

public class PeelUtils {

    /**
     * Serves as both the log tag and the task name passed to BackgroundTasks.
     */
    private static final String tag = PeelUtils.class.getName();
    /**
     * Within this class it is only ever reset to null; notifyDismissListener calls it at most once
     * and then clears it.
     */
    private static DialogInterface.OnDismissListener dismissListener = null;

    /**
     * One progress dialog shared by all callers; showProgressDialog rebuilds it only when the
     * caller's context differs from the one it was built with.
     */
    private static ProgressDialog progressDialog = null;
    /**
     * Plain holder read and written through the accessors below; fetchCategories hands its result
     * to the callback and does not store it here.
     */
    private static Categories categories = null;
    public static Categories getCategories() {
        return categories;
    }
    public static void setCategories(Categories categories) {
        PeelUtils.categories = categories;
    }


    /**
     * Show the given alert dialog.
     *
     * @param dialog
     *            The AlertDialog to be shown.
     */
    public static void showAlertDialog(final AlertDialog dialog) {
        // The disabled flag is read on the caller's thread when the call is made, so if it is set
        // the dialog is never posted at all.
        if (!AppContext.get(ConfigKey.DIALOGS_DISABLED)) {
            BackgroundTasks.postOnUiThread(tag, "show dialog", new Runnable() {
                public void run() {
                    // The current activity is read when the runnable runs, not when it is posted,
                    // so an activity that began finishing in between makes the show get skipped.
                    Activity activity = AppContext.get(ConfigKey.CURRENT_ACTIVITY);
                    if (null != activity && !activity.isFinishing()) {
                        try {
                            // Any exception from show() is logged and swallowed, so callers get no
                            // signal that the dialog did not appear.
                            dialog.show();
                        } catch (Exception e) {
                            Log2.error(tag, tag, e);
                        }
                    }
                }
            });
        }
    }

    /**
     * Show a progress dialog on the main thread with a given context.
     *
     * @param cx
     *            the application/activity context
     */
    public static void showProgressDialog(final Context cx) {
        // The dialog is built with the caller's context and reused while later calls pass the same
        // context. The build happens on the caller's thread; only show() is posted to the UI thread.
        if (progressDialog == null || ((ContextWrapper) progressDialog.getContext()).getBaseContext() != cx) {
            // Indeterminate, not cancelable and not closed by outside touches, so the dialog stays
            // up until dismissProgressDialog removes it.
            progressDialog = new ProgressDialog(cx, R.style.DialogTheme);
            progressDialog.setIndeterminate(true);
            progressDialog.setCancelable(false);
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.setMessage(cx.getString(R.string.please_wait));
        }

        if (!AppContext.get(ConfigKey.DIALOGS_DISABLED)) {
            BackgroundTasks.postOnUiThread(tag, "show progress dialog", new Runnable() {
                public void run() {
                    Activity activity = AppContext.get(ConfigKey.CURRENT_ACTIVITY);
                    // The isShowing check keeps repeated calls from showing the same dialog twice;
                    // the static field is read at run time, so the newest built instance is the
                    // one shown.
                    if (!progressDialog.isShowing() && null != activity && !activity.isFinishing()) {
                        try {
                            progressDialog.show();
                        } catch (Exception e) {
                            Log2.error(tag, tag, e);
                        }
                    }
                }
            });
        }
    }

    /**
     * Show a prompt dialog with the given builder.
     *
     * @param builder
     *            The AlertDialog builder from which a dialog will be created
     *            and shown.
     */
    public static void showDialogBuilder(final AlertDialog.Builder builder) {
        // Unlike showAlertDialog this is not gated by DIALOGS_DISABLED, and builder.show() creates
        // a new dialog on each call.
        BackgroundTasks.postOnUiThread(tag, "show dialog", new Runnable() {
            public void run() {
                Activity activity = AppContext.get(ConfigKey.CURRENT_ACTIVITY);
                if (null != activity && !activity.isFinishing()) {
                    try {
                        builder.show();
                    } catch (Exception e) {
                        Log2.error(tag, tag, e);
                    }
                }
            }
        });
    }

    /**
     * Dismiss the given alert dialog.
     *
     * @param dialog
     *            to be dismiss.
     */
    public static void dismissAlertDialog(final AlertDialog dialog) {
        BackgroundTasks.postOnUiThread(tag, "dismiss dialog", new Runnable() {
            public void run() {
                // The listener is cleared before the dismiss attempt, even when the activity is
                // finishing and dismiss() is skipped.
                dismissListener = null;
                try {
                    Activity activity = AppContext.get(ConfigKey.CURRENT_ACTIVITY);
                    if (null != activity && !activity.isFinishing()) {
                        dialog.dismiss();
                    }
                } catch (Exception e1) {
                    // Failures here go to the stack trace output rather than through Log2.
                    e1.printStackTrace();
                }
            }
        });
    }

    /**
     * Dismiss the active progress dialog.
     */
    public static void dismissProgressDialog() {
        // Runs 500 ms after the call; isShowing is checked at that moment, so a dialog not yet
        // shown by then is left alone.
        BackgroundTasks.postOnUiThreadDelayed(tag, "dismiss dialog", new Runnable() {
            public void run() {
                Activity activity = AppContext.get(ConfigKey.CURRENT_ACTIVITY);
                if (null != progressDialog && progressDialog.isShowing() && null!=activity && !activity.isFinishing()) {
                    progressDialog.dismiss();
                }
            }
        }, 500);
    }

    /**
     * Calls the listener once and drops it, so a second dismissal does not notify again.
     */
    protected static void notifyDismissListener(DialogInterface dialog) {
        if (dismissListener != null) {
            dismissListener.onDismiss(dialog);
            dismissListener = null;
        }
    }

    /**
     * Helper method for setting a listview's height wrapping its content.
     *
     * @param listView
     */
    public static void setListViewHeight(ListView listView) {
        // Same as the padded variant with no extra 30 dp.
        setListViewHeightWithPadding(listView, false);
    }

    /**
     * Measures every adapter item against the list's current width as an upper bound with
     * unconstrained height, then adds the dividers between items. The list must already be laid
     * out, since getWidth() is used as the measuring width.
     */
    public static void setListViewHeightWithPadding(ListView listView, boolean addPadding) {
        ListAdapter adapter = listView.getAdapter();
        if (adapter != null) {

            int totalHeight = 0;
            if(addPadding)
                totalHeight = DeviceMode.dpToPx(listView.getResources(), 30);
            int desiredWidth = View.MeasureSpec.makeMeasureSpec(listView.getWidth(), View.MeasureSpec.AT_MOST);
            for (int i = 0; i < adapter.getCount(); i++) {
                // A null convertView makes the adapter build a fresh view for each item, so the
                // cost grows with the item count.
                View listItem = adapter.getView(i, null, listView);
                listItem.measure(desiredWidth, View.MeasureSpec.UNSPECIFIED);
                totalHeight += listItem.getMeasuredHeight();
            }

            ViewGroup.LayoutParams params = listView.getLayoutParams();
            // Dividers sit only between items, hence count minus one; e.g. three items of 100 px
            // with a 2 px divider give 300 + 2 * 2 = 304 px, plus the 30 dp padding when
            // requested.
            params.height = totalHeight + (listView.getDividerHeight() * (adapter.getCount() - 1));
            listView.setLayoutParams(params);
            // The new params take effect only after a layout pass, which requestLayout schedules.
            listView.requestLayout();
        }
    }

    /**
     * Helper method for extracting the value passed as v from a YouTube URL
     *
     * @param url
     *          URL from which to extract v param
     * @return
     *          the v param, or null if there is none
     */
    public static String extractVParam(String url) {
        String v = null;
        if (url != null) {
            // regex looks behind "v=" and matches everything up to the next "&" or the end
            Pattern pattern = Pattern.compile("(?<=v=).*?(?=&|$)", Pattern.CASE_INSENSITIVE);
            Matcher matcher = pattern.matcher(url);
            // The lookbehind matches the first "v=" anywhere, case-insensitively, and stops lazily
            // at the next "&" or the end; e.g. "watch?v=abc&t=5" gives "abc", while "?dev=1&v=x"
            // gives "1" because "dev=" also ends in "v=".
            if (matcher.find()) {
                v = matcher.group();
            }
        }
        return v;
    }

    /**
     * Indicates whether pos2 directly follows pos1, wrapping from the last index to 0 (such as a circular list)
     * @param pos1
     *          first index to check against second
     * @param pos2
     *          second index to check against first
     * @param count
     *          number of items in the list (this should always be a non-negative value)
     * @return
     */
    public static boolean isAdjacentWrapped(int pos1, int pos2, int count) {
        // Returns true only when pos2 is the next index after pos1 in forward order. With count 5:
        // (1,2) and (4,0) give true, while (2,1), (0,4) and (1,3) give false.
        boolean adjacentWrapped = false;
        if (pos1 - 1 == pos2) { // pos2 is directly before pos1
            adjacentWrapped = false;
        } else if (pos1 + 1 == pos2) { // if pos1 is adjacent `left` to pos2
            adjacentWrapped = true;
        } else if (pos1 - 1 < 0 && pos2 == count - 1) { // pos2 is before pos1 because pos1 wrapped `left`
            adjacentWrapped = false;
        } else if (pos1 + 1 == count && pos2 == 0) { // if pos1 and pos2 are adjacent because pos1 wrapped `right` to pos2
            adjacentWrapped = true;
        }
        return adjacentWrapped;
    }

    /**
     * Returns null for a null or empty sport. Otherwise it starts from an empty list, maps one of
     * four names (compared ignoring case) to an asset file, and replaces the list with the parsed
     * JSON.
     */
    public static List<SportsTeamInfo> getSportsTeams(final String sport, final Location userLocation) {
        List<SportsTeamInfo> teams = null;
        if (!TextUtils.isEmpty(sport)) {
            teams = new ArrayList<>();
            String sportJson = null;
            if (sport.equalsIgnoreCase("NFL Football")) {
                sportJson = "nfl.json";
            } else if (sport.equalsIgnoreCase("NBA Basketball")) {
                sportJson = "nba.json";
            } else if (sport.equalsIgnoreCase("Major League Baseball")) {
                sportJson = "mlb.json";
            } else if (sport.equalsIgnoreCase("NHL Hockey")) {
                sportJson = "nhl.json";
            }

            InputStreamReader teamFile = null;
            try {
                // The TypeToken captures the generic List type so Gson can build SportsTeamInfo
                // elements rather than untyped maps.
                Type listType = new TypeToken<List<SportsTeamInfo>>() {
                }.getType();
                // Assets are read as UTF-8. If opening or parsing throws, the error is logged and
                // teams keeps the empty list made above.
                teamFile = new InputStreamReader(AppContext.get(ConfigKey.APP_CONTEXT).getAssets().open(sportJson), "UTF-8");
                teams = GsonProvider.get().fromJson(teamFile, listType);

            } catch (Exception e) {
                Log2.error(tag, tag, e);
            } finally {
                // Runs on both success and failure so the asset stream is always released.
                IoUtils.closeQuietly(teamFile);
            }
            // Sorts the returned list in place, by distance when a location is known and
            // alphabetically otherwise.
            PeelUtils.sortTeamsByDistance(userLocation, teams);
        }
        return teams;
    }

    /**
     * Sorts the given list in place. Collections.sort is stable, so teams at equal distance or
     * with names equal ignoring case keep their original relative order.
     */
    public static void sortTeamsByDistance(final Location userLocation, List<SportsTeamInfo> teams) {
        if (userLocation != null) {
            // reorder sports teams by distance from user
            Collections.sort(teams, new Comparator<SportsTeamInfo>() {
                @Override
                public int compare(SportsTeamInfo t, SportsTeamInfo t1) {
                    // The provider string is set to the team name only as a label; just the
                    // coordinates matter for distanceTo.
                    Location l1 = new Location(t.getName());
                    l1.setLatitude(t.getLatitude());
                    l1.setLongitude(t.getLongitude());

                    Location l2 = new Location(t1.getName());
                    l2.setLatitude(t1.getLatitude());
                    l2.setLongitude(t1.getLongitude());

                    // distanceTo gives meters from the user, and the closer team sorts first.
                    float d1 = userLocation.distanceTo(l1);
                    float d2 = userLocation.distanceTo(l2);
                    float dDist = d1 - d2;
                    // Mapping the sign avoids casting the float difference to int, which would
                    // truncate a gap such as 0.4 m to 0 and treat two different distances as
                    // equal.
                    return dDist > 0 ? 1 : (dDist < 0 ? -1 : 0);
                }
            });
        } else {
            // sort team list alphabetically
            Collections.sort(teams, new Comparator<SportsTeamInfo>() {
                @Override
                public int compare(SportsTeamInfo t, SportsTeamInfo t1) {
                    // Case-insensitive, so "bears" and "Bears" compare equal.
                    return t.getName().compareToIgnoreCase(t1.getName());
                }
            });
        }
    }

    /**
     * Non-empty preferences are saved locally as JSON and then PUT to the server; empty ones are
     * saved locally as an empty string and then deleted on the server. The local value is written
     * before the request, so it holds the new state even if the request fails.
     */
    public static void savePreferences(UserPrefs userPrefs, final BackgroundTasks.Callback2<Void> callback) {

        if (! isPreferencesEmpty(userPrefs)) {
            // deliver all values to backend
            AppContext.put(AppKeys.USER_PREFS, GsonProvider.get().toJson(userPrefs));
            PeelCloud.getRibbonResourceClient().putPreferences(ContentManager.getUserId(),userPrefs).
                    enqueue(new Callback<UserPrefs>() {
                        @Override
                        public void onResponse(Call<UserPrefs> call, Response<UserPrefs> response) {
                            KinesisEvent.trackResponse(response, 5);
                            if (null != callback)
                                callback.execute(true, null, null);
                        }

                        @Override
                        public void onFailure(Call<UserPrefs> call, Throwable t) {
                            if (null != callback)
                                callback.execute(false, null, null);
                        }
                    });
        } else {
            // go ahead and just clear this
            AppContext.put(AppKeys.USER_PREFS, "");
            // The delete path uses the same callback handling as the put path above.
            PeelCloud.getRibbonResourceClient().deletePreferences(ContentManager.getUserId()).
                    enqueue(new Callback<UserPrefs>() {
                        @Override
                        public void onResponse(Call<UserPrefs> call, Response<UserPrefs> response) {
                            KinesisEvent.trackResponse(response, 5);
                            if (null != callback)
                                callback.execute(true, null, null);
                        }

                        @Override
                        public void onFailure(Call<UserPrefs> call, Throwable t) {
                            if (null != callback)
                                callback.execute(false, null, null);
                        }
                    });
        }
    }

    /**
     * Search the userPrefs object to see if there are not sports teams
     * registered in any of the channels
     */
    public static boolean isPreferencesEmpty(UserPrefs userPrefs) {
        // Returns false only when some SPORTS key has a non-empty value set. Null prefs, no types,
        // or no SPORTS keys all count as empty.
        boolean empty = true;
        if (userPrefs == null) {
            return empty;
        }
        Set<String> typeSet = userPrefs.getTypes();
        if (typeSet == null || typeSet.size() == 0) {
            return empty;
        }
        Set<String> sportsSet = userPrefs.getKeysByType("SPORTS");
        if (sportsSet == null || sportsSet.size() == 0) {
            return empty;
        }
        for (String channelStation : sportsSet) {
            // A key whose value set is null or empty is skipped, so prefs holding only such keys
            // are still treated as empty.
            if (userPrefs.getValuesByTypeAndKey("SPORTS", channelStation) != null &&
                    userPrefs.getValuesByTypeAndKey("SPORTS", channelStation).size() > 0) {
                return false;
            }
        }
        return empty;
    }

    /**
     * Non-null while an enable is pending, which makes repeated calls within the 500 ms delay
     * schedule only one task.
     */
    private static Timer enableTimer;
    public static void startEnableTimer(final FragmentActivity activity) {
        if (enableTimer == null) {
            enableTimer = new Timer();
            // The task cancels through this captured reference, so it still reaches its own timer
            // after the field has been cleared or replaced.
            final Timer timer = enableTimer;
            enableTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    // The timer's thread ends after this one run.
                    timer.cancel();
                    // Timer tasks run on the timer's own thread, so the activity call is posted to
                    // the UI thread.
                    BackgroundTasks.postOnUiThread(tag, "### enableTimer", new Runnable() {
                        @Override
                        public void run() {
                            // The activity passed in must implement MiniRemoteController,
                            // otherwise the cast throws when this runs.
                            Log2.debug(tag, "### enableTimer, before checkForMiniRemote");
                            ((com.allefen.main.MiniRemoteController) activity).checkForMiniRemote(0);
                            // The field is cleared only after the UI work has run, so calls made
                            // between the timer firing and this point are still ignored.
                            enableTimer = null;
                        }
                    });
                }
            }, 500);
        }
    }

    private static Timer disableTimer;
    public static void startDisableTimer(final FragmentActivity activity) {
        // A pending enable is cancelled first so it cannot run after the disable is scheduled;
        // Timer.cancel stops only tasks that have not yet fired.
        if (enableTimer != null) {
            enableTimer.cancel();
            enableTimer = null;
        }

        if (disableTimer == null) {
            disableTimer = new Timer();
            final Timer timer = disableTimer;
            // A delay of zero runs the task at once on the timer thread, which then hops to the UI
            // thread as the enable path does.
            disableTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    timer.cancel();
                    BackgroundTasks.postOnUiThread(tag, "### disableTimer", new Runnable() {
                        @Override
                        public void run() {
                            ((com.allefen.main.MiniRemoteController) activity).disableMiniRemote();
                            disableTimer = null;
                        }
                    });
                }
            }, 0);
        }
    }

    public static boolean isKeyguardLocked(Context context) {
        KeyguardManager mKeyguardManager = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
        // True while the lock screen restricts input.
        return mKeyguardManager.inKeyguardRestrictedInputMode();
    }

    public static boolean isRestrictedDevice() {
        // True for the SSR_S4 device type or whenever DeviceMode reports restricted mode.
        return AppContext.get(ConfigKey.DEVICE_TYPE) == DeviceType.SSR_S4 || DeviceMode.isRestrictedMode();
    }

    public static String getGreeting() {
        Calendar calendar = Calendar.getInstance();
        // Uses the device's default time zone.
        int hour = calendar.get(Calendar.HOUR_OF_DAY);

        // Buckets: 6–11 morning, 12–15 afternoon, 16–19 evening; 20–23 and 0–5 both give "Good
        // Night", e.g. 3 am returns "Good Night".
        if (hour >= 6 && hour < 12) {
            return "Good Morning";
        }
        if (hour >= 12 && hour < 16) {
            return "Good Afternoon";
        }
        if (hour >= 16 && hour < 20) {
            return "Good Evening";
        }
        if (hour >= 20) {
            return "Good Night";
        }
        return "Good Night";
    }

    public static String getPowerWallBackground() {
        // A stored background set is used only if the key exists; otherwise a random built-in URL
        // is returned. The hour buckets match getGreeting.
        if (AppContext.has(ConfigKey.POWERWALL_BACKGROUND)) {
            Calendar calendar = Calendar.getInstance();
            int hour = calendar.get(Calendar.HOUR_OF_DAY);
            if (hour >= 6 && hour < 12) {
                return getBackgroundForTime(PowerWall.TimesOfDay.Morning);

            }
            if (hour >= 12 && hour < 16) {
                return getBackgroundForTime(PowerWall.TimesOfDay.Afternoon);
            }
            if (hour >= 16 && hour < 20) {
                return getBackgroundForTime(PowerWall.TimesOfDay.Evening);
            }
            if (hour >= 20) {
                return getBackgroundForTime(PowerWall.TimesOfDay.Night);
            }
            return getBackgroundForTime(PowerWall.TimesOfDay.Night);
        } else {
            return getRandomPowerWallUrl();
        }
    }

    public static String getRandomPowerWallUrl() {

        int max = 15;
        int min = 1;

        Random r = new Random();
        // nextInt(15) gives 0–14, so adding 1 picks an index from 1 to 15 inclusive.
        int index = r.nextInt(max - min + 1) + min;

        Calendar calendar = Calendar.getInstance();
        int hour = calendar.get(Calendar.HOUR_OF_DAY);
        StringBuilder builder = new StringBuilder();
        builder.append("http://client.example/android/app/powerwall/");
        // The folder and prefix letter follow the same hour buckets; e.g. 14:00 with index 7
        // appends "Afternoon/a7.jpg".
        if (hour >= 6 && hour < 12) {
            builder.append("Morning").append("/m").append(index).append(".jpg");
        } else if (hour >= 12 && hour < 16) {
            builder.append("Afternoon").append("/a").append(index).append(".jpg");
        } else if (hour >= 16 && hour < 20) {
            builder.append("Evening").append("/e").append(index).append(".jpg");
        } else if (hour >= 20) {
            builder.append("Night").append("/n").append(index).append(".jpg");
        } else {
            builder.append("Night").append("/n").append(index).append(".jpg");
        }
        return builder.toString();
    }

    public static String getBackgroundForTime(PowerWall.TimesOfDay timesOfDay) {
        PowerWallBackground powerWallBackground = null;
        String image = null;
        // The stored value may be the object itself, as fetchBackgrounds stores it, or a JSON
        // string, which is parsed on every call; any other type leaves the background null.
        Object object = AppContext.get(ConfigKey.POWERWALL_BACKGROUND);

        if (object instanceof PowerWallBackground) {
            powerWallBackground = (PowerWallBackground) object;
        } else if (object instanceof String) {
            Gson gson = new Gson();
            powerWallBackground = gson.fromJson((String) object, PowerWallBackground.class);
        }
        if (null != powerWallBackground) {

            // Picks a uniformly random entry from the array for that time of day; a null or empty
            // array leaves image null.
            switch (timesOfDay) {
                case Afternoon:
                    if (null != powerWallBackground.getAfternoon()
                            && powerWallBackground.getAfternoon().length > 0) {
                        image = powerWallBackground.getAfternoon()[new Random()
                                .nextInt(powerWallBackground.getAfternoon().length)];

                    }
                    break;
                case Evening:
                    if (null != powerWallBackground.getEvening()
                            && powerWallBackground.getEvening().length > 0) {
                        image = powerWallBackground.getEvening()[new Random()
                                .nextInt(powerWallBackground.getEvening().length)];
                    }
                    break;
                case Night:
                    if (null != powerWallBackground.getNight()
                            && powerWallBackground.getNight().length > 0) {
                        image = powerWallBackground.getNight()[new Random()
                                .nextInt(powerWallBackground.getNight().length)];
                    }
                    break;
                case Morning:
                    if (null != powerWallBackground.getMorning()
                            && powerWallBackground.getMorning().length > 0) {
                        image = powerWallBackground.getMorning()[new Random()
                                .nextInt(powerWallBackground.getMorning().length)];
                    }
                    break;
                default:
                    break;
            }

            // Any time of day without images falls back to the random built-in URL, so this method
            // never returns null from its own logic.
            if (image == null)
                image = getRandomPowerWallUrl();
        } else {
            image = getRandomPowerWallUrl();
        }
        return image;
    }

    /**
     * The callback gets true only for a successful response with a non-null body; each failure
     * case sends false, null and a distinct message.
     */
    public static void fetchSleepTracks(final BackgroundTasks.Callback2<List<SleepTrack>> callback) {
        PeelCloud.getPowerWallResourceClient().getSleepMusicTracks().
                enqueue(new Callback<List<SleepTrack>>() {
                    @Override
                    public void onResponse(Call<List<SleepTrack>> call, Response<List<SleepTrack>> response) {

                        if (null != response && response.isSuccessful()) {
                            if (null != response.body()) {
                                if (null != callback)
                                    callback.execute(true, response.body(), "fetched sleep tracks");
                            } else {
                                if (null != callback)
                                    callback.execute(false, null, "fetched sleep tracks are null");
                            }
                        } else {
                            if (null != callback)
                                callback.execute(false, null, "sleep music call failure");
                        }

                    }

                    @Override
                    public void onFailure(Call<List<SleepTrack>> call, Throwable t) {
                        Log2.error(tag, tag, t);
                        if (null != callback)
                            callback.execute(false, null, "sleep music call failure");
                    }
                });
    }
    public static boolean isCharging(Context context) {
        // A null receiver returns the current sticky battery broadcast without registering
        // anything.
        Intent batteryIntent = context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        int status = batteryIntent.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
        boolean isCharging = status == BatteryManager.BATTERY_STATUS_CHARGING;

        // How are we charging?
        int chargePlug = batteryIntent.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1);
        boolean usbCharge = chargePlug == BatteryManager.BATTERY_PLUGGED_USB;
        boolean acCharge = chargePlug == BatteryManager.BATTERY_PLUGGED_AC;

        // Being plugged into USB or AC counts even when the status is not CHARGING, for example
        // when the battery reports full while still connected.
        return isCharging || usbCharge || acCharge;
    }

    public static void fetchBackgrounds(final BackgroundTasks.Callback2<PowerWallBackground> callback) {

        // On success the background is cached in AppContext before the callback runs, so
        // getBackgroundForTime can already use it inside the callback.
        PeelCloud.getPowerWallResourceClient().getBackgrounds().enqueue(new Callback<PowerWallBackground>() {
            @Override
            public void onResponse(Call<PowerWallBackground> call, Response<PowerWallBackground> response) {

                if (null != response && response.isSuccessful()) {

                    PowerWallBackground powerWallBackground = response.body();

                    if (null != powerWallBackground) {
                        AppContext.put(ConfigKey.POWERWALL_BACKGROUND, powerWallBackground);

                        if (null != callback)
                            callback.execute(true, powerWallBackground, "success");
                    } else {
                        if (null != callback)
                            callback.execute(false, null, "response body is null");
                    }
                } else {
                    if (null != callback)
                        callback.execute(false, null, "response is not successfull");
                }
            }

            @Override
            public void onFailure(Call<PowerWallBackground> call, Throwable t) {
                if (null != callback)
                    callback.execute(false, null, "failure in gettint response");
            }
        });

    }

    public static void  fetchCategories(final BackgroundTasks.Callback2<Categories> callback) {

        // Same success and failure handling as fetchBackgrounds, but the result is only passed to
        // the callback and never stored.
        PeelCloud.getPowerWallResourceClient().getCanvasCategories().enqueue(new Callback<Categories>() {
            @Override
            public void onResponse(Call<Categories> call, Response<Categories> response) {

                if (null != response && response.isSuccessful()) {

                    Categories categories = response.body();

                    if (null != categories) {
                        if (null != callback)
                            callback.execute(true, categories, "success");
                    } else {
                        if (null != callback)
                            callback.execute(false, null, "response body is null");
                    }
                } else {
                    if (null != callback)
                        callback.execute(false, null, "response is not successfull");
                }
            }

            @Override
            public void onFailure(Call<Categories> call, Throwable t) {
                if (null != callback)
                    callback.execute(false, null, "failure in gettint response");
            }
        });

    }


    public static boolean isWeekend(long millis) {

        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(millis);

        int day = calendar.get(Calendar.DAY_OF_WEEK);
        // The day is computed in the default time zone, so the same instant can fall on different
        // days on devices in different zones.
        return day == Calendar.SATURDAY || day == Calendar.SUNDAY;
    }

    /**
     * Weekends pass at once. On other days both times must fall in the night window, hour below 8
     * or from 18 on, and be close enough together. E.g. prev 19:00 and check 05:00 the next day
     * gives 10 hours, within 14, so true; prev 02:00 and check 23:00 the same day gives 21 hours,
     * over 7, so false.
     */
    public static boolean isEligibleForTimeWindow(long checkTime, long prevShownTime, boolean isWeekend) {
        boolean eligible = true;

        if (isWeekend) {
            return eligible;
        }


        // check whether checkTime falls in the 6PM - 8AM window.
        Calendar checkCal = Calendar.getInstance();
        checkCal.setTimeInMillis(checkTime);
        int hour = checkCal.get(Calendar.HOUR_OF_DAY);
        int minutes = checkCal.get(Calendar.MINUTE);

        // handle boundary condition on timer
        if (hour == 17 && minutes >= 50) {
            // From 17:50 the time counts as 18:00, so a check fired just before six is already
            // inside the night window.
            hour = 18;
        }

        // Check in outside the business stuff hours between 6PM to 8AM next day
        boolean isCheckTimeAtNight = hour > 7 && hour < 18 ? false : true;


        // check whether prevShownTime falls in the 6PM - 8AM window.
        Calendar prevCal = Calendar.getInstance();
        prevCal.setTimeInMillis(prevShownTime);
        hour = prevCal.get(Calendar.HOUR_OF_DAY);
        minutes = prevCal.get(Calendar.MINUTE);

        // handle boundary condition on timer
        if (hour == 17 && minutes >= 50) {
            hour = 18;
        }

        // Check in outside the business stuff hours between 6PM to 8AM next day
        boolean wasPrevDeviceModeAtNight = hour > 7 && hour < 18 ? false : true;


        // at most 7 hours apart if prevShownTime was before 8AM, else at most 14 hours.
        int diffHours = (int) ((checkTime - prevShownTime) / 1000 / 60 / 60);
        // hour now holds prevShownTime's adjusted hour, so the limit is 7 hours after an
        // early-morning showing and 14 after an evening one.
        boolean within24HourCallWindow = diffHours <= (hour < 8 ? 7 : 14) ? true : false;

        // eligible only if both times are in the night window and close enough together.
        eligible = isCheckTimeAtNight && wasPrevDeviceModeAtNight && within24HourCallWindow;

        return eligible;
    }
    public static int getBatteryPercent(Context context) {
        Intent batteryIntent = context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        int level = batteryIntent != null ? batteryIntent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1) : -1;
        int scale = batteryIntent != null ? batteryIntent.getIntExtra(BatteryManager.EXTRA_SCALE, -1) : -1;

        // The level is scaled to a percentage and truncated, e.g. level 37 on scale 50 gives 74.
        float batteryPct = (level / (float) scale) * 100;
        return (int) batteryPct;
    }




    /**
     * The hourly throttle is checked first: within an hour of the last showing the result is
     * ELIGIBLE_BY_AD during an ad window, else DISPLAYED_IN_ONE_HOUR. Past that, hours 8–17 give
     * ELIGIBLE_BY_AD or NOT_IN_DISPLAY_RANGE; night hours give OPT_IN_EXPERIENCE in North America
     * until the opt-in end time passes, and ELIGIBLE otherwise.
     */
    public static PowerWall.ShouldShow getPowerWallShouldShow(Calendar now) {

        PowerWall.ShouldShow eligible = PowerWall.ShouldShow.NONE;

        Calendar msgCal = now;
        // The ad window is checked against the system clock, not the passed-in time.
        boolean isADWindowActive =  AdHelper.getInstance().isInAdWindow(System.currentTimeMillis());

        long lastPowerWallShownTime = PrefUtil.getLong(AppContext.get(ConfigKey.APP_CONTEXT), "last_powerwall_shown_time");


        // at most once an hour
        if((now.getTimeInMillis() - lastPowerWallShownTime) > 3600000L) {
            int hour = msgCal.get(Calendar.HOUR_OF_DAY);

            // PowerWall is not shown between 8AM and 6PM
            if (hour < 18 && hour >= 8) {
                Log2.debug(tag, "Power wall not launched as is it not with in 6PM to 8AM range");
                eligible = isADWindowActive ? PowerWall.ShouldShow.ELIGIBLE_BY_AD : PowerWall.ShouldShow.NOT_IN_DISPLAY_RANGE;
            } else {
                if (DeviceMode.isNorthAmerica()){
                    // The opt-in period still counts at exactly the end time, since the comparison
                    // uses >=.
                    if(AppContext.get(ConfigKey.OPT_IN_END_TIME) >= now.getTimeInMillis()) {
                        eligible = PowerWall.ShouldShow.OPT_IN_EXPERIENCE;
                    } else {
                        eligible = PowerWall.ShouldShow.ELIGIBLE;
                    }
                } else if(DeviceMode.isEurope()) {
                        eligible =  PowerWall.ShouldShow.ELIGIBLE;
                } else {
                    eligible = PowerWall.ShouldShow.ELIGIBLE;
                }
            }
        } else {
            Log2.debug(tag, "Power wall already shown last shown time :: "+ lastPowerWallShownTime);
            eligible = isADWindowActive ? PowerWall.ShouldShow.ELIGIBLE_BY_AD : PowerWall.ShouldShow.DISPLAYED_IN_ONE_HOUR;
        }

        return eligible;
    }

    public static boolean isInTimeWindow(int hours, long checkTime, boolean beforeEvening) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(checkTime);
        int hour = calendar.get(Calendar.HOUR_OF_DAY);

        // the window covers the given number of hours before 6PM (beforeEvening) or before 8AM
        boolean inTimeWindow = false;
        // With beforeEvening, hour must be at least 18 - hours and below 18. Otherwise it must be at
        // least 8 - hours and below 8. For example, hours = 2 without beforeEvening covers 06:00
        // to 07:59.
        if(beforeEvening) {
            // E.g. hours 3 with beforeEvening covers 15:00 to 17:59.
            inTimeWindow = hour >= (18 - hours) && hour < 18;
        } else {
            inTimeWindow = hour >= (8 - hours) && hour < 8;
        }
        return inTimeWindow;
    }

    public static boolean canWriteSettings() {
        // Settings.System.canWrite exists only from API 23, so older devices always get false.
        if(Build.VERSION.SDK_INT >= 23) {
            try {
                boolean canWrite = Settings.System.canWrite(AppContext.get(ConfigKey.APP_CONTEXT));
                if(canWrite) {
                    return true;
                }
            }catch (RuntimeException e) {
                // A runtime exception from the permission check is logged and treated as not
                // writable.
                Log2.warn(tag, tag, e);
            }
        }
        return false;
    }

    public static boolean isWifiEnabled() {
        WifiManager wifiManager = (WifiManager) AppContext.get(ConfigKey.APP_CONTEXT).getSystemService(Context.WIFI_SERVICE);

        return wifiManager.isWifiEnabled();
    }

    public static boolean isSilentMode() {

        AudioManager audioManager = (AudioManager) AppContext.get(ConfigKey.APP_CONTEXT).getSystemService(Context.AUDIO_SERVICE);
        if (audioManager != null) {
            // Silent and vibrate both count as silent; only normal ringer mode returns false, as
            // does a null manager.
            switch (audioManager.getRingerMode()) {
                case AudioManager.RINGER_MODE_SILENT:
                    return true;
                case AudioManager.RINGER_MODE_NORMAL:
                    return false;
                case AudioManager.RINGER_MODE_VIBRATE:
                    return true;
            }
        }
        return false;
    }
    public static boolean isBluetoothEnabled() {
        boolean isBluetoothEnabled = false;
        try {
            BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
            // the device may have no Bluetooth adapter
            if(bluetoothAdapter != null && bluetoothAdapter.isEnabled()) {
                isBluetoothEnabled = true;
            }
        } catch (SecurityException e) {
            // no Bluetooth permission: report as disabled
        }
        return isBluetoothEnabled;
    }

    public static boolean isAnyDeviceModeActive() {
        // Checks run in order and stop at the first true, so the later system services are not
        // queried once one passes.
        return canWriteSettings() || isWifiEnabled() || isBluetoothEnabled() ||  isSilentMode();
    }

    public static boolean isSaveBatteryOverlay(){
        // Reads a static field on the overlay activity that holds the type currently shown.
        return OverlayActivity.currentType == OverlayType.Type.SAVE_BATTERY_OVERLAY;
    }

    public static boolean shouldShowBatteryOverlay(){
        Context context = AppContext.get(ConfigKey.APP_CONTEXT);
        int batteryLevel = getBatteryPercent(context);
        boolean isDisplayed = PrefUtil.getBoolean(context, "is_save_battery_overlay_displayed");
        // The threshold comes from SAVE_BATTERY_LEVEL when set, otherwise 25.
        int defaultBatteryLevel = AppContext.get(ConfigKey.SAVE_BATTERY_LEVEL)!=null ? AppContext.get(ConfigKey.SAVE_BATTERY_LEVEL) : 25;
        // True only when the battery is above the threshold and the overlay was marked as
        // displayed; e.g. 40 with threshold 25 gives true, while exactly 25 gives false.
        if (batteryLevel > defaultBatteryLevel) {
            if (isDisplayed) {
                return true;
            }
        }
        return false;
    }

    public static boolean isGpsEnabled(){
        DeviceType status = AppContext.get(ConfigKey.DEVICE_TYPE);
        // SSR_S4 devices always report false without querying the location service.
        if(status != DeviceType.SSR_S4){
            LocationManager manager = (LocationManager) AppContext.get(ConfigKey.APP_CONTEXT).getSystemService( Context.LOCATION_SERVICE );
            return manager.isProviderEnabled( LocationManager.GPS_PROVIDER );
        }
        return false;
    }




    public static int getAutoSettingsScreenId() {
        boolean showAutoSettingsScreen = PrefUtil.getBoolean(AppContext.get(ConfigKey.APP_CONTEXT), "show_auto_settings_screen");
        // Returns one of two fixed screen ids depending on the stored flag.
        return showAutoSettingsScreen ? 157 : 152;
    }

    public static int getMusicVolume(Context context){
        AudioManager audioManager = (AudioManager) context.getSystemService(context.AUDIO_SERVICE);

        // The value is in the music stream's own volume steps, not a percentage.
        return audioManager.getStreamVolume(audioManager.STREAM_MUSIC);
    }
    public static void setMusicVolume(Context context, int volume){
        AudioManager audioManager = (AudioManager) context.getSystemService(context.AUDIO_SERVICE);
        // Flags 0 sets the volume without showing the system volume UI or playing a sound.
        audioManager.setStreamVolume(audioManager.STREAM_MUSIC, volume, 0);
    }

    public static boolean isMusicPlaying(Context context){
        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        // True while any audio is active on the music stream, whichever app plays it.
        return audioManager.isMusicActive();
    }
}
