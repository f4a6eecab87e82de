/*
 * Loads per-category item counts and device details for a backup folder into one shared instance,
 * which callers then read through getters. loadVersionInfo first clears all state. If the folder
 * has backup.xml, it parses that file through an Android SAX element tree. Otherwise it uses the
 * superclass loader together with a plain-text key/value file. Parser callbacks write into a
 * single VersionData object, and currentType carries a component's name from its start callback to
 * the count callback that follows, so getters reflect only the most recent load.
 */
package com.talletia.backup.config;

import android.sax.Element;
import android.sax.EndTextElementListener;
import android.sax.RootElement;
import android.sax.StartElementListener;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.util.LinkedList;
import java.util.List;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

import com.talletia.backup.file.FileHelper;
import com.talletia.backup.util.BackupLog;

public class ConfigManager  extends DeviceVersionInfo {
	
	/**
	 * Holds the values from the last load; every field starts at zero or empty, so a category the
	 * source never mentions reads as 0 or "".
	 */
	private static class VersionData {
		public int contactsCount = 0;
		
		public int smsCount = 0;
		
		public int mmsCount = 0;
		
		public int calendarCount = 0;
		
		public int callHistoryCount = 0;
		
		public int browserCount = 0;
		
		public int settingsCount = 0;
		
		public int alarmsCount = 0;
		
		public int notesCount = 0;
		
		public int desktopCount = 0;
		
		public int pictureCount = 0;
		
		public int blockCount = 0;

		public int zteBrowserCount = 0;
		
		public int wifiCount = 0;
		
		public int zteNoteCount = 0;
		
		public String remark = "";
		
		public String deviceType = "";
	}
	
	/**
	 * Created on the first getInstance call and shared afterwards, so every caller sees the same
	 * loaded counts.
	 */
	private static ConfigManager instance = null;

	private ConfigManager() {
		
	}

	/**
	 * Returns the number after the first line that starts with prefix; for example, prefix "SmsNum
	 * = " and line "SmsNum = 42" give 42. A matching line with non-numeric text returns 0 without
	 * checking later lines, and no match also returns 0.
	 */
	private int parseCountValue(List<String> lines, String prefix) {
		for (String line : lines) {
			if (line.startsWith(prefix)) {
				int count = 0;
				
				try {
					count = Integer.valueOf(line.substring(prefix.length()));
				} catch (Exception e) {
					e.printStackTrace();
				}
				
				return count;
			}
		}
		
		return 0;
	}

	/**
	 * Returns true only if the whole document parses; any exception is printed and gives false,
	 * but counts that callbacks set before the failure remain in versionData.
	 */
	private boolean parseXmlFile(File xmlFile) {
		InputStream is = null;
		try {
			is = new FileInputStream(xmlFile);

			SAXParserFactory factory = SAXParserFactory.newInstance();
			factory.setNamespaceAware(true);
			SAXParser parser = factory.newSAXParser();
			XMLReader xr = parser.getXMLReader();

			/* Do not resolve external entities */
			xr.setEntityResolver(new EntityResolver() {
				@Override
				public InputSource resolveEntity(String publicId, String systemId) {
					return new InputSource(new StringReader(""));
				}
			});

			/* Create a new ContentHandler and apply it to the XML-Reader */
			RootElement root = buildRootElement();
			xr.setContentHandler(root.getContentHandler());

			/* Parse the xml data from the file. */
			xr.parse(new InputSource(is));
			return true;
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (is != null) {
				try {
					is.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			
		}
		
		return false;
	}

	/**
	 * Reads okbConfig.txt under path fully into memory, then looks up ten fixed prefixes; returns
	 * false when FileHelper gives no reader or reading throws.
	 */
	private boolean loadOkbConfig(String path) {
		String filePath = path + "/" + "okbConfig.txt";
		
		BufferedReader reader = FileHelper.openReader(filePath);
		if (reader != null) {
			String line = null;
			List<String> lines = new LinkedList<String>();
			
			try {
				line = reader.readLine();
				while (line != null) {
					lines.add(line);
				
					line = reader.readLine();
				}

				// Every one of these fields is overwritten, and a missing key becomes 0, so the
				// sms and mms values copied from the superclass are replaced whenever this file is
				// read.
				versionData.contactsCount = parseCountValue(lines, "ContactNum = ");
				versionData.smsCount = parseCountValue(lines, "SmsNum = ");
				versionData.mmsCount = parseCountValue(lines, "MmsNum = ");
				versionData.calendarCount = parseCountValue(lines, "CalendarNum = ");
				versionData.callHistoryCount = parseCountValue(lines, "CallHistory = ");
				versionData.browserCount = parseCountValue(lines, "Browser = ");
				versionData.settingsCount = parseCountValue(lines, "Settings = ");
				versionData.alarmsCount = parseCountValue(lines, "Alarms = ");
				versionData.notesCount = parseCountValue(lines, "NotePad = ");
				versionData.desktopCount = parseCountValue(lines, "Favorite = ");
				
				return true;
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				try {
					reader.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}		
		
		return false;
	}

	public static ConfigManager getInstance() {
		if (instance == null) {
			instance = new ConfigManager();
		}

		return instance;
	}

	/**
	 * Maps root/reMark, root/devicetype and root/component_list/component (its name attribute and
	 * count child) onto versionData; the element tree must be built before setContentHandler
	 * because the listeners only fire through that handler.
	 */
	private RootElement buildRootElement() {
		RootElement root = new RootElement("root");

		root.getChild("reMark").setEndTextElementListener(new EndTextElementListener() {
			@Override
			public void end(String body) {
				versionData.remark = body;
				Log.d("VersionCMCC", "VersionCMCC " + " " + "contacts" + ": " + body);
			}
		});
		root.getChild("devicetype").setEndTextElementListener(new EndTextElementListener() {
			@Override
			public void end(String body) {
				versionData.deviceType = body;
				Log.d("VersionCMCC", "VersionCMCC " + " " + "contacts" + ": " + body);
			}
		});
		
		final Element component = root.getChild("component_list").getChild("component");
		
		component.setStartElementListener(new StartElementListener() {

			@Override
			public void start(Attributes attributes) {
				// Remembers which category the next count element belongs to; the field outlives
				// one component, so a count for each component relies on its own start callback
				// firing first.
				currentType = attributes.getValue("name");
				BackupLog.debug("type:" + currentType);
			}
		});

		component.getChild("count").setEndTextElementListener(new EndTextElementListener() {
			@Override
			public void end(String body) {
				// Integer.parseInt throws on non-numeric text, which stops the parse and makes
				// parseXmlFile return false.
				setCountByType(Integer.parseInt(body));
				Log.d("VersionCMCC", "VersionCMCC " + currentType + ": " + body);

			}
		});

		return root;
	}

	/**
	 * Compares currentType case-sensitively against fifteen fixed names and ignores any other
	 * name; for example, a component named "sms" with count 12 sets smsCount to 12.
	 */
	protected void setCountByType(int count) {
		if (currentType.equals("contacts")) {
			versionData.contactsCount = count;
		} else if (currentType.equals("sms")) {
			versionData.smsCount = count;
		} else if (currentType.equals("mms")) {
			versionData.mmsCount = count;
		} else if (currentType.equals("calendar")) {
			versionData.calendarCount = count;
		} else if (currentType.equals("callHistory")) {
			versionData.callHistoryCount = count;
		} else if (currentType.equals("browser")){
			versionData.browserCount = count;
		} else if (currentType.equals("settings")) {
			versionData.settingsCount = count;			
		} else if (currentType.equals("alarms")) {
			versionData.alarmsCount = count;			
		} else if (currentType.equals("notes")) {
			versionData.notesCount = count;			
		} else if (currentType.equals("desktop")) {
			versionData.desktopCount = count;
		} else if (currentType.equals("picture")) {
			versionData.pictureCount = count;
		} else if (currentType.equals("block")) {
			versionData.blockCount = count;
		} else if (currentType.equals("zteBrowser")) {
			versionData.zteBrowserCount = count;
		} else if (currentType.equals("wifi")) {
			versionData.wifiCount = count;			
		} else if (currentType.equals("ztenote")){
			versionData.zteNoteCount = count;
		}
	}

	private String currentType = "";

	private VersionData versionData = new VersionData();
	
	/**
	 * The superclass result only decides whether sms and mms are copied; without backup.xml the
	 * return value comes from loadOkbConfig alone.
	 */
	@Override
	public boolean loadVersionInfo(String path) {
		// Clearing first keeps counts from an earlier folder from surviving a load that omits
		// them.
		resetConfig();
		
		File xmlFile = new File(path, "backup.xml");
		
		if (!xmlFile.exists()) {
			boolean ret = super.loadVersionInfo(path);
			
			if (ret) {
				// Calls super explicitly because this class overrides these getters to return
				// versionData.
				versionData.mmsCount = super.getMmsNumber();
				versionData.smsCount = super.getSmsNumber();
			}
			
			return loadOkbConfig(path);
		}
		
		return parseXmlFile(xmlFile);
	}
	
	/**
	 * Callers get the count from whichever source the last load used, not the superclass's own
	 * value.
	 */
	@Override
	public int getSmsNumber() {
		return versionData.smsCount;
	}

	@Override
	public int getMmsNumber() {
		return versionData.mmsCount;
	}
	
	public void resetConfig() {
		// Clears the superclass's state as well, because the fallback path fills it through
		// super.loadVersionInfo.
		super.resetVersionInfo();
		versionData.contactsCount = 0;
		
		versionData.smsCount = 0;
		
		versionData.mmsCount = 0;
		
		versionData.calendarCount = 0;
		
		versionData.callHistoryCount = 0;
		
		versionData.browserCount = 0;
		
		versionData.settingsCount = 0;
		
		versionData.alarmsCount = 0;
		
		versionData.notesCount = 0;
		
		versionData.desktopCount = 0;
		
		versionData.pictureCount = 0;
		
		versionData.blockCount = 0;
		
		versionData.zteBrowserCount = 0;
		
		versionData.wifiCount = 0;
		
		versionData.zteNoteCount = 0;
		
		versionData.remark = "";
		
		versionData.deviceType = "";
	}

	/**
	 * Only backup.xml sets the device type; after a text-file load it stays "".
	 */
	public String getDeviceType() {
		return versionData.deviceType;
	}
	
	public int getContactsCount() {
		return versionData.contactsCount;
	}
	

	public int getCalendarCount() {
		return versionData.calendarCount;
	}
	

	public int getCallHistoryCount() {
		return versionData.callHistoryCount;
	}
	

	public int getBrowserCount() {
		return versionData.browserCount;
	}
	
	public int getZteBrowserCount() {
		return versionData.zteBrowserCount;
	}

	public int getSettingsCount() {
		return versionData.settingsCount;
	}
	
	public int getAlarmsCount() {
		return versionData.alarmsCount;
	}
	
	
	public int getNotesCount() {
		return versionData.notesCount;
	}
	
	public int getDesktopCount() {
		return versionData.desktopCount;
	}
	
	/**
	 * Only the XML path sets the picture count; the text-file path leaves it at 0.
	 */
	public int getPictureCount() {
		return versionData.pictureCount;
	}
	
}
