/*
 * Static helpers for an assessment app: device identity values, counters kept in
 * SharedPreferences, file reading, writing, copying and deleting, script injection into a WebView,
 * HTML image URL extraction, view animations and lenient number parsing. The generated mobile
 * numbers, email addresses and unique identifier all keep their state in the private "state"
 * preferences, so each call builds on the value the previous call stored. Candidate files live
 * under getCandidatePath in internal storage, with getExternalSequencePath as the external
 * counterpart that getFilePath falls back to and moveAssessmentFiles copies into. Most failures
 * are logged through LoggingFunctions and returned as false, null, -1 or a partial result instead
 * of being thrown.
 */
package com.quavora.assessment.activation;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.os.Build;
import android.os.Environment;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Base64;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;

import com.quavora.assessment.R;
import com.quavora.assessment.data.AppPreferenceKey;
import com.quavora.assessment.data.AppSettingKey;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Writer;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class UtilityFunctions {

	/**
	 * Get whether or not the API level is at least Oreo (26)
	 * @return The result
	 */
	public static boolean isApiAtLeastOreo() {
		return getSdkVersion() >= Build.VERSION_CODES.O;
	}

	/**
	 * Get whether or not WebView applications are up-to-date
	 * NOTE: This method is useful while running Android OS v5+ (Lollipop)
	 * @param context The application context
	 * @return 'true' if "Android System WebView" or "Google WebView" applications are up-to-date (w.r.t
	 * 			the app's requirements), 'false' otherwise
	 */
	public static boolean isWebViewUpToDate(Context context) {
		// Stays false below API 21 without scanning packages. At API 21 and above, a versionName
		// such as "86.0.4240.198" splits to "86" and passes the threshold of 37, while a missing
		// or non-numeric versionName parses to -1 and fails.
		boolean isUpToDate = false;
		if(getSdkVersion() >= 21) {
			int webViewVersion = -1;
			// Only the first installed package matching the WebView name pattern is checked, by the
			// major version in its versionName. If none matches, the version stays -1 and the result
			// is false.
			for(PackageInfo packageInfo : context.getPackageManager().getInstalledPackages(PackageManager.GET_META_DATA)) {
				String packageNameLowerCase = packageInfo.packageName.toLowerCase();
				if(packageNameLowerCase.contains(".webview") && (packageNameLowerCase.contains("com.android")
						|| packageNameLowerCase.contains("com.google"))) {
					webViewVersion = parseInt(String.valueOf(packageInfo.versionName).split("\\.")[0]);
					break;
				}
			}
			if(webViewVersion >= 37)
				isUpToDate = true;
		}
		return isUpToDate;
	}

	public static int getSdkVersion() {
		return Build.VERSION.SDK_INT;
	}

	/**
	 * Builds a 10-digit number: one digit from 6 to 9, the last four digits of uniqueId, then
	 * lastPart padded to five digits. For uniqueId 123456, firstPart 7 and lastPart 42, the parts
	 * are "7", "3456" and "00042", giving 7345600042. A uniqueId of zero or less returns -1.
	 */
	public static long generateMobileNumber(int uniqueId) {
		long mobileNumber = -1;
		if(uniqueId > 0) {
			Random rand = new Random();
			int firstPart = 6 + rand.nextInt(4);
			int lastPart = 1 + rand.nextInt(999);
			uniqueId %= 10000;
			mobileNumber = Long.valueOf(String.valueOf(firstPart) + String.format((Locale) null, "%04d", uniqueId)
					+ String.format((Locale) null, "%05d", lastPart));
		}
		return mobileNumber;
	}

	// Converts .NET ticks (100 ns units since 0001-01-01) to Unix epoch milliseconds
	public static long toUnixMillis(long ticks) {
		// Subtracting the tick count of the Unix epoch and dividing by 10000 ticks per millisecond
		// is the inverse of getTicksAfterMinutes.
		return (ticks - 621355968000000000L) / 10000;
	}

	/**
	 * Increments the stored counter and writes it back asynchronously with apply, so successive
	 * calls return consecutive numbers. When the counter reaches 9999999999 it restarts from a
	 * fresh generateMobileNumber value seeded with the stored DeviceId. A value ending in five
	 * zeros is skipped, so 7345699999 becomes 7345700000 and then 7345700001.
	 */
	public static long nextMobileNumber(Context context, SharedPreferences sharedPreferences) {
		long nextMobileNumber;
		if(sharedPreferences == null)
			sharedPreferences = context.getSharedPreferences("state", Context.MODE_PRIVATE);
		nextMobileNumber = sharedPreferences.getLong(AppPreferenceKey.NextMobileNumber.getKeyString(),
				AppPreferenceKey.NextMobileNumber.getDefaultValue()) + 1;
		if(nextMobileNumber == 9999999999L)
			nextMobileNumber = generateMobileNumber(sharedPreferences.getInt(AppPreferenceKey.DeviceId.getKeyString(),
					AppPreferenceKey.DeviceId.getDefaultValue()));
		if(nextMobileNumber % 100000 == 0)
			nextMobileNumber ++;
		sharedPreferences.edit().putLong(AppPreferenceKey.NextMobileNumber.getKeyString(), nextMobileNumber).apply();
		return nextMobileNumber;
	}

	/**
	 * Returns a new bitmap and leaves the source as it is; filtering is on, and for 90 or 270
	 * degrees the width and height swap.
	 */
	public static Bitmap rotateBitmap(Bitmap source, float angle) {
		Matrix matrix = new Matrix();
		matrix.postRotate(angle);
		return Bitmap.createBitmap(source, 0, 0, source.getWidth(), source.getHeight(), matrix, true);
	}

	/**
	 * Checks three fixed locations under baseDir before falling back to a breadth-first search of
	 * at most three directory levels. The queue starts with baseDir, and each visited directory
	 * appends its children to the end, so all entries of one level are examined before any of the
	 * next.
	 */
	public static File findSharedPrefsDirectory(File baseDir) {
		File sharedPrefsFile;
		sharedPrefsFile = new File(baseDir, "shared_prefs");
		if(!sharedPrefsFile.exists()) {
			sharedPrefsFile = new File(baseDir, "databases/shared_prefs");
			if(!sharedPrefsFile.exists()) {
				sharedPrefsFile = new File(baseDir, "files/shared_prefs");
				if(!sharedPrefsFile.exists()) {
					List<File> fileList = new ArrayList<>();
					fileList.add(baseDir);
					boolean sharedPrefsFound = false;
					int levelsSearched = 0;
					// lastIndexOfLevel is the index of the last entry queued for the current level,
					// and levelsSearched counts finished levels. The count only advances when that
					// entry is a directory. The search stops at the first directory holding
					// "shared_prefs" and returns null when none is found.
					int lastIndexOfLevel = fileList.size() - 1;
					int currentIndex = 0;
					while(levelsSearched < 3 && currentIndex < fileList.size()) {
						File currentFile = fileList.get(currentIndex);
						if(currentFile != null && currentFile.isDirectory()) {
							sharedPrefsFile = new File(currentFile, "shared_prefs");
							if(sharedPrefsFile.exists()) {
								sharedPrefsFound = true;
								break;
							} else {
								File[] children = currentFile.listFiles();
								if(children != null)
									fileList.addAll(Arrays.asList(children));
								if(currentIndex == lastIndexOfLevel) {
									levelsSearched ++;
									lastIndexOfLevel = fileList.size() - 1;
								}
							}
						}
						currentIndex++;
					}
					if(!sharedPrefsFound)
						sharedPrefsFile = null;
				}
			}
		}
		return sharedPrefsFile;
	}

	/**
	 * Maps the known server error codes to fixed messages. Any other code is formatted into the
	 * generic template, so 500 yields that template with 500 filled in.
	 */
	public static String getErrorMessage(int errorCode, Context context) {
		int errorMessageId;
		switch(errorCode) {
			case 401:
				errorMessageId = R.string.message_already_active_device;
				break;
			case 402:
				errorMessageId = R.string.message_inactive_device;
				break;
			case 403:
				errorMessageId = R.string.message_invalid_request;
				break;
			case 404:
				errorMessageId = R.string.message_device_blocked;
				break;
			case 405:
				errorMessageId = R.string.message_device_authentication_disabled;
				break;
			case 406:
				errorMessageId = R.string.message_invalid_device_time;
				break;
			case 407:
				errorMessageId = R.string.message_invalid_credentials;
				break;
			case 413:
				errorMessageId = R.string.message_invalid_passkey;
				break;
			case 415:
				errorMessageId = R.string.message_logins_exhausted;
				break;
			default:
				return String.format((Locale) null, context.getString(R.string.message_error_with_erc), errorCode);
		}
		return context.getString(errorMessageId);
	}

	public static String getAssessmentContentPath(Context context) {
		return context.getFilesDir().getAbsolutePath() + "/assesment_content";
	}

	public static String getCandidatePath(Context context, String assessmentKey) {
		return context.getFilesDir() + "/candidate/" + assessmentKey;
	}

	/**
	 * Each line gets a trailing "\n", so the result ends with a newline even when the file does
	 * not. On an exception the lines read so far are returned, which is an empty string when the
	 * file cannot be opened.
	 */
	public static String readFromFile(Context context, String filePath, int routineId) {
		StringBuilder stringBuilder = new StringBuilder();
		BufferedReader bufferedReader = null;
		try {
			bufferedReader = new BufferedReader(new FileReader(filePath));
			String line;
			while((line = bufferedReader.readLine()) != null) {
				stringBuilder.append(line);
				stringBuilder.append("\n");
			}
			bufferedReader.close();
		} catch (Exception e) {
			LoggingFunctions.logError(context, "Exception while reading file . . ." + e.getMessage(),
					"readFromFile", "UtilityFunctions", routineId);
		} finally {
			try {
				if(bufferedReader != null)
					bufferedReader.close();
			} catch (Exception e) {
				LoggingFunctions.logError(context, "Exception while closing buffered reader . . ." + e.getMessage(),
						"readFromFile", "UtilityFunctions", routineId);
			}
		}
		return stringBuilder.toString();
	}

	/**
	 * When no encoded script is passed, the file is read from the assessment content directory and
	 * Base64-encoded with NO_WRAP, which keeps line breaks out of the JavaScript string literal.
	 * The page decodes it with atob and decodeURIComponent(escape(...)), which turns the UTF-8
	 * bytes back into text before appending a script element to head. The encoded script is
	 * returned, so passing it back in on a later call skips the disk read; null comes back when
	 * the file is missing.
	 */
	public static String injectScriptFile(WebView webView, String scriptFileName, String base64EncodedScript) {
		if(webView == null || scriptFileName == null || scriptFileName.isEmpty())
			return null;
		boolean injectionFailed = false;
		if(base64EncodedScript == null || base64EncodedScript.isEmpty()) {
			try {
				base64EncodedScript = null;
				File scriptFile = new File(getAssessmentContentPath(webView.getContext()), scriptFileName);
				if(scriptFile.exists()) {
					InputStream scriptFileInputStream = new FileInputStream(scriptFile);
					byte[] fileData = new byte[scriptFileInputStream.available()];
					scriptFileInputStream.read(fileData);
					scriptFileInputStream.close();
					base64EncodedScript = Base64.encodeToString(fileData, Base64.NO_WRAP);
				} else
					injectionFailed = true;
			} catch (Exception e) {
				LoggingFunctions.logError(webView.getContext(), e.getMessage(), "injectScriptFile",
						"DownloadCandidateActivity.WebViewClient", -1);
			}
		}
		if(!injectionFailed && (base64EncodedScript != null && !base64EncodedScript.isEmpty())) {
			//noinspection SpellCheckingInspection
			webView.loadUrl("javascript:(function() {" +
					"var parent = document.getElementsByTagName('head').item(0);" +
					"var script = document.createElement('script');" +
					"script.type = 'text/javascript';" +
					"script.innerHTML = decodeURIComponent(escape(window.atob('" + base64EncodedScript + "')));" +
					"parent.appendChild(script)" +
					"})()");
		}
		return base64EncodedScript;
	}

	/**
	 * Looks first in the internal candidate directory, then under the same external path that
	 * getExternalSequencePath builds. A miss in both locations returns null, and each miss is
	 * logged.
	 */
	public static String getFilePath(String assessmentKey, String fileName, Context context, int routineId) {
		File file = new File(context.getFilesDir() + "/candidate/" + assessmentKey, fileName);
		if(!file.exists()) {
			LoggingFunctions.logWarning(context, "File " + fileName + " not found in internal storage",
					"getFilePath", "UtilityFunctions", routineId);
			file = new File(Environment.getExternalStorageDirectory()
					+ "/zlib/kt07c_zrcn/bin/com/sequence_" + assessmentKey, fileName);
			if(!file.exists()) {
				LoggingFunctions.logError(context, "File " + fileName + " not found in external storage",
						"getFilePath", "UtilityFunctions", routineId);
				return null;
			}
		}
		return file.getAbsolutePath();
	}

	/**
	 * Only double-quoted src attributes are captured, with the tag matched case-insensitively. For
	 * example, <IMG alt="a" src="x.png"> yields "x.png", while single-quoted or unquoted src
	 * values are not found.
	 */
	public static List<String> extractImageUrls(String html) {
		List<String> urls = new ArrayList<>();
		if(html != null && html.length() > 0) {
			String regex = "(?i)<img[^>]+src=\\\"([^\"]+)\\\"[^>]*?>";
			Matcher m = Pattern.compile(regex).matcher(html);
			while(m.find()) {
				urls.add(m.group(1));
			}
		}
		return urls;
	}

	/**
	 * Does nothing when no view in the activity has focus, because the window token comes from the
	 * focused view.
	 */
	public static void hideKeyboard(Activity activity) {
		View view = activity.getCurrentFocus();
		if (view != null) {
			InputMethodManager imm = (InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
		}
	}

	/**
	 * The view is made visible when the animation starts, so the move-in is seen from its first
	 * frame.
	 */
	public static void showViewWithAnimation(Context context, final View view) {
		Animation animation = AnimationUtils.loadAnimation(context, R.anim.movein);
		animation.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
				view.setVisibility(View.VISIBLE);
			}

			@Override
			public void onAnimationEnd(Animation animation) {
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}
		});
		view.startAnimation(animation);
	}

	/**
	 * Copies in 1 KB chunks and overwrites outFile. Try-with-resources closes both streams even
	 * when a read or write throws.
	 */
	private static void copyFile(File inFile, File outFile) throws IOException {
		try(InputStream inputStream = new FileInputStream(inFile);
			OutputStream outputStream = new FileOutputStream(outFile)) {
			byte[] buffer = new byte[1024];
			int read;
			while((read = inputStream.read(buffer)) > 0) {
				outputStream.write(buffer, 0, read);
			}
		}
	}

	/**
	 * Nothing is copied unless both paths are existing directories. A name with no dot never
	 * matches. In strict mode the whole name must equal marker; otherwise the second dot-separated
	 * token must, so "q1.json.bak" matches the marker "json".
	 */
	private static void copyMatchingFiles(File src, File target, String marker, boolean strictMode) throws IOException {
		if(src.isDirectory() && target.isDirectory()) {
			for (String file : src.list()) {
				File inFile = new File(src, file);
				String name = inFile.getName();
				String[] tokens = name.split("\\.");
				if(tokens.length > 1 && (strictMode ? marker.equals(name) : marker.equals(tokens[1]) ) ) {
					File outFile = new File(target + "/" + name);
					copyFile(inFile, outFile);
				}
			}
		}
	}

	/**
	 * Each entry is one line made of the Date's toString, the candidate key and the message,
	 * separated by " | ". It is flushed at once, so it reaches the writer's target even if the
	 * writer is never closed. Returns false for a null writer or a failed write.
	 */
	public static boolean writeLogEntry(Context context, Writer assessmentLogger, String candidateKey, String statusMessage, int routineId) {
		if(assessmentLogger != null) {
			try {
				assessmentLogger.append(new Date() + " | Candidate Key: " + candidateKey + " | " + statusMessage + "\n");
				assessmentLogger.flush();
				return true;
			} catch (Exception e) {
				LoggingFunctions.logActivity(context, "Exception while writing recordServiceCall . . ."
						+ e.getMessage(), "assessmentLogger", "UtilityFunctions", routineId);
			}
		}
		return false;
	}

	/**
	 * Rejects null data, an empty path and a path that is an existing directory. Parent
	 * directories are created first, and the result reflects whether the write and the close
	 * succeeded. Existing content is replaced.
	 */
	public static boolean saveToFile(Context context, String data, String filePath, int routineId) {
		if(data == null || filePath.isEmpty())
			return false;
		File file = new File(filePath);
		if(file.isDirectory())
			return false;
		File parentDirectory = new File(file.getParent());
		boolean canWrite = parentDirectory.exists() || parentDirectory.mkdirs();
		FileWriter fileWriter = null;
		try {
			fileWriter = new FileWriter(file);
			fileWriter.write(data);
			canWrite = true;
		} catch (IOException e) {
			canWrite = false;
			LoggingFunctions.logError(context, e.getMessage(), "saveToFile", "UtilityFunctions", routineId);
		} finally {
			if(fileWriter != null) {
				try {
					fileWriter.close();
				} catch (IOException e) {
					canWrite = false;
					LoggingFunctions.logError(context, e.getMessage(), "saveToFile", "UtilityFunctions", routineId);
				}
			}
		}
		return canWrite;
	}

	/**
	 * Creates the directory filePath first and then writes fileName inside it, replacing any
	 * existing file. Write failures are logged with routine id -1 rather than routineId.
	 */
	public static boolean saveJson(Context context, String filePath, String fileName, String content, int routineId) {
		boolean operationStatus = false;
		FileWriter fileWriter = null;
		try {
			if(!existsOrCreateFilePath(filePath, context, routineId)) {
				LoggingFunctions.logError(context, String.format("Error when creating directory / file at path: %s", filePath),
						"saveJson", "UtilityFunctions", routineId);
				return false;
			}
			fileWriter = new FileWriter(filePath + "/" + fileName);
			fileWriter.write(content);
			fileWriter.flush();
			operationStatus = true;
		} catch(Exception ex) {
			LoggingFunctions.logError(context, ex.getMessage(), "saveJson", "UtilityFunctions", -1);
		} finally {
			if(fileWriter != null) {
				try {
					fileWriter.close();
				} catch (IOException e) {
					LoggingFunctions.logError(context, e.getMessage(), "saveJson", "UtilityFunctions", -1);
				}
			}
		}
		return operationStatus;
	}

	/**
	 * Uses commit rather than apply so the caller gets the synchronous success result.
	 */
	public static boolean setResourcesSynced(SharedPreferences sharedPreferences, boolean resourcesSynced) {
		return sharedPreferences.edit().putBoolean(AppPreferenceKey.ResourcesSynced.getKeyString(), resourcesSynced).commit();
	}

	/**
	 * Deletes children before the directory itself, since a directory must be empty to be removed.
	 * After the first child that fails, later children are skipped by the &&, and the result stays
	 * false. A failed delete of the path itself is logged but does not change the result.
	 */
	public static boolean deleteRecursive(String filePath, Context context) {
		boolean deletionSuccessfulFlag = true;
		try {
			File file = new File(filePath);
			if(file.isDirectory()) {
				for(File eachFile : file.listFiles()) {
					if (deletionSuccessfulFlag && deleteRecursive(eachFile.getAbsolutePath(), context))
						deletionSuccessfulFlag = true;
					else
						deletionSuccessfulFlag = false;
				}
			}
			if(!file.delete()) {
				LoggingFunctions.logError(context, String.format((Locale) null,
						"File - %s could not be deleted, could be already deleted", file.getAbsolutePath()),
						"deleteRecursive", "UtilityFunctions", -1);
			} else {
				LoggingFunctions.logActivity(context, String.format((Locale) null, "File - %s deleted", file.getAbsolutePath()),
						"deleteRecursive", "UtilityFunctions", -1);
			}
		} catch (Exception e) {
			LoggingFunctions.logError(context, e.getMessage(), "deleteRecursive", "UtilityFunctions", -1);
			deletionSuccessfulFlag = false;
		}
		return deletionSuccessfulFlag;
	}

	/**
	 * Returns true when the path already exists as a file or directory, or when mkdirs creates it.
	 */
	public static boolean existsOrCreateFilePath(String filePath, Context context, int routineId) {
		File file = new File(filePath);
		boolean directoryStatus = file.exists();
		try {
			if(!directoryStatus)
				directoryStatus = file.mkdirs();
		} catch(Exception ex) {
			LoggingFunctions.logError(context, ex.getMessage(), "existsOrCreateFilePath",
					"UtilityFunctions", routineId);
		}
		return directoryStatus;
	}

	/**
	 * Index i of the result holds the words for i, so number 12 gives 13 entries, from 0 to 12.
	 */
	public static String[] getNumberWordsUpTo(Context context, int number) {
		String[] numberWords = new String[number + 1];
		for(int i = 0; i <= number; i++)
			numberWords[i] = numberToWords(context, i);
		return numberWords;
	}

	public static long getCurrentTimeMillis() {
		return (new Date()).getTime();
	}

	public static long getTicksAfterMinutes(int minutes) {
		// Turns the current time plus the given minutes into ticks, the inverse of toUnixMillis.
		// Five minutes adds 300000 ms before the multiplication by 10000.
		return ((new Date()).getTime() + minutes * 60 * 1000) * 10000 + 621355968000000000L;
	}

	/**
	 * The identifier is computed once and cached in the "state" preferences, so later calls return
	 * the stored value. The first call tries the telephony device ID when phone-state permission
	 * is held, then ANDROID_ID if that is still empty and the SDK is above 28.
	 */
	@SuppressLint({"MissingPermission", "HardwareIds"})
	public static String getUniqueIdentifier(Context context) {
		SharedPreferences sharedPreferences = context.getSharedPreferences("state", Context.MODE_PRIVATE);
		String uniqueIdentifier = sharedPreferences.getString(AppPreferenceKey.UniqueIdentifier.getKeyString(),
				AppPreferenceKey.UniqueIdentifier.getDefaultString());
		boolean saveToPreferences = (uniqueIdentifier == null || uniqueIdentifier.isEmpty());
		if(saveToPreferences) {
			if(SensorUtility.hasPhoneStatePermission(context)) {
				TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
				if(telephonyManager != null)
					uniqueIdentifier = telephonyManager.getDeviceId();
			}
			if((uniqueIdentifier == null || uniqueIdentifier.isEmpty()) && UtilityFunctions.getSdkVersion() > 28) {
				uniqueIdentifier = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
			}
			sharedPreferences.edit().putString(AppPreferenceKey.UniqueIdentifier.getKeyString(), uniqueIdentifier).apply();
		}
		return uniqueIdentifier;
	}

	/**
	 * Words come from the numbers string array indexed by digit. Values below 10 get entry 0 in
	 * front, so 7 gives entry 0 followed by entry 7. Larger values map each decimal digit in
	 * order, building from the right, so 42 gives entry 4 followed by entry 2.
	 */
	private static String numberToWords(Context context, int number) {
		StringBuilder stringBuilder = new StringBuilder();
		if(number < 10) {
			stringBuilder.append(context.getResources().getStringArray(R.array.array_numbers)[0]);
			stringBuilder.append(context.getResources().getStringArray(R.array.array_numbers)[number]);
		} else {
			int digit;
			while(number > 0) {
				digit = number % 10;
				stringBuilder.insert(0, context.getResources().getStringArray(R.array.array_numbers)[digit]);
				number /= 10;
			}
		}
		return stringBuilder.toString();
	}

	/**
	 * Increments a stored counter and pairs it with the device id, so a device id of 42 and a
	 * stored 100 give "42_101" before the fixed domain. The counter is written back before
	 * returning. If it reaches Long.MAX_VALUE it restarts from the current time in milliseconds.
	 */
	public static String generateEmailAddress(Context context, SharedPreferences sharedPreferences) {
		if(sharedPreferences == null)
			sharedPreferences = context.getSharedPreferences("state", Context.MODE_PRIVATE);
		int deviceId = sharedPreferences.getInt(AppPreferenceKey.DeviceId.getKeyString(), AppPreferenceKey.DeviceId.getDefaultValue());
		long timeStampPart = sharedPreferences.getLong(AppPreferenceKey.EmailAddressTimeStampPart.getKeyString(),
				AppPreferenceKey.EmailAddressTimeStampPart.getDefaultValue()) + 1;
		if(timeStampPart == Long.MAX_VALUE)
			timeStampPart = UtilityFunctions.getCurrentTimeMillis();
		sharedPreferences.edit().putLong(AppPreferenceKey.EmailAddressTimeStampPart.getKeyString(), timeStampPart).apply();
		return deviceId + "_" + timeStampPart + "@company-name.com";
	}

	/**
	 * Same as extractImageUrls but for escaped markup in which the quotes appear as \" . For <img
	 * src=\"a.png\">, the capture backs off the trailing backslash and yields "a.png".
	 */
	public static List<String> extractEscapedImageUrls(String html) {
		List<String> urls = new ArrayList<>();
		if(html != null && html.length() > 0) {
			String regex = "(?i)<img[^>]+src=\\\\\"([^\"]+)\\\\\"[^>]*?>";
			Matcher m = Pattern.compile(regex).matcher(html);
			while(m.find()) {
				urls.add(m.group(1));
			}
		}
		return urls;
	}

	/**
	 * Visibility changes to GONE only when the animation ends, so the move-out plays in full
	 * before the view leaves the layout.
	 */
	public static void hideViewWithAnimation(Context context, final View view) {
		Animation animation = AnimationUtils.loadAnimation(context, R.anim.moveout);
		animation.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				view.setVisibility(View.GONE);
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}
		});
		view.startAnimation(animation);
	}

	/**
	 * Copies only the file named exactly "assessment.txt" and leaves the internal copy in place.
	 * Both directories must already exist, and any failure is only logged.
	 */
	public static void moveAssessmentFiles(Context context, String sequenceKey, int routineId) {
		try {
			String internalStoragePath = UtilityFunctions.getCandidatePath(context, sequenceKey);
			String externalStoragePath = UtilityFunctions.getExternalSequencePath(sequenceKey);
			File src = new File(internalStoragePath);
			File target = new File(externalStoragePath);
			copyMatchingFiles(src, target, "assessment.txt", true);
		} catch(Exception e) {
			LoggingFunctions.logError(context, "Failed to perform file moving operations for assessment related files",
					"copyFiles", "OfflineTestActivity", routineId);
		}
	}

	/**
	 * The stored index selects an entry of pageSizeOptions, which is parsed as kilobytes, so an
	 * option of "64" gives 65536 bytes. An unparsable option gives -1024.
	 */
	public static int getMaxDataPacketLength(Context context) {
		SharedPreferences sharedPreferences = context.getSharedPreferences("settings", Context.MODE_PRIVATE);
		return UtilityFunctions.parseInt(String.valueOf(AppConstants.pageSizeOptions[
				sharedPreferences.getInt(AppSettingKey.MaxDataPacketLengthIndex.getKeyString(),
						AppSettingKey.MaxDataPacketLengthIndex.getDefaultValue())])) * 1024;
	}

	public static String getDeviceSerial() {
		String serialNumber = Build.SERIAL;
		return serialNumber == null ? "" : serialNumber;
	}

	/**
	 * Requires 5 to 20 characters and rejects the ".aspx" suffix, so "a.aspx" fails even though
	 * its length is allowed.
	 */
	public static boolean isValidFileName(String name) {
		return name != null && name.length() >= 5 && name.length() <= 20 && !name.endsWith(".aspx");
	}

	/**
	 * nextInt yields 0 to 999999, so the sum runs from 100000 to 1099999. Values above 999999 are
	 * divided by 10, for example 1054321 becomes 105432, so the code always has six digits.
	 */
	public static String generateRandomCode() {
		String code;
		Random rand = new Random();
		int generatedNumber = rand.nextInt(1000000) + 100000;
		if(generatedNumber > 999999)
			generatedNumber /= 10;
		code = String.valueOf(generatedNumber);
		return code;
	}

	public static String getExternalSequencePath(String assessmentKey) {
		return Environment.getExternalStorageDirectory() + "/zlib/kt07c_zrcn/bin/com/sequence_" + assessmentKey;
	}

	/**
	 * Acts only when the AdminButton key is present. It removes the three button keys and deletes
	 * the version database together, so a second call does nothing.
	 */
	public static void clearVersionData(Context context) {
		SharedPreferences sharedPreferences = context.getSharedPreferences("state", Context.MODE_PRIVATE);
		if(sharedPreferences != null && sharedPreferences.contains(AppPreferenceKey.AdminButton.getKeyString())) {
			sharedPreferences.edit().remove(AppPreferenceKey.AdminButton.getKeyString())
					.remove(AppPreferenceKey.CandidateButton.getKeyString())
					.remove(AppPreferenceKey.OnlineButton.getKeyString())
					.apply();
			context.deleteDatabase("versionctrl.db");
		}
	}

	/**
	 * Returns -1 for unparsable text, which cannot be told apart from a real -1.
	 */
	public static double parseDouble(String value) {
		try {
			return Double.parseDouble(value);
		} catch (NumberFormatException ne) {
			return -1;
		}
	}

	/**
	 * Uses the raw offset, which leaves out daylight saving. An offset of 330 minutes gives
	 * "+05:30", -210 gives "-03:30", and zero gives "00:00" with no sign.
	 */
	public static String getTimeZoneOffset() {
		String offset;
		int currentOffsetMinutes = TimeZone.getDefault().getRawOffset() / 1000 / 60;
		//noinspection SpellCheckingInspection
		offset = (currentOffsetMinutes < 0 ? "-" : (currentOffsetMinutes > 0 ? "+" : "")) +
				String.format((Locale) null, "%02d", Math.abs(currentOffsetMinutes / 60)) + ":" +
				String.format((Locale) null,"%02d", Math.abs(currentOffsetMinutes % 60));
		return offset;
	}

	/**
	 * Returns -1 for null or non-numeric text, so callers cannot tell that case apart from a
	 * parsed -1.
	 */
	public static int parseInt(String value) {
		try {
			return Integer.parseInt(value);
		} catch (NumberFormatException ne) {
			return -1;
		}
	}

	/**
	 * Returns true at the first installed package whose lowercased name contains the vendor
	 * prefix; the contains test also covers the exact-name test.
	 */
	public static boolean isAnyDeskInstalled(Context context) {
		for(PackageInfo packageInfo : context.getPackageManager().getInstalledPackages(PackageManager.GET_META_DATA)) {
			String packageNameLowerCase = packageInfo.packageName.toLowerCase();
			if(packageNameLowerCase.equals("com.anydesk.anydeskandroid") || packageNameLowerCase.contains("com.anydesk"))
				return true;
		}
		return false;
	}

	/**
	 * Returns -1 for null or non-numeric text, the same sentinel as parseInt.
	 */
	public static long parseLong(String value) {
		try {
			return Long.parseLong(value);
		} catch (NumberFormatException ne) {
			return -1;
		}
	}

	/**
	 * Returns an empty string instead of throwing if the package lookup fails.
	 */
	public static String getAppPackageName(Context context) {
		try {
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).packageName;
		} catch (PackageManager.NameNotFoundException e) {
			return "";
		}
	}

	/**
	 * Accepts only the fixed domain itself or one of its subdomains, compared in lowercase with
	 * Locale.ROOT after a single trailing dot is removed. Requiring the leading dot in the suffix
	 * test keeps a host that merely ends with the same letters from matching. Malformed URIs, and
	 * URIs with no host, give false.
	 */
	public static boolean isTrustedHostUrl(String url) {
		boolean trustedDomainFlag = false;
		if(url != null && !url.isEmpty()) {
			try {
				String urlHost = new URI(url).getHost();
				if(urlHost != null) {
					String urlHostLowerCase = urlHost.toLowerCase(Locale.ROOT);
					if(urlHostLowerCase.endsWith("."))
						urlHostLowerCase = urlHostLowerCase.substring(0, urlHostLowerCase.length() - 1);
					if(urlHostLowerCase.equals("assessment-portal.example")
							|| urlHostLowerCase.endsWith(".assessment-portal.example"))
						trustedDomainFlag = true;
				}
			} catch (URISyntaxException uriException) {
				trustedDomainFlag = false;
			}
		}
		return trustedDomainFlag;
	}
}
