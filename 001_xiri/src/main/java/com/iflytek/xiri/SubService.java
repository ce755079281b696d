/*
 * Base class for a feature handler that talks to the voice app. Its constructor registers the
 * handler with AppService under the subclass's command, and AppService later passes incoming
 * actions to notify. The helpers reach the voice app in three ways: starting a service in
 * whichever of two packages handles the intent, broadcasting to both packages, or writing
 * world-readable JSON files into a shared directory.
 */
package com.iflytek.xiri;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Bundle;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;

import org.json.JSONObject;

abstract class SubService {

    protected AppService mService;
    
    protected abstract String _getCommand();
    protected abstract void notify(String action, Bundle params);
    
    /**
     * _getCommand runs here, before subclass fields are set, so it must not depend on them.
     */
    public SubService(AppService service) {
        mService = service;
        service.addSubService(_getCommand(), this);
    }

    @Override
    protected void finalize() throws Throwable {
        mService.removeSubService(_getCommand());
        super.finalize();
    }
    
    /**
     * Returns true only if the package exists and has a service matching the intent; a missing
     * package gives false.
     */
    private boolean _hasService(String pkg, Intent intent) {
        try {
            Context pkgContext = mService.createPackageContext(pkg, Context.CONTEXT_INCLUDE_CODE | Context.CONTEXT_IGNORE_SECURITY);
            PackageManager packageManager = pkgContext.getPackageManager();
            List<ResolveInfo> resolveInfo = packageManager.queryIntentServices(intent, PackageManager.MATCH_DEFAULT_ONLY);
            if (resolveInfo == null || resolveInfo.isEmpty()) {
                return false;
            }
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }
    
    /**
     * The first package wins if both match; if neither matches, the intent is dropped without
     * notice.
     */
    protected void startXiriService(Intent intent) {
        if (_hasService("tv.yuyin", intent)) {
            intent.setPackage("tv.yuyin");
        } else if (_hasService("com.iflytek.xiri", intent)) {
            intent.setPackage("com.iflytek.xiri");
        } else {
            return;
        }
        intent.putExtra("packagename", mService.getPackageName());
        mService.startService(intent);
    }

    /**
     * The same intent is sent twice with a different target package each time, so whichever
     * package is installed receives it.
     */
    protected void sendXiriBroadcast(Intent intent) {
        intent.putExtra("packagename", mService.getPackageName());
        intent.setPackage("tv.yuyin");
        mService.sendBroadcast(intent);
        intent.setPackage("com.iflytek.xiri");
        mService.sendBroadcast(intent);
    }
    
    protected final void saveSharedContent(String fileName, JSONObject content) throws IOException {
        // The directory is <app data dir>/xiri, next to files/. It is made traversable by all
        // apps, and only when first created.
        File dir = new File(mService.getFilesDir().getParentFile().getAbsolutePath() + "/xiri");
        if (!dir.exists()) {
            dir.mkdirs();
            dir.setExecutable(true, false);
        }
        File f = new File(dir + "/" + fileName);
        FileOutputStream s = new FileOutputStream(f);
        s.write(content.toString().getBytes("utf-8"));
        s.close();
        // Makes the file world-readable so the voice app can open it by path.
        f.setReadable(true, false);
    }
}
