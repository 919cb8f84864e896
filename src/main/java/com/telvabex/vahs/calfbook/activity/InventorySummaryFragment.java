/*
 * Shows a summary of current animals in one list, with each row giving a total and a per-gender
 * breakdown for a herd, location, animal-type group, subgroup or status. One SQL union builds
 * every row, and its ORDER BY places rows of the same type next to each other. GroupAdapter relies
 * on that order, showing a section heading only where a row's type differs from the row above. The
 * host activity supplies the database helper and receives the filter requests from clicks.
 * onResume reruns the query and swaps the cursor into the adapter, and onDestroy drops it.
 */
package com.telvabex.vahs.calfbook.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.database.CharArrayBuffer;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.support.v4.widget.CursorAdapter;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import com.telvabex.vahs.calfbook.R;
import com.telvabex.vahs.calfbook.db.CalfBookSQLiteHelper;
import com.telvabex.vahs.calfbook.db.Config;

public class InventorySummaryFragment extends ListFragment {

    /**
     * Set in onAttach and cleared in onDetach. onViewCreated, onResume and both click handlers
     * call through it, so they rely on the fragment being attached.
     */
    private OnFragmentInteractionListener mActivityListener;
    /**
     * Created once in onCreate with no cursor. It is given a fresh cursor on each onResume and
     * released in onDestroy.
     */
    private GroupAdapter mAdapter;

    public InventorySummaryFragment() {
        // Required empty public constructor
    }

    /**
     * Interface for communicating with the activity that contains this fragment.
     */
    public interface OnFragmentInteractionListener {
        /**
         * Source of the readable database for the summary query and of the DAO that holds the lock
         * flag.
         */
        CalfBookSQLiteHelper getDbHelper();
        /**
         * Receives the status value from the row's name column, because status rows have no real
         * id.
         */
        void triggerAnimalStatusFilter(String status);
        void triggerAnimalGroupFilter(String type, long id, String name);
    }

    /**
     * Interface for the DB query needed to render the fragment.
     */
    private interface GroupQuery {

        /**
         * Each branch yields the same nine columns, so the union lines up with the indices below.
         * Herd, location and subgroup branches use outer joins, so a group with no current animals
         * still gets a row, and COUNT(a._id) gives it a count of 0. The animal-type branch uses an
         * inner join, so groups with no current animals are left out. The status branch groups
         * every non-deleted animal by status, treating a null status as 'Current', and fixes _id
         * at 0. The subgroup branch adds a._id IS NOT NULL to nulls so that joined rows with no
         * matching current animal are not counted as undetermined.
         */
        String query = "SELECT _id, name, type, count, steers, heifers, bulls, cows, nulls" +
                " FROM (" +
                "   SELECT g._id, g.name, 'By Herd' type, COUNT(a._id) count," +
                "     SUM(CASE WHEN a.gender='Steer' THEN 1 ELSE 0 END) steers," +
                "     SUM(CASE WHEN a.gender='Heifer' THEN 1 ELSE 0 END) heifers," +
                "     SUM(CASE WHEN a.gender='Bull' THEN 1 ELSE 0 END) bulls," +
                "     SUM(CASE WHEN a.gender='Cow' THEN 1 ELSE 0 END) cows," +
                "     SUM(CASE WHEN a.gender='Undetermined' OR a.gender IS NULL THEN 1 ELSE 0 END) nulls" +
                "   FROM management g LEFT JOIN animal a ON a.herd_id=g._id AND a.deleted=0 AND a.status='Current'" +
                "   WHERE g.type='herd' AND g.deleted=0" +
                "   GROUP BY g._id, g.name, g.type UNION" +
                "   SELECT l._id, l.name, 'By Location' type, COUNT(a._id) count," +
                "     SUM(CASE WHEN a.gender='Steer' THEN 1 ELSE 0 END) steers," +
                "     SUM(CASE WHEN a.gender='Heifer' THEN 1 ELSE 0 END) heifers," +
                "     SUM(CASE WHEN a.gender='Bull' THEN 1 ELSE 0 END) bulls," +
                "     SUM(CASE WHEN a.gender='Cow' THEN 1 ELSE 0 END) cows," +
                "     SUM(CASE WHEN a.gender='Undetermined' OR a.gender IS NULL THEN 1 ELSE 0 END) nulls" +
                "   FROM location l LEFT JOIN animal a ON a.location_id=l._id AND a.deleted=0 AND a.status='Current'" +
                "   WHERE l.deleted=0 AND l.type='location'" +
                "   GROUP BY l._id, l.name UNION" +
                "   SELECT g._id, g.name, 'By Animal Type' type, COUNT(a._id) count," +
                "     SUM(CASE WHEN a.gender='Steer' THEN 1 ELSE 0 END) steers," +
                "     SUM(CASE WHEN a.gender='Heifer' THEN 1 ELSE 0 END) heifers," +
                "     SUM(CASE WHEN a.gender='Bull' THEN 1 ELSE 0 END) bulls," +
                "     SUM(CASE WHEN a.gender='Cow' THEN 1 ELSE 0 END) cows," +
                "     SUM(CASE WHEN a.gender='Undetermined' OR a.gender IS NULL THEN 1 ELSE 0 END) nulls" +
                "   FROM management g INNER JOIN animal a ON a.group_id=g._id AND a.deleted=0 AND a.status='Current'" +
                "   WHERE g.type='group' AND g.deleted=0" +
                "   GROUP BY g._id, g.name, g.type UNION" +
                "   SELECT g._id, g.name, 'By Subgroup' type, COUNT(a._id) count," +
                "     SUM(CASE WHEN a.gender='Steer' THEN 1 ELSE 0 END) steers," +
                "     SUM(CASE WHEN a.gender='Heifer' THEN 1 ELSE 0 END) heifers," +
                "     SUM(CASE WHEN a.gender='Bull' THEN 1 ELSE 0 END) bulls," +
                "     SUM(CASE WHEN a.gender='Cow' THEN 1 ELSE 0 END) cows," +
                "     SUM(CASE WHEN a._id IS NOT NULL AND (a.gender='Undetermined' OR a.gender IS NULL) THEN 1 ELSE 0 END) nulls" +
                "   FROM management g LEFT JOIN animalSubgroup ag ON g._id=ag.subgroup_id LEFT JOIN animal a ON ag.animal_id=a._id AND a.deleted=0 AND a.status='Current'" +
                "   WHERE g.type='subgroup' AND g.deleted=0" +
                "   GROUP BY g._id, g.name, g.type UNION" +
                "   SELECT 0 _id, IFNULL(a.status,'Current') name, 'By Status' type, COUNT(a._id) count," +
                "     SUM(CASE WHEN a.gender='Steer' THEN 1 ELSE 0 END) steers," +
                "     SUM(CASE WHEN a.gender='Heifer' THEN 1 ELSE 0 END) heifers," +
                "     SUM(CASE WHEN a.gender='Bull' THEN 1 ELSE 0 END) bulls," +
                "     SUM(CASE WHEN a.gender='Cow' THEN 1 ELSE 0 END) cows," +
                "     SUM(CASE WHEN a.gender='Undetermined' OR a.gender IS NULL THEN 1 ELSE 0 END) nulls" +
                "   FROM animal a" +
                "   WHERE a.deleted=0" +
                "   GROUP BY IFNULL(a.status,'Current')" +
                ") ORDER BY CASE type" +
                " WHEN 'By Status' THEN 0" +
                " WHEN 'By Animal Type' THEN 1" +
                " WHEN 'By Subgroup' THEN 2" +
                " WHEN 'By Location' THEN 3" +
                " WHEN 'By Herd' THEN 4" +
                " END, name";
        /**
         * These indices must follow the column order of the SELECT above. bindView reads columns
         * by these positions rather than by name.
         */
        int ID = 0; // row id of the top level group
        int NAME = 1; // name of the top level group
        int TYPE = 2; // type of the top level group
        int COUNT = 3; // total count of animals in the group
        int STEERS = 4; // count of animals in the group that are steers
        int HEIFERS = 5; // count of animals in the group that are heifers
        int BULLS = 6; // count of animals in the group that are bulls
        int COWS = 7; // count of animals in the group that are cows
        int NULLS = 8; // count of animals in the group that are undetermined gender
    }

    /**
     * Clever trick to get two levels of heterogeneous list view to behave as homogeneous
     * list view with section headings.
     */
    private static class GroupAdapter extends CursorAdapter {

        /**
         * Caches, for each cursor position, whether that row shows a heading, so a row is checked
         * against its neighbour only once. There is one slot per cursor row, every slot starts at
         * STATE_UNKNOWN (0), and the array is rebuilt whenever the cursor changes.
         */
        private int[] mCellStates;
        /**
         * Scratch buffer shared by every row, used only to hold the previous row's type while
         * bindView peeks at it.
         */
        private final CharArrayBuffer mBuffer = new CharArrayBuffer(128);

        /**
         * Must stay 0, because a new int array is filled with zeros and so starts with every
         * position unknown.
         */
        private static final int STATE_UNKNOWN = 0;
        private static final int STATE_SECTIONED_CELL = 1;
        private static final int STATE_REGULAR_CELL = 2;

        public GroupAdapter(Context context, Cursor c, int flags) {
            super(context, c, flags);
            // The fragment passes a null cursor here, which leaves the cache null until
            // changeCursor supplies real rows.
            mCellStates = c == null ? null : new int[c.getCount()];
        }

        @Override
        public void changeCursor(Cursor cursor) {
            super.changeCursor(cursor);
            // Cached heading states belong to the old cursor's rows, so they are discarded and
            // resized to the new row count. A null cursor leaves the cache null.
            mCellStates = cursor == null ? null : new int[cursor.getCount()];
        }

        @Override
        public void bindView(View view, Context context, Cursor cursor) {
            final GroupViewHolder holder = (GroupViewHolder) view.getTag();

            // Get current position
            final int currentPosition = cursor.getPosition();

            // Get our current cursor's type
            final CharArrayBuffer cell_type = holder.typeBuffer;
            // Copied into the holder's own buffer so it survives the peek at the previous row,
            // which overwrites mBuffer.
            cursor.copyStringToBuffer(GroupQuery.TYPE, cell_type);

            // Get our cached value for our current position
            final boolean cellSectioned;
            // A cached answer avoids moving the cursor again when a row is rebound while
            // scrolling.
            switch (mCellStates[currentPosition]) {
                case STATE_SECTIONED_CELL:
                    cellSectioned = true;
                    break;
                case STATE_REGULAR_CELL:
                    cellSectioned = false;
                    break;
                default:
                    // If we don't have a value for this position yet
                    // Check and see if we need a separator
                    if (currentPosition == 0) {
                        // The first row always starts a section, since there is no row above it.
                        cellSectioned = true;
                    } else {
                        // Peeks at the row above. The cursor must be put back before binding
                        // continues, or the name and counts would be read from the wrong row.
                        cursor.moveToPosition(currentPosition - 1);
                        cursor.copyStringToBuffer(GroupQuery.TYPE, mBuffer);
                        // Check to see if our current type differs from the last
                        // type - the top level group
                        // If the beginning characters of the type are not the same then we need a
                        // separator
                        if (mBuffer.sizeCopied > 4
                                && cell_type.sizeCopied > 4
                                && (mBuffer.data[3] != cell_type.data[3]
                                || mBuffer.data[4] != cell_type.data[4])) {
                            cellSectioned = true;
                        } else {
                            cellSectioned = false;
                        }

                        // Make sure we replace cursor position after peeking
                        cursor.moveToPosition(currentPosition);

                    }
                    // Store the state in the state-tracking array
                    mCellStates[currentPosition] = cellSectioned ?
                            STATE_SECTIONED_CELL : STATE_REGULAR_CELL;
                    break;
            }

            // Update visibility
            if (cellSectioned) {
                // The heading text is the row's own type, such as "By Herd", taken straight from
                // the buffer without building a String.
                holder.separator.setText(holder.typeBuffer.data,
                        0, holder.typeBuffer.sizeCopied);
                holder.separator.setVisibility(View.VISIBLE);
            } else {
                holder.separator.setVisibility(View.GONE);
            }

            // Bind cursor data
            cursor.copyStringToBuffer(GroupQuery.NAME, holder.nameBuffer);
            holder.nameView.setText(holder.nameBuffer.data,
                    0, holder.nameBuffer.sizeCopied);

            // The builder lives in the holder and is reused across binds, so it is cleared before
            // each row is built.
            holder.detailBuffer.setLength(0);
            int count = cursor.getInt(GroupQuery.COUNT);
            // A row whose count is 0 leaves the builder empty, which hides the detail line below.
            // For example, count 3 with 2 steers and 1 cow gives "3: 2 steers 1 cow".
            if (count > 0) {
                holder.detailBuffer
                        .append(count)
                        .append(":");
                int steers = cursor.getInt(GroupQuery.STEERS);
                if (steers > 0) {
                    holder.detailBuffer
                            .append(" ")
                            .append(steers)
                            .append(" steer");
                    if (steers > 1) {
                        holder.detailBuffer.append("s");
                    }
                }
                int heifers = cursor.getInt(GroupQuery.HEIFERS);
                if (heifers > 0) {
                    holder.detailBuffer
                            .append(" ")
                            .append(heifers)
                            .append(" heifer");
                    if (heifers > 1) {
                        holder.detailBuffer.append("s");
                    }
                }
                int bulls = cursor.getInt(GroupQuery.BULLS);
                if (bulls > 0) {
                    holder.detailBuffer
                            .append(" ")
                            .append(bulls)
                            .append(" bull");
                    if (bulls > 1) {
                        holder.detailBuffer.append("s");
                    }
                }
                int cows = cursor.getInt(GroupQuery.COWS);
                if (cows > 0) {
                    holder.detailBuffer
                            .append(" ")
                            .append(cows)
                            .append(" cow");
                    if (cows > 1) {
                        holder.detailBuffer.append("s");
                    }
                }
                int nulls = cursor.getInt(GroupQuery.NULLS);
                // Unlike the other genders, "undetermined" gets no plural suffix.
                if (nulls > 0) {
                    holder.detailBuffer
                            .append(" ")
                            .append(nulls)
                            .append(" undetermined");
                }
            }
            // An empty detail line is collapsed with GONE rather than shown as a blank line.
            if (TextUtils.isEmpty(holder.detailBuffer)) {
                holder.detailView.setVisibility(View.GONE);
            } else {
                holder.detailView.setVisibility(View.VISIBLE);
                holder.detailView.setText(holder.detailBuffer);
            }
        }

        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent) {
            LayoutInflater inflater = LayoutInflater.from(context);
            // Passing the parent with attachToRoot false lets the row take its layout params from
            // the list without being added to it twice.
            View v = inflater.inflate(R.layout.item_group_list, parent, false);

            // Set up back links to UI elements
            GroupViewHolder holder = new GroupViewHolder();
            holder.separator = (TextView) v.findViewById(R.id.separator);
            holder.nameView = (TextView) v.findViewById(R.id.name);
            holder.detailView = (TextView) v.findViewById(R.id.detail);
            // The holder rides on the row's tag so that bindView can reach the views and buffers
            // without calling findViewById on every bind.
            v.setTag(holder);

            return v;
        }
    }

    /**
     * Holds the row's views and reusable text buffers.
     */
    private static class GroupViewHolder {
        // Separator between header groups
        public TextView separator;

        // Name of this group/animal
        public TextView nameView;
        public CharArrayBuffer typeBuffer = new CharArrayBuffer(128);

        // Detail line provides a summary of this group
        public TextView detailView;
        /**
         * Each holder owns its buffers, so rows never share text storage and binding one row
         * cannot overwrite another's text.
         */
        public CharArrayBuffer nameBuffer = new CharArrayBuffer(128);
        public StringBuilder detailBuffer = new StringBuilder();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // The host activity must implement the listener. A failed cast is rethrown with a
            // message that names the offending activity.
            mActivityListener = (OnFragmentInteractionListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Dropping the reference keeps the detached activity from being reached through this
        // fragment.
        mActivityListener = null;
    }

    /**
     * Initialize the adapter
     * @param savedInstanceState Data from last saved state
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The adapter starts empty, and rows arrive only when onResume runs the query.
        mAdapter = new GroupAdapter(getActivity(), null, 0);
    }

    /**
     * Set up the list view and its click handlers
     * @param view The View returned by {@link #onCreateView}.
     * @param savedInstanceState If non-null, this fragment is being re-constructed
     * from a previous saved state as given here.
     *
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Set the padding for the list view
        Resources r = getActivity().getResources();
        int hPadding = r.getDimensionPixelSize(R.dimen.activity_horizontal_margin);
        int vPadding = r.getDimensionPixelSize(R.dimen.activity_vertical_margin);
        // The list gets the activity's margins as padding, and the scrollbar style below draws the
        // scrollbar in that padding rather than over the rows.
        getListView().setPadding(hPadding, vPadding, hPadding, vPadding);
        // Indicate to the OS that we want to put the scrollbar outside the content
        getListView().setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
        // Attach the adapter to this list
        setListAdapter(mAdapter);
        // The lock flag is read once, from the config row with id 1, when the view is created. A
        // change to it takes effect only when the view is rebuilt.
        Config config = mActivityListener.getDbHelper().getCachedDao(Config.class)
                .queryForId(1L);
        if (!config.isLocked()) {
            getListView().setLongClickable(true);
            getListView().setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
                @Override
                public boolean onItemLongClick(AdapterView<?> parent, View view, int position,
                                               long id) {
                    // The adapter's item is its cursor already moved to the pressed row, so its
                    // columns can be read directly.
                    Cursor cursor = (Cursor) parent.getItemAtPosition(position);
                    long lId = cursor.getLong(cursor.getColumnIndex("_id"));
                    String type = cursor.getString(cursor.getColumnIndex("type"));
                    String name = cursor.getString(cursor.getColumnIndex("name"));
                    Intent editIntent = new Intent(getActivity(), DropDownEditActivity.class);
                    editIntent.putExtra("name", name);
                    editIntent.putExtra("type", type);
                    // Locations are passed as location_id, while herds and subgroups, which both
                    // come from the management table, are passed as group_id.
                    if (type.equals("By Location")) {
                        editIntent.putExtra("location_id", lId);
                    } else if (type.equals("By Herd") ||
                            type.equals("By Subgroup")) {
                        editIntent.putExtra("group_id", lId);
                    } else {
                        // Status and animal-type rows have no edit screen. Returning false leaves
                        // the long press unconsumed.
                        return false;
                    }
                    startActivity(editIntent);
                    return true;
                }
            });
        }
        getListView().setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Cursor cursor = (Cursor) parent.getItemAtPosition(position);
                long lId = cursor.getLong(cursor.getColumnIndex("_id"));
                String type = cursor.getString(cursor.getColumnIndex("type"));
                String name = cursor.getString(cursor.getColumnIndex("name"));
                // Status rows are filtered by their name, which holds the status value, because
                // their _id is always 0. Every other row passes its type, id and name.
                if (type.equals("By Status")) {
                    mActivityListener.triggerAnimalStatusFilter(name);
                } else {
                    mActivityListener.triggerAnimalGroupFilter(type, lId, name);
                }
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reload the summary each time the fragment is shown
        Cursor c = mActivityListener.getDbHelper().getReadableDatabase().
                rawQuery(InventorySummaryFragment.GroupQuery.query, null);
        // Replacing the cursor resets the heading cache. CursorAdapter.changeCursor also closes
        // the previous cursor, so repeated resumes do not leave old cursors open.
        mAdapter.changeCursor(c);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Passing null closes the last cursor and clears the heading cache when the fragment goes
        // away.
        mAdapter.changeCursor(null);
    }

}
