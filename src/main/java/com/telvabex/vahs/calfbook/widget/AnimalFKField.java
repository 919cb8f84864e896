/*
 * A row widget that shows a label for an identifier type, a button holding the linked animal's
 * identifier, and a remove icon. Tapping the button asks the registered listener to find an animal
 * of that type. Tapping the icon removes the row from its parent unless a before-remove listener
 * returns false.
 */
package com.telvabex.vahs.calfbook.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.telvabex.vahs.calfbook.DropDownMapping.ID_TYPE;
import com.telvabex.vahs.calfbook.R;

public class AnimalFKField extends LinearLayout implements IdentifierField {

    private TextView mLabel;
    private Button mAnimal;
    private ImageView mRemove;

    private OnFindAnimalRequestedListener mOnFindAnimalRequestedListener;
    private OnBeforeRemoveListener mOnRemoveListener;

    public AnimalFKField(final ID_TYPE type, Context context) {
        this(type, context, null);
    }

    public AnimalFKField(final ID_TYPE type, Context context, AttributeSet attrs) {
        this(type, context, attrs, 0);
    }

    public AnimalFKField(final ID_TYPE type, Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        LayoutInflater inflater = LayoutInflater.from(context);
        inflater.inflate(R.layout.widget_animal_fk_field, this);
        // Relies on the inflated layout's first child being a LinearLayout whose children are, in
        // order, the label, the button and the remove icon; reordering the layout breaks these
        // casts.
        LinearLayout layout = (LinearLayout)this.getChildAt(0);
        mLabel = (TextView)layout.getChildAt(0);
        mAnimal = (Button)layout.getChildAt(1);
        mRemove = (ImageView)layout.getChildAt(2);

        mLabel.setText(type.getLabel());

        mAnimal.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // With no listener set, a tap does nothing.
                if (mOnFindAnimalRequestedListener != null) {
                    mOnFindAnimalRequestedListener.onFindAnimalRequested(type);
                }
            }
        });

        mRemove.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The row removes itself from its parent, which must be a ViewGroup; a set
                // listener can stop this by returning false.
                if (mOnRemoveListener == null || mOnRemoveListener.onBeforeRemove()) {
                    ((ViewGroup)getParent()).removeView(AnimalFKField.this);
                }
            }
        });
    }

    public void setOnFindAnimalRequestedListener(OnFindAnimalRequestedListener listener) {
        mOnFindAnimalRequestedListener = listener;
    }

    @Override
    public void setIdentifier(String identifier) {
        // The identifier lives only as the button's text, so getIdentifier returns whatever is
        // shown there.
        mAnimal.setText(identifier);
    }

    @Override
    public String getIdentifier() {
        return mAnimal.getText().toString();
    }

    public ImageView getRemoveIcon() {
        return mRemove;
    }

    @Override
    public void setOnBeforeRemoveListener(OnBeforeRemoveListener listener) {
        mOnRemoveListener = listener;
    }

    public interface OnFindAnimalRequestedListener {
        void onFindAnimalRequested(ID_TYPE type);
    }
}
