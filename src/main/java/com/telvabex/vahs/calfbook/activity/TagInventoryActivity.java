/*
 * Keeps a list of tags that the user can add or withdraw by entering a range of two 9-digit
 * numbers, and shows only tags that are neither deleted nor already carried by an animal row. The
 * two buttons and the contextual remove action all write to tagInventory with raw SQL on the
 * cached DAO, setting dirty=1 on each row they touch, and then call requery to swap a fresh cursor
 * into the list adapter. The database helper is fetched lazily by getDbHelper and released in
 * onDestroy. mCheckedItems exists only while the multi-choice action mode is open.
 */
package com.telvabex.vahs.calfbook.activity;

import android.app.ListActivity;
import android.database.Cursor;
import android.os.Bundle;
import android.util.SparseBooleanArray;
import android.view.ActionMode;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.CursorAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.Toast;

import com.telvabex.vahs.calfbook.R;
import com.telvabex.vahs.calfbook.db.CalfBookSQLiteHelper;
import com.telvabex.vahs.calfbook.db.TagInventory;
import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.dao.RuntimeExceptionDao;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

public class TagInventoryActivity extends ListActivity implements AbsListView.MultiChoiceModeListener {

    /**
     * Positions of the rows checked in the action mode. It is null outside the mode, is rebuilt by
     * onPrepareActionMode and is then kept current by onItemCheckedStateChanged.
     */
    private List<Integer> mCheckedItems;

    private EditText mTagRangeStartField;

    private EditText mTagRangeEndField;

    private Button mAddTagsButton;

    private Button mRemoveTagsButton;

    /**
     * A non-null value means a reference has been taken from OpenHelperManager, and onDestroy must
     * hand it back.
     */
    private volatile CalfBookSQLiteHelper mDbHelper;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tag_inventory);
        getActionBar().setDisplayHomeAsUpEnabled(true);
        mTagRangeStartField = (EditText) findViewById(R.id.tagRangeStartField);
        mTagRangeEndField = (EditText) findViewById(R.id.tagRangeEndFIeld);
        mAddTagsButton = (Button) findViewById(R.id.addTagsButton);
        mRemoveTagsButton = (Button) findViewById(R.id.removeTagsButton);
        mAddTagsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                doAddTags(true);
            }
        });
        mRemoveTagsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                doAddTags(false);
            }
        });
        ListView lv = getListView();
        lv.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE_MODAL);
        lv.setMultiChoiceModeListener(this);
        // The adapter starts with no cursor, and requery fills it. The cciaTag column maps to
        // text1, and flag 0 turns off the adapter's own requery on content changes.
        SimpleCursorAdapter adapter = new SimpleCursorAdapter(this,
                android.R.layout.simple_list_item_multiple_choice,
                null, new String[] { "cciaTag" }, new int[] { android.R.id.text1 }, 0);
        setListAdapter(adapter);
        requery();
    }

    private void doToast(String msg) {
        Toast toast = Toast.makeText(this, msg, Toast.LENGTH_SHORT);
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.show();
    }

    /**
     * When isAdd is true, every tag in the range is inserted or revived. When it is false, every
     * tag in the range is soft-deleted. Input is checked in this order: length, then numeric
     * parse, then range size, then direction.
     */
    private void doAddTags(boolean isAdd) {
        String strStart = mTagRangeStartField.getText().toString();
        String strEnd = mTagRangeEndField.getText().toString();
        // Length is checked before parsing, so a 9-character entry can still fail the parse below.
        if ((strStart.length() != 9) || (strEnd.length() != 9)) {
            doToast("Tags must be 9 digits");
            return;
        }
        final long start;
        final long end;
        try {
            start = Long.parseLong(strStart);
            end =  Long.parseLong(strEnd);
        } catch (NumberFormatException e) {
            doToast("Invalid tag range");
            return;
        }
        // The range is inclusive. Start 100000000 with end 100005000 gives a difference of 5000,
        // which is allowed and covers 5001 tags. End 100005001 gives 5001 and is refused.
        if ((end - start) > 5000) {
            doToast("Mistake detected, more than 5000 tags in range");
            return;
        }
        // A start above the end is refused.
        if ((start - end) > 0) {
            doToast("Mistake detected, no tags in range");
            return;
        }
        // The DAO comes from the helper's per-class cache, so the batch below and the other
        // writers share one instance.
        final RuntimeExceptionDao<TagInventory, Long> dao = getDbHelper().getCachedDao(TagInventory.class);
        if (isAdd) {
            // Insert the whole range in one batch
            dao.callBatchTasks(new Callable<Void>() {
                @Override
                public Void call() throws Exception {
                    // Each tag is handled one at a time: a missing tag gets a new row, and an
                    // existing one goes to the revive update.
                    for (long tag = start; tag <= end; tag++) {
                        // Check to see if it exists
                        if (dao.queryRaw("SELECT _id FROM tagInventory WHERE cciaTag=?", Long.toString(tag)).getFirstResult() == null) {
                            // New rows are dirty and not deleted. A tag whose row exists but is
                            // marked deleted is brought back instead.
                            dao.executeRaw("INSERT INTO tagInventory(cciaTag,dirty,deleted) VALUES(?,1,0)", Long.toString(tag));
                        } else {
                            // The deleted=1 condition makes this a no-op for a live tag, so
                            // re-adding a range does not re-mark existing tags as dirty.
                            dao.executeRaw("UPDATE tagInventory SET deleted=0,dirty=1 WHERE cciaTag=? AND deleted=1", Long.toString(tag));
                        }
                    }
                    return null;
                }
            });
        } else {
            // Rows are soft-deleted rather than removed, so a sync can still see them as dirty.
            // The typed text is bound directly as the range bounds.
            dao.executeRaw("UPDATE tagInventory SET deleted=1,dirty=1 WHERE cciaTag BETWEEN ? AND ?", strStart, strEnd);
        }
        requery();
    }

    private void requery() {
        // The LEFT JOIN with "a.cciaTag IS NULL" hides any inventory tag that an animal row
        // already uses, and the result is sorted by tag.
        @SuppressWarnings("deprecation")
        Cursor c = getDbHelper().getReadableDatabase().rawQuery(
                "SELECT t._id, t.cciaTag FROM tagInventory t LEFT JOIN animal a ON t.cciaTag=a.cciaTag WHERE t.deleted=0 AND a.cciaTag IS NULL ORDER BY t.cciaTag", null);
        @SuppressWarnings("deprecation")
        CursorAdapter adapter = (CursorAdapter) getListAdapter();
        // CursorAdapter.changeCursor closes the cursor it replaces, so each requery releases the
        // previous one.
        adapter.changeCursor(c);
    }

    @Override
    public boolean onMenuItemSelected(int featureId, MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onMenuItemSelected(featureId, item);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        ((CursorAdapter) getListAdapter()).changeCursor(null);
        // The helper is released only if getDbHelper acquired one. The field is then cleared, so a
        // later getDbHelper call would acquire it again.
        if (mDbHelper != null) {
            OpenHelperManager.releaseHelper();
            mDbHelper = null;
        }
    }

    private CalfBookSQLiteHelper getDbHelper() {
        if (mDbHelper == null) {
            mDbHelper = OpenHelperManager.getHelper(this, CalfBookSQLiteHelper.class);
        }
        return mDbHelper;
    }

    /**
     * For each checked position, the tag is read from column 1 of the current cursor, which is
     * cciaTag in requery's SELECT, and then soft-deleted. All tags are read before requery swaps
     * the cursor, because new rows would no longer match the old positions.
     */
    @SuppressWarnings("deprecation")
    @Override
    public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
        switch (item.getItemId()) {
            case R.id.removeTags: {
                RuntimeExceptionDao<TagInventory, Long> dao = getDbHelper().getCachedDao(TagInventory.class);
                for (int pos : mCheckedItems) {
                    // Getting an item from a CursorAdapter moves the shared cursor to that
                    // position and returns the cursor itself.
                    Cursor c = (Cursor) getListAdapter().getItem(pos);
                    String tag = c.getString(1);
                    dao.executeRaw("UPDATE tagInventory SET deleted=1,dirty=1 WHERE cciaTag=?", tag);
                }
                requery();
                return true;
            }
            default:
                return false;
        }
    }

    @Override
    public boolean onCreateActionMode(ActionMode mode, Menu menu) {
        mode.getMenuInflater().inflate(R.menu.tag_inventory_context, menu);
        return true;
    }

    @Override
    public void onDestroyActionMode(ActionMode mode) {
        mCheckedItems = null;
    }

    @Override
    public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
        // A fresh list each time the mode is prepared, holding the positions already checked.
        mCheckedItems = new ArrayList<Integer>();
        // The checked-position array can hold entries whose value is false, so valueAt filters
        // them out and keyAt supplies the position.
        SparseBooleanArray checked = getListView().getCheckedItemPositions();
        for (int i = 0; i < checked.size(); i++) if (checked.valueAt(i)) mCheckedItems.add(checked.keyAt(i));
        return true;
    }

    @Override
    public void onItemCheckedStateChanged(ActionMode mode, int position, long id, boolean checked) {
        if (checked) {
            mCheckedItems.add(position);
        } else {
            // The cast to Integer selects remove(Object). For position 3, this removes the value 3
            // rather than the element at index 3.
            mCheckedItems.remove((Integer) position);
        }
    }

}
