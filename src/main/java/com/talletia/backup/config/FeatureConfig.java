/*
 * Holds process-wide feature switches and multi-SIM capability flags in one singleton, created
 * when the class is initialised. Most members are plain setters and getters over private fields,
 * with no checks. Three update methods cache probe results: updateMsimByReflection reads a system
 * property through reflection on SystemProperties, updateMsimMarvell calls a static Dsds method
 * through reflection, and updateRemoteFlag copies isFlagDevice() from the instance that
 * ConfigManager returns.
 */
package com.talletia.backup.config;

import com.talletia.backup.util.BackupLog;

import java.lang.reflect.Method;

public class FeatureConfig {

	private boolean backupEnabled = true;

	private boolean restoreEnabled = true;

	private boolean smsEnabled = true;

	private boolean contactsEnabled = true;

	private String serverUrl = "http://192.168.1.100:8080/";

	private boolean callLogEnabled = true;

	private boolean mediaEnabled = true;

	private boolean debugEnabled = false;

	private String logTag = "VMSG";

	private String defaultPassword = "1111111111";

	private int retryCount = 7;
	private boolean dataEnabled = false;
	private boolean extraFlag = false;
	private boolean wifiEnabled = false;
	private boolean bluetoothEnabled = false;
	
	private boolean msimSupported = false;
	private boolean dsdsSupported = false;
	private boolean tdsSupported = false;
	private boolean dualStandby = false;
	private boolean simIndicator = false;
	private boolean simSwitch = false;
	private boolean msimByReflection = false;
	private boolean msimMarvell = false;
	
	private boolean remoteFlag = false;

	// Whether the SMS / MMS store has each SIM column, set by detectSmsSimColumns / detectMmsSimColumns.
	private boolean smsSubId = false;
	private boolean smsSimId = false;
	private boolean smsSimIndex = false;
	private boolean smsPhoneId = false;
	private boolean mmsSubId = false;
	private boolean mmsSimId = false;
	private boolean mmsSimIndex = false;
	private boolean mmsPhoneId = false;

	/**
	 * Although this is declared between instance fields, the instance is built by the constructor.
	 * The constructor runs every instance field initializer first, so the fields declared below
	 * still get their defaults.
	 */
	private static FeatureConfig instance = new FeatureConfig();

	private boolean sdcardEnabled = true;

	private boolean cloudEnabled = true;

	private boolean autoSync = false;

	private boolean compressEnabled = false;

	private boolean encryptEnabled = true;

	private boolean wifiOnly = false;

	private boolean verbose = false;

	private boolean notifyEnabled = true;

	private boolean retryEnabled = false;

	private boolean trialMode = false;

	private boolean legacyMode = false;

	private boolean testMode = false;

	public void setWifiEnabled(boolean enabled) {
		wifiEnabled = enabled;
	}

	/**
	 * Returns the cached value from updateMsimByReflection(). It stays false until that update runs.
	 */
	public boolean getMsimByReflection() {
		return msimByReflection;
	}

	public void updateMsimByReflection() {
		// Runs the reflective probe and keeps its result. Callers that only read the cache never
		// repeat the probe.
		this.msimByReflection = isMsimByReflection();
	}
	public void setBluetoothEnabled(boolean enabled) {
		bluetoothEnabled = enabled;
	}

	public void setMsimSupported(boolean supported) {
		msimSupported = supported;
	}
	
	public boolean getMsimMarvell() {
		return msimMarvell;
	}

	public void updateMsimMarvell() {
		// Caches the result of isMsimMarvell in the same way.
		this.msimMarvell = isMsimMarvell();
	}
	
	public void setDsdsSupported(boolean supported) {
		dsdsSupported = supported;
	}
	
	public void setTdsSupported(boolean supported) {
		tdsSupported = supported;
	}

	
	public boolean getRemoteFlag() {
		return remoteFlag;
	}

	public void updateRemoteFlag() {
		// Copies the model check once; later calls to getRemoteFlag return this copy.
		this.remoteFlag = ConfigManager.getInstance().isFlagDevice();
	}

	/**
	 * These setters record whether a SIM-related column was found, not a SIM value.
	 */
	public void setSmsSubId(boolean has) {
		smsSubId = has;
	}

	public boolean getSmsSubId() {
		return smsSubId;
	}

	public void setSmsSimId(boolean has) {
		smsSimId = has;
	}

	public boolean getSmsSimId() {
		return smsSimId;
	}

	public void setSmsSimIndex(boolean has) {
		smsSimIndex = has;
	}

	public boolean getSmsSimIndex() {
		return smsSimIndex;
	}

	public void setSmsPhoneId(boolean has) {
		smsPhoneId = has;
	}

	public boolean getSmsPhoneId() {
		return smsPhoneId;
	}

	public void setMmsSubId(boolean has) {
		mmsSubId = has;
	}

	public boolean getMmsSubId() {
		return mmsSubId;
	}

	public void setMmsSimId(boolean has) {
		mmsSimId = has;
	}

	public boolean getMmsSimId() {
		return mmsSimId;
	}

	public void setMmsSimIndex(boolean has) {
		mmsSimIndex = has;
	}

	public boolean getMmsSimIndex() {
		return mmsSimIndex;
	}

	public void setMmsPhoneId(boolean has) {
		mmsPhoneId = has;
	}

	public boolean getMmsPhoneId() {
		return mmsPhoneId;
	}

	public void setSimIndicator(boolean isDisplay) {
		this.simIndicator = isDisplay;
	}

	public void setDualStandby(boolean isDualStandby) {
		dualStandby = isDualStandby;
	}
	
	public boolean getWifiEnabled() {
		return wifiEnabled;
	}

	public void setSimSwitch(boolean simSwitch) {
		this.simSwitch = simSwitch;
	}
	
	public boolean getMsimSupported() {
		return msimSupported;
	}
	
	public boolean getDsdsSupported() {
		return dsdsSupported;
	}
	
	public boolean getTdsSupported() {
		return tdsSupported;
	}

	public boolean getSimIndicator() {
		return simIndicator;
	}

	public boolean getDualStandby() {
		return dualStandby;
	}

	public boolean getSimSwitch() {
		return simSwitch;
	}
	
	public boolean getExtraFlag() {
		return extraFlag;
	}
	
	/**
	 * Judge whether support dual sim for the current device by reflection
	 * 
	 * @return
	 */
	public boolean isMsimByReflection() {
		// Reads persist.multisim.config and falls back to persist.radio.multisim.config when the
		// first key is empty. Only the exact lowercase values dsds, dsda or tsts give true; for
		// example "DSDS" or "ssss" gives false. Any reflection failure, such as a missing class or
		// method, also gives false.
		boolean result = false;

		try {
			Class classType = Class.forName("android.os.SystemProperties");
			Method getMethod = classType.getMethod("get",
					new Class[] { String.class });
			String multiSimConfig = (String) getMethod.invoke(null,
					new Object[] { "persist.multisim.config" });
			
			if (multiSimConfig.equals("") || multiSimConfig == null) {
				multiSimConfig = (String) getMethod.invoke(null, new Object[] { "persist.radio.multisim.config" });
			}
			
			BackupLog.debug("isMSimByReflection isDualSim = " + multiSimConfig);

			// Only the value that was finally read counts, so a fallback key that is also empty
			// gives false.
			if (multiSimConfig.equals("dsds") || multiSimConfig.equals("dsda") || multiSimConfig.equals("tsts")) {
				result =  true;
			} else {
				result =  false;
			}

		} catch (Exception e) {
			result = false;
			e.printStackTrace();
		}

		return result;
	}
	public boolean isMsimMarvell() {
		boolean result = false;
		try {   
		     
			   Class dsdsClass=Class.forName("com.android.internal.telephony.Dsds");  

			   Method getMethodIsDualSimSolution = dsdsClass.getMethod("isDualSimSolution");

			     // isDualSolution is static, so the receiver passed to invoke is ignored. A null
			     // return fails when unboxed, and the catch then gives false.
			     result = (Boolean) getMethodIsDualSimSolution.invoke(dsdsClass);
			     BackupLog.debug("isMsimMarvell isDualSim = " + result);
			     
			    } catch (Exception e) {
			    	BackupLog.debug("isMsimMarvell Exception");
			        e.printStackTrace();  
			        result = false;
			    }   

			return result;
	}

	/**
	 * The constructor is private, so the only instance is the static one.
	 */
	private FeatureConfig() {
		init();
	}

	public static FeatureConfig getInstance() {
		return instance;
	}

	public boolean isSmsEnabled() {
		return smsEnabled;
	}

	private void init() {
	}
}
