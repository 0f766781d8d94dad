/*
 * Edits the value of one CustomDataField. Every keystroke is written straight into the native
 * field, so validate can check it live and enable or disable OK. OK keeps the typed text and
 * Cancel restores the value captured at construction; both then notify the adapter, which redraws
 * the list and rechecks the OK state in CustomDataDialog.
 */
package com.garteren.navigation.segin.addons.arrivalboard;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import com.garteren.navigation.app.SimpleTextWatcher;
import com.garteren.navigator.app.R;

public class CustomDataFieldEditDialog extends AlertDialog {

    private final CustomDataField data;

    private Context context;
    private EditText valueEditText;
    private String oldValue;

    public CustomDataFieldEditDialog(final Context context, final CustomDataField data, final CustomDataAdapter adapter) {
        super(context);
        this.context = context;
        this.data = data;
        // Captured before any edit, because the text watcher overwrites the field while the user
        // types; Cancel needs this copy to restore it.
        this.oldValue = data.getValue();

        View view = getLayoutInflater().inflate(R.layout.validated_edit_dialog, (ViewGroup) getCurrentFocus());

        setCanceledOnTouchOutside(false);
        setCancelable(false);
        setTitle(data.getName());
        setView(view);

        this.setButton(DialogInterface.BUTTON_POSITIVE, getContext().getResources().getString(R.string.general_ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Writes the final text again and notifies, so the list shows the new value and
                // the parent dialog revalidates.
                data.setValue(valueEditText.getText().toString());
                adapter.notifyDataSetChanged();
            }
        });
        this.setButton(DialogInterface.BUTTON_NEGATIVE, getContext().getResources().getString(R.string.general_cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Restores the value held before editing, undoing the writes made on each
                // keystroke.
                data.setValue(oldValue);
                adapter.notifyDataSetChanged();
            }
        });

        valueEditText = (EditText) view.findViewById(R.id.value);
        // The current value is filled in before the watcher is attached, so loading it does not
        // trigger a write or a validation.
        valueEditText.setText(data.getValue());
        valueEditText.addTextChangedListener(new SimpleTextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                data.setValue(s.toString());
                if (data.validate()) {
                    setPositiveButtonEnabled(true);
                } else {
                    setPositiveButtonEnabled(false);
                }
            }
        });

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Buttons exist only after super.onCreate, so the initial OK state for the loaded value is
        // set here.
        if (data.validate()) {
            setPositiveButtonEnabled(true);
        } else {
            setPositiveButtonEnabled(false);
        }
    }


    void setPositiveButtonEnabled(boolean enabled) {
        Button positiveButton = this.getButton(DialogInterface.BUTTON_POSITIVE);
        positiveButton.setEnabled(enabled);
        if (enabled) {
            positiveButton.setTextColor(context.getResources().getColor(R.color.accent_material_light));
        }else{
            positiveButton.setTextColor(context.getResources().getColor(R.color.bright_foreground_disabled_material_light));
        }
    }
}
