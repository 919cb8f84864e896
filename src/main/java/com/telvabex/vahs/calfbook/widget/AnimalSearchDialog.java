/*
 * Lets the user find an animal by the start of its dangle or CCIA tag and pick it, or go on to add
 * a new one. Each change to the query text reruns a raw SQL query and swaps the cursor behind the
 * result list. Picking a row or cancelling is reported to the host activity through
 * OnFragmentInteractionListener. Adding starts AnimalEntryActivity for a result, in a mode chosen
 * directly, through AddModeDialog, or from the last choice kept in the activity's preferences. The
 * database helper is fetched on first use and released in onDestroy.
 */
package com.telvabex.vahs.calfbook.widget;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.telvabex.vahs.calfbook.CalfBookHelper;
import com.telvabex.vahs.calfbook.DropDownMapping.ID_TYPE;
import com.telvabex.vahs.calfbook.R;
import com.telvabex.vahs.calfbook.activity.AnimalEntryActivity;
import com.telvabex.vahs.calfbook.db.CalfBookSQLiteHelper;
import com.telvabex.vahs.calfbook.db.Management;
import com.j256.ormlite.android.apptools.OpenHelperManager;

public class AnimalSearchDialog extends DialogFragment implements SearchView.OnQueryTextListener {

    /**
     * Bundle keys for the options that newInstance passes to onCreate.
     */
    private static final String ARG_SEARCH_CURRENT = "param1";
    private static final String ARG_SEARCH_FEMALES = "param2";
    private static final String ARG_SEARCH_ID_TYPE = "param3";

    private OnFragmentInteractionListener mActivityListener;

    private boolean mSearchCurrentOnly = false;
    private boolean mSearchFemalesOnly = false;
    private ID_TYPE mType = null;

    private SearchView mSearchField;
    private Button mAddButton;
    private Button mAddPrevButton;
    private ListView mResultListView;
    private SimpleCursorAdapter mAdapter;
    private TextView mEmptyText;

    /**
     * Last add mode chosen in AddModeDialog, or -1 when none is stored; 0, 1 and 2 match its calf,
     * breeding and feeder entries.
     */
    private int mAddMode = -1;

    private volatile CalfBookSQLiteHelper mHelper;

    public AnimalSearchDialog() { }

    /**
     * The type is stored by its short id and only when present, so onCreate leaves mType null when
     * no key exists.
     */
    public static AnimalSearchDialog newInstance(boolean currentOnly, boolean femalesOnly, ID_TYPE type) {
        AnimalSearchDialog dialog = new AnimalSearchDialog();
        Bundle args = new Bundle();
        args.putBoolean(ARG_SEARCH_CURRENT, currentOnly);
        args.putBoolean(ARG_SEARCH_FEMALES, femalesOnly);
        if (type != null) {
            args.putShort(ARG_SEARCH_ID_TYPE, type.getId());
        }
        dialog.setArguments(args);

        return dialog;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // The host activity must implement the listener; any other activity fails here with a
            // ClassCastException naming it.
            mActivityListener = (OnFragmentInteractionListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mActivityListener = null;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mSearchCurrentOnly = getArguments().getBoolean(ARG_SEARCH_CURRENT);
            mSearchFemalesOnly = getArguments().getBoolean(ARG_SEARCH_FEMALES);
            if (getArguments().containsKey(ARG_SEARCH_ID_TYPE)) {
                mType = ID_TYPE.valueOf(getArguments().getShort(ARG_SEARCH_ID_TYPE));
            }
        }

        // Read from the activity's own preferences, the same store AddModeDialog writes, so the
        // choice carries over to later searches from that activity.
        SharedPreferences prefs = getActivity().getPreferences(Activity.MODE_PRIVATE);
        mAddMode = prefs.getInt("addAnimalMode", -1);

        // Columns and view ids pair by position. The query in onQueryTextChange must supply these
        // columns, plus _id for the adapter and item clicks and status for row colouring.
        String[] from = new String[]{"dangleTag", "cciaTag", "gender", "birthDate", "groupName"};
        int to[] = new int[]{R.id.dangleTag, R.id.cciaTag, R.id.gender, R.id.birthDate, R.id.group};

        // Starts with no cursor; onQueryTextChange supplies one.
        mAdapter = new SimpleCursorAdapter(getActivity(), R.layout.item_animal_list, null, from, to, 0) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View v = super.getView(position, convertView, parent);

                // Rows whose status is Dead get a red background. Other rows are reset to
                // transparent because list rows are reused.
                String status = getCursor().getString(getCursor().getColumnIndex("status"));
                if (status != null && status.equals("Dead")) {
                    v.setBackgroundColor(getResources().getColor(android.R.color.holo_red_light));
                } else {
                    v.setBackgroundColor(Color.TRANSPARENT);
                }

                return v;
            }
        };
        mAdapter.setViewBinder(new SimpleCursorAdapter.ViewBinder() {
            @Override
            public boolean setViewValue(View view, Cursor cursor, int columnIndex) {
                // Only birthDate is formatted here; returning false leaves every other column to
                // the adapter's default text binding.
                if (cursor.getColumnName(columnIndex).equals("birthDate")) {
                    String dateStr = CalfBookHelper.formatDate(cursor.getString(columnIndex), getActivity());
                    ((TextView)view).setText(dateStr);
                    return true;
                }
                return false;
            }
        });
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        View dialogView = getActivity().getLayoutInflater().inflate(R.layout.dialog_animal_search, null);

        mSearchField = (SearchView)dialogView.findViewById(R.id.searchField);
        mAddButton = (Button)dialogView.findViewById(R.id.addButton);
        mAddPrevButton = (Button)dialogView.findViewById(R.id.addPrevButton);
        mResultListView = (ListView)dialogView.findViewById(R.id.listView);
        mEmptyText = (TextView)dialogView.findViewById(android.R.id.empty);
        mResultListView.setEmptyView(mEmptyText);

        mSearchField.setOnQueryTextListener(this);

        mResultListView.setAdapter(mAdapter);

        mAddButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onAddAnimalClicked();
            }
        });

        // The shortcut to repeat the last add mode is offered only for a plain search: no link
        // type, not limited to females, and a mode already stored.
        if (mType == null && !mSearchFemalesOnly && mAddMode >= 0) {
            mAddPrevButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    triggerAddAnimal(mAddMode);
                }
            });
            // A stored value outside 0 to 2 keeps the button's layout text.
            switch (mAddMode) {
                case 0:
                    mAddPrevButton.setText("+ add calf");
                    break;
                case 1:
                    mAddPrevButton.setText("+ add breeder");
                    break;
                case 2:
                    mAddPrevButton.setText("+ add feeder");
                    break;
            }
        } else {
           mAddPrevButton.setVisibility(View.GONE);
        }

        mResultListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The item is the adapter's cursor moved to the tapped row, so _id is read from it
                // directly.
                Cursor cursor = (Cursor)parent.getItemAtPosition(position);
                long animalId = cursor.getLong(cursor.getColumnIndex("_id"));
                mActivityListener.onAnimalSearchSelected(animalId, mType);
                dismiss();
            }
        });

        // Use the Builder class for convenient dialog construction
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
                .setView(dialogView)
                .setTitle((mType == null ? "Find Animal" : "Link " + mType.getLabel()) + " (select existing or add new)")
                .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        // Cancelling passes mType back, which is null for a plain search.
                        mActivityListener.onAnimalSearchCancelled(mType);
                        dismiss();
                    }
                });

        return builder.create();
    }

    /**
     * Linking a typed animal or searching females only always adds in breeder mode 1. Otherwise
     * the user picks a mode in AddModeDialog, which has this dialog as its target fragment so it
     * can hand the choice back.
     */
    private void onAddAnimalClicked() {
        if (mType != null) {
            triggerAddAnimal(1); // breeder mode
        } else if (mSearchFemalesOnly) {
            triggerAddAnimal(1); // breeder mode (search females only)
        } else {
            // show add mode selection dialog
            DialogFragment dialog = new AddModeDialog();
            dialog.setTargetFragment(this, 0);
            dialog.show(getFragmentManager(), "addAnimalMode");
        }
    }

    /**
     * The add mode selection: a public static class, so the fragment manager can create it again,
     * that reaches the search dialog as its target.
     */
    public static class AddModeDialog extends DialogFragment {
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // Keeps this fragment instance across configuration changes.
            setRetainInstance(true);

            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle("Select add animal mode")
                    .setItems(new String[]{"Calf Entry", "Breeding Animal Entry", "Feeder Animal Entry"}, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            SharedPreferences prefs = getActivity().getPreferences(Activity.MODE_PRIVATE);
                            SharedPreferences.Editor editor = prefs.edit();
                            // The index of the tapped item is stored as the add mode, so the item
                            // order must stay in step with the search dialog's button labels for
                            // modes 0 to 2.
                            editor.putInt("addAnimalMode", which);
                            editor.commit();
                            ((AnimalSearchDialog) getTargetFragment()).triggerAddAnimal(which);
                        }
                    });
            return builder.create();
        }
    }

    /**
     * Dismisses the search, then starts AnimalEntryActivity from the activity, so the result
     * returns to the activity and not to this fragment. The typed query goes along as the dangle
     * tag. A females-only search also presets gender Cow and a group id.
     */
    private void triggerAddAnimal(int mode) {
        Toast.makeText(getActivity(),
                "When you are finished adding this new animal you will be returned to complete the previous screen."
                , Toast.LENGTH_SHORT).show();
        dismiss();

        Intent intent = new Intent(getActivity(), AnimalEntryActivity.class);
        intent.putExtra("for_result", true);
        intent.putExtra("dangle_tag", mSearchField.getQuery().toString());
        intent.putExtra("mode", mode);
        if (mSearchFemalesOnly) {
            intent.putExtra("gender", "Cow");
            // Looks up the local _id of the management row whose server_id is 1; with the runtime
            // exception DAO, a failed lookup surfaces as an unchecked exception.
            long groupId = getHelper().getRuntimeExceptionDao(Management.class).queryRawValue("SELECT _id FROM management WHERE server_id=1");
            intent.putExtra("group_id", Long.valueOf(groupId));
        }
        getActivity().startActivityForResult(intent, AnimalEntryActivity.ACTION_ADD_ANIMAL);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Passing null closes the last query cursor.
        mAdapter.changeCursor(null);

        // Only a helper fetched by getHelper is released, keeping each release paired with one
        // acquire.
        if (mHelper != null) {
            OpenHelperManager.releaseHelper();
            mHelper = null;
        }
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        // Results already follow each keystroke, so submitting only drops focus from the field.
        mSearchField.clearFocus();
        return true;
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        Cursor cursor = null;

        // Empty text gives a null cursor, which empties the list and shows the empty view.
        if (!newText.isEmpty()) {
            // Prefix match: typing AB searches for AB%, matching rows whose dangle or CCIA tag
            // starts with AB.
            String searchValue = newText + "%";
            String sql = "SELECT animal._id, dangleTag, cciaTag, gender, birthDate, g.name groupName, status " +
                    "FROM animal " +
                    "LEFT JOIN management g ON animal.group_id=g._id " +
                    "WHERE animal.deleted=0 AND (dangleTag LIKE ? OR cciaTag LIKE ?)" +
                    (mSearchCurrentOnly ? " AND status='Current'" : "") +
                    (mSearchFemalesOnly ? " AND gender IN ('Heifer','Cow')" : "") +
                    " ORDER BY danglePrefix, dangleNumber, dangleSuffix, dangleTag";
            cursor = getHelper().getReadableDatabase().rawQuery(sql, new String[]{searchValue, searchValue});
        }
        // changeCursor closes the previous cursor, so each query's cursor is released when the
        // next one replaces it.
        mAdapter.changeCursor(cursor);

        return true;
    }

    /**
     * Fetches the shared ORMLite helper on first use only; onDestroy releases it.
     */
    private CalfBookSQLiteHelper getHelper() {
        if (mHelper == null) {
            mHelper = OpenHelperManager.getHelper(getActivity(), CalfBookSQLiteHelper.class);
        }
        return mHelper;
    }

    public interface OnFragmentInteractionListener {
        public void onAnimalSearchSelected(long id, ID_TYPE type);
        public void onAnimalSearchCancelled(ID_TYPE type);
    }

}
