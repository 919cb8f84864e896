/*
 * Checks the tag inventory screen, which keeps a list of nine-digit tags that can be added or
 * removed by entering a start and end tag. The range helper fills both fields and presses a
 * button, and listed reads each row's text back. The tests cover adding and removing ranges,
 * checked-item removal, dropping tags that an animal already wears, and rejection of bad ranges.
 */
package com.telvabex.vahs.calfbook.activity;

import static org.junit.Assert.assertEquals;

import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.telvabex.vahs.calfbook.R;
import com.telvabex.vahs.calfbook.db.Animal;
import com.telvabex.vahs.calfbook.db.CalfBookSQLiteHelper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class TagInventoryTest {
    private TagInventoryActivity activity;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(TagInventoryActivity.class).setup().get();
    }

    @After
    public void tearDown() {
        // Closes the helper the activity used and clears it from the manager.
        OpenHelperManager.getHelper(activity, CalfBookSQLiteHelper.class).close();
        OpenHelperManager.setHelper(null);
    }

    private void range(String start, String end, int button) {
        ((EditText) activity.findViewById(R.id.tagRangeStartField)).setText(start);
        ((EditText) activity.findViewById(R.id.tagRangeEndFIeld)).setText(end);
        activity.findViewById(button).performClick();
    }

    private List<String> listed() {
        ListView list = activity.getListView();
        List<String> tags = new ArrayList<String>();
        for (int i = 0; i < list.getCount(); i++) {
            // Each row view is itself the TextView showing one tag.
            tags.add(((TextView) list.getAdapter().getView(i, null, list)).getText().toString());
        }
        return tags;
    }

    @Test
    public void rangeIsAddedRemovedAndCheckedOff() {
        // Both ends of the range are included, so 100000001 to 100000006 adds six tags.
        range("100000001", "100000006", R.id.addTagsButton);
        assertEquals("[100000001, 100000002, 100000003, 100000004, 100000005, 100000006]", listed().toString());

        range("100000005", "100000006", R.id.removeTagsButton);
        assertEquals("[100000001, 100000002, 100000003, 100000004]", listed().toString());

        // Check off the second and third in the list's action mode
        ListView list = activity.getListView();
        // Positions 1 and 2 hold 100000002 and 100000003, which the removeTags action deletes.
        list.setItemChecked(1, true);
        list.setItemChecked(2, true);
        activity.onActionItemClicked(null, new RoboMenuItem(R.id.removeTags));
        assertEquals("[100000001, 100000004]", listed().toString());

        // A tag that an animal wears is no longer offered
        Animal animal = new Animal();
        animal.setCciaTag("100000004");
        OpenHelperManager.getHelper(activity, CalfBookSQLiteHelper.class).getCachedDao(Animal.class).create(animal);
        // Releases the helper fetched on the line above so the manager's use count stays balanced.
        OpenHelperManager.releaseHelper();
        // Adding any range rebuilds the list, so 100000004, now worn by an animal, is dropped.
        range("100000001", "100000001", R.id.addTagsButton);
        assertEquals("[100000001]", listed().toString());

        // Tags removed earlier come back when their range is added again
        range("100000005", "100000006", R.id.addTagsButton);
        assertEquals("[100000001, 100000005, 100000006]", listed().toString());
    }

    @Test
    public void badRangesAreRefused() {
        // Each end must be exactly nine digits: eight or ten digits is refused before any number
        // check.
        range("12345678", "100000006", R.id.addTagsButton);
        assertEquals("Tags must be 9 digits", ShadowToast.getTextOfLatestToast());
        range("1000000001", "100000006", R.id.addTagsButton);
        assertEquals("Tags must be 9 digits", ShadowToast.getTextOfLatestToast());
        range("100000001", "1000000006", R.id.addTagsButton);
        assertEquals("Tags must be 9 digits", ShadowToast.getTextOfLatestToast());
        range("10000000x", "100000006", R.id.addTagsButton);
        assertEquals("Invalid tag range", ShadowToast.getTextOfLatestToast());
        // 100000000 to 100005001 inclusive is 5002 tags, which is over the 5000 limit.
        range("100000000", "100005001", R.id.addTagsButton);
        assertEquals("Mistake detected, more than 5000 tags in range", ShadowToast.getTextOfLatestToast());
        // An end below the start gives an empty range.
        range("100000009", "100000001", R.id.addTagsButton);
        assertEquals("Mistake detected, no tags in range", ShadowToast.getTextOfLatestToast());
        // None of the refused ranges added any tags.
        assertEquals(0, listed().size());
    }
}
