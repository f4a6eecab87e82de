package com.talletia.backup.vcard;

import android.content.Context;

import com.talletia.backup.config.FeatureConfig;

/**
 * Whether the SMS store has a sim_id and a sim_index column, as detectSmsSimColumns recorded.
 */
public class SmsRestoreFinisher {

    public boolean simIdEnabled;
    public boolean simIndexEnabled;

    /**
     * Copies the flags once, so later FeatureConfig changes do not reach this object.
     */
    public SmsRestoreFinisher(Context context) {
        simIdEnabled = FeatureConfig.getInstance().getSmsSimId();
        simIndexEnabled = FeatureConfig.getInstance().getSmsSimIndex();
    }
}
