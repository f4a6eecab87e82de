/*
 * Abstract base for one restore module, which a subclass completes with prepare, execute and
 * getModuleName while also setting type, total and path. The shared fields here (cancelled flag,
 * count, result and listener) drive the helper methods that report start, per-item completion and
 * progress to a BackupListener. Paths are formed as a base directory plus the module name plus a
 * separator.
 */
package com.talletia.backup.restore;

import android.content.Context;

import com.talletia.backup.listener.BackupListener;
import com.talletia.backup.util.BackupFileUtils;

import java.io.File;

public abstract class RestoreComposer {
    protected Object result;

    protected boolean cancelled = false;

    protected Context context;
    protected DataType type;
    protected String path;
    protected String name;
    protected int total;
    protected int count;
    protected BackupListener listener;

    public RestoreComposer(Context context) {
        this.context = context;
    }

    public abstract boolean prepare();

    public abstract int execute();

    public abstract String getModuleName();

    public Object getResult() {
        return result;
    }

    /**
     * Progress is keyed by the ordinal of getType(), so a subclass must set type before calling
     * this; nothing is sent once cancelled is set.
     */
    public void reportProgress(int progress) {
        if (null != listener && !cancelled) {
            listener.onProgress(getType().ordinal(), progress);
        }
    }

    public void setListener(BackupListener listener) {
        this.listener = listener;
    }

    public void setResult(Object result) {
        this.result = result;
    }

    /**
     * Adds a separator only when the base lacks one, then creates the directory; base "/b" or
     * "/b/" with module "Alarm" both give "/b/Alarm/".
     */
    public void setPath(String path) {
        if (path.endsWith(File.separator)) {
            this.path = path + getModuleName() + File.separator;
        } else {
            this.path = path + File.separator + getModuleName() + File.separator;
        }
        BackupFileUtils.makeDirs(this.path);
    }

    public Context getContext() {
        return context;
    }

    /**
     * Builds the path by the same rule as setPath but creates no directory; several subclasses
     * override it and call it from their constructors.
     */
    public void resetPath(String path) {
        if (path.endsWith(File.separator)) {
            this.path = path + getModuleName() + File.separator;
        } else {
            this.path = path + File.separator + getModuleName() + File.separator;
        }
    }

    public synchronized boolean isCancelled() {
        return cancelled;
    }

    public DataType getType() {
        return type;
    }

    public int getCount() {
        return count;
    }

    public int getTotal() {
        return total;
    }

    public String getPath() {
        return path;
    }

    public void notifyStarted() {
        if (null != listener) {
            listener.onStart(this);
        }
    }

    /**
     * Raises count by one and then reports through onFinish, so the listener sees the count
     * already updated.
     */
    public void advance() {
        this.count++;
        if (null != listener) {
            listener.onFinish(this);
        }
    }
}
