/*
 * Feeds a grid of recently opened items, one cell per entry of the list taken from the MRU
 * collection at construction. Each cell is inflated once, keeps its ImageView in a view tag, and
 * is refilled on reuse with the item's thumbnail loaded through Glide.
 */
package com.zalvizo.panosphere.services;

import android.content.Context;
import android.net.Uri;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.zalvizo.panosphere.R;
import com.zalvizo.panosphere.sources.MRUItemSource;
import com.zalvizo.panosphere.sources.collections.MRUCollection;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.util.List;

/**
 * Provides the adapter for the grid of recently opened items.
 */
public class MRUAdapter extends BaseAdapter {

    private LayoutInflater inflater;
    private List<MRUItemSource> items;


    public MRUAdapter(Context context, MRUCollection mruCollection) {
        this.inflater = LayoutInflater.from(context);
        // The list is read once here; getCount and getItem both index into this same reference.
        this.items = mruCollection.getAllItems();
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so ids are not stable if the list order changes.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.gridview_item, parent, false);
            // Caching the ImageView in the tag lets recycled cells skip findViewById on each bind.
            convertView.setTag(R.id.img_gridview_item, convertView.findViewById(R.id.img_gridview_item));
        }

        ImageView imageView = (ImageView) convertView.getTag(R.id.img_gridview_item);
        MRUItemSource item = (MRUItemSource) getItem(position);

        // A recycled cell drops its earlier image, so an item without a thumbnail shows none.
        Glide.clear(imageView);
        if (item != null) {
            try {
                // The thumbnail URI may be null, in which case the cell stays blank after the
                // clear above.
                Uri uri = item.getThumbnailUri(convertView.getContext());
                if (uri != null) {
                    Glide.with(convertView.getContext())
                            .load(uri)
                            .diskCacheStrategy(DiskCacheStrategy.NONE)
                            .into(imageView);
                }
            } catch (Exception e) {
                Log.d("MRUAdapter", "Unable to get thumbnail", e);
                FirebaseCrashlytics.getInstance().recordException(e);
            }
        }
        return convertView;
    }
}
