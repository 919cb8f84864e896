/*
 * Downloads an Android package over HTTP into the app's external files directory and then opens
 * the system installer on it. Each intent the service handles starts an UpgradeAppTask, which does
 * the download in doInBackground and builds the install intent. That intent differs by platform
 * level: a FileProvider content URI on Android 7.0 and later, a plain file URI before that. The
 * task's result is true only when the download finished and the installer activity was started.
 */
package com.telvabex.vahs.calfbook;

import android.app.IntentService;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.support.v4.content.FileProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

/**
 * An {@link IntentService} that downloads the latest application package
 * and starts its installation.
 */
public class UpgradeService extends IntentService {

    public UpgradeService() {
        super("UpgradeService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // The service only launches the task here, so onHandleIntent returns right away and the
        // download runs on the AsyncTask's own thread.
        new UpgradeAppTask().execute();
    }

    public class UpgradeAppTask extends AsyncTask<Void, Void, Boolean> {
        @Override
        protected Boolean doInBackground(Void... voids) {
            HttpClient client = new DefaultHttpClient();
            // The download URL comes from the "calfbook.upgrade.url" system property, and the
            // built-in address is used when that property is unset.
            HttpGet request = new HttpGet(System.getProperty("calfbook.upgrade.url", "https://downloads.example/calfbook.apk"));
            File downloadDir = getApplicationContext().getExternalFilesDir("data");
            // Null when shared storage is not mounted
            if (downloadDir == null)
                return false;
            // The directory may not exist yet. Each run writes to the same file name, so a new
            // download overwrites the previous package.
            downloadDir.mkdirs();
            File target = new File(downloadDir, "calfbook.apk");

            try {
                InputStream in = client.execute(request).getEntity().getContent();
                FileOutputStream out = new FileOutputStream(target);
                byte[] buffer = new byte[1024];
                int length;
                // The finally block closes both streams even when a read or write throws. The
                // IOException then reaches the catch below, and the task returns false.
                try {
                    while ((length = in.read(buffer)) > 0) {
                        out.write(buffer, 0, length);
                    }
                } finally {
                    in.close();
                    out.close();
                }

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    Uri apkURI = FileProvider.getUriForFile(UpgradeService.this,
                            "com.telvabex.vahs.calfbook.fileprovider", target);
                    Intent intent = new Intent(Intent.ACTION_INSTALL_PACKAGE);
                    intent.setData(apkURI);
                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    // Started from a service, so the activity needs its own task
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent);
                } else {
                    // Older platforms accept a raw file URI, but the APK MIME type must be given
                    // explicitly so that the package installer resolves the intent.
                    Uri apkURI = Uri.fromFile(target);
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setDataAndType(apkURI, "application/vnd.android.package-archive");
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent);
                }
                return true;
            } catch (ClientProtocolException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }

            return false;
        }

        @Override
        protected void onPostExecute(Boolean aBoolean) {
        }
    }
}
