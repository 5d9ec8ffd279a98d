/*
 * Collects the field maps of KinesisEvent objects in one shared queue and posts them to the
 * cloud's insights endpoint as a JSON array on a background task. A normal record schedules at
 * most one delayed flush, so events that arrive within the delay share a batch; an immediate
 * record starts a flush at once. The queue and the scheduled flag are guarded by the recorder's
 * lock, and a flush copies and clears the queue under that lock before posting outside it.
 */
package com.allefen.insights.kinesis;

import com.allefen.apiv2.client.PeelCloud;
import com.allefen.util.BackgroundTasks;
import com.allefen.util.Log2;
import com.allefen.util.json.GsonProvider;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Delivers insight events to the cloud in batches, in the background.
 */
public final class EventRecorder {

    private static final String LOG_TAG = EventRecorder.class.getName();
    /** How long queued events wait for others to join them. */
    private static final long BATCH_DELAY_MILLIS = 1000;

    private static final EventRecorder INSTANCE = new EventRecorder();

    private final List<Map<String, Object>> queue = new ArrayList<>();
    /**
     * True from the time a delayed flush is scheduled until any flush starts; while it is set, new
     * events only join the queue.
     */
    private boolean flushScheduled;

    private EventRecorder() {
    }

    public static EventRecorder getInstance() {
        return INSTANCE;
    }

    /** Queues the event; it is sent with the next batch. */
    public void sendEvent(KinesisEvent event) {
        record(event, false);
    }

    /**
     * Synchronized because callers on any thread add to the shared queue and read the flag.
     * Example: three events recorded within one second with now false produce one delayed flush,
     * which posts all three.
     */
    synchronized void record(KinesisEvent event, boolean now) {
        queue.add(event.getFields());
        if (now) {
            BackgroundTasks.runInBackground(LOG_TAG, "send events now", flush);
        } else if (!flushScheduled) {
            flushScheduled = true;
            BackgroundTasks.postDelayed(LOG_TAG, "send events", flush, BATCH_DELAY_MILLIS);
        }
    }

    private final Runnable flush = new Runnable() {
        @Override
        public void run() {
            List<Map<String, Object>> batch;
            synchronized (EventRecorder.this) {
                flushScheduled = false;
                // An earlier flush may already have taken the queue, for example an immediate send
                // before the delayed one fires; the late flush then returns without posting.
                if (queue.isEmpty()) {
                    return;
                }
                batch = new ArrayList<>(queue);
                queue.clear();
            }
            try {
                // The post runs outside the lock, so new events can queue during the network call;
                // on an IOException the batch is only logged, and it has already been removed from
                // the queue.
                int code = PeelCloud.post("/insights/events", GsonProvider.get().toJson(batch));
                Log2.d(LOG_TAG, batch.size() + " events sent: " + code);
            } catch (IOException e) {
                Log2.error(LOG_TAG, batch.size() + " events not sent", e);
            }
        }
    };
}
