/*
 * Robolectric tests that seed four animals, one of them deleted, and then drive the app's animal
 * search in two ways: with an ACTION_SEARCH intent aimed at the activity named by the manifest's
 * default-searchable metadata, and with queries sent straight to the suggestion content provider.
 * seed gets the shared ORMLite helper before each test, and release closes it and clears it
 * afterwards, so every test starts on a fresh database. The search results and suggestion cursors
 * are flattened into strings, so a whole result list, in its order, can be compared in one
 * assertion.
 */
package com.telvabex.vahs.calfbook.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.Activity;
import android.app.SearchManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.XmlResourceParser;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.telvabex.vahs.calfbook.db.Animal;
import com.telvabex.vahs.calfbook.db.AnimalSuggestionProvider;
import com.telvabex.vahs.calfbook.db.CalfBookSQLiteHelper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowActivity;
import org.xmlpull.v1.XmlPullParser;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AnimalSearchTest {

    /**
     * The shared helper for the current test; seed sets it and release closes it.
     */
    private CalfBookSQLiteHelper db;
    /**
     * Kept because its generated id is needed in assertions on the returned result data.
     */
    private Animal a1205;

    @Before
    public void seed() {
        // Paired with release, which closes this helper and clears it from OpenHelperManager.
        db = OpenHelperManager.getHelper(RuntimeEnvironment.getApplication(), CalfBookSQLiteHelper.class);
        // The creation order sets the generated ids. The suggestion test expects A120 to get id 1
        // and B77 id 3, so this order must not change.
        animal("A120", "124000120", false);
        a1205 = animal("1205", "124001205", false);
        animal("B77", "124000077", false);
        // Deleted, so the search for "D5", which only this tag matches, must come back empty.
        animal("D55", "124000055", true);
    }

    @After
    public void release() {
        db.close();
        // Clearing the helper makes the next getHelper build a new one instead of reusing the
        // closed instance.
        OpenHelperManager.setHelper(null);
    }

    /**
     * Inserts one row through the DAO and returns the same object, which then carries its
     * generated id.
     */
    private Animal animal(String dangle, String ccia, boolean deleted) {
        Animal a = new Animal();
        a.setDangleTag(dangle);
        a.setCciaTag(ccia);
        a.setDeleted(deleted);
        db.getCachedDao(Animal.class).create(a);
        return a;
    }

    /** Starts the app's default searchable activity the way the system search does. */
    private AnimalSearchActivity search(String query, Bundle appData) throws Exception {
        PackageManager pm = RuntimeEnvironment.getApplication().getPackageManager();
        ApplicationInfo app = pm.getApplicationInfo(RuntimeEnvironment.getApplication().getPackageName(),
                PackageManager.GET_META_DATA);
        // The metadata value may be relative. For example, ".activity.X" is turned into the
        // package name followed by ".activity.X" on the next lines.
        String searchable = app.metaData.getString("android.app.default_searchable");
        Intent intent = new Intent(Intent.ACTION_SEARCH);
        intent.setClassName(RuntimeEnvironment.getApplication(),
                searchable.startsWith(".") ? app.packageName + searchable : searchable);
        intent.putExtra(SearchManager.QUERY, query);
        intent.putExtra(SearchManager.APP_DATA, appData);
        // Checks that the class named by the metadata resolves to a declared activity. The
        // activity built below is always AnimalSearchActivity, whatever the metadata names.
        assertEquals(intent.getComponent().getClassName(), pm.resolveActivity(intent, 0).activityInfo.name);
        return Robolectric.buildActivity(AnimalSearchActivity.class, intent).setup().get();
    }

    /**
     * Assumes each adapter item is a Cursor whose column 1 holds the dangle tag and column 2 the
     * CCIA tag, giving strings such as "A120/124000120".
     */
    private static List<String> rows(ListView lv) {
        List<String> out = new ArrayList<String>();
        ListAdapter adapter = lv.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            Cursor c = (Cursor) adapter.getItem(i);
            out.add(c.getString(1) + "/" + c.getString(2));
        }
        return out;
    }

    private List<String> suggest(String query) {
        Uri uri = Uri.parse("content://" + AnimalSuggestionProvider.AUTHORITY + "/"
                + SearchManager.SUGGEST_URI_PATH_QUERY).buildUpon().appendPath(query)
                .appendQueryParameter("limit", "50").build();
        Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(uri, null, null, null, null);
        List<String> out = new ArrayList<String>();
        // Each row becomes "text1/text2#intentData", for example "B77/124000077#3".
        while (c.moveToNext()) {
            out.add(c.getString(c.getColumnIndex(SearchManager.SUGGEST_COLUMN_TEXT_1)) + "/"
                    + c.getString(c.getColumnIndex(SearchManager.SUGGEST_COLUMN_TEXT_2)) + "#"
                    + c.getString(c.getColumnIndex(SearchManager.SUGGEST_COLUMN_INTENT_DATA)));
        }
        c.close();
        return out;
    }

    /**
     * "120" occurs in the dangle and CCIA tags of A120 and 1205 only; B77 and the deleted D55
     * match in neither.
     */
    @Test
    public void searchIntentListsMatchingAnimalsAndReturnsThePick() throws Exception {
        Bundle appData = new Bundle();
        appData.putString("from", "test");
        AnimalSearchActivity activity = search("120", appData);
        ListView lv = activity.getListView();
        assertEquals(Arrays.asList("A120/124000120", "1205/124001205"), rows(lv));

        // Clicks position 1, which is animal 1205 in the expected list above.
        lv.performItemClick(null, 1, lv.getItemIdAtPosition(1));
        ShadowActivity shadow = Shadows.shadowOf(activity);
        assertEquals(Activity.RESULT_OK, shadow.getResultCode());
        // The result intent's data is the picked animal's id as a plain string URI, and the
        // APP_DATA bundle sent with the search comes back with it.
        assertEquals(String.valueOf(a1205.getId()), shadow.getResultIntent().getData().toString());
        assertEquals("test", shadow.getResultIntent().getBundleExtra(SearchManager.APP_DATA).getString("from"));

        // No match, and deleted animals are not searched.
        assertEquals(0, search("999", null).getListView().getAdapter().getCount());
        assertEquals(0, search("D5", null).getListView().getAdapter().getCount());
    }

    @Test
    public void providerSuggestsMatchingDangleAndCciaTags() throws Exception {
        // The searchable configuration of the default searchable activity names the provider.
        PackageManager pm = RuntimeEnvironment.getApplication().getPackageManager();
        ActivityInfo info = pm.getActivityInfo(new ComponentName(RuntimeEnvironment.getApplication(),
                AnimalSearchActivity.class), PackageManager.GET_META_DATA);
        // Reads the searchable XML that the activity's android.app.searchable metadata points to.
        XmlResourceParser xml = info.loadXmlMetaData(pm, "android.app.searchable");
        assertNotNull(xml);
        // Skips to the first start tag, the root element of the searchable configuration.
        while (xml.next() != XmlPullParser.START_TAG) {
        }
        assertEquals("searchable", xml.getName());
        String authority = xml.getAttributeValue("http://schemas.android.com/apk/res/android", "searchSuggestAuthority");
        assertEquals(AnimalSuggestionProvider.AUTHORITY, authority);
        // The authority must belong to a registered provider, or the suggest queries below would
        // have nothing to reach.
        assertNotNull(pm.resolveContentProvider(authority, 0));

        // The suggestions list 1205 before A120, so this order differs from the search screen's
        // list. The intent data of each suggestion is the animal's id.
        assertEquals(Arrays.asList("1205/124001205#" + a1205.getId(), "A120/124000120#1"), suggest("120"));
        // The lowercase "b7" must still match B77.
        assertEquals(Arrays.asList("B77/124000077#3"), suggest("b7"));
        assertEquals(new ArrayList<String>(), suggest("999"));

        // A picked suggestion comes as a search with its intent data and no query.
        Intent pick = new Intent(Intent.ACTION_SEARCH, Uri.parse(a1205.getId().toString()));
        // The intent carries no query, so the activity has to answer from the intent data alone.
        ShadowActivity picked = Shadows.shadowOf(Robolectric.buildActivity(AnimalSearchActivity.class, pick).setup().get());
        assertEquals(Activity.RESULT_OK, picked.getResultCode());
        assertEquals(String.valueOf(a1205.getId()), picked.getResultIntent().getData().toString());
    }
}
