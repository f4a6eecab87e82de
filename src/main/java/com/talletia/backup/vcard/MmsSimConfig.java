package com.talletia.backup.vcard;

import android.content.Context;

import com.talletia.backup.config.FeatureConfig;

/**
 * Whether the MMS store has a sim_id and a sim_index column, as detectMmsSimColumns recorded.
 */
public class MmsSimConfig {

    public boolean simIdEnabled;
    public boolean simIndexEnabled;

    /**
     * Copies the flags once, so later FeatureConfig changes do not reach this object.
     */
    public MmsSimConfig(Context context) {
        simIdEnabled = FeatureConfig.getInstance().getMmsSimId();
        simIndexEnabled = FeatureConfig.getInstance().getMmsSimIndex();
    }
}
