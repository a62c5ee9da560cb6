/*
 * Dialog fragment that lists new-feature entries built from two parallel resources, a string array
 * of texts and a typed array of images matched by index. createAdapter turns them into items,
 * WhatsNewAdapter renders each as one row, and onCreateDialog places the list in an AlertDialog.
 * Tapping any row dismisses the dialog, as does the OK button. hasNewFeatures lets callers check
 * whether there is anything to show.
 */
package com.zalvizo.panosphere.widget;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;

import com.zalvizo.panosphere.R;

import java.util.ArrayList;
import java.util.List;

public class WhatsNewDialogFragment extends DialogFragment {

	private static class WhatsNewItem {
		public String text;
		/**
		 * May be null when the matching image could not be loaded; the row then shows only its
		 * text.
		 */
		public Drawable drawable;

		public WhatsNewItem(String text, Drawable drawable) {
			this.text = text;
			this.drawable = drawable;
		}
	}

	private static class WhatsNewViewHolder {
		protected TextView textView;
		protected ImageView imageView;
	}

	/**
	 * Row adapter that caches the row's views in a view holder stored in the row's tag.
	 */
	private static class WhatsNewAdapter extends ArrayAdapter<WhatsNewItem> {
		private final Activity activity;
		private final List<WhatsNewItem> items;

		public WhatsNewAdapter(Activity activity, List<WhatsNewItem> items) {
			super(activity, R.layout.whats_new_row, items);
			this.activity = activity;
			this.items = items;
		}

		@Override
		@NonNull
		public View getView(int position, View view, @NonNull ViewGroup parent) {
			// Inflation and view lookup happen only for a new row; recycled rows reuse the holder
			// from their tag.
			if (view == null) {
				LayoutInflater inflater = activity.getLayoutInflater();
				view = inflater.inflate(R.layout.whats_new_row, null);
				WhatsNewViewHolder viewHolder = new WhatsNewViewHolder();
				viewHolder.textView = (TextView) view.findViewById(R.id.whatsnew_row_text);
				viewHolder.imageView = (ImageView) view.findViewById(R.id.whatsnew_row_image);
				view.setTag(viewHolder);
			}

			WhatsNewViewHolder holder = (WhatsNewViewHolder) view.getTag();
			WhatsNewItem item = items.get(position);
			holder.textView.setText(item.text);
			holder.imageView.setImageDrawable(item.drawable);
			return view;
		}
	}

	@SuppressWarnings("deprecation")
	private ListAdapter createAdapter(Activity activity) {
		ArrayList<WhatsNewItem> items = new ArrayList<>();
		String[] textList = getResources().getStringArray(R.array.list_whats_new_text);
		if (textList != null && textList.length > 0) {
			TypedArray imageList = getResources().obtainTypedArray(R.array.list_whats_new_image);

			for (int i = 0; i < textList.length; i++) {
				Drawable drawable = null;
				try {
					if (imageList != null) {
						drawable = imageList.getDrawable(i);
					}
				} catch (Exception ex) {
					Log.e("NewFeaturesDialog", "Unable to get drawable", ex);
				}
				items.add(new WhatsNewItem(textList[i], drawable));
			}

			if (imageList != null) {
				// TypedArray must be recycled after use.
				imageList.recycle();
			}
		}
		return new WhatsNewAdapter(activity, items);
	}


	@Override
	@NonNull
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// Requires an attached activity, since getActivity() supplies the adapter context and the
		// layout inflater.
		ListAdapter adapter = createAdapter(getActivity());
		final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		View view = getActivity().getLayoutInflater().inflate(R.layout.dialog_whats_new, null);
		final ListView listView = view.findViewById(R.id.whats_new_list_view);
		builder.setTitle(R.string.title_whats_new_dialog).setView(view)
				.setPositiveButton(R.string.ok, new Dialog.OnClickListener() {
					// Empty on purpose: AlertDialog buttons dismiss the dialog by themselves.
					public void onClick(DialogInterface dialog, int which) {
					}
				});
		final AlertDialog alertDialog = builder.create();
		listView.setAdapter(adapter);
		// Any row tap closes the dialog; the isShowing check skips dismissal when it is already
		// gone.
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				if (alertDialog != null && alertDialog.isShowing()) {
					alertDialog.dismiss();
				}
			}
		});
		return alertDialog;
	}

	/**
	 * Uses the passed context rather than the fragment's resources, so it works before the
	 * fragment is attached; true when the text array has at least one entry.
	 */
	public boolean hasNewFeatures(Context context) {
		String[] textList = context.getResources().getStringArray(R.array.list_whats_new_text);
		return textList != null && textList.length > 0;
	}
}
