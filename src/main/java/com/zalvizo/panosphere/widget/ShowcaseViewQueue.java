/*
 * Shows tutorial overlays one at a time in the order they are enqueued. The entry at index 0 is
 * the one currently scheduled or on screen; enqueue schedules a new entry immediately only when
 * the queue was empty. Callers must call finishedCurrentShowcase when the current overlay ends,
 * which drops the head and schedules the next entry. Tagged entries are skipped while an entry
 * with the same tag is still queued, and clear drops every pending entry.
 */
package com.zalvizo.panosphere.widget;

import android.os.Handler;
import android.util.Log;

import com.github.amlcurran.showcaseview.ShowcaseView;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.util.ArrayList;

public class ShowcaseViewQueue {

    private static class ShowcaseQueueEntry {
        private int delayMillis;
        private ShowcaseViewBuilder builder;
        private String tag;

        public ShowcaseQueueEntry(ShowcaseViewBuilder builder, int delayMillis, String tag) {
            this.builder = builder;
            this.delayMillis = delayMillis;
            this.tag = tag;
        }

        /**
         * make() may return null to skip building; any exception from building is logged and
         * recorded in Crashlytics instead of propagating.
         */
        private void showNow() {
            try {
                ShowcaseView.Builder makeBuilder = builder.make();
                if (makeBuilder != null) {
                    makeBuilder.build();
                }
            } catch (Exception e) {
                String message = "Unable to display the tutorial";
                Log.e("ShowcaseViewQueue", message, e);
                FirebaseCrashlytics.getInstance().recordException(e);
            }
        }

        public String getTag() {
            return tag;
        }

        /**
         * A positive delay posts through a new Handler, which binds to the calling thread's
         * Looper, so this must run on a thread that has one; zero or negative shows at once.
         */
        public void schedule() {
            Log.d("ShowcaseViewQueue", "New tutorial shown");

            if (delayMillis > 0) {
                Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        showNow();
                    }
                }, delayMillis);

            } else {
                showNow();
            }
        }
    }

    /**
     * Supplies a configured ShowcaseView.Builder at show time, or null to show nothing.
     */
    public interface ShowcaseViewBuilder {
        ShowcaseView.Builder make();
    }

    /**
     * Null whenever nothing is pending; index 0 is the current entry.
     */
    private ArrayList<ShowcaseQueueEntry> queue;

    /**
     * A null tag always counts as not queued, so untagged entries are never deduplicated.
     */
    private boolean isNotQueued(String tag) {
        if (tag == null || queue == null || queue.isEmpty()) {
            return true;
        }
        for (ShowcaseQueueEntry entry : queue) {
            if (tag.equals(entry.getTag())) {
                return false;
            }
        }
        return true;
    }

    public void clear() {
        queue = null;
    }

    public void enqueue(ShowcaseViewBuilder builder, int delayMillis) {
        enqueue(builder, delayMillis, null);
    }

    /**
     * Removes the current entry and schedules the next, resetting the list to null once it is
     * empty; calling it with nothing queued does nothing.
     */
    public void finishedCurrentShowcase() {
        if (queue == null || queue.isEmpty()) {
            return;
        }

        queue.remove(0);
        if (queue.isEmpty()) {
            queue = null;
        } else {
            queue.get(0).schedule();
        }
    }

    /**
     * Example: on an empty queue, A is scheduled at once; B then waits; finishedCurrentShowcase
     * removes A and schedules B. scheduleNow is read before the add, since the list is never empty
     * afterwards.
     */
    public void enqueue(ShowcaseViewBuilder builder, int delayMillis, String tag) {
        if (!isNotQueued(tag)) {
            return;
        }

        ShowcaseQueueEntry entry = new ShowcaseQueueEntry(builder, delayMillis, tag);
        if (queue == null) {
            queue = new ArrayList<>(4);
        }

        boolean scheduleNow = queue.isEmpty();
        Log.d("ShowcaseViewQueue", "New tutorial added: " + Boolean.toString(scheduleNow));
        queue.add(entry);
        if (scheduleNow) {
            entry.schedule();
        }
    }

}
