/*
 * Compile-time stand-in for the platform's hidden com.android.internal.widget.LockPatternUtils of
 * the Android release the app was built for; the SDK 35 jar lacks clearEncryptionPassword() and
 * clearLock(int). Only the members RetailShowUtil.disableLockScreen calls are here, and they do
 * nothing. On a device, and under Robolectric, the platform's own class is loaded instead.
 */
package com.android.internal.widget;

import android.content.Context;

public class LockPatternUtils {
    public LockPatternUtils(Context context) {
    }

    public void clearEncryptionPassword() {
    }

    public void clearLock(int userHandle) {
    }

    public void setLockScreenDisabled(boolean disable, int userId) {
    }
}
