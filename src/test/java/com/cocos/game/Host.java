package com.cocos.game;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.provider.MediaStore;

import com.cocos.lib.JsbBridgeWrapper;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

import media.MediaStoreProvider;

/**
 * The host's part that Robolectric skips, as Android does at install and process start: grant the
 * install-time permissions (the run-time ones are asked for by the jobs), create the manifest's
 * content providers and the device's media store; then AppActivity is started.
 */
class Host {
    private static final Set<String> RUNTIME = Set.of(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO,
            Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);

    static ActivityController<AppActivity> start(Intent intent) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        PackageInfo info = app.getPackageManager().getPackageInfo(app.getPackageName(),
                PackageManager.GET_PROVIDERS | PackageManager.GET_PERMISSIONS);
        for (String permission : info.requestedPermissions) {
            if (!RUNTIME.contains(permission)) shadowOf(app).grantPermissions(permission);
        }
        for (ProviderInfo provider : info.providers) {
            Robolectric.buildContentProvider((Class) Class.forName(provider.name)).create(provider);
        }
        Robolectric.setupContentProvider(MediaStoreProvider.class, MediaStore.AUTHORITY);
        return Robolectric.buildActivity(AppActivity.class, intent).setup();
    }

    /** Runs what was posted to the game thread, then gives what reached the script so far. */
    static List<String> script() {
        ShadowLooper.idleMainLooper();
        List<String> reached = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(JsbBridgeWrapper.TAG)) reached.add(item.msg);
        return reached;
    }
}
