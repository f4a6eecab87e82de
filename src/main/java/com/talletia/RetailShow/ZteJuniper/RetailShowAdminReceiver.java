/*
 * Declares a device admin receiver that relies only on inherited default behavior.
 */
package com.talletia.RetailShow.ZteJuniper;

import android.app.admin.DeviceAdminReceiver;

public class RetailShowAdminReceiver extends DeviceAdminReceiver {
}
