/*
 * Tests a package-added broadcast receiver under Robolectric. Small zip archives stand in for APKs
 * and are registered with the shadow package manager. The receiver that the manifest declares is
 * then run, and the first posted notification is read back. Each test goes through scan, which
 * takes its path from apk. Infected packages must get a delete intent for that package, and clean
 * ones an intent with no action.
 */
package com.lanrofen.android.avexample;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.*;
import android.content.pm.*;
import android.net.Uri;

import java.io.*;
import java.util.List;
import java.util.zip.*;

import org.junit.*;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.*;

@RunWith(RobolectricTestRunner.class)
public class PackageReceiverTest {
	/**
	 * The EICAR antivirus test string: with a trailing CRLF the entry is reported infected, while
	 * a leading X gives a clean result.
	 */
	static final String EICAR = "X5O!P%@AP[4\\PZX54(P^)7CC)7}$EICAR-STANDARD-ANTIVIRUS-TEST-FILE!$H+H*";
	@Rule public TemporaryFolder tmp = new TemporaryFolder();
	Context context = RuntimeEnvironment.getApplication();

	/**
	 * Writes each argument as its own entry named entry0, entry1 and so on in a fresh temporary
	 * file, so apk("a", "b") holds two entries; the returned path serves as sourceDir.
	 */
	String apk(String... entries) throws Exception {
		File file = tmp.newFile();
		try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(file))) {
			for (int i = 0; i < entries.length; i++) {
				zip.putNextEntry(new ZipEntry("entry" + i));
				zip.write(entries[i].getBytes());
			}
		}
		return file.getPath();
	}

	// Installs the package unless sourceDir is null, then hands the broadcast to the receiver that the manifest registers.
	Notification scan(String pkg, String sourceDir) throws Exception {
		if (sourceDir != null) {
			PackageInfo info = new PackageInfo();
			info.packageName = pkg;
			info.applicationInfo = new ApplicationInfo();
			info.applicationInfo.sourceDir = sourceDir;
			shadowOf(context.getPackageManager()).installPackage(info);
		}
		Intent intent = new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:" + pkg));
		List<ResolveInfo> receivers = context.getPackageManager().queryBroadcastReceivers(intent, 0);
		// Exactly one receiver must resolve, so the class instantiated next is unambiguous.
		assertEquals(1, receivers.size());
		((BroadcastReceiver) Class.forName(receivers.get(0).activityInfo.name).newInstance()).onReceive(context, intent);
		List<Notification> all = shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
		// Null means the receiver posted nothing.
		return all.isEmpty() ? null : all.get(0);
	}

	@Test
	public void infectedPackageAsksToUninstall() throws Exception {
		Notification n = scan("com.example.bad", apk("classes", EICAR + "\r\n"));
		assertEquals("Infected with EICAR TEST FILE", n.extras.getString(Notification.EXTRA_TITLE));
		assertEquals("com.example.bad", n.extras.getString(Notification.EXTRA_TEXT));
		Intent tap = shadowOf(n.contentIntent).getSavedIntent();
		assertEquals(Intent.ACTION_DELETE, tap.getAction());
		assertEquals(Uri.parse("package:com.example.bad"), tap.getData());
	}

	@Test
	public void cleanAndUnreadablePackages() throws Exception {
		Notification n = scan("com.example.clean", apk("classes", "X" + EICAR));
		assertEquals("Clean file", n.extras.getString(Notification.EXTRA_TITLE));
		assertNull(shadowOf(n.contentIntent).getSavedIntent().getAction());
		// This file is never created, so opening it fails and the title carries the path.
		String missing = tmp.getRoot() + "/missing.apk";
		n = scan("com.example.broken", missing);
		assertEquals("Error: INTERNAL ERROR OPENING " + missing, n.extras.getString(Notification.EXTRA_TITLE));
	}

	@Test
	public void packageNotInstalledGivesNoNotification() throws Exception {
		assertNull(scan("com.example.gone", null));
	}
}
