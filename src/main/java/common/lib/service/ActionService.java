package common.lib.service;

import android.app.IntentService;
import android.content.Intent;

import common.lib.utility.Util;

/**
 * A service that handles each started intent in turn on its own worker thread, then stops when
 * none is left.
 */
public class ActionService extends IntentService {

    public ActionService() {
        super("ActionService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // The intent can be null when the system restarts the service, hence the check.
        Util.log(getClass().getSimpleName() + " action = " + (intent == null ? null : intent.getAction()));
    }
}
