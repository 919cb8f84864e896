/*
 * Shows a fixed menu of event kinds plus two filter spinners, and passes the user's choices to the
 * hosting activity through Callbacks. A tap on a menu row sends that row's position as the mode
 * for a new event. A change in either spinner sends the current selections of both spinners as the
 * type and when filters.
 */
package com.telvabex.vahs.calfbook.activity;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Spinner;

import com.telvabex.vahs.calfbook.R;

public class EventMenuFragment extends ListFragment implements AdapterView.OnItemSelectedListener {

	/**
	 * Set in onAttach and never reset, so callbacks may still reach the activity after detach.
	 */
	private Callbacks mCallbacks;
	private Spinner mTypeSpinner;
	private Spinner mWhenSpinner;

	public interface Callbacks {

		public void onNewEventSelected(int mode);
		public void onEventCriteriaChanged(int type, int when);
	}

	// Called once the fragment is associated with its activity.
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);

		if (!(activity instanceof Callbacks)) {
			// The host must implement Callbacks, or attaching fails at once instead of on the
			// first click.
			throw new IllegalStateException("Activity must implement fragment's callbacks.");
		}
		mCallbacks = (Callbacks) activity;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_event_menu, container, false);
		return view;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		mTypeSpinner = (Spinner) view.findViewById(R.id.typeField);
		mWhenSpinner = (Spinner) view.findViewById(R.id.whenField);
		// The when spinner starts at position 1 and is set before the listeners are registered.
		mWhenSpinner.setSelection(1);
		mTypeSpinner.setOnItemSelectedListener(this);
		mWhenSpinner.setOnItemSelectedListener(this);
		// Row positions run 0 to 5 in this order and are passed as the mode, so reordering this
		// array changes which event each row starts.
		String[] values = new String[] {"Treatment", "Vaccination", "Weaning", "Preg Test", "Death", "Sale"};
		setListAdapter(new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_1, android.R.id.text1,
				values));
	}

	// Called when a list item is selected.
	@Override
	public void onListItemClick(ListView listView, View view, int position, long id) {
		mCallbacks.onNewEventSelected(position);
	}

	@Override
	public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
		// Both spinners are read whichever one fired, so the callback always gets a full,
		// consistent pair of positions.
		mCallbacks.onEventCriteriaChanged(mTypeSpinner.getSelectedItemPosition(), mWhenSpinner.getSelectedItemPosition());
	}

	@Override
	public void onNothingSelected(AdapterView<?> adapterView) {}
}
