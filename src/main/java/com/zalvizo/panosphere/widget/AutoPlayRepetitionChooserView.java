/*
 * Spinner that offers a fixed set of auto-play repeat choices and reports the chosen
 * AutoPlayRepeat to one listener. Every constructor ends in setupListener, which installs an
 * item-selection bridge and then fills both the repetitions list and the adapter labels in the
 * same order, so spinner position i always stands for repetitions.get(i). Selection events flow
 * through notifyRepetitionSelected, which turns "nothing selected" into a no-repetition value.
 * setSelection(AutoPlayRepeat) goes the other way, mapping a value back to its position.
 */
package com.zalvizo.panosphere.widget;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.Resources;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import androidx.annotation.NonNull;

import com.zalvizo.panosphere.R;
import com.zalvizo.panosphere.services.settings.AutoPlayRepeat;

import java.util.ArrayList;
import java.util.List;

public class AutoPlayRepetitionChooserView extends Spinner {

    /**
     * Callback for the chosen repeat; notifyRepetitionSelected substitutes
     * AutoPlayRepeat.noRepetition() for null, so implementations never receive null.
     */
    public interface OnRepetitionSelectedListener {
        void onRepetitionSelected (AutoPlayRepeat repeat);
    }

    private OnRepetitionSelectedListener repetitionListener;
    /**
     * Options in spinner order; filled by populateRepetitions from every constructor, so index i
     * here is adapter position i.
     */
    private List<AutoPlayRepeat> repetitions;

    public AutoPlayRepetitionChooserView(Context context) {
        super(context);
        setupListener();
    }

    public AutoPlayRepetitionChooserView(Context context, int mode) {
        super(context, mode);
        setupListener();
    }

    public AutoPlayRepetitionChooserView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setupListener();
    }

    public AutoPlayRepetitionChooserView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setupListener();
    }

    public AutoPlayRepetitionChooserView(Context context, AttributeSet attrs, int defStyle, int mode) {
        super(context, attrs, defStyle, mode);
        setupListener();
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public AutoPlayRepetitionChooserView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes, int mode) {
        super(context, attrs, defStyleAttr, defStyleRes, mode);
        setupListener();
    }

    @TargetApi(Build.VERSION_CODES.M)
    public AutoPlayRepetitionChooserView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes, int mode, Resources.Theme popupTheme) {
        super(context, attrs, defStyleAttr, defStyleRes, mode, popupTheme);
        setupListener();
    }

    /**
     * Picks a format string by repetition type and substitutes the count, e.g. Time with 30 fills
     * the time label with 30; any other type falls to the fixed "none" label, which takes no
     * count.
     */
    private String formatRepetitionLabel(@NonNull AutoPlayRepeat repeat) {
        String result;
        switch (repeat.getRepetitionType()) {
            case Revolutions:
                result = String.format(getContext().getString(R.string.label_auto_play_repetition_revolutions), repeat.getRepetitionCount());
                break;
            case Time:
                result = String.format(getContext().getString(R.string.label_auto_play_repetition_time), repeat.getRepetitionCount());
                break;
            default:
                result = getContext().getString(R.string.label_auto_play_repetition_none);
        }
        return result;
    }

    /**
     * Runs at the end of every constructor: wires spinner item events to notifyRepetitionSelected,
     * then builds the option list and adapter.
     */
    private void setupListener() {
        setOnItemSelectedListener(new OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                if (repetitions != null && repetitions.size() >= position) {
                    notifyRepetitionSelected(repetitions.get(position));
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                // An empty selection is reported as no repetition rather than null.
                notifyRepetitionSelected(null);
            }
        });
        this.populateRepetitions();
    }

    /**
     * Does nothing until a listener is set; a null repeat is replaced by noRepetition() before
     * delivery.
     */
    private void notifyRepetitionSelected (AutoPlayRepeat repeat) {
        if (repetitionListener == null) {
            return;
        }

        AutoPlayRepeat repetition;
        if (repeat == null) {
            repetition = AutoPlayRepeat.noRepetition();
        }
        else {
            repetition = repeat;
        }
        repetitionListener.onRepetitionSelected(repetition);
    }

    /**
     * Builds five options at positions 0 to 4: none, 1 and 2 revolutions, 30 and 60 time units;
     * the capacity of 8 is only the initial size. Labels are added in the same loop order so each
     * adapter row lines up with its list entry.
     */
    private void populateRepetitions() {
        repetitions = new ArrayList<>(8);
        repetitions.add(AutoPlayRepeat.noRepetition());
        repetitions.add(new AutoPlayRepeat(AutoPlayRepeat.RepetitionType.Revolutions, 1));
        repetitions.add(new AutoPlayRepeat(AutoPlayRepeat.RepetitionType.Revolutions, 2));
        repetitions.add(new AutoPlayRepeat(AutoPlayRepeat.RepetitionType.Time, 30));
        repetitions.add(new AutoPlayRepeat(AutoPlayRepeat.RepetitionType.Time, 60));

        ArrayAdapter<String> arrayAdapter = new ArrayAdapter<>(getContext(), android.R.layout.simple_spinner_item);
        for (AutoPlayRepeat repeat : repetitions) {
            arrayAdapter.add(formatRepetitionLabel(repeat));
        }
        setAdapter(arrayAdapter);
    }

    /**
     * Replaces any earlier listener; passing null stops notifications.
     */
    public void setOnRepetitionSelectedListener(OnRepetitionSelectedListener listener) {
        repetitionListener = listener;
    }

    /**
     * Overload of Spinner.setSelection(int) keyed by value: indexOf matches with
     * AutoPlayRepeat.equals, e.g. Revolutions 2 gives position 2. A value not in the list, such as
     * Time 45, leaves the selection unchanged, and the spinner is only moved when the position
     * differs from the current one.
     */
    public void setSelection(AutoPlayRepeat repetition) {
        if (repetitions == null) {
            return;
        }
        int i = repetitions.indexOf(repetition);
        if (i >= 0 && i != getSelectedItemPosition()) {
            setSelection(i);
        }
    }
}
