/*
 * Maps a string such as "R.drawable.icon" to a resource id, using the last part as the name and
 * the middle part as the type in the app's own package; null or malformed input gives -1.
 */
package com.talletia.backup.config;

import android.content.Context;

public class ResourceIdResolver {

	public ResourceIdResolver() {
	}
	
	public static int resolveResourceId(Context context, String resId) {
		if (resId != null) {
			String[] values = resId.split("\\.");
			if (values != null && values.length == 3 && values[0].equals("R")) {
				return context.getResources().getIdentifier(values[2],
						values[1], context.getPackageName());
			}
		}
		return -1;
	}
}
