/*
 * An editable identifier row made of a type label, a text field and a remove icon, implementing
 * IdentifierField. The remove icon takes the row out of its parent unless the
 * OnBeforeRemoveListener returns false. The typed text and focus are kept across saved instance
 * state.
 */
package com.telvabex.vahs.calfbook.widget;

import android.content.Context;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.telvabex.vahs.calfbook.R;

public class StringIdentifierField extends LinearLayout implements IdentifierField {

    private TextView mType;
    private EditText mIdentifier;
    private ImageView mRemove;

    private OnBeforeRemoveListener mOnRemoveListener;

    public StringIdentifierField(String type, Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        LayoutInflater layoutInflater = LayoutInflater.from(context);
        layoutInflater.inflate(R.layout.widget_string_identification_field, this);

        // Children are taken by position inside the layout's root LinearLayout: label, text field,
        // remove icon; reordering the layout breaks these casts.
        LinearLayout linearLayout = (LinearLayout) getChildAt(0);

        mType = (TextView) linearLayout.getChildAt(0);
        mIdentifier = (EditText) linearLayout.getChildAt(1);
        mRemove = (ImageView) linearLayout.getChildAt(2);

        mRemove.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // With no listener set, the row is removed at once.
                if(mOnRemoveListener == null || mOnRemoveListener.onBeforeRemove()) {
                    ((ViewGroup) getParent()).removeView(StringIdentifierField.this);
                }
            }
        });

        mType.setText(type);

    }

    public StringIdentifierField(String type, Context context, AttributeSet attrs) {
        this(type, context, attrs, 0);
    }

    public StringIdentifierField(String type, Context context) {
        this(type, context, null);
    }

    @Override
    protected Parcelable onSaveInstanceState() {
        Bundle bundle = new Bundle();
        // The superclass state is nested under "instanceState" so onRestoreInstanceState can
        // unwrap it and pass it back.
        bundle.putParcelable("instanceState", super.onSaveInstanceState());
        bundle.putString("currentEdit", mIdentifier.getText().toString());
        bundle.putBoolean("isFocused", mIdentifier.hasFocus());
        return bundle;
    }

    @Override
    protected void onRestoreInstanceState(Parcelable state) {
        if (state instanceof Bundle) {
            Bundle bundle = (Bundle) state;

            mIdentifier.setText(bundle.getString("currentEdit"));

            if(bundle.getBoolean("isFocused"))
                mIdentifier.requestFocus();

            super.onRestoreInstanceState(bundle.getParcelable("instanceState"));
            return;
        }
        super.onRestoreInstanceState(state);
    }

    public void setIdentifier(String identifier) {
        mIdentifier.setText(identifier);
    }

    /**
     * Surrounding spaces are trimmed and blank text gives null, e.g. " AB12 " gives "AB12" and "
     * " gives null.
     */
    public String getIdentifier() {
        String identifier = mIdentifier.getText().toString().trim();
        if(identifier.isEmpty())
            identifier = null;
        return identifier;

    }

    public void setOnBeforeRemoveListener(OnBeforeRemoveListener listener) {
        mOnRemoveListener = listener;
    }




}
