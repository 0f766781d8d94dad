/*
 * Shows a NumberPicker in a dialog and keeps an int value clamped between a minimum and a maximum,
 * persisting and notifying only when the clamped value actually changes. The starting value is
 * read from the kernel's mobile data service rather than from storage. Each time the dialog opens,
 * the picker is bound to the current minimum, maximum and value, and a positive close passes the
 * picked number through the change listener and then setValue. The minimum, maximum and value
 * survive instance-state saving through SavedState.
 */
package com.garteren.navigation.segin.preferences;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Parcel;
import android.os.Parcelable;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.garteren.navigation.segin.Kernel;
import com.garteren.navigator.app.R;

/**
 * Custom preference to display a numberpicker in a dialog.
 */
public class NumberPickerPreference extends DialogPreference
{

    private static final int DEFAULT_MIN_VALUE = 1;
    private static final int DEFAULT_MAX_VALUE = 31;
    private static final int DEFAULT_VALUE = 1;

    /**
     * mValue starts at 0 and stays inside the range once setValue has run.
     */
    private int mMinValue, mMaxValue, mValue;

    private NumberPicker mNumberPicker;

    public NumberPickerPreference(final Context context)
    {
        this(context, null);
    }

    public NumberPickerPreference(final Context context, final AttributeSet attrs)
    {
        super(context, attrs);
        // The call order sets the starting value: with mValue 0 and mMaxValue still 0,
        // setMinValue(1) clamps the value to 1 and persists it, and setMaxValue(31) then leaves 1
        // unchanged.
        setMinValue(DEFAULT_MIN_VALUE);
        setMaxValue(DEFAULT_MAX_VALUE);
        setDialogLayoutResource(R.layout.number_picker_preference);
        setPositiveButtonText(android.R.string.ok);
        setNegativeButtonText(android.R.string.cancel);
        setDialogIcon(null);
    }

    @Override
    protected void onSetInitialValue(final boolean restore, final Object defaultValue)
    {
        // The value always comes from the mobile data service; restore flag and default value are ignored.
        setValue(Kernel.getInstance().getMobileDataService().getCurrentIntervalStartDay());
    }

    @Override
    protected Object onGetDefaultValue(final TypedArray a, final int index)
    {
        return a.getInt(index, DEFAULT_VALUE);
    }

    @Override
    protected void onBindDialogView(final View view)
    {
        super.onBindDialogView(view);

        final TextView message = (TextView) view.findViewById(R.id.text_dialog_message);
        message.setText(getDialogMessage());

        // The picker reference is kept for onDialogClosed, which reads it after this bind.
        mNumberPicker = (NumberPicker) view.findViewById(R.id.number_picker);
        mNumberPicker.setMinValue(mMinValue);
        mNumberPicker.setMaxValue(mMaxValue);
        mNumberPicker.setValue(mValue);
    }

    public int getMinValue()
    {
        return mMinValue;
    }

    public void setMinValue(final int minValue)
    {
        mMinValue = minValue;
        // Pulls the value up to a raised minimum, e.g. value 3 with a new minimum of 5 becomes 5.
        setValue(Math.max(mValue, mMinValue));
    }

    public int getMaxValue()
    {
        return mMaxValue;
    }

    public void setMaxValue(final int maxValue)
    {
        mMaxValue = maxValue;
        setValue(Math.min(mValue, mMaxValue));
    }

    public int getValue()
    {
        return mValue;
    }

    public void setValue(final int value)
    {
        // The minimum is applied last, so it wins if it exceeds the maximum; e.g. 40 in the range
        // 1..31 becomes 31.
        final int internalValue = Math.max(Math.min(value, mMaxValue), mMinValue);
        if (internalValue != mValue)
        {
            mValue = internalValue;
            persistInt(internalValue);
            notifyChanged();
        }
    }

    @Override
    protected void onDialogClosed(final boolean positiveResult)
    {
        super.onDialogClosed(positiveResult);
        if (positiveResult)
        {
            final int value = mNumberPicker.getValue();
            // If the listener returns false the pick is discarded; an accepted pick is still
            // clamped by setValue.
            if (callChangeListener(value))
            {
                setValue(value);
            }
        }
    }

    @Override
    protected Parcelable onSaveInstanceState()
    {
        final Parcelable superState = super.onSaveInstanceState();
        final SavedState myState = new SavedState(superState);
        myState.minValue = getMinValue();
        myState.maxValue = getMaxValue();
        myState.value = getValue();
        return myState;
    }

    @Override
    protected void onRestoreInstanceState(final Parcelable state)
    {
        // Only an exact SavedState instance is unpacked; any other state goes to the superclass
        // unchanged.
        if (state == null || !state.getClass().equals(SavedState.class))
        {
            // Didn't save state for us in onSaveInstanceState.
            super.onRestoreInstanceState(state);
            return;
        }
        final SavedState myState = (SavedState) state;
        // The bounds are restored before the value so that setValue clamps against the restored
        // range, not the current one.
        setMinValue(myState.minValue);
        setMaxValue(myState.maxValue);
        setValue(myState.value);
        super.onRestoreInstanceState(myState.getSuperState());
    }

    private static class SavedState extends BaseSavedState
    {
        int minValue, maxValue, value;

        /**
         * Reads in the same order that writeToParcel writes: minimum, maximum, value.
         */
        public SavedState(final Parcel source)
        {
            super(source);
            minValue = source.readInt();
            maxValue = source.readInt();
            value = source.readInt();
        }

        @Override
        public void writeToParcel(final Parcel dest, final int flags)
        {
            super.writeToParcel(dest, flags);
            dest.writeInt(minValue);
            dest.writeInt(maxValue);
            dest.writeInt(value);
        }

        public SavedState(final Parcelable superState)
        {
            super(superState);
        }

        /**
         * Used by the platform to rebuild the state from a Parcel.
         */
        public static final Parcelable.Creator<SavedState> CREATOR = new Parcelable.Creator<SavedState>()
        {
            @Override
            public SavedState createFromParcel(final Parcel source)
            {
                return new SavedState(source);
            }

            @Override
            public SavedState[] newArray(final int size)
            {
                return new SavedState[size];
            }
        };
    }

}
