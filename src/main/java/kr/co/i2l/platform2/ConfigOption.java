/*
 * Keeps one shared configuration instance, created and configured on first use. Each getInstance
 * call re-runs init while ApiDomain is empty, so a cleared domain gets initialized again.
 */
package kr.co.i2l.platform2;

import android.content.Context;

import common.lib.utility.Util;

import kr.co.i2l.platform2.inherite.ConfigOptionCommon;

public class ConfigOption extends ConfigOptionCommon {

    private static ConfigOption instance = null;

    public static ConfigOption getInstance(Context context) {
        if (instance == null) {
            instance = new ConfigOption(context);
            instance.setConfigOption();
        }

        // A null or empty domain both trigger init.
        if (Util.IsEmpty(instance.ApiDomain).equals("")) {
            instance.init();
        }

        return instance;
    }

    public ConfigOption(Context context) {
        super(context);
    }

    @Override
    public void init() {
        super.init();
    }
}
