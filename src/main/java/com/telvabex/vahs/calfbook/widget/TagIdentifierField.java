/*
 * Edit widget that shows an identifier as a type label plus prefix, number and suffix boxes, with
 * a remove icon. setIdentifier splits a full identifier across the three boxes, and getIdentifier
 * trims and joins them back together. The per-part getters and setters reach each box on its own,
 * and every getter turns blank text into null. Clicking the remove icon asks the optional
 * before-remove listener, then detaches the widget from its parent. Saved state carries only the
 * number text and its focus.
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

import com.crashlytics.android.Crashlytics;
import com.telvabex.vahs.calfbook.R;

public class TagIdentifierField extends LinearLayout implements IdentifierField {

    private TextView mType;
    private EditText mPrefix;
    private EditText mNumber;
    private EditText mSuffix;
    private ImageView mRemove;
    private OnBeforeRemoveListener mOnRemoveListener;

    public TagIdentifierField(String identifierType, Context context) {
        this(identifierType, context, null);
    }

    public TagIdentifierField(String identifierType, Context context, AttributeSet attrs) {
        this(identifierType, context, attrs, 0);
    }

    public TagIdentifierField(String identifierType, Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        LayoutInflater.from(context).inflate(R.layout.widget_tag_identification_field, this);
        // The children are found by position inside the inflated layout's first child, so
        // reordering that layout breaks these casts.
        LinearLayout view = (LinearLayout) getChildAt(0);
        mType = (TextView) view.getChildAt(0);
        mPrefix = (EditText) view.getChildAt(1);
        mNumber = (EditText) view.getChildAt(2);
        mSuffix = (EditText) view.getChildAt(3);
        mRemove = (ImageView) view.getChildAt(4);

        // onclicklistener
        mRemove.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // With no listener, removal always goes ahead; a listener that returns false keeps
                // the view.
                if (mOnRemoveListener == null || mOnRemoveListener.onBeforeRemove()) {
                    // remove this view
                    ((ViewGroup) getParent()).removeView(TagIdentifierField.this);
                }
            }
        });

        // init
        mType.setText(identifierType);
    }

    @Override
    protected Parcelable onSaveInstanceState() {
        Bundle bundle = new Bundle();
        // The parent's state is wrapped inside the bundle so that onRestoreInstanceState can
        // unwrap it and hand it back to the superclass.
        bundle.putParcelable("instanceState", super.onSaveInstanceState());
        bundle.putString("currentEdit", mNumber.getText().toString());
        bundle.putBoolean("isFocused", mNumber.hasFocus());
        return bundle;
    }

    @Override
    protected void onRestoreInstanceState(Parcelable state) {
        if (state instanceof Bundle) {
            Bundle bundle = (Bundle) state;
            // Only the number box is restored here; the prefix and suffix boxes are not part of
            // this bundle.
            mNumber.setText(bundle.getString("currentEdit"));
            if (bundle.getBoolean("isFocused")) {
                mNumber.requestFocus();
            }
            super.onRestoreInstanceState(bundle.getParcelable("instanceState"));
            return;
        }
        super.onRestoreInstanceState(state);
    }

    @Override
    public void setIdentifier(String identifier) {
        try {
            // Split the identifier into runs of digits and non-digits
            String[] parts = identifier.split("(?<=\\d)(?=\\D)|(?<=\\D)(?=\\d)");

            String prefix = "";
            int numberIndex = -1;
            String number = null;
            String suffix = null;
            // Number
            if (parts[parts.length-1].matches("^[0-9]*$")) {
                numberIndex = parts.length-1;
                number = parts[numberIndex];
                // numberIndex now marks the last part of the prefix, so "AB123" gives prefix AB
                // and number 123.
                numberIndex = parts.length-2;
            } else {
                // The whole trailing non-digit run is kept as the suffix.
                suffix = parts[parts.length-1];
                if (parts.length > 1) {
                    // For "AB12CD34EF" this gives number 34, suffix EF and prefix AB12CD. A single
                    // non-digit run such as "ABC" fills only the suffix.
                    number = parts[parts.length-2];
                    numberIndex = parts.length-3;
                }
            }

            // Prefix
            for (int i=0; i<=numberIndex; i++) {
                prefix += parts[i];
            }

            // Output values
            mPrefix.setText((prefix.isEmpty()) ? null : prefix);
            mNumber.setText(number);
            mSuffix.setText(suffix);
        } catch (Exception e) {
            // Log the error and input directly into the prefix
            Crashlytics.log("Exception trying to parse [" + identifier + "] " + e.getMessage());
            // Any failure, such as a null identifier, puts the raw input into the prefix box.
            mPrefix.setText(identifier);
        }
    }

    @Override
    public String getIdentifier() {
        String value = mPrefix.getText().toString().trim() +
                mNumber.getText().toString().trim() +
                mSuffix.getText().toString().trim();
        // For example, " AB", "12 " and "" join to "AB12", and three blank boxes give null.
        return (value.isEmpty()) ? null : value;
    }

    public void setIdentifierPrefix(String prefix) {
        mPrefix.setText(prefix);
    }

    public String getIdentifierPrefix() {
        String value = mPrefix.getText().toString().trim();
        return (value.isEmpty()) ? null : value;
    }

    public void setIdentifierNumber(String number) {
        mNumber.setText(number);
    }

    public String getIdentifierNumber() {
        String value = mNumber.getText().toString().trim();
        return (value.isEmpty()) ? null : value;
    }

    public void setIdentifierSuffix(String suffix) {
        mSuffix.setText(suffix);
    }

    public String getIdentifierSuffix() {
        String value = mSuffix.getText().toString().trim();
        return (value.isEmpty()) ? null : value;
    }

    @Override
    public void setOnBeforeRemoveListener(OnBeforeRemoveListener listener) {
        mOnRemoveListener = listener;
    }
}
