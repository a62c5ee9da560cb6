/*
 * Holds an ordered list of image sources and a cursor into it, and browses with wrap-around. next
 * and previous move the cursor and return the new current item, while the thumbnail getters only
 * peek at the neighbour. The cursor starts at 0 and changes only through setCurrentIndex, which
 * subclasses may call directly. The moves and the peeks share nextIndex and previousIndex, so a
 * step past either end lands on the other end.
 */
package com.zalvizo.panosphere.sources.collections;

import android.content.Context;
import android.net.Uri;

import com.zalvizo.panosphere.sources.ImageSource;

import java.util.ArrayList;
import java.util.List;

public class ListImageSourceCollection implements ImageSourceCollection {

    private List<ImageSource> items;
    private int currentIndex = 0;

    public ListImageSourceCollection(ImageSource item) {
        List<ImageSource> items = new ArrayList<>(1);
        items.add(item);

        this.items = items;
    }

    public ListImageSourceCollection(List<ImageSource> items) {
        // Keeps the caller's list reference, so later changes to that list show through here.
        this.items = items;
    }

    @Override
    public int size() {
        return items.size();
    }

    @Override
    public List<String> getAllUris(Context context) {
        int size = size();
        ArrayList<String> ret = new ArrayList<>(size);

        for(int i = 0; i < size; ++i) {
            // Rotates the output to start at the cursor: with 3 items and cursor 1 the order is 1,
            // 2, 0. An empty list skips the loop, so the modulo never divides by zero.
            int index = (currentIndex + i) % size;
            ImageSource source = items.get(index);
            ret.add(source.getImageUri(context).toString());
        }

        return ret;
    }

    //region Prev/Next
    protected int getCurrentIndex() { return currentIndex; }
    /**
     * No range check here; getCurrent returns null for an index outside 0 to size-1.
     */
    protected void setCurrentIndex(int index) { currentIndex = index; }

    protected List<ImageSource> getCollection() { return items; }

    @Override
    public boolean isFirst() { return currentIndex <= 0; }

    @Override
    public boolean isLast() {
        return currentIndex >= items.size() - 1;
    }

    private int nextIndex() {
        // Wraps from the last index to 0; with 3 items, index 2 goes to 0.
        return !isLast() ? currentIndex + 1 : 0;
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

    private int previousIndex() {
        // Wraps from index 0 to size-1; with 3 items, index 0 goes to 2.
        return !isFirst() ? currentIndex - 1 : items.size() - 1;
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
