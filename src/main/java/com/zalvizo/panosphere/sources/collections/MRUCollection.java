/*
 * Keeps the process-wide list of recently opened panoramas, newest first, and persists it as a
 * JSON array through Settings. The single, eagerly created instance loads the saved list in its
 * private constructor. Each change through addItemToMRU, removeItem or clear deletes the affected
 * items' cached files and writes the whole list back. Browsing uses the same wrap-around cursor as
 * the list collection, except that setCurrentIndex ignores out-of-range values. Loaders call
 * isKeyInMRU to decide whether a source still needs caching.
 */
package com.zalvizo.panosphere.sources.collections;

import android.content.Context;
import android.net.Uri;
import android.util.Log;

import androidx.annotation.NonNull;

import com.zalvizo.panosphere.services.settings.Settings;
import com.zalvizo.panosphere.sources.ImageSource;
import com.zalvizo.panosphere.sources.MRUItemSource;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class MRUCollection implements ImageSourceCollection {

    //region Private variables
    public static final int THUMBNAIL_WIDTH = 400;
    public static final int THUMBNAIL_HEIGHT = 200;

    private static final MRUCollection instance = new MRUCollection();

    private List<MRUItemSource> items = new ArrayList<>(8);
    private int currentIndex = 0;
    //endregion

    //region Constructor and life cycle
    private MRUCollection() {
        loadFromSettings();
    }
    //endregion

    //region Helpers
    private void loadFromJson(String json) {
        try {
            JSONTokener tokener = new JSONTokener(json);
            // Both the cast and the tokenizer can throw before clear runs, so a stored value that
            // is not an array leaves the current items untouched and is only logged.
            JSONArray array = (JSONArray)tokener.nextValue();
            items.clear();

            int length = array.length();
            for(int i = 0; i < length; ++i) {
                // Entries for which fromJson returns null are dropped, so the loaded list can be
                // shorter than the stored array.
                MRUItemSource item = MRUItemSource.fromJson(array.optJSONObject(i));
                if( item != null ) {
                    items.add(item);
                }
            }
        }
        catch (JSONException jse) {
            Log.e("MRUCollection", "JSON decoding error", jse);
        }
        catch (Exception e) {
            Log.e("MRUCollection", "Unknown exception", e);
        }
    }

    private int nextIndex() {
        return !isLast() ? currentIndex + 1 : 0;
    }

    private int previousIndex() {
        // Steps back one, or from index 0 to the end. With 4 items, index 0 gives 4 - 1 = 3 and
        // index 2 gives 1. An empty list gives -1, which setCurrentIndex ignores.
        return (!isFirst() ? currentIndex : items.size()) - 1;
    }
    //endregion

    //region Settings
    private void loadFromSettings() {
        String content = Settings.getInstance().getMRUList();
        if( content != null ) {
            loadFromJson(content);
        }
    }

    private void saveToSettings(Context context) {
        String json = serializeToJson();
        // Writes the whole list in its current order, so the newest-first order survives a
        // restart.
        Settings.getInstance(context).setMRUList(context, json);
    }
    //endregion

    //region toJSON
    private String serializeToJson() {

        JSONArray array = new JSONArray();

        int size = items.size();
        for(int i = 0; i < size; ++i) {
            MRUItemSource src = items.get(i);
            JSONObject obj = src.toJson();

            array.put(obj);
        }

        return array.toString();
    }
    //endregion

    //region Getter
    public static MRUCollection getInstance() {
        return instance;
    }
    //endregion

    //region ImageSourceCollection
    public boolean isEmpty() {
        return items.isEmpty();
    }

    @Override
    public int size() {
        return items.size();
    }

    /**
     * Only calls to this method are synchronized with each other. Nothing is deduplicated, so
     * adding a source already present stores it twice, and currentIndex stays as it was.
     */
    public synchronized void addItemToMRU(@NonNull Context context, @NonNull MRUItemSource item) {
        try {
            int size = items.size();
            int maxSize = 8;
            int newSize = Math.min(size + 1, maxSize);

            // build the new collection
            List<MRUItemSource> newList = new ArrayList<>(newSize);

            // add the new item first
            newList.add(item);

            // copy the next maxSize-1 items
            for (int i = 0, newCount = 1; i < size; ++i, ++newCount) {
                MRUItemSource existingItem = items.get(i);

                // do we need to copy this item?
                if (newCount < maxSize) {
                    newList.add(existingItem);
                }
                // delete cached files for this item
                else {
                    existingItem.deleteCachedFiles(context);
                }
            }

            // update the current list
            items = newList;

            // persist
            saveToSettings(context);

        } catch (Exception e) {
            // An exception before the assignment leaves items unchanged and unsaved; it is only
            // logged, never rethrown.
            Log.e("MRUCollection", "Unable to add new item to the MRU", e);
        }
    }

    public void clear(Context context) {

        // A failure for one item is logged and sent to Crashlytics, and the loop moves on, so the
        // list is still cleared and saved.
        for(MRUItemSource mruItem : items) {
            try{
                // delete cached files
                mruItem.deleteCachedFiles(context);
            }
            catch(Exception e) {
                Log.e("MRUCollection", "Unable to remove item from MRU", e);
                FirebaseCrashlytics.getInstance().recordException(e);
            }
        }

        // remove the item from the collection
        this.items.clear();

        // reset state
        this.currentIndex = 0;

        // persist
        saveToSettings(context);
    }

    /**
     * Removes by equals and deletes the item's cached files even if it was not in the list;
     * currentIndex is not adjusted.
     */
    public void removeItem(Context context, MRUItemSource item) {
        try {
            // remove the item from the collection
            this.items.remove(item);

            // delete cached files
            item.deleteCachedFiles(context);

            // persist
            saveToSettings(context);
        }
        catch(Exception e) {
            Log.e("MRUCollection", "Unable to remove item from MRU", e);
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }

    /**
     * Returns the live list. addItemToMRU swaps in a new list, so a reference a caller keeps will
     * not show later additions.
     */
    public List<MRUItemSource> getAllItems() { return items; }

    @Override
    public List<String> getAllUris(Context context) {
        int size = size();
        ArrayList<String> ret = new ArrayList<>(size);

        for(int i = 0; i < size; ++i) {
            int index = (currentIndex + i) % size;
            MRUItemSource source = items.get(index);
            ret.add(source.getImageUri(context).toString());
        }

        return ret;
    }

    public boolean isKeyInMRU(String key) {
        // A null or empty key always gives false; otherwise each item's cached key is compared
        // with equals.
        if( key != null && key.length() > 0 ) {
            for (MRUItemSource item : items) {
                if (key.equals(item.getCachedKey())) {
                    return true;
                }
            }
        }
        return false;
    }

    public void setCurrentIndex(int index) {
        // An out-of-range index leaves the cursor where it was, so on an empty list next and
        // previous return null from getCurrent.
        if( index >=0 && index < items.size() ) {
            this.currentIndex = index;
        }
    }

    @Override
    public boolean isFirst() { return currentIndex <= 0; }

    @Override
    public boolean isLast() {
        return currentIndex >= items.size() - 1;
    }

    @Override
    public ImageSource next() {
        int index = nextIndex();
        setCurrentIndex(index);
        return getCurrent();
    }

    @Override
    public Uri getNextThumbnailUri(Context context) {
        int index = nextIndex();
        ImageSource next = items.get(index);
        return next.getThumbnailUri(context);
    }

    @Override
    public ImageSource previous() {
        int index = previousIndex();
        setCurrentIndex(index);

        return getCurrent();
    }

    @Override
    public Uri getPreviousThumbnailUri(Context context) {
        int index = previousIndex();
        ImageSource previous = items.get(index);
        return previous.getThumbnailUri(context);
    }

    @Override
    public ImageSource getCurrent() {
        if( currentIndex < 0 || currentIndex >= items.size() ) return null;

        return items.get(currentIndex);
    }
    //endregion
}
