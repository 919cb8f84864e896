/*
 * Robolectric tests that run the app's sign-in, two-way sync, photo transfer and upgrade flows
 * over HTTP to a SyncStubServer started fresh for each test. setUp starts the server on a free
 * port with the user alice, publishes its URLs through two system properties, opens the OrmLite
 * helper and collects the message of each status broadcast; tearDown undoes these steps. signIn
 * drives the Authenticator's intent through SignInActivity, and sync calls onPerformSync directly
 * and returns the last status message. push and otherPhone act as a second device with its own
 * token. Each test then checks local rows through the helper and the server's side through its
 * public maps and get.
 */
package com.telvabex.vahs.calfbook.sync;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SyncResult;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.telvabex.vahs.calfbook.PhotoHelper;
import com.telvabex.vahs.calfbook.R;
import com.telvabex.vahs.calfbook.UpgradeService;
import com.telvabex.vahs.calfbook.activity.AnimalEntryActivity;
import com.telvabex.vahs.calfbook.activity.SignInActivity;
import com.telvabex.vahs.calfbook.db.Animal;
import com.telvabex.vahs.calfbook.db.CalfBookSQLiteHelper;
import com.telvabex.vahs.calfbook.db.Config;
import com.telvabex.vahs.calfbook.db.DummyProvider;
import com.telvabex.vahs.calfbook.db.Event;
import com.telvabex.vahs.calfbook.db.EventProduct;
import com.telvabex.vahs.calfbook.db.History;
import com.telvabex.vahs.calfbook.db.Management;
import com.telvabex.vahs.calfbook.db.Note;
import com.telvabex.vahs.calfbook.db.Photo;
import com.telvabex.vahs.calfbook.db.Product;
import com.telvabex.vahs.calfbook.db.Protocol;
import com.telvabex.vahs.calfbook.db.ProtocolProduct;
import com.telvabex.vahs.calfbook.db.SyncableEntity;
import com.telvabex.vahs.calfbook.stubserver.SyncStubServer;
import com.telvabex.vahs.calfbook.widget.AnimalSearchDialog;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowContentResolver;

/** Sign-in, sync, photos and upgrade against the stand-in server in stubs/, on 127.0.0.1. */
@RunWith(RobolectricTestRunner.class)
public class SyncTest {
    private SyncStubServer server;
    private Context context;
    private CalfBookSQLiteHelper helper;
    private SignInActivity signInActivity;
    /**
     * Filled on the main looper as broadcasts are delivered; sync() clears it before a run and
     * returns its last entry.
     */
    private final List<String> messages = new ArrayList<String>();
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context c, Intent intent) {
            messages.add(intent.getStringExtra("message"));
        }
    };

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system pick a free port, which url() and packageUrl() then read back
        // from the bound address.
        server = new SyncStubServer().start(0);
        server.users.put("alice", "secret");
        // These two properties carry the server's sync and package addresses; tearDown clears them
        // so no later test sees a stopped server's port.
        System.setProperty("calfbook.server.url", server.url());
        System.setProperty("calfbook.upgrade.url", server.packageUrl());
        context = RuntimeEnvironment.getApplication();
        helper = OpenHelperManager.getHelper(context, CalfBookSQLiteHelper.class);
        // LocalBroadcastManager delivers through the main looper, which is why sync() idles that
        // looper before reading messages.
        LocalBroadcastManager.getInstance(context).registerReceiver(receiver, new IntentFilter(SyncAdapter.SYNC_STATUS_UPDATE));
    }

    @After
    public void tearDown() {
        LocalBroadcastManager.getInstance(context).unregisterReceiver(receiver);
        OpenHelperManager.releaseHelper();
        server.stop();
        System.clearProperty("calfbook.server.url");
        System.clearProperty("calfbook.upgrade.url");
    }

    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        // Runs up to 3000 rounds, each running posted main-thread work and then sleeping 10 ms, so
        // about 30 seconds pass before giving up; the final assertion fails the test if the
        // condition never became true.
        for (int i = 0; i < 3000 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue(done.getAsBoolean());
    }

    /** Adds an account as Settings does: the authenticator's intent opens the sign-in screen. */
    private Account signIn(String user, String password) throws Exception {
        // With a null response, addAccount hands back a bundle holding the intent that opens
        // SignInActivity; building the activity from that intent and calling setup takes it
        // through create, start and resume.
        Bundle add = new Authenticator(context).addAccount(null, context.getString(R.string.account_type), null, null, null);
        Intent intent = add.getParcelable(AccountManager.KEY_INTENT);
        final SignInActivity activity = Robolectric.buildActivity(SignInActivity.class, intent).setup().get();
        ((EditText) activity.findViewById(R.id.usernameField)).setText(user);
        ((EditText) activity.findViewById(R.id.passwordField)).setText(password);
        // Kept so that message() and the tests can read this activity's message view and result
        // after signIn returns.
        signInActivity = activity;
        activity.findViewById(R.id.signInButton).performClick();
        // Success finishes the activity, and a refusal or error fills the message view, so either
        // one ends the wait.
        waitFor(() -> activity.isFinishing() || message().length() > 0);
        Account[] accounts = AccountManager.get(context).getAccountsByType(context.getString(R.string.account_type));
        // Null when the sign-in added no account, which the refusal cases assert.
        return accounts.length == 0 ? null : accounts[0];
    }

    private String message() {
        return ((TextView) signInActivity.findViewById(R.id.signInMessage)).getText().toString();
    }

    /** What the sync framework does once the account's sync runs. */
    private String sync(Account account) {
        messages.clear();
        // Calls onPerformSync on the test thread with no provider client, so the whole sync has
        // run when it returns; the idle then delivers the status broadcasts it sent, and
        // messages.get throws if none arrived.
        new SyncAdapter(context, true).onPerformSync(account, new Bundle(), DummyProvider.AUTHORITY, null, new SyncResult());
        shadowOf(Looper.getMainLooper()).idle();
        return messages.get(messages.size() - 1);
    }

    /**
     * Reads the row again by its local id through the DAO of its runtime class, so the test sees
     * what the sync wrote rather than the fields of the object it already holds.
     */
    private <T extends SyncableEntity> T reload(T entity) {
        @SuppressWarnings("unchecked")
        Class<T> clazz = (Class<T>) entity.getClass();
        return helper.getCachedDao(clazz).queryForId(entity.getId());
    }

    private Animal animal(String tag) {
        // Returns the first animal with this tag, or null; the null case is how tests see that a
        // server deletion reached the phone.
        List<Animal> found = helper.getCachedDao(Animal.class).queryForEq("cciaTag", tag);
        return found.isEmpty() ? null : found.get(0);
    }

    private Animal newAnimal(String tag) {
        Animal animal = new Animal();
        animal.setCciaTag(tag);
        helper.getCachedDao(Animal.class).create(animal);
        return animal;
    }

    private Event newEvent(Animal animal) {
        Event event = new Event();
        event.setType("treatment");
        event.setProtocolName("");
        event.setAnimal(animal);
        helper.getCachedDao(Event.class).create(event);
        return event;
    }

    /** Another phone's push; returns the server id of the first record. */
    private static long push(String token, String model, String... records) throws Exception {
        List<JSONObject> list = new ArrayList<JSONObject>();
        for (String record : records) list.add(new JSONObject(record));
        for (JSONObject answer : NetworkUtilities.sync(null, token, 0, list, model, 1, true))
            if (answer.optLong("clientId") == 1) return answer.getLong("serverId");
        throw new AssertionError("no server id");
    }

    private static String otherPhone() throws Exception {
        // A second registration for alice under another device id gets its own token, and the
        // server leaves out of a pull only the records changed under the asking token, so what
        // this token pushes comes back to the phone's account.
        return NetworkUtilities.authenticate("Other phone", "other-id", "", "", "alice", "secret", 1, true);
    }

    @Test
    public void signInAddsAccountWithTokenAndRefusalsAddNone() throws Exception {
        // A wrong password gets 401 from the server, so no account is added and the refusal text
        // shows.
        assertNull(signIn("alice", "wrong"));
        assertEquals(context.getString(R.string.sign_in_refused), message());
        // 39 is one above the version code 38 that the phone reports (the value SYNC_LAST_VERSION
        // holds after a sync), so registration gets 412.
        server.minVersion = 39;
        assertNull(signIn("alice", "secret"));
        assertTrue(message().contains("outdated"));

        server.minVersion = 1;
        Account account = signIn("alice", "secret");
        assertEquals("alice", account.name);
        String tokenType = context.getString(R.string.authtoken_type);
        String token = AccountManager.get(context).peekAuthToken(account, tokenType);
        assertNotNull(token);
        // getAuthToken returns the token stored at sign-in rather than fetching another one.
        assertEquals(token, new Authenticator(context).getAuthToken(null, account, tokenType, null).getString(AccountManager.KEY_AUTHTOKEN));
        assertEquals(Activity.RESULT_OK, shadowOf(signInActivity).getResultCode());
        // A successful sign-in also marks the account syncable for the provider's authority and
        // requests a sync.
        assertEquals(1, ContentResolver.getIsSyncable(account, DummyProvider.AUTHORITY));
        assertTrue(ShadowContentResolver.getStatus(account, DummyProvider.AUTHORITY).syncRequests > 0);
    }

    @Test
    public void syncPushesPhoneRecordsAndPullsServerRecords() throws Exception {
        // put numbers ids per model from 1, so this group is the server's group 1 named below.
        long groupId = server.put("management", new JSONObject("{name:'Bred Cows',type:'group'}"));
        long productId = server.put("product", new JSONObject("{name:'Penicillin',site:'IM',units:'ml',withdrawal:10,baseWeight:0,unitsBase:1,price:2.5}"));
        // productIdList names the product by its server id; after the sync it gives the single
        // ProtocolProduct counted at the end.
        server.put("protocol", new JSONObject("{name:'BRD',type:'treat',productIdList:[" + productId + "]}"));
        // another phone sends a cow and her calf, linked by its own local ids
        push(otherPhone(), "animal", "{clientId:1,cciaTag:'124000000000001',status:'Current'}",
                "{clientId:2,cciaTag:'124000000000002',status:'Current',damClientId:1}");
        Account account = signIn("alice", "secret");
        // The first sync pulls everything from marker 0; a status starting with "Last sync: " is
        // the success message.
        assertTrue(sync(account).startsWith("Last sync: "));
        // The calf was pushed with damClientId 1, which the server turned into the dam's server
        // id; the phone must turn that into the dam's local id.
        assertEquals(animal("124000000000001").getId(), animal("124000000000002").getDam().getId());
        Product product = helper.getCachedDao(Product.class).queryForEq("name", "Penicillin").get(0);
        // Kept so the end of the test can show that the second sync did not recreate the protocol.
        Long protocolId = helper.getCachedDao(Protocol.class).queryForEq("name", "BRD").get(0).getId();

        // "+ add new" in the Link Dam search gives the new cow the server's group 1
        AnimalEntryActivity entry = Robolectric.buildActivity(AnimalEntryActivity.class, new Intent().putExtra("mode", 1)).setup().get();
        // The button opens a list of identification kinds, and item 5 is Dam; after the click, the
        // new Dam row is the last child of insertionPoint.
        entry.findViewById(R.id.addIdentificationButton).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(5); // Dam
        shadowOf(Looper.getMainLooper()).idle();
        ViewGroup fields = (ViewGroup) entry.findViewById(R.id.insertionPoint);
        ((ViewGroup) ((ViewGroup) fields.getChildAt(fields.getChildCount() - 1)).getChildAt(0)).getChildAt(1).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ((AnimalSearchDialog) entry.getSupportFragmentManager().findFragmentByTag("findAnimal")).getDialog().findViewById(R.id.addButton).performClick();
        // The group pulled in the first sync is found by its server id; its local id is what the
        // new animal screen must receive.
        Management group = helper.getCachedDao(Management.class).queryForEq("server_id", groupId).get(0);
        assertEquals("Bred Cows", group.getName());
        // The started activity gets the local id of group 1, not its server id.
        assertEquals((long) group.getId(), shadowOf(entry).getNextStartedActivity().getLongExtra("group_id", 0));

        // records made on this phone
        Management herd = new Management("North", "herd");
        // The records created below have local ids only and no server id; the second sync must
        // push them and send each of their links as a server id.
        helper.getCachedDao(Management.class).create(herd);
        Animal animal = newAnimal("124000000000003");
        // The old herd is null, so the server copy has newId and no oldId.
        History history = new History(null, herd); // herd change from none
        history.setAnimal(animal);
        helper.getCachedDao(History.class).create(history);
        Event event = newEvent(animal);
        // Links this phone's event to the product pulled from the server, whose server id must
        // appear in the pushed record.
        EventProduct eventProduct = new EventProduct(event, product);
        eventProduct.setQuantity(2);
        helper.getCachedDao(EventProduct.class).create(eventProduct);
        Note note = new Note();
        note.setMessage("Limping");
        note.setType("Alert");
        note.setAnimal(animal);
        note.setEvent(event);
        helper.getCachedDao(Note.class).create(note);
        Photo photo = new Photo();
        photo.setEvent(event);
        helper.getCachedDao(Photo.class).create(photo);

        // The calf is deleted on the server after the phone has it, and the config fields change,
        // so the second sync must pull both.
        server.delete("animal", animal("124000000000002").getServerId());
        server.config.put("farmName", "Hilltop").put("farmMessage", "Welcome");
        assertTrue(sync(account).startsWith("Last sync: "));

        // Each kind of record made here must now have a server id and no longer be dirty; the
        // class name is the assertion message.
        for (SyncableEntity row : Arrays.asList(herd, animal, history, event, eventProduct, note, photo)) {
            SyncableEntity stored = reload(row);
            assertNotNull(row.getClass().getSimpleName(), stored.getServerId());
            assertFalse(row.getClass().getSimpleName(), stored.isDirty());
        }
        long animalId = reload(animal).getServerId();
        long eventId = reload(event).getServerId();
        // The server copies carry their links as server ids: event to animal, event product to
        // product, and note and photo to event.
        assertEquals(animalId, server.get("event", eventId).getLong("animalId"));
        assertEquals(productId, server.get("eventproduct", reload(eventProduct).getServerId()).getLong("productId"));
        assertEquals(eventId, server.get("note", reload(note).getServerId()).getLong("eventId"));
        JSONObject herdChange = server.get("history", reload(history).getServerId());
        assertEquals((long) reload(herd).getServerId(), herdChange.getLong("newId"));
        assertFalse(herdChange.has("oldId"));
        assertEquals(eventId, server.get("photo", reload(photo).getServerId()).getLong("eventId"));

        // The server deletion removed the calf on the phone and left the dam.
        assertNull(animal("124000000000002"));
        assertNotNull(animal("124000000000001"));
        Config config = helper.getCachedDao(Config.class).queryForId(1L);
        assertEquals("Hilltop", config.getFarmName());
        assertEquals("Welcome", config.getFarmMessage());
        // A successful sync stores its time in the account's user data; the bad-token test checks
        // that it stays absent.
        assertNotNull(AccountManager.get(context).getUserData(account, SyncAdapter.SYNC_LAST_TIME));
        // the one-time steps ran once: protocols keep their rows and product links
        assertEquals(protocolId, helper.getCachedDao(Protocol.class).queryForEq("name", "BRD").get(0).getId());
        // After two syncs there is still one link row and the same protocol id.
        assertEquals(1, helper.getCachedDao(ProtocolProduct.class).countOf());
        // The version code recorded for the account after the sync.
        assertEquals("38", AccountManager.get(context).getUserData(account, SyncAdapter.SYNC_LAST_VERSION));
    }

    @Test
    public void photoTakenIsUploadedAndFlaggedPhotoIsDownloaded() throws Exception {
        Account account = signIn("alice", "secret");
        Event event = newEvent(newAnimal("124000000000003"));
        // what the event screen does with the camera's picture
        File taken = new File(PhotoHelper.getPhotoUploadDirectory(context), "EVENT_" + event.getId() + ".jpg");
        Files.write(taken.toPath(), new byte[] {1, 2, 3});
        Photo photo = new Photo();
        photo.setEvent(event);
        helper.getCachedDao(Photo.class).create(photo);
        // a picture for an event that is gone is dropped, not sent
        File orphan = new File(PhotoHelper.getPhotoUploadDirectory(context), "EVENT_999.jpg");
        Files.write(orphan.toPath(), new byte[] {9});
        // photos whose event is gone, one taken here and one flagged to download, are passed over
        Event gone = newEvent(animal("124000000000003"));
        Photo goneTaken = new Photo();
        goneTaken.setEvent(gone);
        Photo goneFlagged = new Photo();
        goneFlagged.setEvent(gone);
        // A photo the phone already knows by server id 99 and only needs to download.
        goneFlagged.setServerId(99L);
        goneFlagged.setDirty(false);
        goneFlagged.setDownload(true);
        helper.getCachedDao(Photo.class).create(goneTaken);
        helper.getCachedDao(Photo.class).create(goneFlagged);
        // Deleting the event leaves both photos pointing at a missing event.
        helper.getCachedDao(Event.class).deleteById(gone.getId());

        String other = otherPhone();
        // Each push is its own call, so each can use clientId 1; the photo belongs to the second
        // event, the weaning one.
        long otherAnimal = push(other, "animal", "{clientId:1,cciaTag:'124000000000009',status:'Current'}");
        push(other, "event", "{clientId:1,animalId:" + otherAnimal + ",type:'treatment',protocolName:'',date:0}");
        long otherEvent = push(other, "event", "{clientId:1,animalId:" + otherAnimal + ",type:'weaning',protocolName:'',date:0}");
        long otherPhoto = push(other, "photo", "{clientId:1,eventId:" + otherEvent + "}");
        File otherFile = File.createTempFile("other", ".jpg");
        Files.write(otherFile.toPath(), new byte[] {7, 8});
        // Stores the image under the weaning event's server id; the server then rewrites the photo
        // record with received true, as a change made by the other token that this phone will
        // pull.
        NetworkUtilities.uploadPhoto(otherFile, otherEvent, other, 1, "1.0", true);

        assertTrue(sync(account).startsWith("Last sync: "));
        // The taken picture is deleted after its upload, and the orphan is deleted without one.
        assertFalse(taken.exists());
        assertFalse(orphan.exists());
        assertArrayEquals(new byte[] {1, 2, 3}, server.photos.get(reload(event).getServerId()));
        // The server holds only this phone's picture and the other phone's, so neither the orphan
        // nor the photo of the deleted event was sent.
        assertEquals(2, server.photos.size());

        // The pulled photo, found by its server id, must link to the local copy of the weaning
        // event.
        Photo flagged = helper.getCachedDao(Photo.class).queryForEq("server_id", otherPhoto).get(0);
        assertEquals(otherEvent, (long) reload(flagged.getEvent()).getServerId());
        // After the download the flag is cleared, and the file sits in the download directory
        // under the event's local id.
        assertFalse(flagged.isDownload());
        assertTrue(flagged.isReceived());
        File downloaded = new File(PhotoHelper.getPhotoDownloadDirectory(context), "EVENT_" + flagged.getEvent().getId() + ".jpg");
        assertArrayEquals(new byte[] {7, 8}, Files.readAllBytes(downloaded.toPath()));
    }

    @Test
    public void newerServerVersionOffersUpgradeAndThreeBehindBlocksSync() throws Exception {
        Account account = signIn("alice", "secret");
        // A version one above the phone's 38 only offers an upgrade, through a notification.
        server.latestVersion = 39;
        sync(account);
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = shadowOf(manager).getAllNotifications().get(0);
        // The notification's pending intent starts UpgradeService.
        Intent upgrade = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(UpgradeService.class.getName(), upgrade.getComponent().getClassName());

        // As on a device, the app's external files lie inside the external storage
        ShadowEnvironment.setExternalStorageDirectory(context.getExternalFilesDir(null).toPath().resolve("../../..").normalize());
        Robolectric.buildService(UpgradeService.class, upgrade).create().startCommand(0, 1);
        final Intent[] installer = new Intent[1];
        // The download finishes asynchronously, so the test polls for the started installer
        // activity; the one-element array lets the lambda keep what it found.
        waitFor(() -> installer[0] != null || (installer[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null);
        assertEquals(Intent.ACTION_INSTALL_PACKAGE, installer[0].getAction());
        // The package is handed over as a content URI of the app's file provider.
        assertEquals("com.telvabex.vahs.calfbook.fileprovider", installer[0].getData().getAuthority());
        File apk = new File(context.getExternalFilesDir("data"), "calfbook.apk");
        // The saved package holds exactly the bytes the server served.
        assertArrayEquals(server.appPackage, Files.readAllBytes(apk.toPath()));

        // 41 is three versions ahead of 38, which blocks the sync before anything is pushed, so
        // the new animal stays dirty with no server id.
        server.latestVersion = 41;
        Animal animal = newAnimal("124000000000003");
        assertEquals("Sync blocked: app out of date, upgrade required", sync(account));
        assertTrue(reload(animal).isDirty());
        assertNull(reload(animal).getServerId());
    }

    @Test
    public void badTokenEndsSyncUnauthorizedAndChangesNothing() throws Exception {
        Account account = signIn("alice", "secret");
        // The server never issued this token, so it answers 401 to every call that needs one.
        AccountManager.get(context).setAuthToken(account, context.getString(R.string.authtoken_type), "bogus");
        Animal animal = newAnimal("124000000000003");
        // The sync ends with the unauthorized message, pushes nothing and records no last sync
        // time.
        assertEquals("Sync failed: device not authorized", sync(account));
        assertTrue(reload(animal).isDirty());
        assertNull(reload(animal).getServerId());
        assertNull(AccountManager.get(context).getUserData(account, SyncAdapter.SYNC_LAST_TIME));
    }

    @Test
    public void unreachableServerFailsSyncAndSignInWithoutChanges() throws Exception {
        Account account = signIn("alice", "secret");
        Animal animal = newAnimal("124000000000003");
        // With the server stopped the connection fails, so the sync ends with the communication
        // message and the animal stays dirty.
        server.stop();
        assertEquals("Sync failed: communication error", sync(account));
        assertTrue(reload(animal).isDirty());
        // After the account is removed, a new sign-in cannot reach the server and adds no account.
        AccountManager.get(context).removeAccountExplicitly(account);
        assertNull(signIn("alice", "secret"));
        assertEquals(context.getString(R.string.sign_in_no_server), message());
    }
}
