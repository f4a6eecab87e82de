/*
 * Holds the description of one installed app (label, icon, APK path and file name, package, data
 * directory, version, uid and size), filled through setters, and sends part of it across processes
 * as a Parcelable. writeToParcel and CREATOR must handle the same seven fields in the same order:
 * label, apkFileName, packageName, dataDir, sourcePath, versionCode, uid. Changing one side
 * without the other shifts every later field.
 */
package com.talletia.backup.application;

import android.graphics.drawable.Drawable;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

public class AppInfo implements Parcelable {
	private String label = "";
	private Drawable icon;
	private String sourcePath = null;
	private String apkFileName = null;
	private String packageName = null;
	private String dataDir = null;
	private int versionCode = 0;
	private int uid = 0;
	private String versionName = "";
	private float sizeMb = 0.0f;
	/**
	 * Set by the loader to the APK length plus any data size the service reports; sizeMb holds the
	 * same amount in MB, cut to two decimals.
	 */
	private double totalSize = 0;

	public AppInfo() {

	}

	public void setLabel(String mlabel) {
		label = mlabel;
	}

	public void setIcon(Drawable micon) {
		icon = micon;
	}

	public void setSourcePath(String msourcePath) {
		sourcePath = msourcePath;
	}

	public void setApkFileName(String mapkfileName) {
		apkFileName = mapkfileName;
	}

	public void setPackageName(String mpackageName) {
		packageName = mpackageName;
	}

	public void setDataDir(String mdataDir) {
		dataDir = mdataDir;
	}

	public void setVersionCode(int versionCode) {
		this.versionCode = versionCode;
	}

	public void setUid(int uid) {
		this.uid = uid;
	}

	public String getApkFileName() {
		return apkFileName;
	}

	public String getPackageName() {
		return packageName;
	}

	public String getDataDir() {
		return dataDir;
	}

	/**
	 * The parcel holds only strings and ints and no file descriptors, so no content flags are
	 * reported.
	 */
	public int describeContents() {
		return 0;
	}

	public void writeToParcel(Parcel out, int flags) {
		out.writeString(label);
		out.writeString(apkFileName);
		out.writeString(packageName);
		out.writeString(dataDir);
		out.writeString(sourcePath);
		out.writeInt(versionCode);
		out.writeInt(uid);
	}

	/**
	 * Reads fields back in exactly the order writeToParcel wrote them. icon, versionName, sizeMb
	 * and totalSize are not in the parcel, so a rebuilt instance has a null icon, an empty
	 * versionName and zero sizes.
	 */
	public static final Parcelable.Creator CREATOR = new Parcelable.Creator() {
		public AppInfo createFromParcel(Parcel in) {
			AppInfo i = new AppInfo();
			i.label = in.readString();
			i.apkFileName = in.readString();
			i.packageName = in.readString();
			i.dataDir = in.readString();
			i.sourcePath = in.readString();
			i.versionCode = in.readInt();
			i.uid = in.readInt();
			return i;
		}

		public AppInfo[] newArray(int size) {
			return new AppInfo[size];
		}
	};

	public int getUid() {
		return uid;
	}

	public void setVersionName(String mversionName) {
		versionName = mversionName;
	}

	public void setSizeMb(float msizeMb) {
		sizeMb = msizeMb;
	}

	public void setTotalSize(double mtotalSize) {
		totalSize = mtotalSize;
	}

	/**
	 * Logs one tab-separated line under the tag shown, and the message ends with a trailing tab.
	 */
	public void logInfo() {
		Log.d("taskmanger", label + "\t" + apkFileName + "\t" + versionName
				+ "\t" + versionCode + "\t");
	}

}
