/*
 * Static utility methods for SHA-256 hashing, dp/pixel and dpi conversions from the display
 * metrics, file copying, deletion, sizing, loading and saving, gzip and Java serialization, and
 * intent lookup. Failures are mostly caught, logged through Log and reported as false or null
 * rather than thrown. The JSON loaders build on loadStringFromDisk, saveStringToDisk on
 * saveBytesToDisk, and deleteDirectoryInBackground on deleteDirectory. The display methods read
 * the Context's DisplayMetrics on each call and keep no state.
 */
package fi.selbenix.common;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.util.AtomicFile;
import android.util.DisplayMetrics;
import android.util.TypedValue;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.ObjectInput;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.UnsupportedEncodingException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Date;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.zip.GZIPOutputStream;

import org.apache.commons.io.FileUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Helpers {
	public static int clamp(int val, int min, int max) {
		// If min is greater than max, the result is always min.
		return Math.max(min, Math.min(max, val));
	}

	public static float clamp(float val, float min, float max) {
		return Math.max(min, Math.min(max, val));
	}

	public static long getDateAsSeconds()
	{
		return getDateAsSeconds(new Date());
	}

	public static long getDateAsSeconds(Date date)
	{
		// Integer division truncates the milliseconds, so 1999 ms gives 1.
		return date.getTime() / 1000;
	}

	public static String sha256Hash(String text)
	{
		try {
			// Yields 64 lowercase hex characters; the empty-string fallback is effectively
			// unreachable because every Java platform must support UTF-8.
			return bytesToHexString(sha256Hash(text.getBytes("UTF-8")));
		} catch (UnsupportedEncodingException e) {
			return "";
		}
	}

	public static byte[] sha256Hash(byte[] data)
	{
		try
		{
			final MessageDigest messageDigest = MessageDigest.getInstance("SHA-256");

			messageDigest.update(data);

			return messageDigest.digest();
		}
		catch (NoSuchAlgorithmException e)
		{
			// Every Java platform must provide SHA-256, so the checked exception is only rethrown
			// unchecked.
			throw new RuntimeException(e);
		}
	}

	public static String bytesToHexString(byte[] hash)
	{
		final int length = hash.length;
		final StringBuilder stringBuilder = new StringBuilder(2 * length);

		for (final byte byte_ : hash)
		{
			// %02x formats a negative byte as its unsigned value, so (byte)-1 gives "ff" and 10
			// gives "0a"; each byte always yields two characters.
			stringBuilder.append(String.format("%02x", byte_));
		}

		return stringBuilder.toString();
	}

	public static float convertDpToPixels(Context context, float dp) {
		Resources r = context.getResources();
		// A DIP value is multiplied by the display density: with density 2.0, 16 dp gives 32 px.
		return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, r.getDisplayMetrics());
	}

	public static float convertPixelsToDp(Context context, float pixels) {
		Resources r = context.getResources();
		// Inverse of convertDpToPixels: 32 px at density 2.0 gives 16 dp.
		return pixels / r.getDisplayMetrics().density;
	}

	public static boolean copyDirectory(File srcDir, File destDir) {
		try {
			Log.verbose("Copying directory " + srcDir.getPath() + " to " + destDir.getPath());
			FileUtils.copyDirectory(srcDir, destDir);
			return true;
		} catch (Exception e) {
			Log.error(e.toString());
			return false;
		}
	}

	public static boolean copyFile(File srcFile, File destFile) {
		try {
			Log.verbose("Copying " + srcFile.getPath() + " to " + destFile.getPath());
			FileUtils.copyFile(srcFile, destFile, StandardCopyOption.REPLACE_EXISTING);
			return true;
		} catch (Exception e) {
			// Unlike copyDirectory, failures here are logged only at debug level.
			Log.debug(e.toString());
			return false;
		}
	}

	public static boolean deleteDirectory(File dir) {
		try {
			Log.verbose("Deleting directory " + dir.getPath());
			FileUtils.deleteDirectory(dir);
			return true;
		} catch (Exception e) {
			Log.debug(e.toString());
			return false;
		}
	}

	/** Moves the directory to a unique temp location under tempBaseDir and deletes it on the given executor. */
	public static final void deleteDirectoryInBackground(@NonNull File directory, @NonNull File tempBaseDir, @NonNull Executor executor) {
		// createTempFile reserves a unique name, and deleting that empty file frees the path so
		// renameTo can move the directory there; the original path is then free at once while the
		// executor deletes the moved copy, with up to three attempts.
		try {
			final File uniquedTempDest = File.createTempFile("directory", "", tempBaseDir);
			uniquedTempDest.delete();
			boolean moveSuccess = directory.renameTo(uniquedTempDest);
			if (moveSuccess) {
				executor.execute(new Runnable() {
					@Override
					public void run() {
						for (int i = 0; i < 3; i++) {
							if (deleteDirectory(uniquedTempDest)) {
								break;
							}
							Log.error("Failed deleting directory '" + uniquedTempDest + "'.");
						}
					}
				});
			} else {
				// renameTo can fail, for example across file systems; the directory is then
				// deleted synchronously on the calling thread, again with up to three attempts.
				Log.error("Moving directory to temp location failed. Directory '" + directory.getAbsolutePath() + "', temp location '" + uniquedTempDest.getAbsolutePath() + "'.");
				for (int i = 0; i < 3; i++) {
					if (deleteDirectory(directory)) {
						break;
					}
					Log.error("Failed deleting directory '" + directory.getAbsolutePath() + "'.");
				}
			}
		} catch (Exception e) {
			// An exception here, such as createTempFile failing, leaves the directory in place.
			Log.error("Deleting directory failed.", e);
		}
	}

	public static Object deserialize(byte[] bytes) {
		Object object = null;
		try {
			ByteArrayInputStream bis = new ByteArrayInputStream(bytes);
			ObjectInput in = new ObjectInputStream(bis);
			object = in.readObject();
		} catch (Exception e) {
			// Any failure, including a class that cannot be resolved, yields null, which callers
			// cannot tell apart from a serialized null.
			Log.debug(e.toString());
		}
		return object;
	}

	public static float getDeviceDpi(Context context) {
		DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
		// Average of the horizontal and vertical physical dpi.
		return (displayMetrics.xdpi + displayMetrics.ydpi) / 2.0f;
	}

	/**
	 * device-independent pixel (dp)
	 * - used for device resolution independent layout specifications without tying to specific dpi or resolution
	 * - device.resolution = layout dp * device.density
	 */
	public static float getDisplayDensityScale(Context context) {
		// Converting 1 dp gives the density factor itself, for example 2.625 on a 420-dpi-class
		// screen.
		return convertDpToPixels(context, 1.0f);
	}

	/**
	 * dots-per-inch (dpi)
	 * - display sharpness measure
	 * - dpi related scale for sizes is not conveniently tied to layout dp and should be used carefully since easy to break layouts
	 * - recommended only for defining UI element sizes like icon, typography sizes based on physical size defined by device class base dpi (eg. 160 dpi)
	 */
	public static float getDisplayDpiScale(Context context) {
		DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
		float dpi = (displayMetrics.xdpi + displayMetrics.ydpi) / 2.0f;
		// With an average of 320 dpi, the scale is 320 / 160 = 2.0.
		final float baseDpiBlueChromecast = 160.0f;
		return dpi / baseDpiBlueChromecast;
	}

	public static int getDisplayDpiScaleCeiled(Context context) {
		DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
		float dpi = (displayMetrics.xdpi + displayMetrics.ydpi) / 2.0f;
		final float baseDpiBlueChromecast = 160.0f;
		// Rounds up and never goes below 1: 240 dpi gives 1.5 and then 2, and 100 dpi gives 0.625
		// and then 1.
		return Math.max((int)Math.ceil(dpi / baseDpiBlueChromecast), 1);
	}

	public static IntSize getDisplayResolution(Context context) {
		DisplayMetrics dm = context.getResources().getDisplayMetrics();
		return new IntSize(dm.widthPixels, dm.heightPixels);
	}

	public static IntSize getDisplayResolutionDP(Context context) {
		DisplayMetrics dm = context.getResources().getDisplayMetrics();
		// Each side is rounded separately: 1080 px at density 2.625 gives 411 dp.
		return new IntSize(Math.round(dm.widthPixels / dm.density), Math.round(dm.heightPixels / dm.density));
	}

	public static long getFolderSize(File folder) {
		long length = 0;
		File[] files = folder.listFiles();
		// An unreadable path or a plain file counts as 0 bytes.
		if (files == null) {
			return 0;
		}

		for (File file : files) {
			if (file != null) {
				if (file.isFile()) {
					length += file.length();
				}
				else {
					// Anything that is not a plain file is treated as a directory and summed
					// recursively.
					length += getFolderSize(file);
				}
			}
		}

		return length;
	}

	/**
	 * Closing before toByteArray is what writes the gzip trailer; returns null on failure.
	 */
	@SuppressWarnings("resource")
	public static byte[] getGzippedBytes(byte[] bytesToCompress) {
		ByteArrayOutputStream byteStream = null;
		GZIPOutputStream zipStream = null;

		try {
			byteStream = new ByteArrayOutputStream();
			zipStream = new GZIPOutputStream(byteStream);
			zipStream.write(bytesToCompress);
			zipStream.flush();
			zipStream.close();
			return byteStream.toByteArray();

		} catch (Exception e) {
			Log.error(e);
		} finally {
			if (zipStream != null) {
				try {
					zipStream.close();
				} catch (Exception e) {
					Log.error(e);
				}
			}
		}

		return null;
	}

	public static IntSize getSquaredMaxDisplayResolutionDP(Context context) {
		DisplayMetrics dm = context.getResources().getDisplayMetrics();
		// Uses the longer side, so 1080x2340 px at density 3.0 gives 780x780 dp whatever the
		// orientation.
		int res = Math.round(Math.max(dm.widthPixels, dm.heightPixels) / dm.density);
		return new IntSize(res, res);
	}

	public static boolean isIntentAvailable(Context context, Intent intent) {
		PackageManager packageManager = context.getPackageManager();

		if (packageManager != null) {
			// MATCH_DEFAULT_ONLY limits the result to activities declaring CATEGORY_DEFAULT, the
			// ones startActivity can resolve implicitly.
			List<ResolveInfo> list = packageManager.queryIntentActivities(intent,
					PackageManager.MATCH_DEFAULT_ONLY);

			return list.size() > 0;
		}

		return false;
	}

	public static byte[] loadBytesFromDisk(File file) {
		try {

			Log.verbose("Loading " + file.getPath());

			return Files.readAllBytes(file.toPath());
		} catch (Exception e) {
			Log.debug(e);
			// Null means missing, unreadable or failed to read; the cause is logged only at debug
			// level.
			return null;
		}
	}

	public static @Nullable JSONArray loadJsonArray(File path) {
		if (!path.exists()) {
			Log.info("File does not exist: " + path);
			return null;
		}
		// A missing file, an unreadable file and invalid JSON all return null; only the log
		// message tells them apart.
		String json = loadStringFromDisk(path);
		if (json == null) {
			Log.info("Could not load file: " + path);
			return null;
		}
		try {
			return new JSONArray(json);
		} catch (JSONException e) {
			Log.warn("Could not parse JSON from file: " + path);
			Log.warn(e);
			return null;
		}
	}

	public static @Nullable JSONObject loadJsonObject(File path) {
		if (!path.exists()) {
			Log.info("File does not exist: " + path);
			return null;
		}
		String json = loadStringFromDisk(path);
		if (json == null) {
			Log.info("Could not load file: " + path);
			return null;
		}
		try {
			return new JSONObject(json);
		} catch (JSONException e) {
			Log.warn("Could not parse JSON from file: " + path);
			Log.warn(e);
			return null;
		}
	}

	public static String loadRawStringResource(Context context, int resourceId) {
		final Resources resources = context.getResources();
		final InputStream inputStream = resources.openRawResource(resourceId);

		final BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(inputStream));

		final StringBuilder textBuilder = new StringBuilder();
		try {
			String line;

			// readLine strips line terminators, so "\r\n" becomes "\n" and non-empty output always
			// ends with a newline.
			while ((line = bufferedReader.readLine()) != null) {
				textBuilder.append(line);
				textBuilder.append("\n");
			}
		}
		catch (Exception e) {
			Log.error(e);
			// A read failure discards the lines read so far and returns null; the reader is still
			// closed in finally.
			return null;
		}
		finally {
			try {
				bufferedReader.close();
			} catch (Exception e) {
				Log.error(e);
			}
		}

		return textBuilder.toString();
	}

	public static String loadStringFromDisk(File file) {
		try {

			Log.verbose("Loading " + file.getPath());

			// This commons-io overload decodes with the platform default charset.
			return FileUtils.readFileToString(file);
		} catch (Exception e) {
			Log.debug(e.toString());
			return null;
		}
	}

	public static boolean saveBytesToDisk(File file, byte[] bytes) {
		AtomicFile atomicFile = new AtomicFile(file);
		FileOutputStream stream = null;
		try {
			Log.verbose("Saving to "  + file.getPath());
			// AtomicFile writes to a separate file and replaces the target only in finishWrite, so
			// an earlier version of the file survives a failed write.
			stream = atomicFile.startWrite();
			stream.write(bytes);
			atomicFile.finishWrite(stream);
			return true;
		} catch (Exception e) {
			Log.error(e);
			try {
				// failWrite discards the partial write; its own failure is logged so the method
				// can still return false.
				atomicFile.failWrite(stream);
			} catch (Exception e2) {
				Log.error(e2);
			}
			return false;
		}
	}

	public static boolean saveStringToDisk(File file, String text) {
		// Encodes with the platform default charset, unlike sha256Hash, which always uses UTF-8.
		byte[] bytes = text.getBytes();
		return saveBytesToDisk(file, bytes);
	}

	public static byte[] serialize(Object object) {
		byte[] bytes = null;
		try {
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			ObjectOutputStream out = new ObjectOutputStream(bos);
			out.writeObject(object);
			bytes = bos.toByteArray();
		} catch (Exception e) {
			// Returns null on failure, for example when the object graph contains a
			// non-serializable object.
			Log.debug(e.toString());
		}

		return bytes;
	}
}
