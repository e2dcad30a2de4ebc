/*
 * Static helpers for a host activity, which must be registered through Init first. Init stores the
 * activity and resolves the APK path and the OBB expansion file path once. Later calls read those
 * fields or use the stored activity for clipboard, URL, display-size and files-dir requests.
 * ReadAsset tries the OBB archive first, opening it on first use and keeping it open in mObbFile,
 * then falls back to the APK's assets. Failures are logged and turned into null or 0 rather than
 * thrown.
 */
package games.my.heart.platformtools;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.graphics.Point;
import android.net.Uri;
import android.os.Build;
import android.util.Log;
import android.view.Display;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public final class Common
{
	/**
	 * Set by Init. The clipboard, URL, files-dir and asset methods dereference it with no null
	 * check.
	 */
	private static Activity mActivity;
	
	private static String mApkFileName;
	private static String mObbFileName;

	/**
	 * Set before the ZipFile is opened, so a failed open is never retried. mObbFile then stays
	 * null and every later read goes to the APK assets.
	 */
	private static boolean mObbFileChecked;
	private static ZipFile mObbFile;
	
	public static void Init(Activity activity)
	{
		mActivity = activity;
		
		// Both paths are resolved only here. Either can be null: the lookup failed, or no OBB file
		// exists for the current version code.
		mApkFileName = getApkFileName();
		mObbFileName = getObbFileName();
		
		logDebug("apk path: " + mApkFileName + ", obb path: " + mObbFileName);
	}
	
	public static String GetNoBackupFilesDir()
	{
		File file = null;
		// getNoBackupFilesDir exists from API 21. On older devices, or if it returns null, the
		// regular files dir is used.
		if (android.os.Build.VERSION.SDK_INT >= 21)
			file = mActivity.getNoBackupFilesDir();

		if (file == null)
			file = mActivity.getFilesDir();

		return (file != null) ? file.getPath() : null;
	}
	
	public static String GetApkFileName()
	{
		return mApkFileName;
	}

	public static String GetObbFileName()
	{
		return mObbFileName;
	}

	public static void CopyToClipboard(String text)
	{
		ClipboardManager clipboard = (ClipboardManager) mActivity.getSystemService(Context.CLIPBOARD_SERVICE);
		ClipData clip = ClipData.newPlainText("Text", text);
		clipboard.setPrimaryClip(clip);
	};

	public static String GetClipboard()
	{
		ClipboardManager clipboard = (ClipboardManager) mActivity.getSystemService(Context.CLIPBOARD_SERVICE);
		ClipData clip = clipboard.getPrimaryClip();
		if (clip != null && clip.getItemCount() > 0)
		{
			ClipData.Item item = clip.getItemAt(0);
			if (item.getText() != null)
				return item.getText().toString();
		}
		return null;
	}

	public static void OpenUrl(final String url)
	{
		// The intent is posted to the UI thread, so the method returns before the launch. A
		// failure there, such as no app handling the URI, is only logged.
		mActivity.runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				try
				{
					Intent intent = new Intent(Intent.ACTION_VIEW);
					intent.setData(Uri.parse(url));
					mActivity.startActivity(intent);
				}
				catch (Exception e)
				{
					logError("Can't open url \"" + url + "\": " + e.getLocalizedMessage());
				}
			}
		});
	};

	public static int GetDisplayWidth()
	{
		final Point sizePoint = new Point();

		try
		{
			// From API 17, getRealSize gives the display size without subtracting system
			// decorations. Older versions call Display.getRawWidth by reflection. Any exception
			// yields 0.
			if (android.os.Build.VERSION.SDK_INT >= 17)
			{
				mActivity.getWindowManager().getDefaultDisplay().getRealSize(sizePoint);
				return sizePoint.x;
			}
			else
			{
				Display display = mActivity.getWindowManager().getDefaultDisplay();
				Method getRawWidth = Display.class.getMethod("getRawWidth");
				return (Integer)getRawWidth.invoke(display);
			}
		}
		catch (Exception e)
		{
			logError("Can't get display info: " + e.toString());
		}
		return 0;
	}

	public static int GetDisplayHeight()
	{
		final Point sizePoint = new Point();

		try
		{
			// Uses the same API split as GetDisplayWidth but returns the y component, and 0 on
			// failure.
			if (android.os.Build.VERSION.SDK_INT >= 17)
			{
				mActivity.getWindowManager().getDefaultDisplay().getRealSize(sizePoint);
				return sizePoint.y;
			}
			else
			{
				Display display = mActivity.getWindowManager().getDefaultDisplay();
				Method getRawHeight = Display.class.getMethod("getRawHeight");
				return (Integer)getRawHeight.invoke(display);
			}
		}
		catch (Exception e)
		{
			logError("Can't get display info: " + e.toString());
		}
		return 0;
	}
	
	public static byte[] ReadAsset(String fileName)
	{
		//try to read from OBB file
		try
		{
			// Inside the OBB zip, assets sit under an assets/ prefix. For example, "data/a.bin" is
			// looked up as entry assets/data/a.bin, while the APK fallback opens data/a.bin
			// directly.
			String entryName = "assets/" + fileName;
			
			if (mObbFile == null && !mObbFileChecked && mObbFileName != null)
			{
				mObbFileChecked = true;
				mObbFile = new ZipFile(mObbFileName);
			}
			
			if (mObbFile != null)
			{
				ZipEntry entry = mObbFile.getEntry(entryName);
				if (entry != null)
				{
					InputStream is = mObbFile.getInputStream(entry);
					try
					{
						int pos = 0;
						// The buffer is sized from the entry's uncompressed size. The loop keeps
						// reading because one read may return fewer bytes than asked: a 10-byte
						// entry read as 6 then 4 ends with pos 10 and len 0.
						int len = (int)entry.getSize();
						byte[] buffer = new byte[len];
						while (len > 0)
						{
							int readBytes = is.read(buffer, pos, len);
							len -= readBytes;
							pos += readBytes;
						}
						
						return buffer;
					}
					finally
					{
						is.close();
					}
				}
				else
				{
					// A missing entry is not an error, so control falls through to the APK assets.
					logDebug("File " + fileName + " not found in OBB archive");
				}
			}
		}
		catch (Exception e)
		{
			// Every OBB failure is swallowed so that the APK assets are still tried.
			e.printStackTrace();
			logDebug("Can't read asset file from OBB file");
		}
		
		//read asset from apk
		{
			AssetManager assets = mActivity.getAssets();
			try
			{
				InputStream is = assets.open(fileName, AssetManager.ACCESS_BUFFER);
				int pos = 0;
				// The buffer is sized from available() on the ACCESS_BUFFER stream and filled by
				// the same loop as the OBB branch.
				int len = is.available();
				byte[] buffer = new byte[len];
				while (len > 0)
				{
					int readBytes = is.read(buffer, pos, len);
					len -= readBytes;
					pos += readBytes;
				}

				is.close();
				
				return buffer;
			}
			catch (Exception e)
			{
				// An asset that can't be read from either source ends in a null return.
				e.printStackTrace();
			}
		}
		
		return null;
	}

	private static String getApkFileName()
	{
		try
		{
			PackageManager pm = mActivity.getPackageManager();
			String packageName = mActivity.getApplication().getPackageName();
			PackageInfo pi = pm.getPackageInfo(packageName, 0);
			// sourceDir is the file path of the installed base APK.
			return pi.applicationInfo.sourceDir;
		}
		catch (Exception e)
		{
			logError("Can't read APK path: " + e.getMessage());
		}
		
		return null;
	}
	
	private static String getObbFileName()
	{
		try
		{
			File obbDir = mActivity.getObbDir();
			if (obbDir.exists())
			{
				String packageName = mActivity.getPackageName();
				PackageInfo pi = mActivity.getPackageManager().getPackageInfo(packageName, 0);
				int versionCode = pi.versionCode;

				// Only the main file for the installed version code is checked. For example,
				// versionCode 42 and package a.b give main.42.a.b.obb in the OBB dir; any other
				// name yields null.
				String fileName = "main." + versionCode + "." + packageName + ".obb";
				File obbFile = new File(obbDir, fileName);
				if (obbFile.exists())
				{
					return obbFile.getCanonicalPath();
				}
			}
		}
		catch (Exception e)
		{
			logError("Can't read OBB path: " + e.getMessage());
		}
		
		return null;
	}
	
	private static void logDebug(String message)
	{
		Log.d("PlatformTools.Common", message);
	}
	
	private static void logError(String message)
	{
		Log.e("PlatformTools.Common", message);
	}
}
