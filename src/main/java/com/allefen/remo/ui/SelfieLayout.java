/*
 * Full-screen view that shows a personal image through a GPU filter and lets the user pick a
 * filter, or save or share a filtered copy. It also cycles through filters on its own until the
 * user interacts. init resolves the image, falling back to one looked up from the current display
 * image. It then loads the filter list, renders the image and the filter strip, and may schedule
 * cycling or an automatic save or share. One Handler drives cycling through filterRunnable, which
 * advances currPosition; taps, hiding and detaching stop it through stopCyclingFilters. The
 * current image, the GPU view and the cycling flag live in the SelfieUIController singleton, which
 * handleFilter and saveAndShare read.
 */
package com.allefen.remo.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.allefen.remo.R;
import com.allefen.remo.config.RemoAppKeys;
import com.allefen.remo.config.RemoAppScope;
import com.allefen.remo.db.DataHelper;
import com.allefen.remo.db.PersonalImage;
import com.allefen.remo.feature.Feature;
import com.allefen.remo.feature.FeatureManager;
import com.allefen.remo.feature.Filter;
import com.allefen.remo.tracker.RemoAmplitudeEvent;
import com.allefen.remo.tracker.RemoAmplitudeIds.ContextIds;
import com.allefen.remo.tracker.RemoAmplitudeIds.EventIds;
import com.allefen.remo.tracker.RemoAmplitudeTracker;
import com.allefen.remo.util.Log;
import com.allefen.remo.util.ScreenUtils;
import com.allefen.remo.util.Util;

import java.io.File;
import java.text.DateFormatSymbols;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Random;

import jp.co.cyberagent.android.gpuimage.GPUImageFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageLookupFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageView;

public class SelfieLayout extends RelativeLayout {

    private static final String LOG_TAG = SelfieLayout.class.getName();

    /**
     * Delay between two steps of filter cycling.
     */
    private static final int FILTER_CYCLING_DELAY = 4000;

    /**
     * Delay before save or share is performed, so it does not happen instantly.
     */
    private static final int HANDLER_POST_DELAYED_IN_MILLIS = 2000;

    /**
     * Filter views, loaded once in init; their list order defines the positions that currPosition
     * and filterRunnable index. Stays null when no image is found, which also keeps cycling from
     * starting.
     */
    private List<Filter> filters = null;

    /**
     * Set when a still-existing image was passed in, or by any user tap. Once true,
     * stopCyclingFilters never clears it, and while it is true, becoming visible does not start
     * cycling.
     */
    private boolean isInterracted = false;

    /**
     * When false, handleFilter only moves the selection in the strip and leaves the displayed
     * image unchanged. A user interaction while the keyguard is unlocked turns it on for good.
     */
    private boolean isAutoApplyEnabled = false;

    /**
     * This variable is used to keep track of which filter position is currently opened/applied
     */
    private int currPosition = -1;

    private HorizontalScrollView scrollView;

    /**
     * Posts and cancels only filterRunnable, so removeCallbacks on it cancels every pending
     * cycling step.
     */
    private Handler filterHandler = new Handler();

    private LinearLayout optionsLayout, shareLayout, saveLayout, dismissLayout;

    /**
     * Reference to the external dependency of selfie Layout.
     */
    private RemoViewEventLister remoViewEventLister;

    private Context context;

    private GPUImageView imageContainer;

    private RelativeLayout progress, headerLayout;

    private TextView providedByPeel, dismissText, textTime, textDate;

    public SelfieLayout(Context context, RemoViewEventLister listener) {
        super(context);
        remoViewEventLister = listener;
        init(context, null, null, null);
    }

    /**
     * Variant that can preselect a filter by name and, with action "Save" or "Share", run that
     * action automatically two seconds after construction.
     */
    public SelfieLayout(Context context, RemoViewEventLister listener, PersonalImage personalImage, String filterName, String action, boolean
            isAutoApplyEnabled) {
        super(context);
        remoViewEventLister = listener;
        this.isAutoApplyEnabled = isAutoApplyEnabled;
        init(context, personalImage, filterName, action);
    }

    /**
     * Inflation constructor: no listener and no preselected image, so init falls back to the image
     * matching the current display image.
     */
    public SelfieLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, null, null, null);
    }

    /**
     * Set the listener for dismiss
     */
    public void setOnDismissListener(RemoViewEventLister listener) {
        remoViewEventLister = listener;
    }

    /**
     * Must run before any click or visibility callback, since those use the fields bound here.
     * Every path ends by notifying the listener and broadcasting REMO_ACTION_VIEW_LOADED, even
     * when no image is found.
     */
    private void init(Context context, PersonalImage image, String filterName, String action) {
        this.context = context;
        ScreenUtils.setScreenParams(context);
        LayoutInflater inflater = LayoutInflater.from(context);
        View v = inflater.inflate(R.layout.selfie_layout, this, true);

        optionsLayout = (LinearLayout) v.findViewById(R.id.options_layout);

        saveLayout = (LinearLayout) v.findViewById(R.id.save_layout);
        shareLayout = (LinearLayout) v.findViewById(R.id.share_layout);
        scrollView = (HorizontalScrollView) v.findViewById(R.id.options_scroll);
        imageContainer = (GPUImageView) v.findViewById(R.id.image_holder);
        headerLayout = (RelativeLayout) v.findViewById(R.id.header_layout);
        textTime = (TextView) v.findViewById(R.id.text_time);
        textDate = (TextView) v.findViewById(R.id.text_date);
        dismissLayout = (LinearLayout) v.findViewById(R.id.dismiss_layout);
        progress = (RelativeLayout) v.findViewById(R.id.progress_layout);
        providedByPeel = (TextView) v.findViewById(R.id.provided_by_peel);
        dismissText = (TextView) v.findViewById(R.id.dismiss_text);

        PersonalImage personalImage = image;

        // A caller-supplied image that still exists on disk counts as a user choice, so automatic
        // cycling is not started for it.
        if (personalImage != null && new File(personalImage.getPath()).exists()) {
            isInterracted = true;
        } else {
            if (personalImage != null && !new File(personalImage.getPath()).exists()) {
                Toast.makeText(context, "Cannot find image\nFetching new Memory", Toast.LENGTH_SHORT).show();
            }
            // Falls back to the stored image whose id equals the hash code of the current display
            // image. This also happens when the supplied image file was deleted, after the toast.
            personalImage = DataHelper.getInstance(context).getBackgroundById(Util.getDisplayImage(context).hashCode());
        }

        /**
         * Only try to use a memory if there is one available.
         */
        if (personalImage != null) {
            // show image
            SelfieUIController.getInstance().setImagePath(personalImage);
            // Always null here, since init runs only from constructors. getFilterByName pairs the
            // separate name and GPU filter arrays by index instead of using this list.
            if (this.filters == null)
                this.filters = Arrays.asList(FeatureManager.getInstance().getAvailableFilters(context));

            final PersonalImage finalImagePath = personalImage;
            // The Handler binds to the constructing thread's looper. The GPU view is filled 300 ms
            // later with the named filter, or a random one when the name is null or unknown.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    imageContainer.setFilter(getFilterByName(filterName));
                    imageContainer.setImage(new File(finalImagePath.getPath()));
                    imageContainer.requestRender();
                }
            }, 300);

            // Click handlers keep this image path for the whole view lifetime; a later
            // setImagePath on the controller does not change what they report.
            SelfieLayout.this.initListener(context, personalImage.getPath());

            // Runs before the strip is rendered, so a found filter name has already set
            // currPosition when renderFeatureOptions highlights it.
            handleImagePickedCase(context, filterName, action);

            // Deferred to the next looper pass so the inflated layout exists when the filter views
            // are added to it.
            new Handler().post(new Runnable() {
                @Override
                public void run() {
                    renderFeatureOptions(SelfieLayout.this.filters);
                }
            });
        } else {
            Log.d(LOG_TAG, "current image is null");
        }

        // Dismiss controls are useful only over the lock screen, so they show only while the
        // keyguard is locked.
        if (!Util.isKeyguardLocked(context)) {
            dismissLayout.setVisibility(GONE);
            providedByPeel.setVisibility(GONE);
        } else {
            dismissLayout.setVisibility(VISIBLE);
            providedByPeel.setVisibility(VISIBLE);
        }

        /**
         * If a listener is provided, inform it that initialization has finished.
         */
        if (remoViewEventLister != null) {
            remoViewEventLister.onViewLoaded();
        }

        sendBroadCast("REMO_ACTION_VIEW_LOADED");
    }

    /**
     * Looks up the filter by index: the position of filterName in the name array selects the entry
     * at the same position in the GPU filter array. For example, with names [A, B, C], "B" returns
     * filters[1]. A lookup filter gets its lookup bitmap decoded before it is returned.
     */
    private GPUImageFilter getFilterByName(String filterName) {
        final String[] filterNames = FeatureManager.getInstance().getAvailableFilterNames(context);
        int position = 0;
        GPUImageFilter[] filters = FeatureManager.getInstance().getGpuImageFilters();

        GPUImageFilter gpuImageFilter = null;

        for (String name : filterNames) {
            if (name.equals(filterName)) {
                gpuImageFilter = filters[position];
                if (gpuImageFilter instanceof GPUImageLookupFilter) {
                    ((GPUImageLookupFilter) gpuImageFilter).setBitmap(BitmapFactory.decodeResource(context.getResources(), R.drawable.lookup_amatorka));
                }
                return gpuImageFilter;
            }
            position++;
        }

        /**
         * If the provided filter name is not valid, it just give use any random filter.
         */
        gpuImageFilter = filters[new Random().nextInt(filters.length)];
        if (gpuImageFilter instanceof GPUImageLookupFilter) {
            ((GPUImageLookupFilter) gpuImageFilter).setBitmap(BitmapFactory.decodeResource(context.getResources(), R.drawable.lookup_amatorka));
        }

        return gpuImageFilter;
    }

    /**
     * Schedules the first cycling step. A name found in the list sets currPosition and schedules
     * no cycling. An unknown name waits FILTER_CYCLING_DELAY (4 s), and a null name waits only 2
     * s. A "Save" or "Share" action runs saveAndShare 2 s later; any other action string is
     * ignored.
     */
    private void handleImagePickedCase(final Context context, final String filterName, final String action) {
        boolean filterFound = false;
        if (filterName != null) {
            int position = 0;
            // Matches by Filter.getName() with equals, so the comparison is case-sensitive and the
            // first match wins.
            for (Filter filter : filters) {
                if (filter.getName().equals(filterName)) {
                    currPosition = position;
                    filterFound = true;
                    break;
                }
                position++;
            }
            if (!filterFound) {
                filterHandler.postDelayed(filterRunnable, FILTER_CYCLING_DELAY);
            }

        } else {
            filterHandler.postDelayed(filterRunnable, HANDLER_POST_DELAYED_IN_MILLIS);
        }
        if (action != null) {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (action.equals("Save")) {
                        saveAndShare(context, false, filterName);
                    } else if (action.equals("Share")) {
                        saveAndShare(context, true, filterName);
                    }
                }
            }, HANDLER_POST_DELAYED_IN_MILLIS);
        }
    }

    /**
     * Share and save do the same work except for the event, the broadcast and the target folder.
     * They stop cycling for good, report the current filter (index 0 before any selection), prompt
     * to unlock on the lock screen and offer the action to the listener. They save locally only
     * when a listener exists and returns false; with no listener, nothing is saved.
     */
    private void initListener(final Context context, final String imagePath) {
        shareLayout.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                stopCyclingFilters(true);
                final String filterName = filters.get(currPosition < 0 ? 0 : currPosition).getName();
                new RemoAmplitudeEvent(EventIds.SHARE_TAPPED).setContextId(ContextIds.SELFIE_CONTEXT_ID)
                        .setName("Selfie").setType("FullView")
                        .setAction("Share").setFilterId(filterName).send();

                switchToUnlock(context, context.getString(R.string.REMO_feature_share));
                sendBroadCast("REMO_ACTION_SHARE");
                if (remoViewEventLister != null
                        && !remoViewEventLister.onShareButtonClicked(imagePath, filterName, "Share")) {
                    saveAndShare(context, true, filterName);
                }
            }
        });
        saveLayout.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Disables the save button at once, so a repeated tap does not start a second
                // save.
                enableDisableFeature(v, false);
                stopCyclingFilters(true);
                final String filterName = filters.get(currPosition < 0 ? 0 : currPosition).getName();
                new RemoAmplitudeEvent(EventIds.SAVE_TAPPED).setContextId(ContextIds.SELFIE_CONTEXT_ID)
                        .setName("Selfie").setType("FullView")
                        .setAction("Save").setFilterId(filterName).send();
                switchToUnlock(context, context.getString(R.string.REMO_feature_save));
                sendBroadCast("REMO_ACTION_SAVE");
                if (remoViewEventLister != null
                        && !remoViewEventLister.onSaveButtonClicked(imagePath, filterName, "Save")) {
                    saveAndShare(context, false, filterName);
                }
            }
        });
        dismissLayout.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                stopCyclingFilters(true);
                if (remoViewEventLister != null) {
                    remoViewEventLister.onDismiss();
                }
                new RemoAmplitudeEvent(EventIds.DISMISS_TAPPED).setContextId(ContextIds.SELFIE_CONTEXT_ID)
                        .setName("Selfie").setType("FullView")
                        .setAction("Dismiss").setButton("SoftDismiss").send();
            }
        });
    }


    /**
     * On the lock screen, a toast asks the user to unlock for the named action and the dismiss
     * label is relabelled. When the screen is unlocked, nothing happens.
     */
    private void switchToUnlock(Context context, String caller) {
        if (Util.isKeyguardLocked(context)) {
            Toast.makeText(context, context.getString(R.string.REMO_unlock_prompt) + " " + caller, Toast.LENGTH_LONG).show();
            dismissText.setText(context.getString(R.string.REMO_unlock));
        }
    }


    /**
     * The flag argument separates user taps (true) from hiding, detaching and the public
     * stopCycling (false). Only a true value can set isInterracted or enable auto-apply. Clearing
     * the shared cycling flag makes later handleFilter calls send tap events again.
     */
    private void stopCyclingFilters(boolean isUserInterracted) {

        if (!this.isInterracted) {
            this.isInterracted = isUserInterracted;
        }
        if (isUserInterracted && !Util.isKeyguardLocked(context)) {
            isAutoApplyEnabled = true;
        }
        filterHandler.removeCallbacks(filterRunnable);
        SelfieUIController.getInstance().setIsCyclingInProgress(false);
    }

    /**
     * Re-renders the filter options into the options layout and selects the current one.
     *
     * @param features is the list of filters to be shown in the options layout
     */
    private void renderFeatureOptions(List<Filter> features) {
        // Removing existing children first lets this run again without adding the same filter
        // views twice.
        if (optionsLayout != null && optionsLayout.getChildCount() > 0)
            optionsLayout.removeAllViews();

        int position = 0;
        for (Filter filter : features) {
            optionsLayout.addView(filter);
            filter.setSelected(false);
            if (position == currPosition) {
                filter.setSelected(true);
                filter.renderImage();
                // Scrolls so the selected filter sits one item width from the left edge: a filter
                // at x 600 and width 150 scrolls to 450. Filters that are not yet laid out report
                // 0 for both values.
                scrollView.scrollTo((int) (filter.getX() - filter.getWidth()), 0);
                Filter.setPreviousFilter(filter);
            }
            filter.setOnFeatureClicked(onFeatureClicked);
            position++;
        }
        optionsLayout.invalidate();
    }

    /**
     * Enable or Disable the selected view from its focus, click and press states.
     *
     * @param view   the view to be enabled/disabled
     * @param enable if True, view will be enabled else disabled
     */
    private void enableDisableFeature(View view, boolean enable) {
        view.setEnabled(enable);
        view.setFocusable(enable);
        view.setClickable(enable);
    }

    /**
     * The output name takes the last path segment of the controller's current image plus the
     * filter name. For example, "/a/b/pic.jpg" with filter "Mono" becomes "pic.jpg_Remo_Mono.jpg",
     * saved under "Remo/Share" when sharing and under "Remo" otherwise. The progress overlay stays
     * visible until the save callback arrives.
     */
    private void saveAndShare(final Context context, final boolean shouldShare, String filterName) {
        progress.setVisibility(VISIBLE);
        final String tokens[] = SelfieUIController.getInstance().getCurrentImage().getPath().split("/");
        String imageName = tokens[(tokens.length - 1)];
        SelfieUIController.getInstance().getImageContainer().saveToPictures(shouldShare ? "Remo/Share" : "Remo",
                imageName + "_Remo_" + filterName + ".jpg", new GPUImageView.OnPictureSavedListener() {
                    @Override
                    public void onPictureSaved(Uri uri) {
                        progress.setVisibility(GONE);
                        // Sharing opens a chooser with the saved image's Uri as the stream; saving
                        // only shows a confirmation toast.
                        if (shouldShare) {
                            Intent shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("image/*");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, "Download ReMo app and start re-living your moments. \nhttp://www.remo-app.example/remo ");
                            shareIntent.putExtra(Intent.EXTRA_SUBJECT, "Start re-living your moments with ReMo app ");
                            shareIntent.putExtra(Intent.EXTRA_REFERRER, RemoAppScope.get(RemoAppKeys.SELFIE_USER_ID));
                            shareIntent.putExtra(Intent.EXTRA_STREAM, uri);
                            context.startActivity(Intent.createChooser(shareIntent, "Share"));
                        } else {
                            Toast.makeText(context, R.string.REMO_file_saved, Toast.LENGTH_LONG).show();
                        }
                    }
                });
    }

    /**
     * Sends a tap event only when no cycling step is in progress, so steps of the automatic cycle
     * are not counted as taps. It moves the highlight from previousFilter to currentFilter. The
     * GPU view is re-rendered with the filter's GPU filter only while auto-apply is enabled.
     */
    private void handleFilter(Filter currentFilter, Filter previousFilter) {
        if (!SelfieUIController.getInstance().isIsCyclingInProgress()) {
            RemoAmplitudeEvent event = new RemoAmplitudeEvent(EventIds.TAP_ON_FILTER);
            event.setUserProperty("context_id", ContextIds.SELFIE_CONTEXT_ID);
            event.setUserProperty("type", "FullView");
            event.setUserProperty("name", "Selfie");
            event.setUserProperty("action", "Apply");
            event.setUserProperty("filter_id", currentFilter.getName());
            RemoAmplitudeTracker.send(event);
        }
        if (previousFilter != null) {
            previousFilter.setSelected(false);
            previousFilter.invalidate();
        }
        currentFilter.setSelected(true);

        if (isAutoApplyEnabled) {
            GPUImageView imageContainer = SelfieUIController.getInstance().getImageContainer();
            if (imageContainer != null) {
                imageContainer.setImage(new File(SelfieUIController.getInstance().getCurrentImage().getPath()));
                imageContainer.setFilter(currentFilter.getGpuImageFilter());
                imageContainer.requestRender();
            }
        }
    }

    public GPUImageView getImageContainer() {
        return imageContainer;
    }

    /**
     * Each run advances one filter and reposts itself every FILTER_CYCLING_DELAY ms, in place of
     * any other pending run, so one loop runs however often it was started. Only
     * stopCyclingFilters ends the loop, by removing the pending callback. With 5 filters,
     * currPosition 4 becomes 5, wraps to 0 and sends the Cycle event, and the previous filter is
     * index 4.
     */
    private Runnable filterRunnable = new Runnable() {
        @Override
        public void run() {
            SelfieUIController.getInstance().setIsCyclingInProgress(true);
            currPosition++;
            if (currPosition >= filters.size()) {
                currPosition = 0;
                new RemoAmplitudeEvent(EventIds.FILTER_CYCLE).setContextId(ContextIds.SELFIE_CONTEXT_ID)
                        .setType("FullView").setName("Selfie").setAction("Cycle").send();
            }

            Filter currentFilter = filters.get(currPosition);
            Filter previousFilter = null;
            if (currPosition == 0) {
                previousFilter = filters.get(filters.size() - 1);
            } else {
                previousFilter = filters.get(currPosition - 1);
            }
            if (currentFilter != null) {
                scrollView.scrollTo((int) (currentFilter.getX() - currentFilter.getWidth()), 0);
                handleFilter(currentFilter, previousFilter);
            }
            Filter.setPreviousFilter(currentFilter);
            filterHandler.removeCallbacks(filterRunnable);
            filterHandler.postDelayed(filterRunnable, FILTER_CYCLING_DELAY);
        }
    };
    /**
     * A tap stops cycling first, which clears the shared cycling flag so handleFilter records the
     * tap. currPosition becomes the tapped filter's index, and indexOf yields -1 if the filter is
     * not in the list.
     */
    private Feature.OnFeatureClicked onFeatureClicked = new Feature.OnFeatureClicked() {

        @Override
        public void onFeatureClicked(Filter currentfilter, Filter previousFilter) {

            switchToUnlock(context, " apply filter");
            stopCyclingFilters(true);

            currPosition = filters.indexOf(currentfilter);

            sendBroadCast("REMO_ACTION_FILTER");

            if (remoViewEventLister != null) {
                remoViewEventLister.onFilterClicked(SelfieUIController.getInstance().getCurrentImage().getPath(), currentfilter.getName());
            }

            Log.d(LOG_TAG, "previousFilter on click :: " + previousFilter.getName());

            handleFilter(currentfilter, previousFilter);
        }
    };

    public void setClockVisibility(boolean visibility) {
        this.clockVisibility = visibility;
        handleClock();
    }

    private boolean clockVisibility;

    /**
     * Showing the clock fills it immediately and starts listening for time changes. Hiding it
     * stops listening, so the receiver is registered only while the header is visible.
     */
    private void handleClock() {
        if (clockVisibility) {
            headerLayout.setVisibility(VISIBLE);
            updateTimeAndDate();
            registerTimeChangeListener();
        } else {
            headerLayout.setVisibility(GONE);
            unregisterTimeChangeListener();
        }
    }

    /**
     * Formats time as zero-padded 24-hour HH:mm, so 9:05 shows "09:05". Calendar's DAY_OF_WEEK
     * runs from 1 to 7, hence the minus one when indexing Util.WEEKDAYS. Month names are the
     * default locale's short forms.
     */
    private void updateTimeAndDate() {
        Calendar calendar = Calendar.getInstance();
        int hours = calendar.get(Calendar.HOUR_OF_DAY);
        String h = String.format("%02d", hours);
        int minutes = calendar.get(Calendar.MINUTE);
        String m = String.format("%02d", minutes);
        textTime.setText(h + ":" + m);

        int month = calendar.get(Calendar.MONTH);
        DateFormatSymbols dfs = new DateFormatSymbols();
        String[] months = dfs.getShortMonths();
        String currentMonth = "";
        if (month >= 0 && month <= 11) {
            currentMonth = months[month];
        }
        String date = calendar.get(Calendar.DATE) + "";
        String currentDate = Util.WEEKDAYS[calendar.get(Calendar.DAY_OF_WEEK) - 1] + ", " + currentMonth + " " + date;
        textDate.setText(currentDate);
    }

    private BroadcastReceiver timeChangedReceiver;

    /**
     * The null check keeps a repeat call from registering a second receiver. ACTION_TIME_TICK
     * arrives once a minute, but only to receivers registered in code like this one.
     */
    private void registerTimeChangeListener() {
        if (timeChangedReceiver == null) {
            timeChangedReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    final String action = intent.getAction();
                    if (action.equals(Intent.ACTION_TIME_CHANGED) || action.equals(Intent.ACTION_TIMEZONE_CHANGED)
                            || action.equals(Intent.ACTION_TIME_TICK)) {
                        updateTimeAndDate();
                    }
                }
            };


            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction(Intent.ACTION_TIME_TICK);
            intentFilter.addAction(Intent.ACTION_TIMEZONE_CHANGED);
            intentFilter.addAction(Intent.ACTION_TIME_CHANGED);
            context.registerReceiver(timeChangedReceiver, intentFilter);

        }
    }

    /**
     * Clearing the field lets a later registerTimeChangeListener register again, and makes a
     * repeat call here do nothing.
     */
    private void unregisterTimeChangeListener() {
        if (timeChangedReceiver != null) {
            context.unregisterReceiver(timeChangedReceiver);
            timeChangedReceiver = null;
        }
    }


    @Override
    protected void onVisibilityChanged(View changedView, int visibility) {
        // Cycling starts immediately on becoming visible, unless the user has already interacted
        // or there is no image and so no filter to cycle.
        if (visibility == View.VISIBLE) {
            if (!isInterracted && filters != null) {
                filterHandler.post(filterRunnable);
            }

            RemoUIManager.setIsForeground(true);

            new RemoAmplitudeEvent(EventIds.SELFIE_VIEW_LAUNCHED).setContextId(ContextIds.SELFIE_CONTEXT_ID).setName("Selfie").setType("FullView").setState("Visible")
                    .send();

        } else {
            Log.d(LOG_TAG, "onPause is hit");
            RemoUIManager.setIsForeground(false);
            stopCyclingFilters(false);

            new RemoAmplitudeEvent(EventIds.SELFIE_VIEW_LAUNCHED).setContextId(ContextIds.SELFIE_CONTEXT_ID).setName("Selfie").setType("FullView").setState("Background")
                    .send();
        }
        super.onVisibilityChanged(changedView, visibility);
    }

    @Override
    protected void onAttachedToWindow() {
        Log.d(LOG_TAG, "onAttachedToWindow");
        super.onAttachedToWindow();
    }

    @Override
    protected void onDetachedFromWindow() {
        Log.d(LOG_TAG, "onDetachedFromWindow");
        // The time receiver is released on detach, even when the clock was never hidden. Cycling
        // stops too; attaching again makes the view visible, which starts it again.
        unregisterTimeChangeListener();
        stopCyclingFilters(false);
        super.onDetachedFromWindow();
    }

    /**
     * Sends an implicit broadcast that carries only the action string and no extras, through the
     * context saved in init.
     */
    public void sendBroadCast(final String action) {
        Intent intent = new Intent();
        intent.setAction(action);
        context.sendBroadcast(intent);
    }

    /**
     * Stops cycling without counting as a user interaction, so isInterracted and auto-apply stay
     * as they are.
     */
    public void stopCycling() {
        stopCyclingFilters(false);
    }
}
