/*
 * Captures, shrinks and records photos for events. takePicture has the camera app write a fixed
 * temporary file in the app's upload picture folder and returns that file for use once the result
 * for its request code arrives. saveOrUpdateEventPhoto scales a source file into the download
 * folder under the event's id and creates or refreshes the matching Photo row.
 */
package com.telvabex.vahs.calfbook;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.Gravity;
import android.widget.Toast;

import com.telvabex.vahs.calfbook.db.CalfBookSQLiteHelper;
import com.telvabex.vahs.calfbook.db.Event;
import com.telvabex.vahs.calfbook.db.Photo;
import com.j256.ormlite.dao.RuntimeExceptionDao;

import java.io.File;
import java.io.IOException;
import java.io.FileOutputStream;
import java.util.List;

public abstract class PhotoHelper {

	/**
	 * Every capture writes to this one name, so a new photo replaces the previous temporary one.
	 */
	private static final String TEMP_FILE_NAME = "TEMP_PHOTO.jpg";

	/**
	 * Returns the target file once the camera is launched. Returns null after a centered toast
	 * when no app can handle the capture or external storage is unavailable.
	 */
	public static File takePicture(Activity activity, int requestCode) {
		File file = null;
		Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

		// Ensure that there's a camera activity to handle the intent
		if (cameraIntent.resolveActivity(activity.getPackageManager()) != null) {
			// Create the File where the photo should go
			File photoDir = getPhotoUploadDirectory(activity);

			if (photoDir != null) {
				file = new File(photoDir, TEMP_FILE_NAME);
				Uri photoURI = Uri.fromFile(file);
				cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI);
				activity.startActivityForResult(cameraIntent, requestCode);
			} else {
				makeToast(activity.getApplicationContext(), "Storage not available", Toast.LENGTH_LONG);
			}
		} else {
			makeToast(activity.getApplicationContext(), "Camera not available", Toast.LENGTH_LONG);
		}
		return file;
	}

	/**
	 * Uses the app's external Pictures folder, which is null when external storage is unavailable.
	 * The result of mkdir is not checked, so an existing folder is simply reused.
	 */
	public static File getPhotoUploadDirectory(Context context) {
		File dir = null;
		File galleryDir = context.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
		if (galleryDir != null) {
			dir = new File(galleryDir, "upload");
			dir.mkdir();
		}
		return dir;
	}

	public static File getPhotoDownloadDirectory(Context context) {
		File dir = null;
		File galleryDir = context.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
		if (galleryDir != null) {
			dir = new File(galleryDir, "download");
			dir.mkdir();
		}
		return dir;
	}

	/**
	 * Reads the size first without decoding pixels, then decodes with inSampleSize set to the
	 * smaller of the two integer ratios. For a 3264x2448 photo and a 320x320 limit, the ratios are
	 * 10 and 7, so 7 is used. The decoder rounds that down to 4, giving 816x612. A photo below the
	 * limit gives 0 and decodes at full size.
	 */
	public static void resizePhoto(String filePath, int maxWidth, int maxHeight, int quality, String newFilePath) {
		final BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;

		BitmapFactory.decodeFile(filePath, options);
		int photoWidth = options.outWidth;
		int photoHeight = options.outHeight;
		int scaleFactor = Math.min(photoWidth / maxWidth, photoHeight / maxHeight);

		options.inJustDecodeBounds = false;
		options.inSampleSize = scaleFactor;
		options.inPurgeable = true;

		Bitmap bitmap = BitmapFactory.decodeFile(filePath, options);
		if (bitmap == null) {
			throw new RuntimeException("Error decoding photo");
		}

		try {
			FileOutputStream out = new FileOutputStream(newFilePath);
			bitmap.compress(Bitmap.CompressFormat.JPEG, quality, out);
			out.close();
			bitmap.recycle();
		} catch (IOException e) {
			e.printStackTrace();
			throw new RuntimeException("Error saving photo");
		}
	}

	public static void saveOrUpdateEventPhoto(File sourcePhotoFile, long eventId, CalfBookSQLiteHelper dbHelper, Context context) {
		RuntimeExceptionDao<Photo, Long> dao = dbHelper.getCachedDao(Photo.class);

		// TODO make this configurable
		int width = 320;
		int height = 320;
		int quality = 70;

		File file = new File(getPhotoDownloadDirectory(context), "EVENT_" + eventId + ".jpg");
		if (file.exists()) {
			file.delete();
		}
		try {
			resizePhoto(sourcePhotoFile.getPath(), width, height, quality, file.getPath());
		} catch (RuntimeException e) {
			makeToast(context, e.getMessage(), Toast.LENGTH_LONG);
			return;
		}
		// Only the first Photo for the event is refreshed: it is marked dirty and received, with
		// download cleared. When there is none, a new row is created and linked through an Event
		// built from the id.
		List<Photo> existingPhotos = dao.queryForEq("event_id", eventId);
		if (!existingPhotos.isEmpty()) {
			Photo photo = existingPhotos.get(0);
			photo.setDirty(true);
			photo.setReceived(true);
			photo.setDownload(false);
			dao.update(photo);
		} else {
			Photo photo = new Photo();
			photo.setReceived(true);
			photo.setEvent(new Event(eventId));
			dao.create(photo);
		}
	}

	private static void makeToast(Context context, String message, int duration) {
		Toast toast = Toast.makeText(context, message, duration);
		toast.setGravity(Gravity.CENTER, 0, 0);
		toast.show();
	}
}
