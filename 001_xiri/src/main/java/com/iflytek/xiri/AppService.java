/*
 * Routes each start request from the voice service to a SubService: addSubService and
 * removeSubService maintain a map from command to SubService. onStartCommand looks up the intent's
 * "_command" extra in that map and passes the "_action" extra and all extras to that SubService's
 * notify. Binding is not offered, so onBind returns null.
 */
package com.iflytek.xiri;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import java.util.HashMap;

/**
 * The service that the voice service starts. An app declares a subclass of it, and each start
 * request is handed to the SubService that its "_command" extra names.
 */
public class AppService extends Service {
    /**
     * One SubService per command; adding a second under the same command replaces the first.
     */
    private final HashMap<String, SubService> mSubServices = new HashMap<String, SubService>();

    void addSubService(String command, SubService subService) {
        mSubServices.put(command, subService);
    }

    void removeSubService(String command) {
        mSubServices.remove(command);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * A command that no SubService holds is ignored.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            SubService subService = mSubServices.get(intent.getStringExtra("_command"));
            if (subService != null) {
                subService.notify(intent.getStringExtra("_action"), intent.getExtras());
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
