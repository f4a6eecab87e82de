/*
 * Lists the kinds of data a restore can cover; each constant's ordinal is the key passed to
 * progress listeners.
 */
package com.talletia.backup.restore;

public enum DataType {
    PHONEBOOK, SMS, MMS, CALENDAR, CALLHISTORY, BROWSER, SETTINGS, ALARM, NOTES, FAVORITES, GALLERY, ZTEBROWSER, SMSMMS, NONEAPP, APPS;
}
