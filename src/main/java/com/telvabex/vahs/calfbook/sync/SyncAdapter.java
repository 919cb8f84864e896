package com.telvabex.vahs.calfbook.sync;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AuthenticatorException;
import android.accounts.OperationCanceledException;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.AbstractThreadedSyncAdapter;
import android.content.ContentProviderClient;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SyncResult;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ParseException;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.Log;

import com.crashlytics.android.Crashlytics;
import com.telvabex.vahs.calfbook.CalfBookHelper;
import com.telvabex.vahs.calfbook.PhotoHelper;
import com.telvabex.vahs.calfbook.R;
import com.telvabex.vahs.calfbook.UpgradeService;
import com.telvabex.vahs.calfbook.db.Animal;
import com.telvabex.vahs.calfbook.db.Breed;
import com.telvabex.vahs.calfbook.db.CalfBookSQLiteHelper;
import com.telvabex.vahs.calfbook.db.Config;
import com.telvabex.vahs.calfbook.db.Diagnosis;
import com.telvabex.vahs.calfbook.db.Event;
import com.telvabex.vahs.calfbook.db.EventProduct;
import com.telvabex.vahs.calfbook.db.History;
import com.telvabex.vahs.calfbook.db.Location;
import com.telvabex.vahs.calfbook.db.Management;
import com.telvabex.vahs.calfbook.db.Note;
import com.telvabex.vahs.calfbook.db.Photo;
import com.telvabex.vahs.calfbook.db.Product;
import com.telvabex.vahs.calfbook.db.Protocol;
import com.telvabex.vahs.calfbook.db.SyncableEntity;
import com.telvabex.vahs.calfbook.db.TagInventory;
import com.telvabex.vahs.calfbook.sync.converters.AnimalConverter;
import com.telvabex.vahs.calfbook.sync.converters.BreedConverter;
import com.telvabex.vahs.calfbook.sync.converters.ConfigConverter;
import com.telvabex.vahs.calfbook.sync.converters.DiagnosisConverter;
import com.telvabex.vahs.calfbook.sync.converters.EventConverter;
import com.telvabex.vahs.calfbook.sync.converters.EventProductConverter;
import com.telvabex.vahs.calfbook.sync.converters.HistoryConverter;
import com.telvabex.vahs.calfbook.sync.converters.LocationConverter;
import com.telvabex.vahs.calfbook.sync.converters.ManagementConverter;
import com.telvabex.vahs.calfbook.sync.converters.NoteConverter;
import com.telvabex.vahs.calfbook.sync.converters.PhotoConverter;
import com.telvabex.vahs.calfbook.sync.converters.ProductConverter;
import com.telvabex.vahs.calfbook.sync.converters.ProtocolConverter;
import com.telvabex.vahs.calfbook.sync.converters.SyncableEntityConverter;
import com.telvabex.vahs.calfbook.sync.converters.TagInventoryConverter;
import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.RuntimeExceptionDao;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.auth.AuthenticationException;
import org.apache.http.client.ClientProtocolException;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sync adapter for the app.
 */
public class SyncAdapter extends AbstractThreadedSyncAdapter {
    private static final String TAG = "SyncAdapter";
    /**
     * Prefix for per-entity sync markers, e.g. Animal gives
     * "com.telvabex.vahs.calfbook.sync.marker.animal".
     */
    private static final String SYNC_MARKER_KEY = "com.telvabex.vahs.calfbook.sync.marker";
    public static final String SYNC_LAST_TIME = "com.telvabex.vahs.calfbook.sync.last";
    public static final String SYNC_STATUS_UPDATE = "syncStatusUpdate";
    public static final String SYNC_LAST_VERSION = "com.telvabex.vahs.calfbook.sync.version";

    private final AccountManager mAccountManager;
    private final String mAppVersionName;
    private final int mAppVersionCode;
    private final LocalBroadcastManager mBroadcast;
    private final boolean mIsDebugMode;
    /**
     * Volatile because the helper is set and cleared across onPerformSync and its finally block;
     * null means no helper is currently held.
     */
    private volatile CalfBookSQLiteHelper mHelper;

    /**
     * Set up the sync adapter
     */
    public SyncAdapter(Context context, boolean autoInitialize) {
        super(context, autoInitialize);
        mAccountManager = AccountManager.get(context);
        mBroadcast = LocalBroadcastManager.getInstance(context);
        try {
            // Version name, code and debug flag are read once here and sent with every server
            // request.
            PackageInfo pinfo = getContext().getPackageManager().getPackageInfo(getContext().getPackageName(), 0);
            mAppVersionName = pinfo.versionName;
            mAppVersionCode = pinfo.versionCode;
            mIsDebugMode = (pinfo.applicationInfo.flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
        } catch (PackageManager.NameNotFoundException e) { // should never occur
            throw new RuntimeException(e);
        }
    }

    /**
     * Posts a local broadcast with action SYNC_STATUS_UPDATE and the text under the "message"
     * extra.
     */
    private void sendBroadcast(final String message) {
        Intent intent = new Intent(SYNC_STATUS_UPDATE);
        intent.putExtra("message", message);
        mBroadcast.sendBroadcast(intent);
    }

    /**
     * 
     * Specifies the code to run for the sync adapter. This gets automatically
     * called by the framework in response to a sync request
     */
    @Override
    public void onPerformSync(Account account, Bundle extras, String authority, ContentProviderClient provider,
            SyncResult syncResult) {
        Log.i(TAG, "onPerformSync called");
        sendBroadcast("Sync in progress...");

        try {
            // Retrieve an authentication token for this device
            String authToken = mAccountManager.blockingGetAuthToken(account,
                    getContext().getString(R.string.authtoken_type), true);
            // Read before any entity sync. A value of -1 means this account has never completed a
            // sync.
            int clientVersion = getSyncLastAppVersion(account);

            final CalfBookSQLiteHelper helper = getHelper();
            // Returns the server's latest version code minus this app's code. Example: server 40,
            // app 38 gives 2 and sync runs; app 37 gives 3 and sync is blocked. A negative result
            // (app newer than server) also runs. This call also creates or updates the Config row
            // with id 1, which syncConfig later loads.
            int serverDifference = checkLatestAppVersion();
            if (serverDifference <= 2) {
                // Sync with the server
                // Stage 1 - things to sync with server before we get photos
                sendBroadcast("Sync stage 1...");
                // Stage order follows references: animals before the events that point at them,
                // and events before notes, products, history and photos.
                syncEntity(account, authToken, Product.class, new ProductConverter(helper));
                syncEntity(account, authToken, Breed.class, new BreedConverter(helper));
                syncEntity(account, authToken, Management.class, new ManagementConverter(helper));
                syncEntity(account, authToken, Location.class, new LocationConverter(helper));
                syncEntity(account, authToken, TagInventory.class, new TagInventoryConverter(helper));
                syncEntity(account, authToken, Diagnosis.class, new DiagnosisConverter(helper));
                // Stage 2 - additional sync
                sendBroadcast("Sync stage 2...");
                syncEntity(account, authToken, Protocol.class, new ProtocolConverter(helper));
                syncEntity(account, authToken, Animal.class, new AnimalConverter(helper));
                // Stage 3 - events can be linked to animals, now they exist
                sendBroadcast("Sync stage 3...");
                syncEntity(account, authToken, Event.class, new EventConverter(helper));
                // Stage 4 - move data to sync now that events have been added
                sendBroadcast("Sync stage 4...");
                syncEntity(account, authToken, Note.class, new NoteConverter(helper));
                syncEntity(account, authToken, EventProduct.class, new EventProductConverter(helper));
                syncEntity(account, authToken, History.class, new HistoryConverter(helper));
                syncEntity(account, authToken, Photo.class, new PhotoConverter(helper));
                // Stage 5 - version specific sync actions
                sendBroadcast("Sync stage 5...");
                // Sync animals again unless this is the first sync
                if (clientVersion != -1) {
                    // The stored app version is only updated after stage 6, so the
                    // version-specific steps in syncEntity see the old version again on this
                    // second Animal pass.
                    syncEntity(account, authToken, Animal.class, new AnimalConverter(helper));
                }
                // Stage 6 - update server configuration
                sendBroadcast("Sync stage 6...");
                syncConfig(account, authToken, new ConfigConverter(helper));
                // Update the last synchronized date
                Date now = new Date();
                // Stored as epoch milliseconds in the account's user data, like the sync markers.
                setServerSyncMarker(account, SYNC_LAST_TIME, now.getTime());
                sendBroadcast("Last sync: " + CalfBookHelper.formatDateTime(now, getContext()));
                // Update the version that was last synced
                updateSyncLastAppVersion(account, mAppVersionCode);
                // Upload images to the sync server and download images from the server
                uploadPhotos(authToken);
                downloadPhotos(authToken);
            } else {
                sendBroadcast("Sync blocked: app out of date, upgrade required");
            }
        } catch (final ClientProtocolException e) {
            Log.e(TAG, "ClientProtocolException", e);
            syncResult.stats.numIoExceptions++;
            sendBroadcast("Sync failed: communication error");
        } catch (final AuthenticatorException e) {
            Log.e(TAG, "AuthenticatorException", e);
            Crashlytics.logException(e);
            syncResult.stats.numAuthExceptions++;
            sendBroadcast("Sync failed: device not authorized");
        } catch (final OperationCanceledException e) {
            Log.e(TAG, "OperationCancelledException", e);
            Crashlytics.logException(e);
            sendBroadcast("Sync failed: cancelled");
        } catch (final IOException e) {
            Log.e(TAG, "IOException", e);
            syncResult.stats.numIoExceptions++;
            sendBroadcast("Sync failed: communication error");
        } catch (final AuthenticationException e) {
            Log.e(TAG, "AuthenticationException", e);
            Crashlytics.logException(e);
            syncResult.stats.numAuthExceptions++;
            sendBroadcast("Sync failed: device not authorized");
        } catch (final ParseException e) {
            Log.e(TAG, "ParseException", e);
            Crashlytics.logException(e);
            syncResult.stats.numParseExceptions++;
            sendBroadcast("Sync failed: data error");
        } catch (final JSONException e) {
            Log.e(TAG, "JSONException", e);
            Crashlytics.logException(e);
            syncResult.stats.numParseExceptions++;
            sendBroadcast("Sync failed: data error");
        } catch (final org.apache.http.ParseException e) {
            Log.e(TAG, "ParseException", e);
            Crashlytics.logException(e);
            syncResult.stats.numParseExceptions++;
            sendBroadcast("Sync failed: data error");
        } catch (final SQLException e) {
            Log.e(TAG, "SQLException", e);
            Crashlytics.logException(e);
            syncResult.stats.numIoExceptions++;
            sendBroadcast("Sync failed: database error");
        } catch (final SyncServerException e) {
            Log.e(TAG, "SyncServerException", e);
            // A 503 is recorded as a log line rather than as a reported exception.
            if (e.getMessage().contains("HTTP/1.1 503 Service Temporarily Unavailable")) {
                Crashlytics.log("HTTP/1.1 503 Service Temporarily Unavailable");
            } else {
                Crashlytics.logException(e);
            }
            syncResult.stats.numIoExceptions++;
            sendBroadcast("Sync failed: server error");
        } catch (final Exception e) {
            Log.e(TAG, "Exception", e);
            Crashlytics.logException(e);
            syncResult.stats.numIoExceptions++;
            sendBroadcast("Sync failed: unknown error");
        } finally {
            // Release the database helper
            if (mHelper != null) {
                OpenHelperManager.releaseHelper();
                mHelper = null;
            }
        }
    }
    
    private void notifyUpdate() {
        // Notification id 0 is reused, so a newer upgrade notice replaces the earlier one.
        // FLAG_UPDATE_CURRENT refreshes the existing PendingIntent.
        NotificationCompat.Builder mBuilder =
                new NotificationCompat.Builder(getContext())
                .setContentTitle("Calf Book Upgrade")
                .setContentText("New version available, click to upgrade")
                .setSmallIcon(R.drawable.ic_launcher);

        Intent notificationIntent = new Intent(getContext(), UpgradeService.class);
        PendingIntent intent = PendingIntent.getService(getContext(), 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            
        mBuilder.setContentIntent(intent);
        
        NotificationManager mNotifyMgr =
                (NotificationManager) getContext().getSystemService(Context.NOTIFICATION_SERVICE);      
        mNotifyMgr.notify(0, mBuilder.build());        
    }
    
    /**
     * Has the side effect of storing the server's latest version in the Config row with id 1,
     * creating that row if it does not exist.
     */
    private int checkLatestAppVersion() throws AuthenticationException, ParseException, JSONException, IOException, InstantiationException, IllegalAccessException, SyncServerException {

        Log.d(TAG, "In update latest version");
        int serverLatestVersion = NetworkUtilities.getLatestAppVersion(mIsDebugMode);

        if (serverLatestVersion > mAppVersionCode)
            notifyUpdate();

        CalfBookSQLiteHelper dbHelper = getHelper();
        RuntimeExceptionDao<Config, Long> configDao = dbHelper
                .getCachedDao(Config.class);
        Config config = configDao.queryForId(1L);

        if (config == null) {
            config = new Config();
            config.setServerLatestAppVersion(serverLatestVersion);
            configDao.create(config);
        } else {
            config.setServerLatestAppVersion(serverLatestVersion);
            configDao.update(config);           
        }
        if (serverLatestVersion - mAppVersionCode == 0) {
            return 0;
        } else {
            return serverLatestVersion - mAppVersionCode;    
        }        
    }
    
    private void syncConfig(Account account, String authToken, ConfigConverter sync) throws AuthenticationException, ParseException, JSONException, IOException,
            org.apache.http.ParseException, InstantiationException, IllegalAccessException, SQLException, SyncServerException {
        // The Config marker key ends in ".config" and is kept separate from the per-entity
        // markers.
        final String entityMarker = SYNC_MARKER_KEY + "."
                + Config.class.getSimpleName().toLowerCase(Locale.CANADA);
        long lastSyncMarker = getServerSyncMarker(account, entityMarker);

        Log.d(TAG, "In Update Config");
        // Fetch the configuration entry from the server
        JSONObject configUpdate = NetworkUtilities.getConfigUpdates(account, authToken, lastSyncMarker, mAppVersionCode, mAppVersionName, mIsDebugMode);
        
        // Look up the associated database entry and update it
        CalfBookSQLiteHelper dbHelper = getHelper();
        RuntimeExceptionDao<Config, Long> configDao = dbHelper.getCachedDao(Config.class);
        // There will only ever be a single record in the config table
        Config config = configDao.queryForId(1L);
        sync.updateEntityFromJSON(config, configUpdate);
        configDao.update(config);
        // The marker comes from the updated config's sync state, not from the sync's time.
        setServerSyncMarker(account, entityMarker, config.getSyncState());
    }

    /**
     * Generic method to send dirty entries to the server, receive updated
     * entries from the server, and to update the local database with the Entity
     * from the server
     * 
     * @param account
     * @param authToken
     * @param clazz
     *            The entity type to synchronize
     * @param sync
     *            The converter to use
     * @throws AuthenticationException
     * @throws ParseException
     * @throws JSONException
     * @throws IOException
     * @throws SQLException
     * @throws SyncServerException
     */
    private <T extends SyncableEntity> void syncEntity(Account account, String authToken, Class<T> clazz,
            SyncableEntityConverter<T> sync) throws AuthenticationException, ParseException,
            JSONException, IOException, SQLException, SyncServerException {
        // Locale.CANADA fixes the lower-casing so the key and endpoint name do not depend on the
        // device locale.
        final String entityMarker = SYNC_MARKER_KEY + "." + clazz.getSimpleName().toLowerCase(Locale.CANADA);
        long lastSyncMarker;
        // Get the app version of the last sync from the account, -1 will indicate no sync yet
        int syncLastAppVersion = getSyncLastAppVersion(account);
        lastSyncMarker = getServerSyncMarker(account, entityMarker);
        CalfBookSQLiteHelper dbHelper = getHelper();

        if (clazz.equals(TagInventory.class)) {
            if (syncLastAppVersion == -1) {
                /** On the first sync, delete local tag inventory not linked to the server (null cciaTag)
                 * and reset the sync marker so the server sends all entries again
                 */
                Dao<TagInventory, Long> tagInventoryDaoSqlE = dbHelper
                        .getCachedSqlExceptionDao(TagInventory.class);
                // Only rows with a null cciaTag are removed. A marker of 0 makes the server send
                // the full tag inventory again.
                tagInventoryDaoSqlE.executeRaw("DELETE FROM tagInventory WHERE cciaTag IS NULL");
                lastSyncMarker = 0L;
            }
        }

        if (clazz.equals(Animal.class)) {
            /** If it is less than version 6, we need to clear the sync marker */
            if (syncLastAppVersion < 6) {
                lastSyncMarker = 0L;
            }
        }

        if (clazz.equals(Diagnosis.class)) {
            /** If it is less than version 11, we need to clear the sync marker
             * This allows us to pull down all diagnoses again
             */
            if (syncLastAppVersion < 11) {
                lastSyncMarker = 0L;
            }
        }
        
        if (clazz.equals(Protocol.class)) {
            /** If it is less than version 12, delete all local protocols and clear the sync marker
             * so that all protocols are pulled down again
             */
            if (syncLastAppVersion < 12) {
                // executeRaw runs the statement against the shared database, so the entity type of
                // this DAO does not affect the DELETE on protocol.
                Dao<TagInventory, Long> tagInventoryDaoSqlE = dbHelper.getCachedSqlExceptionDao(TagInventory.class);
                tagInventoryDaoSqlE.executeRaw("DELETE FROM protocol");               
                lastSyncMarker = 0L;
            }
        }
        
        
        // The gender updates only match exact lower-case values. Rows that are already capitalised
        // are left unchanged, so running these statements again changes nothing.
        if (syncLastAppVersion < 23) {
            /**
             * If app version is less than 23, capitalise the stored animal genders
             * and delete all local protocols so that they are pulled down again.
             */
            if (clazz.equals(Animal.class)) {
                Dao<Animal, Long> animalDaoSqlE = dbHelper
                        .getCachedSqlExceptionDao(Animal.class);
                
                animalDaoSqlE.executeRaw("UPDATE animal SET gender='Steer' WHERE gender='steer'");
                animalDaoSqlE.executeRaw("UPDATE animal SET gender='Heifer' WHERE gender='heifer'");
                animalDaoSqlE.executeRaw("UPDATE animal SET gender='Bull' WHERE gender='bull'");
                animalDaoSqlE.executeRaw("UPDATE animal SET gender='Cow' WHERE gender='cow'");
                animalDaoSqlE.executeRaw("UPDATE animal SET gender='Undetermined' WHERE gender='undetermined'");
            }
         
            if (clazz.equals(Protocol.class)) {
                Dao<TagInventory, Long> tagInventoryDaoSqlE = dbHelper.getCachedSqlExceptionDao(TagInventory.class);
                // Overlaps with the version 12 rule. An account last synced below 12 gets the same
                // delete and reset once in this call.
                tagInventoryDaoSqlE.executeRaw("DELETE FROM protocol");               
                lastSyncMarker = 0L;
            }
            
        }
        
        if (clazz.equals(Animal.class)) {
            /** If it is less than version 25, we need to clear the sync marker */
            if (syncLastAppVersion < 25) {
                lastSyncMarker = 0L;
            }
        }
        
        if (clazz.equals(Animal.class)) {
            /** If it is less than version 27, add periodic sync to the account using the configured sync frequency **/
            if (syncLastAppVersion < 27) {
               // Start sync checks periodically in the background for changes made by the server
               long actualSyncFrequency = Long.parseLong(PreferenceManager.getDefaultSharedPreferences(getContext()).getString("sync_frequency", "720"));
               ContentResolver.addPeriodicSync(account, "com.telvabex.vahs.calfbook.db.DummyProvider", new Bundle(), actualSyncFrequency * 60L);
            }
        }
        
        if (clazz.equals(Product.class)) {
            /** If it is less than version 38, we need to clear the sync marker */
            if (syncLastAppVersion < 38) {
                lastSyncMarker = 0L;
            }
        }

        // Retrieve all dirty entries from the database.
        List<T> entries = SyncableEntityManager.getDirty(dbHelper, account, clazz);
        // Convert the dirty entries to JSON and add each one
        // to a list of JSON data
        List<JSONObject> jsonEntries = new ArrayList<JSONObject>();
        for (T entry : entries) {
            JSONObject localEntry = new JSONObject();
            sync.updateJSONFromEntity(localEntry, entry);
            jsonEntries.add(localEntry);
        }
        // Synchronize the dirty records with the server and convert the result back
        // to JSON entries
        List<JSONObject> entriesFromServer = NetworkUtilities.sync(account, authToken, lastSyncMarker, jsonEntries, clazz
                .getSimpleName().toLowerCase(Locale.CANADA), mAppVersionCode, mIsDebugMode);
        // An empty response leaves the stored marker as it is, including a marker that was reset
        // to 0 above.
        if (!entriesFromServer.isEmpty()) {
            // Add or update entries from the server
            long updatedSyncMarker = SyncableEntityManager.update(dbHelper, entriesFromServer, lastSyncMarker, clazz, sync);
            setServerSyncMarker(account, entityMarker, updatedSyncMarker);
        }
        if (!entries.isEmpty()) {
            SyncableEntityManager.clearSyncFlags(dbHelper, entries, clazz);
        }
    }

    private long getServerSyncMarker(Account account, String key) {
        String marker = mAccountManager.getUserData(account, key);
        if (!TextUtils.isEmpty(marker)) {
            // A stored value that is not numeric throws NumberFormatException. A missing value
            // gives 0, which the resets above use to request every entry.
            return Long.parseLong(marker);
        }
        return 0;
    }

    private void setServerSyncMarker(Account account, String key, long marker) {
        mAccountManager.setUserData(account, key, Long.toString(marker));
    }

    private int getSyncLastAppVersion(Account account) {
        String version = mAccountManager.getUserData(account, SYNC_LAST_VERSION);
        if (!TextUtils.isEmpty(version)) {
            return Integer.parseInt(version);
        }
        // -1 marks an account with no completed sync. onPerformSync and the version thresholds in
        // syncEntity both rely on this value.
        return -1;
    }

    private void updateSyncLastAppVersion(Account account, int version) {
        mAccountManager.setUserData(account, SYNC_LAST_VERSION, Integer.toString(version));
    }

    /**
     * Lazy initialization of the dbhelper
     * 
     * @return the database helper
     */
    private CalfBookSQLiteHelper getHelper() {
        if (mHelper == null) {
            mHelper = OpenHelperManager.getHelper(getContext(), CalfBookSQLiteHelper.class);
        }
        return mHelper;
    }

    /**
     * Check if any images need to be uploaded to the sync server. If they do,
     * process them
     * 
     * @throws AuthenticationException
     * @throws IOException
     * @throws SyncServerException
     */
    private void uploadPhotos(String authToken) throws AuthenticationException, IOException, SyncServerException {
        RuntimeExceptionDao<Event, Long> eventDao = getHelper().getCachedDao(Event.class);
        File uploadPhotoDir = PhotoHelper.getPhotoUploadDirectory(getContext());
        // Example: "EVENT_42.jpg" gives local event id 42.
        final Pattern eventPhotoPattern = Pattern.compile("EVENT_([0-9]+).jpg");

        FilenameFilter matchesEventPhotoPattern = new FilenameFilter() {
            @Override
            public boolean accept(File directory, String filename) {
                // String.matches needs the whole file name to match the pattern.
                return filename.matches(eventPhotoPattern.pattern());
            }
        };

        if (uploadPhotoDir != null) {
            // listFiles returns null if the directory cannot be read, and that case is skipped.
            File[] uploadPhotos = uploadPhotoDir.listFiles(matchesEventPhotoPattern);
            if (uploadPhotos != null) {
                int filesProcessed = 0;
                for (File uploadPhoto : uploadPhotos) {
                    // Parse file name to extract event
                    Matcher m = eventPhotoPattern.matcher(uploadPhoto.getName());
                    // The match has to run before group(1) can be read. The filter has already
                    // ensured that it succeeds.
                    m.matches();
                    // A digit run too long for a long throws NumberFormatException.
                    long eventId = Long.valueOf(m.group(1));
                    // Only upload the photo if the event still exists
                    Event event = eventDao.queryForId(eventId);
                    // The local id is used to find the event. The upload is sent with the event's
                    // server id.
                    if (event != null) {
                        // Upload photo to server
                        NetworkUtilities.uploadPhoto(uploadPhoto, event.getServerId(), authToken, mAppVersionCode,
                                mAppVersionName, mIsDebugMode);
                        filesProcessed++;
                    } else {
                        // The file is deleted below whether or not it was uploaded. If the upload
                        // throws, the loop stops before the delete, so the file is kept and tried
                        // again on the next sync.
                        Log.w(TAG, "Photo orphaned with name " + uploadPhoto.getName());
                    }
                    // Delete file
                    uploadPhoto.delete();
                }
                Log.i(TAG, "Uploaded " + filesProcessed + " photos to server");
            }
        }
    }

    /**
     * Check if any images need to be downloaded from the sync server
     * 
     * @throws AuthenticationException
     * @throws IOException
     * @throws SyncServerException
     */
    private void downloadPhotos(String authToken) throws AuthenticationException, IOException, SyncServerException {
        CalfBookSQLiteHelper helper = getHelper();
        RuntimeExceptionDao<Photo, Long> photoDao = helper.getCachedDao(Photo.class);
        RuntimeExceptionDao<Event, Long> eventDao = helper.getCachedDao(Event.class);
        File downloadPhotoDir = PhotoHelper.getPhotoDownloadDirectory(getContext());
        int numDownloaded = 0;
        // Photos that still have download set. The flag is cleared only after downloadPhoto
        // returns, so a failed download is retried on the next sync.
        List<Photo> photosToDownload = photoDao.queryForEq("download", true);
        for (Photo photoToDownload : photosToDownload) {
            // The saved file is named by the local event id, in the same "EVENT_<id>.jpg" form as
            // uploads. The request itself uses the event's server id.
            long eventId = photoToDownload.getEvent().getId();
            // Find the event associated with this photo
            Event event = eventDao.queryForSameId(photoToDownload.getEvent());
            // A photo whose event is no longer here is skipped, so the others still download
            if (event == null)
                continue;
            // Download the photo from the server and save to the
            // download folder
            NetworkUtilities.downloadPhoto(event.getServerId(),
                    downloadPhotoDir.getPath() + File.separator + "EVENT_" + eventId + ".jpg", authToken,
                    mAppVersionCode, mAppVersionName, mIsDebugMode);
            // Update the photo entry to mark that it has been downloaded
            photoToDownload.setDownload(false);
            photoToDownload.setReceived(true);
            photoDao.update(photoToDownload);
            numDownloaded++;
        }
        Log.i(TAG, "Downloaded " + numDownloaded + " photos from server");
    }
}
