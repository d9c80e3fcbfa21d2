/*
 * A dialog without a title shows the phrase in an editable field and reports each button tap to
 * the listener as a type code plus the field's current text. Save (type 1) also closes the dialog,
 * Expand (type 2) leaves it open, and any other tap only closes it.
 */
package com.velvonia.app.phrasebooklib.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;
import android.widget.EditText;

import com.velvonia.app.phrasebooklib.R;

/**
 * Lets the user edit a phrase: Save reports type 1 and Expand type 2 with the edited text, Cancel
 * closes.
 */
public class EditDialog extends Dialog implements View.OnClickListener {

    public interface OnEditDialogClickListener {
        void onEditDialogClickListener(int clickedType, String msg);
    }

    private final EditText mEditText;
    private final OnEditDialogClickListener mListener;

    public EditDialog(Context context, String phrase, boolean isFavorite, OnEditDialogClickListener listener) {
        super(context);
        mListener = listener;
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_edit);

        mEditText = (EditText) findViewById(R.id.edit_text);
        mEditText.setText(phrase);
        findViewById(R.id.positiveButton).setOnClickListener(this);
        findViewById(R.id.btn_expand).setOnClickListener(this);
        findViewById(R.id.negativeButton).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // The text is read before the id is checked, so both reported types carry what the user
        // typed rather than the phrase passed in.
        String text = mEditText.getText().toString();
        int id = v.getId();
        if (id == R.id.positiveButton) {
            mListener.onEditDialogClickListener(1, text);
            dismiss();
        } else if (id == R.id.btn_expand) {
            // No dismiss here, so the dialog is still open after the listener reacts.
            mListener.onEditDialogClickListener(2, text);
        } else {
            dismiss();
        }
    }
}
