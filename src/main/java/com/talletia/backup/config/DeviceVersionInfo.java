/*
 * Loads device and message-count metadata from an XML descriptor in a backup folder, and checks
 * the running device's Build.MODEL against fixed model lists. loadVersionInfo clears the held
 * values, then picks eBackup.xml or else version.xml; version.xml switches the expected root
 * element to NewDataSet. It then parses the file with a SAX reader whose listeners copy each
 * recognised child element's text into the single VersionData record. getInstance gets the shared
 * instance from ConfigManager. Model checks use exact, case-sensitive string comparison, and
 * flag-model membership is worked out once when the class loads.
 */
package com.talletia.backup.config;

import android.sax.EndTextElementListener;
import android.sax.RootElement;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

/**
 * Version information after analysis data
 *
 */
public class DeviceVersionInfo {
    /**
     * The record is reused across loads and cleared by resetVersionInfo before each one.
     */
    private VersionData versionInfo = new VersionData();
    
	private static final String[] specialModels = {"ZTE U788+"};

	/**
	 * Compared one entry at a time by isInModelList.
	 */
	private static final String[] dualSimModels = {"ZTE U795","ZTE U880F1","ZTE U795+","ZTE U817","ZTE U960s3","ZTE U935","ZTE N983","ZTE P903SW03","ZTE U807", "ZTE U807N","ZTE V965","ZTE V987",
		                                           "ZTE U819","ZTE V967S","ZTE U960E","ZTE N986"};
	
	private static final String[] flagModels = {"ZTE N983","ZTE U819","ZTE U807N","ZTE U960E","ZTE N986"};
	
	private static boolean isFlagModel = false;
	
	static {
	    // Runs once when the class loads. Build.MODEL does not change at runtime, so the cached
	    // answer stays valid; the loop does not stop at the first match, but extra matches only
	    // set the flag to true again.
	    for (int i = 0; i < flagModels.length; i++) {
	        if (android.os.Build.MODEL.equals(flagModels[i])) {
	            isFlagModel = true;
	        }
	    }
	}

    /**
     * Save some information
     *
     */
    private static class VersionData {
        public String manufacturer = "";

        public String hardwareVersion = "";

        public String androidVersion = "";

        public String phoneVersion = "";

        /**
         * Set only by findVersionFile. buildRootElement reads it to choose the root element name,
         * so findVersionFile must run before buildRootElement.
         */
        public boolean newFormat = false;

        /**
         * Stays 0 when the element is missing from the file.
         */
        public int smsNumber = 0;

        public int mmsNumber = 0;
    }

    protected DeviceVersionInfo() {
    }
    
    public static DeviceVersionInfo getInstance() {
        return ConfigManager.getInstance();
    }

    @SuppressWarnings("deprecation")
	private boolean parseVersionFile(File file) {
        InputStream sourceStream = null;

        try {
            sourceStream = new FileInputStream(file);
            SAXParserFactory factory = SAXParserFactory.newInstance();
            // android.sax matches elements by namespace URI and local name, and the reader
            // supplies the local name when it is namespace-aware.
            factory.setNamespaceAware(true);
            SAXParser parser = factory.newSAXParser();
            XMLReader xmlReader = parser.getXMLReader();
            xmlReader.setContentHandler(buildRootElement().getContentHandler());
            xmlReader.parse(new InputSource(sourceStream));
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        } finally {
            if (sourceStream != null) {
                try {
                    sourceStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return true;
    }

    private File findVersionFile(String path) {
        // eBackup.xml wins when both files exist. If neither exists, the returned File points at
        // version.xml and does not exist, and newFormat stays false.
        File file = new File(path, "eBackup.xml");
        if (!file.exists()) {
            file = new File(path, "version.xml");
            if (file.exists()) {
                versionInfo.newFormat = true;
            }
        }

        return file;
    }

    private RootElement buildRootElement() {
        RootElement root = null;
        if (versionInfo.newFormat) {
            root = new RootElement("NewDataSet");
        } else {
            root = new RootElement("eBackup");
        }

        // getChild matches only direct children of the root, so the same element nested deeper is
        // ignored.
        root.getChild("Phone_Manufacturer").setEndTextElementListener(
                new EndTextElementListener() {
                    @Override
                    public void end(String body) {
                        versionInfo.manufacturer = body;
                        Log.d("VersionInfo", "VersionInfo Phone_Manufacturer: " + body);
                    }
                });

        root.getChild("Hardware_Version").setEndTextElementListener(new EndTextElementListener() {
            @Override
            public void end(String body) {
                versionInfo.hardwareVersion = body;
                Log.d("VersionInfo", "VersionInfo Hardware_Version: " + body);
            }
        });

        root.getChild("Android_Version").setEndTextElementListener(new EndTextElementListener() {
            @Override
            public void end(String body) {
                versionInfo.androidVersion = body;
                Log.d("VersionInfo", "VersionInfo Android_Version: " + body);
            }
        });

        root.getChild("Phone_Version").setEndTextElementListener(new EndTextElementListener() {
            @Override
            public void end(String body) {
                versionInfo.phoneVersion = body;
                Log.d("VersionInfo", "VersionInfo Phone_Version: " + body);
            }
        });

        root.getChild("SMS_NUMBER").setEndTextElementListener(new EndTextElementListener() {
            @Override
            public void end(String body) {
                // An empty or non-numeric body throws here and makes parseVersionFile return
                // false.
                versionInfo.smsNumber = Integer.parseInt(body);
                Log.d("VersionInfo", "VersionInfo SMS_NUMBER: " + body);
            }
        });

        root.getChild("MMS_NUMBER").setEndTextElementListener(new EndTextElementListener() {
            @Override
            public void end(String body) {
                versionInfo.mmsNumber = Integer.parseInt(body);
                Log.d("VersionInfo", "VersionInfo MMS_NUMBER: " + body);
            }
        });

        return root;
    }

    public boolean loadVersionInfo(String path) {
        // Clearing first keeps values from an earlier load out of this one.
        resetVersionInfo();
        File file = findVersionFile(path);
        // Returns false when neither file exists or when parsing fails.
        if (file.exists()) {
            if (parseVersionFile(file)) {
                return true;
            }
        }
        return false;
    }

    protected void resetVersionInfo() {
        // This reset is required because findVersionFile only ever sets newFormat to true and
        // never clears it.
        versionInfo.newFormat = false;
        versionInfo.smsNumber = 0;
        versionInfo.mmsNumber = 0;
        versionInfo.androidVersion = "";
        versionInfo.hardwareVersion = "";
        versionInfo.manufacturer = "";
        versionInfo.phoneVersion = "";
    }

    public int getSmsNumber() {
        return versionInfo.smsNumber;
    }

    public int getMmsNumber() {
        return versionInfo.mmsNumber;
    }
    
    /**
     * Returns true on the first exact match. For example, a model that differs only in letter case
     * does not match.
     */
    public boolean isInModelList() {
        boolean match = false;
        for (int i = 0; i < dualSimModels.length; i++) {
            if (android.os.Build.MODEL.equals(dualSimModels[i])) {
                match = true;
                break;
            }
        }
        
        return match;
    }
    
    public boolean isP60() {
    	return android.os.Build.MODEL.equals("P60");
    }
    
    /**
     * Returns the value computed in the static block.
     */
    public boolean isFlagDevice() {
        return isFlagModel;
    }
}
