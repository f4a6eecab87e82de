/*
 * Scans the package manager's installed packages once, in the constructor, and keeps an AppInfo
 * for each third-party app with label, icon, paths, uid, version and size. isThirdPartyApp drops
 * system, persistent, factory-test and test-only apps, this app itself and one named package. Two
 * more package names are dropped after their AppInfo is built. When sizeTag is true and the native
 * service is reachable, each kept app adds one binder call for its data size, so construction time
 * grows with the number of apps.
 */
package com.talletia.backup.application;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.talletia.backup.binder.BinderClientConnection;
import com.talletia.backup.util.BackupFileUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class InstalledAppLoader {
	private ArrayList<AppInfo> apps = new ArrayList<AppInfo>();
	/**
	 * Records the file name of every third-party APK, including the two packages later left out of
	 * apps.
	 */
	private List<String> apkfilenames = new ArrayList<String>();

	public InstalledAppLoader(Context context, boolean sizeTag) {
		PackageManager packageManager = context.getPackageManager();
		List<PackageInfo> packages = packageManager.getInstalledPackages(0);
		int pkgCount = 0;
		if (packages != null) {
			pkgCount = packages.size();
		}

		for (int loop = 0; loop < pkgCount; loop++) {
			PackageInfo packageInfo = packages.get(loop);
			if (isThirdPartyApp(context, packageInfo)) {
				String pkgPath = packageInfo.applicationInfo.publicSourceDir;
				// Keeps the text after the last slash: "/x/base.apk" gives "base.apk". A path with
				// no slash is kept whole, because lastIndexOf returns -1.
				String apkFileName = pkgPath.substring(pkgPath.lastIndexOf("/") + 1, pkgPath.length());
				apkfilenames.add(apkFileName);
				AppInfo appInfo = new AppInfo();
				appInfo.setSourcePath(pkgPath);
				appInfo.setLabel(packageInfo.applicationInfo.loadLabel(
						context.getPackageManager()).toString());
				appInfo.setDataDir(packageInfo.applicationInfo.dataDir);
				appInfo.setPackageName(packageInfo.packageName);
				appInfo.setApkFileName(apkFileName);
				appInfo.setUid(packageInfo.applicationInfo.uid);
				appInfo.setVersionName(packageInfo.versionName);

				appInfo.setVersionCode(packageInfo.versionCode);
				appInfo	.setIcon(packageInfo.applicationInfo.loadIcon(context
								.getPackageManager()));
				float totalSize = 0;
				File pkgFile = new File(pkgPath);
				totalSize = (int) pkgFile.length();
				// The data size is added only when requested and the service is reachable;
				// otherwise totalSize is the APK length alone.
				if(sizeTag){
					if (BackupFileUtils.isNativeServiceAvailable(context)) {
						String getSizeCmd = BackupFileUtils.buildBinderCommand(appInfo.getDataDir(),
								"ZTE", "GetSize", "3", context);
						BinderClientConnection getSizeConn = new BinderClientConnection(
								context, getSizeCmd);
						int dataSize = getSizeConn.getResult();
						totalSize = totalSize + dataSize;
					}
				}
				appInfo.setTotalSize(totalSize);
				// size in MB, truncated to two decimals
				double dSize = (double) ((int) (totalSize / (1024 * 1024.0f) * 100)) / 100;
				appInfo.setSizeMb((float) dSize);
				appInfo.logInfo();
				if (!appInfo.getPackageName().equals("com.talletia.backup.cdsj")
						&& !appInfo.getPackageName().equals("org.zx.AuthComp")) {
					apps.add(appInfo);
				}
			}
		}
	}

	/**
	 * Returns false for a null package or a null applicationInfo, for any of the four flags
	 * checked, and for this app's own package or the named one. Every other package counts as
	 * third party.
	 */
	public static boolean isThirdPartyApp(Context context,
			PackageInfo packageInfo) {
		boolean bIsThirdParty = false;
		if (packageInfo == null || packageInfo.applicationInfo == null) {
			return bIsThirdParty;
		}

		int nFlag = packageInfo.applicationInfo.flags;
		if ((nFlag & ApplicationInfo.FLAG_SYSTEM) != 0) {
			return bIsThirdParty;
		}
		if ((nFlag & ApplicationInfo.FLAG_PERSISTENT) != 0) {
			return bIsThirdParty;
		}

		if ((nFlag & ApplicationInfo.FLAG_FACTORY_TEST) != 0) {
			return bIsThirdParty;
		}

		if ((nFlag & ApplicationInfo.FLAG_TEST_ONLY) != 0) {
			return bIsThirdParty;
		}

		String packageName = packageInfo.packageName;

		if ((packageName != null)
				&& (packageName.equals(context.getPackageName()) || packageName
						.equals("com.talletia.backup.mmi"))) {
			return bIsThirdParty;
		}

		bIsThirdParty = true;

		return bIsThirdParty;
	}

	/**
	 * Returns the internal list itself, not a copy, so callers share it and any changes they make.
	 */
	public ArrayList<AppInfo> getApps() {
		return apps;
	}

}
