/*
 * Death-event form: a diagnosis spinner, a post-mortem checkbox and a comment. onCreate fills the
 * adapter once with a blank entry followed by undeleted "death" diagnoses ordered by name, and
 * onCreateView attaches that adapter to the spinner. bind copies an Event into the fields; unbind
 * writes them back, marks the event as "death" and sets the animal's status to "Dead", returning a
 * History entry for the status change. Validation adds two checks to those of the base class.
 */
package com.telvabex.vahs.calfbook.activity;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;

import com.telvabex.vahs.calfbook.CalfBookHelper;
import com.telvabex.vahs.calfbook.R;
import com.telvabex.vahs.calfbook.db.Animal;
import com.telvabex.vahs.calfbook.db.Diagnosis;
import com.telvabex.vahs.calfbook.db.Event;
import com.telvabex.vahs.calfbook.db.History;
import com.j256.ormlite.dao.RuntimeExceptionDao;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class EventDeathFragment extends EventDetailFragment {
	
	private Spinner mDiagnosisSpinner;
	private CheckBox mPMPerformed;
	private EditText mComment;
	
	private ArrayAdapter<Diagnosis> mDiagnosisAdapter;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setHasOptionsMenu(true);
		
		RuntimeExceptionDao<Diagnosis, Long> deathDao = mActivityListener.getDbHelper().getCachedDao(Diagnosis.class);
		
		mDiagnosisAdapter = new ArrayAdapter<Diagnosis>(getActivity(), R.layout.item_simple_spinner);
		mDiagnosisAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		// The blank Diagnosis comes first, so the spinner has an empty choice ahead of the named
		// ones.
		mDiagnosisAdapter.add(new Diagnosis(""));
		try {
			// Only diagnoses of type "death" that are not deleted are listed. A SQLException from
			// the query builder is rethrown unchecked.
			mDiagnosisAdapter.addAll(deathDao.queryBuilder().orderBy("name", true).where().eq("type", "death").and().eq("deleted", false).query());
		} catch (SQLException e) {
			throw new RuntimeException(e);
		}
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_event_death, container, false);
		
		mDiagnosisSpinner = (Spinner) view.findViewById(R.id.diagnosisField);
		mPMPerformed = (CheckBox) view.findViewById(R.id.postMortemField);
		mComment = (EditText) view.findViewById(R.id.commentField);
		
		mDiagnosisSpinner.setTag(R.id.spinnerState, true);
		mDiagnosisSpinner.setAdapter(mDiagnosisAdapter);
		
		return view;
	}
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.event_death, menu);
	}
	
	@Override
	public void bind(Event event) {
		setEventDate(event.getDate());
		
		CalfBookHelper.setSpinnerValue(mDiagnosisSpinner, event.getDiagnosis());
		// getPostMortem may be null, which leaves the box unchecked.
		mPMPerformed.setChecked(event.getPostMortem() != null && event.getPostMortem());
		
		mComment.setText(event.getComment());
	}
	
	@Override
	public List<History> unbind(Event event, Animal animal) {
		List<History> changes = new ArrayList<History>();
		
		event.setDate(getEventDate());
		
		Diagnosis diagnosis = CalfBookHelper.getSpinnerValue(mDiagnosisSpinner);
		
		event.setType("death");
		// The protocol name is copied from the chosen diagnosis, so the blank entry stores an
		// empty name.
		event.setProtocolName(diagnosis.getName());
		event.setDiagnosis(diagnosis);
		event.setPostMortem(mPMPerformed.isChecked());
		event.setComment(mComment.getText().toString());
		
		// A History entry is added only when the status actually changes: an animal with any other
		// status yields one record from that status to "Dead", and an animal already "Dead" yields
		// none.
		if (!animal.getStatus().equals("Dead")) {
			History history = new History("status", animal.getStatus(), "Dead");
			changes.add(history);
			
			animal.setStatus("Dead");
		}
		
		return changes;
	}
	
	@Override
	public List<String> getValidationErrors() {
		List<String> errors = super.getValidationErrors();
		
		Event event = mActivityListener.getEvent();
		// Only unsaved events (null id) are checked, so editing an existing death event of a dead
		// animal still passes.
		if (event.getId() == null) {
			if (event.getAnimal() != null && event.getAnimal().getStatus().equals("Dead")) {
				errors.add("Selected animal is already dead");
			}
		}
		if (CalfBookHelper.<Diagnosis> getSpinnerValue(mDiagnosisSpinner) == null) {
			errors.add("Reason is required");
		}
		
		return errors;
	}
}
