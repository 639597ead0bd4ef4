/*
 * When a package is installed, the receiver finds the installed APK's path, reads the start of
 * each archive entry looking for the EICAR test string, then posts a notification with the result.
 * onReceive runs GetAPKPath, ScanAPK and SendNotification in that order. A null path ends the
 * chain before any scan or notification.
 */
package com.lanrofen.android.avexample;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;

import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class PackageReceiver extends BroadcastReceiver {
	
	/**
	 * Both fields stay null for a clean APK; SendNotification checks ErrorStr first, so an error
	 * hides a detection.
	 */
	private class ScanResult
	{
		String VirusName;
		String ErrorStr;
	}
	
	// Retrieve the path to the APK for the package (part of URI data).
	private String GetAPKPath(Context context, Uri data)
	{
		String APKPath = null;
		PackageManager pm = context.getPackageManager();
		
		try
		{
			// The data URI's scheme-specific part is the package name; if lookup fails, APKPath
			// stays null and onReceive skips scanning.
			PackageInfo appInfo = pm.getPackageInfo(data.getSchemeSpecificPart(), 0);	
			APKPath = appInfo.applicationInfo.sourceDir;
		}
		catch (PackageManager.NameNotFoundException e)
		{
			
		}
		
		return APKPath;
		
	}
	
	// Scan each entry of the APK for the EICAR test string.
	private ScanResult ScanAPK(String APKPath)
	{
		ScanResult res = new ScanResult();
		String EICAR = "X5O!P%@AP[4\\PZX54(P^)7CC)7}$EICAR-STANDARD-ANTIVIRUS-TEST-FILE!$H+H*";
		// One read fills at most 130 bytes, room for the 68-character test string plus trailing
		// bytes.
		byte[] EICARBytes = new byte[130];
		
		try
		{
			ZipFile zipfile = new ZipFile(APKPath);
			Enumeration<? extends ZipEntry> entries = zipfile.entries();
			
			while (entries.hasMoreElements())
			{
				ZipEntry entry = entries.nextElement();
				InputStream infile;
				
				try
				{
					infile = zipfile.getInputStream(entry);
					int ret = infile.read(EICARBytes);
					// Only a first read of 68 to 128 bytes is compared; a 200-byte entry returns
					// up to 130 and is skipped.
					if (ret >= EICAR.length() && ret <= (EICAR.length() + 60))
					{
						String ScanString = new String(EICARBytes,0,EICAR.length());
						// A match in any entry marks the APK, and the loop still checks the
						// remaining entries.
						if (ScanString.equals(EICAR))
							res.VirusName = "EICAR TEST FILE";
					}
					infile.close();
				}
				catch (IOException e)
				{
					// Later failing entries overwrite this message, and scanning continues with
					// the next entry.
					res.ErrorStr = "INTERNAL ERROR OPENING " + entry.getName() + " IN " + APKPath;
				}
			}
			zipfile.close();
		}
		catch (IOException e)
		{
			res.ErrorStr = "INTERNAL ERROR OPENING " + APKPath;
		}
		
		return res;		
	}	

	// Send a notification to the user. Include an intent (to uninstall the package) if it was infected.
	private void SendNotification(Context context, Uri data, ScanResult res)
	{
		Intent uninstallintent = new Intent();
		String ResultStr;
		
		if (res.ErrorStr != null)
			ResultStr = "Error: " + res.ErrorStr;
		else if (res.VirusName != null)
		{
			ResultStr = "Infected with " + res.VirusName;
			uninstallintent = new Intent(Intent.ACTION_DELETE,data);
		}
		else
		{
			ResultStr = "Clean file";
		}
		
		NotificationManager mNotificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);

		Notification notification = new Notification(android.R.drawable.stat_notify_error, "AVExample finished scanning", System.currentTimeMillis());
        // The intent stays empty unless infected.
        PendingIntent contentIntent = PendingIntent.getActivity(context, 0, uninstallintent, 0);
        notification.setLatestEventInfo(context, ResultStr, data.getSchemeSpecificPart(), contentIntent);
        notification.flags |= Notification.FLAG_AUTO_CANCEL;

        // Reusing id 0 makes each result replace the previous scan's notification.
        mNotificationManager.notify(0,notification);

	}
	
	// If we get a package add intent, get the path and scan
	@Override
	public void onReceive(Context context, Intent intent) {
		if (Intent.ACTION_PACKAGE_ADDED.equals(intent.getAction()))
		{
			String APKPath = GetAPKPath(context,intent.getData());
			if (APKPath != null)
			{
				ScanResult res = ScanAPK(APKPath);
				SendNotification(context,intent.getData(),res);
			}
		}		
	}

}
