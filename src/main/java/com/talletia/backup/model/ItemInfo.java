/*
 * Holds the display data for one application item: its selection flag, label, icon, package name
 * and version. The accessors only store and return values, with no checks or derived state.
 */
package com.talletia.backup.model;

import android.graphics.drawable.Drawable;

/**
 * <descr>保存应用Item参数的类，继承自Object。</descr>
 */
public class ItemInfo {
    /**
     * 是否选择，默认为false
     */
    private boolean selected = false;
    
    private String description = null;
    
    /**
     * 应用名字
     */
    private String label = null;
    
    /**
     * 还没有用到
     */
    private float rating = 0;
    
    /**
     * 应用的ICON
     */
    private Drawable icon = null;
    
    private int version = 0;
    
    /**
     * 应用的PACKAGENAME
     */
    private String packageName = null;
    
    private boolean system = false;
    
    /**
     * Returns null until setPackageName has been called, because the field starts null.
     */
    public String getPackageName() {
        return this.packageName;
    }
    
    public void setVersion(int version) {
        this.version = version;
    }

    /**
     * <br>功能简述: 设置icon
     * @param icon 
     */
    public void setIcon(Drawable icon) {
        this.icon = icon;
    }

    /**
     * <br>功能简述: 设置packagename
     * @param packageName
     */
    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    /**
     * <br>功能简述: 获取应用的名字
     * @return 
     */
    public String getLabel() {
        return label;
    }
    /**
     * <br>功能简述: 设置应用的名字
     * @param label 
     */
    public void setLabel(String label) {
        this.label = label;
    }
    /**
     * <br>功能简述: 获取icon
     * @return 
     */
    public Drawable getIcon() {
        return icon;
    }
}
