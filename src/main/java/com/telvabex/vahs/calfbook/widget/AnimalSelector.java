/*
 * Shows one animal's details in a compound view inflated into itself, or a single text line when
 * no animal or a whole group is shown. updateAnimal switches between the empty text and the detail
 * panel. It fills each detail field from the animal, its group, herd, location, subgroups, dam and
 * notes. setGroupAnimalCount and setEmptyText only touch the empty text. The child views are
 * looked up once in the constructor and reused on each update.
 */
package com.telvabex.vahs.calfbook.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.telvabex.vahs.calfbook.CalfBookHelper;
import com.telvabex.vahs.calfbook.R;
import com.telvabex.vahs.calfbook.db.Animal;
import com.telvabex.vahs.calfbook.db.AnimalSubgroup;
import com.telvabex.vahs.calfbook.db.Note;

public class AnimalSelector extends LinearLayout{

    private TextView mEmptyView;
    private View mAnimalView;
    private TextView mDangleTag;
    private TextView mCciaTag;
    private TextView mGender;
    private TextView mAge;
    private TextView mGroup;
    private TextView mHerd;
    private TextView mLocation;
    private TextView mSubgroup;
    private TextView mDamText;
    private TextView mAlerts;

    public AnimalSelector(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        LayoutInflater inflater = LayoutInflater.from(context);
        // Inflating with this as the root attaches the layout directly, so the findViewById
        // lookups below search the newly added children.
        View view = inflater.inflate(R.layout.widget_animal_selector, this);
        mEmptyView = (TextView) view.findViewById(R.id.emptyView);
        mAnimalView = view.findViewById(R.id.animalView);
        mDangleTag = (TextView) view.findViewById(R.id.dangleTag);
        mCciaTag = (TextView) view.findViewById(R.id.cciaTag);
        mGender = (TextView) view.findViewById(R.id.gender);
        mAge = (TextView) view.findViewById(R.id.age);
        mGroup = (TextView) view.findViewById(R.id.group);
        mHerd = (TextView) view.findViewById(R.id.herdText);
        mLocation = (TextView) view.findViewById(R.id.locationText);
        mSubgroup = (TextView) view.findViewById(R.id.subgroupText);
        mDamText = (TextView) view.findViewById(R.id.damText);
        mAlerts = (TextView) view.findViewById(R.id.alerts);
    }

    public AnimalSelector(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AnimalSelector(Context context) {
        this(context, null);
    }

    public void setEmptyText(String emptyText) {
        mEmptyView.setText(emptyText);
    }

    /**
     * Replaces the detail panel with a count line, e.g. 12 gives "12 animals selected"; a later
     * updateAnimal call with a non-null animal switches back.
     */
    public void setGroupAnimalCount(int count) {
        mEmptyView.setVisibility(VISIBLE);
        mAnimalView.setVisibility(GONE);
        setEmptyText(count + " animals selected");
    }

    public void updateAnimal(Animal animal) {
        // Exactly one of the two panels ends up visible; a null animal leaves the hidden detail
        // fields holding whatever the previous animal set.
        mEmptyView.setVisibility(animal == null ? VISIBLE : GONE);
        mAnimalView.setVisibility(animal == null ? GONE : VISIBLE);

        if(animal != null) {
            mDangleTag.setText(animal.getDangleTag());
            mCciaTag.setText(animal.getCciaTag() != null ? animal.getCciaTag() : "No CCIA");
            mGender.setText(animal.getGender());
            // Age is the month count from CalfBookHelper followed by " months"; a missing birth
            // date shows "Unknown Age" instead.
            if(animal.getBirthDate() != null)
                mAge.setText(CalfBookHelper.computeAgeInMonths(animal.getBirthDate()) + " months");
            else
                mAge.setText("Unknown Age");

            mGroup.setText(animal.getGroup().getName());

            // Subgroup names are joined with ", " only between entries, e.g. subgroups A and B
            // give "A, B"; with none the line is hidden.
            StringBuilder strB = new StringBuilder();
            for(AnimalSubgroup animalSubgroup : animal.getSubgroups()) {
                if(strB.length() > 0)
                    strB.append(", ");
                strB.append(animalSubgroup.getSubgroup().getName());
            }


            if(strB.length() > 0) {
                mSubgroup.setText(strB.toString());
                mSubgroup.setVisibility(VISIBLE);
            } else {
                mSubgroup.setVisibility(GONE);
            }
            mHerd.setText("Herd " + animal.getHerd().getName());
            mLocation.setText("Location " + animal.getLocation().getName());


            Animal dam = animal.getDam();

            // The dam line adds the dam's CCIA tag after its dangle tag only when the dam has one;
            // without a dam the line is hidden.
            if(dam != null) {
                String damText = "Dam: " + dam.getDangleTag();
                if(dam.getCciaTag() != null)
                    damText += " " + dam.getCciaTag();

                mDamText.setText(damText);
                mDamText.setVisibility(VISIBLE);
            } else {
                mDamText.setVisibility(GONE);
            }

            // Each note not marked deleted becomes one line of "date type: message", with the date
            // formatted for this view's context. Deleted notes are skipped, and the alerts text is
            // hidden when no line remains.
            strB = new StringBuilder();
            for(Note note : animal.getNotes()) {
                if(!note.isDeleted()) {
                    if(strB.length() > 0)
                        strB.append("\n");
                    strB.append(CalfBookHelper.formatDate(note.getDate(), getContext())).append(" ")
                            .append(note.getType()).append(": ").append(note.getMessage());
                }
            }

            mAlerts.setVisibility(strB.length() == 0 ? GONE : VISIBLE);
            mAlerts.setText(strB);

        }



    }


}
