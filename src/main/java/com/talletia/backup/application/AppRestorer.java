/*
 * Restores an app from a backed-up APK. installApp asks a privileged native service, reached
 * through BinderClientConnection, to install the APK. restoreData then reads the package name from
 * the APK file through reflective PackageParser and AssetManager calls. If an archive with the
 * same base name sits beside the APK, its contents and lib archive are sent back into the app's
 * directory under the app's uid. Each step's service answer becomes a code: answer 0 gives 0x2001
 * and any other answer gives 0x2002. installApp stores the final code on the RestoreComposer and
 * advances it, and callers share one eagerly created instance.
 */
package com.talletia.backup.application;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.os.Build;
import android.os.Environment;
import android.util.DisplayMetrics;

import com.talletia.backup.binder.BinderClientConnection;
import com.talletia.backup.model.ItemInfo;
import com.talletia.backup.restore.RestoreComposer;
import com.talletia.backup.file.FileHelper;
import com.talletia.backup.util.BackupFileUtils;
import com.talletia.backup.util.BackupLog;
import com.talletia.backup.util.StoragePaths;

import java.io.File;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;

public class AppRestorer {
	private static final AppRestorer instance = new AppRestorer();
	private int restoreCount = 0;
	private int failCount = 0;

	/**
	 * An install answer of 1 gives 0x2007 without restoring data, and any answer other than 0 or 1
	 * keeps 0x2002. For answer 0, an APK that cannot be parsed leaves 0x2002. A missing archive or
	 * an excluded package gives 0x2001 with nothing copied.
	 */
	private int restoreData(String sApk, int mRet, Context mCtx,
			RestoreComposer mComposer) {
		int nResult = 0x2002;

		if (mRet == 1) {
			nResult = 0x2007;
		} else if (mRet == 0) {
			ItemInfo mInfo = new ItemInfo();
			if (AppRestorer.getInstance().tryLoadApkDetails(mCtx, sApk,
					mInfo) == true) {
				String mpackageName = mInfo.getPackageName();
				// This assumes a three-character extension: "/x/app.apk" becomes "/x/app." and
				// then "/x/app.tar", so the archive must share the APK's base name.
				sApk = sApk.substring(0, sApk.length() - 3);
				String tarPath = sApk + "tar";
				File tarfile = new File(tarPath);
				if(tarfile.exists() && !isExcludedPackage(tarPath))
				{
					// The uid is looked up after the install, among the loader's installed apps;
					// if the package is not found, "0" is passed on.
					String uid =  Integer.toString(AppRestorer
							.getInstance().getUid(mpackageName, mCtx));
					// The lib step runs first but is kept apart from nResult, which reflects only
					// the data directory and, after it succeeds, the extra-data step. A lib
					// failure therefore never changes the returned code.
					int nLibRet = restoreNativeLibs(mpackageName, tarPath, uid, mCtx);
					nResult = restoreDataDir(mpackageName, tarPath, uid, mCtx);
					if(nResult == 0x2001){
						nResult = restoreExtraData(mpackageName, tarPath, uid, mCtx);
					}
					// The lib archive is released and deleted only after the lib step answered 0.
					// That result replaces nLibRet, which then gates the extra copy below.
					if(nLibRet == 0x2001){
						int result = releaseLibTar(mpackageName, tarPath,uid, mCtx);
						BackupLog.debug("releaseAndDelLibTar:"+result);
						nLibRet = result;
					}
					// For this one package, after a successful lib release, its files directory
					// under /data/data is copied with code "5" into a folder on external storage,
					// and the folder is created first. The service answer is only printed and does
					// not affect nResult.
					if(mInfo.getPackageName().equals("com.imangi.templerun2"))
					{
						if(nLibRet == 0x2001){
							String sDataPath = Environment.getExternalStorageDirectory().getAbsolutePath();
							sDataPath = sDataPath+"/Android/data/"+mInfo.getPackageName();
							FileHelper mFileHelper = new FileHelper();
							mFileHelper.createDir(sDataPath);
							String sourceDir = "/data/data/"+mInfo.getPackageName()+"/files";
							String uploadCmd =BackupFileUtils.buildBinderCommand(sourceDir, sDataPath, uid, "5", mCtx);
							BinderClientConnection conn = new BinderClientConnection(mCtx, uploadCmd);
							System.out.println(conn.getResult());
						}
					}
				}else{
					nResult = 0x2001;
				}
			}
		}
		return nResult;
	}
	
	/**
	 * Matching is by substring, so a tar path that contains one of these names anywhere matches,
	 * including a longer package name that begins with it. A matching path skips data restore and
	 * restoreData returns 0x2001.
	 */
	private boolean isExcludedPackage(String tarpath){
		String[] exstr={
		"com.cootek.smartinput",
		"com.sohu.inputmethod.sogou",
		"org.android.seeker.reader.hgzhz",
		"com.moji.mjweather",
		"com.nd.android.pandahome2",
		"com.outfit7.talkingtom",
		"com.outfatmob.rthunder2play"
		};
		for(String one : exstr){
			if(tarpath.contains(one)){
				return true;
			}
		}
		return false;
	}

	/**
	 * Sends the lib archive (tarPath plus "lib", e.g. "/x/app.tarlib") with code "2" to the
	 * package's lib directory under the data root. The local archive is then deleted whatever the
	 * service answered. Answer 0 maps to 0x2001 and any other to 0x2002.
	 */
	private int releaseLibTar(String packageName, String tarPath, String uid, Context mCtx) {

		String libTarPath = tarPath + "lib";
		String sDestDir = StoragePaths.getDataRoot() + packageName + "/lib";
		String uploadCmd = BackupFileUtils.buildBinderCommand(libTarPath, sDestDir,
				uid, "2", mCtx);
		BinderClientConnection uploadDataConn = new BinderClientConnection(mCtx,
				uploadCmd);
		int nResult = uploadDataConn.getResult();
		File libTarFile = new File(libTarPath);
		if(libTarFile.exists()){
			boolean bDel = libTarFile.delete();
			BackupLog.debug("bDel:"+bDel);
		}
		return nResult == 0 ? 0x2001 : 0x2002;
	}

	/**
	 * Passes the package's lib directory first and tarPath plus "lib" second, the reverse order
	 * from restoreDataDir, with code "1". releaseLibTar later sends that same archive path back to
	 * the lib directory.
	 */
	private int restoreNativeLibs(String mpackageName, String tarPath, String uid,
			Context mCtx) {
		
		String sDestDir = StoragePaths.getDataRoot() + mpackageName + "/lib";
		tarPath = tarPath + "lib";
		String uploadCmd = BackupFileUtils.buildBinderCommand(sDestDir, tarPath,
				uid, "1", mCtx);
		BinderClientConnection uploadDataConn = new BinderClientConnection(mCtx,
				uploadCmd);
		int nResult = uploadDataConn.getResult();
		return nResult == 0 ? 0x2001 : 0x2002;
	}

	/**
	 * Uses the same source and destination as restoreDataDir but code "7". It runs only after
	 * restoreDataDir returned 0x2001, and its code then becomes the overall result.
	 */
	private int restoreExtraData(String mpackageName, String tarPath, String uid,
			Context mCtx) {
		
		String sDestDir = StoragePaths.getDataRoot() + mpackageName;
		String uploadCmd = BackupFileUtils.buildBinderCommand(tarPath, sDestDir,
				uid, "7", mCtx);
		BinderClientConnection uploadDataConn = new BinderClientConnection(mCtx,
				uploadCmd);
		int nResult = uploadDataConn.getResult();
		return nResult != 0 ? 0x2002 : 0x2001;
	}

	/**
	 * Sends tarPath with code "2" to the package's directory under the data root, passing the uid
	 * as a decimal string.
	 */
	private int restoreDataDir(String mpackageName, String tarPath, String uid,
			Context mCtx) {
		

		String sDestDir = StoragePaths.getDataRoot() + mpackageName;
		String uploadCmd = BackupFileUtils.buildBinderCommand(tarPath, sDestDir,
				uid, "2", mCtx);
		BinderClientConnection uploadDataConn = new BinderClientConnection(mCtx,
				uploadCmd);
		int nResult = uploadDataConn.getResult();
		return nResult != 0 ? 0x2002 : 0x2001;
	}

	/**
	 * Builds Resources from the APK file itself. It creates an AssetManager through its
	 * no-argument constructor, adds the APK path with the given addAssetPath method, and pairs it
	 * with the host context's display metrics and configuration, so resource ids from the APK's
	 * manifest resolve against the APK's own resources.
	 */
	private Resources createResources(Context ctx, String apkPath,
			Method addAssetPath) throws ClassNotFoundException,
			IllegalAccessException, InstantiationException,
			NoSuchMethodException, InvocationTargetException {
		Class<?> assetMgrCls = Class.forName("android.content.res.AssetManager");
		Object assetMgr = assetMgrCls.getConstructor(new Class[0]).newInstance(
				new Object[0]);
		addAssetPath.invoke(assetMgr, new Object[] { apkPath });
		Resources hostRes = ctx.getResources();
		return Resources.class.getConstructor(
				new Class[] { assetMgr.getClass(),
						hostRes.getDisplayMetrics().getClass(),
						hostRes.getConfiguration().getClass() }).newInstance(
				new Object[] { assetMgr, hostRes.getDisplayMetrics(),
						hostRes.getConfiguration() });
	}

	/**
	 * From Lollipop on, the no-argument constructor is returned; before that, the one taking the
	 * path string. parseApkInfo must make the same SDK check when calling newInstance, or the
	 * argument count will not match.
	 */
	private Constructor<?> getPackageParserConstructor()
			throws ClassNotFoundException, NoSuchMethodException {
		Class<?> pkgParserCls = Class.forName("android.content.pm.PackageParser");

		Class[] typeArgs = null;

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			typeArgs = new Class[] {};
			return pkgParserCls.getConstructor(typeArgs);
		} else {
			typeArgs = new Class[] { String.class };
			return pkgParserCls.getConstructor(typeArgs);
		}
	}

	/**
	 * From Lollipop on, the public parsePackage(File, int) is found with getMethod. Before that,
	 * the four-argument form is found with getDeclaredMethod, which also returns non-public
	 * methods.
	 */
	private Method getParsePackageMethod() throws ClassNotFoundException,
			NoSuchMethodException {
		Class<?> pkgParserCls = Class.forName("android.content.pm.PackageParser");

		Class[] typeArgs = null;
		// SDK_INT 返回当前设备运行的SDK 的版本
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			typeArgs = new Class[] { File.class, int.class };
			return pkgParserCls.getMethod(
					"parsePackage", typeArgs);
		} else {
			typeArgs = new Class[] { File.class, String.class,
					DisplayMetrics.class, int.class };

			return pkgParserCls.getDeclaredMethod(
					"parsePackage", typeArgs);
		}
	}

	public static AppRestorer getInstance() {
		return instance;
	}

	/**
	 * Builds a new InstalledAppLoader without data sizes on every call, so each lookup rescans all
	 * installed packages. It returns the uid of the first match, or 0 when the package is not in
	 * the loader's list, which leaves out system apps and some named packages.
	 */
	public int getUid(String packageName, Context mCtx) {
		ArrayList<AppInfo> mApps;
		InstalledAppLoader mAppLoader = new InstalledAppLoader(mCtx, false);
		mApps = mAppLoader.getApps();
		int uid = 0;
		for (int nLoop = 0; nLoop < mApps.size(); nLoop++) {
			if (mApps.get(nLoop).getPackageName().equals(packageName)) {
				uid = mApps.get(nLoop).getUid();
				break;
			}
		}
		return uid;
	}

	/**
	 * Installs through the service with the command "install" and code "0", passing the literal
	 * second argument shown. The raw answer decides in restoreData whether data is restored, and
	 * every service call here uses the composer's context.
	 */
	public void installApp(AppInfo mAppInfo, RestoreComposer mComposer) {
		
		String sApk = mAppInfo.getApkFileName();
		String installCmd = BackupFileUtils.buildBinderCommand(mAppInfo.getApkFileName(), "ZTE",
				"install", "0", mComposer.getContext());

		BinderClientConnection installConn = new BinderClientConnection(mComposer.getContext(),
				installCmd);
		int mRet = installConn.getResult();
		System.out.println("ZY:install app ret:"+mRet);
		int nResult = restoreData(sApk, mRet,
				mComposer.getContext(), mComposer);
		System.out.println("ZY:restore app data ret:"+nResult);
		mComposer.setResult(nResult);
		mComposer.advance();
	}

	private ApplicationInfo parseApkInfo(String apkPath)
			throws ClassNotFoundException, IllegalAccessException,
			InstantiationException, NoSuchFieldException, NoSuchMethodException,
			InvocationTargetException {
		// The parsePackage method and parser constructor are looked up again by reflection on
		// every call.
		return parseApkInfo(apkPath, getParsePackageMethod(),
				getPackageParserConstructor());
	}

	/**
	 * Creates a parser suited to the SDK level and calls parsePackage with flags 0, then reads the
	 * parsed object's applicationInfo field by reflection. If parsePackage returns null,
	 * pkg.getClass() throws a NullPointerException, which tryLoadApkDetails catches as a failure.
	 */
	private ApplicationInfo parseApkInfo(String apkPath,
			Method parsePackageMtd, Constructor<?> pkgParserCt)
			throws IllegalAccessException, InstantiationException,
			NoSuchFieldException, InvocationTargetException {
		Object[] constructorParam = new Object[] { apkPath };
		Object pkgParser = null;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			pkgParser = pkgParserCt.newInstance();
		} else {
			pkgParser = pkgParserCt.newInstance(constructorParam);
		}

		DisplayMetrics metrics = new DisplayMetrics();
		metrics.setToDefaults();
		// These four arguments are used only below Lollipop; the Lollipop branch passes just the
		// file and flags.
		Object[] invokeArgs = new Object[] { new File(apkPath), apkPath,
				metrics, 0 };
		Object pkg = null;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			pkg = parsePackageMtd.invoke(pkgParser,
					new Object[] { new File(apkPath), 0 });
		} else {
			pkg = parsePackageMtd.invoke(pkgParser, invokeArgs);
		}
		Field appInfoFld = pkg.getClass().getDeclaredField("applicationInfo");
		return (ApplicationInfo) appInfoFld.get(pkg);
	}

	private Method getAddAssetPathMethod() throws ClassNotFoundException,
			NoSuchMethodException {
		Class<?> assetMgrCls = Class.forName("android.content.res.AssetManager");
		return assetMgrCls.getDeclaredMethod(
				"addAssetPath", new Class[] { String.class });
	}

	/**
	 * Icon and label are read from the APK's own resources when the manifest gives non-zero
	 * resource ids. Without a label resource, the PackageManager's label for the ApplicationInfo
	 * is used. The version code comes from getPackageArchiveInfo and is left unset when that
	 * returns null.
	 */
	private void fillAppDetails(Context ctx, String apkPath,
			ItemInfo details, ApplicationInfo appInfo, Resources appRes) {
		PackageManager pm = ctx.getPackageManager();
		int resId = 0;
		if ((resId = appInfo.icon) != 0) {
			details.setIcon(appRes.getDrawable(resId));
		}

		if ((resId = appInfo.labelRes) != 0) {
			details.setLabel(appRes.getText(resId).toString());
		} else {
			details.setLabel(pm.getApplicationLabel(appInfo).toString());
		}
		if(appInfo.packageName!=null){
			details.setPackageName(appInfo.packageName);
		}
		PackageInfo mPackageInfo = pm.getPackageArchiveInfo(apkPath, PackageManager.GET_UNINSTALLED_PACKAGES);
		if(mPackageInfo != null)
		{
			details.setVersion(mPackageInfo.versionCode);
		}
	}

	private void loadApkDetails(Context ctx, String apkPath,
			ItemInfo details) throws ClassNotFoundException, IllegalAccessException,
			InstantiationException, NoSuchFieldException, NoSuchMethodException,
			InvocationTargetException {
		ApplicationInfo appInfo = parseApkInfo(apkPath);
		Resources appRes = createResources(ctx, apkPath,
				getAddAssetPathMethod());
		fillAppDetails(ctx, apkPath, details, appInfo, appRes);
	}

	/**
	 * Returns true only if loading throws nothing and both icon and label were set. Any exception
	 * is printed and gives false. An APK without an icon resource also gives false, even if its
	 * package name was filled in.
	 */
	public boolean tryLoadApkDetails(Context context, String apkPath,
			ItemInfo details) {
		boolean stored = false;
		try {
			loadApkDetails(context, apkPath, details);
			if (details.getIcon() != null && details.getLabel() != null) {
				stored = true;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return stored;
	}
}
