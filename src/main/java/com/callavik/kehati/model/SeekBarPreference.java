/*
 * Shows an integer preference as a seek bar with a numeric summary, kept between 8 and max, where
 * max is 40 and the default is 16. setValueAndNotify clamps, stores and persists the value, then
 * updates the summary. onBindViewHolder pushes value and max into the bound views. User moves are
 * applied at once for non-touch changes and on release for touches, once the change listener
 * approves them. When the preference is not persistent, value and max survive in SavedState.
 */
package com.callavik.kehati.model;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.preference.Preference;
import androidx.preference.PreferenceViewHolder;

import com.callavik.kehati.R;

import java.util.Locale;

public class SeekBarPreference extends Preference implements SeekBar.OnSeekBarChangeListener {
    public TextView summaryView;
    public int max;
    public int value;
    /**
     * True between onStartTrackingTouch and onStopTrackingTouch, which holds off changes until the
     * finger lifts.
     */
    public boolean tracking;

    public SeekBarPreference(Context context) {
        this(context, null);
    }

    public SeekBarPreference(Context context, AttributeSet attrs) {
        this(context, attrs, R.attr.seekBarPreferenceStyle);
    }

    public SeekBarPreference(Context context, AttributeSet attrs, int defStyleAttr) {
        this(context, attrs, defStyleAttr, 16);
    }

    public SeekBarPreference(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
       super(context, attrs, defStyleAttr);
        // max starts at 0, so this always changes it and calls notifyChanged().
        setMax(40);
        setLayoutResource(R.layout.preference_seekbar_layout);
    }

    @Override
    public Object onGetDefaultValue(TypedArray a, int index) {
        // An attribute with no value falls back to 16.
        return a.getInt(index, 16);
    }

    @Override
    public void onSetInitialValue(boolean restoreValue, Object defaultValue) {
        // When restoring, the current value (0 before any set) is the fallback if nothing was
        // persisted; the result is clamped, so 0 becomes 8.
        setValue(restoreValue ? getPersistedInt(value) : (Integer) defaultValue);
    }

    public final void setValueAndNotify(int value, boolean notify) {
        // clamp value to max
        if (value > max) {
            value = max;
        }
        // the smallest allowed value is 8
        if (value < 8) {
            value = 8;
        }
        // Example with max 40: 50 becomes 40 and 3 becomes 8; an unchanged value is neither
        // persisted nor notified.
        if (value != this.value) {
            this.value = value;
            if (summaryView != null) {
                summaryView.setText(String.format(Locale.US, "%d", value));
            }
            // persistInt stores the value only when the preference is persistent.
            persistInt(value);
            if (notify) {
                // setValue passes true; handleSeekBarChange passes false because the bar already
                // shows the new position.
                notifyChanged();
            }
        }
    }

    public void setMax(int max) {
        if (max != this.max) {
            this.max = max;
            notifyChanged();
        }
    }

    public void setValue(int value) {
        setValueAndNotify(value, true);
    }

    @Override
    public void onBindViewHolder(PreferenceViewHolder holder) {
        super.onBindViewHolder(holder);

        TextView titleView = (TextView) holder.findViewById(R.id.seekbar_title);
        // Kept in a field so later value changes can update the text without rebinding; it is null
        // when the layout has no view with that id.
        summaryView = (TextView) holder.findViewById(R.id.seekbar_summary);

        if (titleView != null) {
            titleView.setText(R.string.choose_font_size);
        }
        if (summaryView != null) {
            summaryView.setText(String.format(Locale.US, "%d", value));
        }
        SeekBar seekBar = (SeekBar) holder.findViewById(R.id.seekbar);
        seekBar.setOnSeekBarChangeListener(this);
        // Max is set before progress because SeekBar clamps progress to its current max.
        seekBar.setMax(max);
        seekBar.setProgress(value);
        seekBar.setEnabled(isEnabled());
    }

    @Override
    public Parcelable onSaveInstanceState() {
        final Parcelable superState = super.onSaveInstanceState();
        // A persistent preference gets its value back from storage, so only the parent state is
        // saved.
        if (isPersistent()) {
            return superState;
        }

        final SeekBarPreference.SavedState myState = new SeekBarPreference.SavedState(superState);
        myState.value = this.value;
        myState.max = this.max;
        return myState;
    }

    @Override
    public void onRestoreInstanceState(Parcelable state) {
        // restore instance state
        if (!state.getClass().equals(SeekBarPreference.SavedState.class)) {
            // Any other state class, such as the parent's own, is passed up unchanged.
            super.onRestoreInstanceState(state);
            return;
        }

        SeekBarPreference.SavedState myState = (SeekBarPreference.SavedState) state;
        super.onRestoreInstanceState(myState.getSuperState());
        this.value = myState.value;
        this.max = myState.max;
        // notifyChanged rebinds the view so the bar and summary show the restored numbers.
        notifyChanged();
    }

    public void handleSeekBarChange(SeekBar seekBar) {
        // When callChangeListener(progress) returns false, the bar and summary go back to the
        // stored value. A bar below 8 offers 8 and is then moved to the kept value.
        int progress = Math.max(8, seekBar.getProgress());
        // Example: with value 16, a bar dropped to 5 gives progress 8, and if the listener
        // accepts, 8 is stored.
        if (progress != value) {
            if (callChangeListener(Integer.valueOf(progress))) {
                setValueAndNotify(progress, false);
            } else {
                seekBar.setProgress(value);
                if (summaryView != null) {
                    summaryView.setText(String.format(Locale.US, "%d", value));
                }
            }
        }
        // Always snaps the bar to the kept value, which lifts a bar below 8 up to 8.
        seekBar.setProgress(value);
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Touch drags set tracking and are applied in onStopTrackingTouch; other user changes,
        // such as keys, are applied here.
        if (fromUser && !tracking) {
            // not tracking touches, so apply the change right away
            handleSeekBarChange(seekBar);
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        tracking = true;
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        tracking = false;
        // A drag that ends at the stored value changes nothing.
        if (seekBar.getProgress() != value) {
            handleSeekBarChange(seekBar);
        }
    }

    public static class SavedState extends Preference.BaseSavedState {
        public int value;
        public int max;

        public SavedState(Parcel source) {
            // Reads after the parent state, in the order writeToParcel writes: value, then max.
            super(source);

            // restore value and max
            value = source.readInt();
            max = source.readInt();
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            super.writeToParcel(dest, flags);

            // save value and max
            dest.writeInt(value);
            dest.writeInt(max);
        }

        public SavedState(Parcelable superState) {
            super(superState);
        }

        public static final Parcelable.Creator<SeekBarPreference.SavedState> CREATOR = new Creator<SeekBarPreference.SavedState>() {
            @Override
            public SeekBarPreference.SavedState createFromParcel(Parcel parcel) {
                return new SeekBarPreference.SavedState(parcel);
            }

            @Override
            public SeekBarPreference.SavedState[] newArray(int i) {
                return new SeekBarPreference.SavedState[i];
            }
        };
    }
}
