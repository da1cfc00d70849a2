package com.cocos.game;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.content.pm.ServiceInfo;
import android.os.IBinder;
import android.provider.MediaStore;

import androidx.core.content.FileProvider;

import com.cocos.lib.JsbBridgeWrapper;
import com.google.firebase.FirebaseApp;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import media.MediaStoreProvider;

/**
 * The host's part that Robolectric skips, as Android does at install and process start: grant the
 * install-time permissions (the run-time ones are asked for by the jobs), create the manifest's
 * content providers and the device's media store, create the manifest's services for binding;
 * then AppActivity is started.
 */
class Host {
    private static final Set<String> RUNTIME = Set.of(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO,
            Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);

    static ActivityController<AppActivity> start(Intent intent) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        PackageInfo info = app.getPackageManager().getPackageInfo(app.getPackageName(),
                PackageManager.GET_PROVIDERS | PackageManager.GET_PERMISSIONS | PackageManager.GET_SERVICES);
        for (String permission : info.requestedPermissions) {
            if (!RUNTIME.contains(permission)) shadowOf(app).grantPermissions(permission);
        }
        Robolectric.setupContentProvider(MediaStoreProvider.class, MediaStore.AUTHORITY);
        // A new process: Firebase keeps its apps, and FileProvider the roots of each authority, in
        // static caches. Behind Crashlytics' handler Android has a default one (here it reports).
        FirebaseApp.clearInstancesForTest();
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> e.printStackTrace());
        ReflectionHelpers.<Map<?, ?>>getStaticField(FileProvider.class, "sCache").clear();
        for (ServiceInfo service : info.services) {
            Intent bind = new Intent().setClassName(app, service.name);
            IBinder binder = Robolectric.buildService((Class<? extends Service>) Class.forName(service.name), bind).create().get().onBind(bind);
            if (binder != null) shadowOf(app).setComponentNameAndServiceForBindService(bind.getComponent(), binder);
        }
        for (ProviderInfo provider : info.providers) {
            Robolectric.buildContentProvider((Class) Class.forName(provider.name)).create(provider);
        }
        ActivityController<AppActivity> controller = Robolectric.buildActivity(AppActivity.class, intent).setup();
        // The user answers the storage request that onCreate makes (not needed from Android 10 on);
        // the system's permission screen it opened is taken off the started activities.
        shadowOf(app).getNextStartedActivity();
        shadowOf(controller.get()).getNextStartedActivityForResult();
        answer(controller.get(), 101, Manifest.permission.WRITE_EXTERNAL_STORAGE, PackageManager.PERMISSION_DENIED);
        return controller;
    }

    /** The system's answer to a permission request, delivered as Android delivers it. */
    static void answer(Activity activity, int requestCode, String permission, int result) {
        Intent data = new Intent(PackageManager.ACTION_REQUEST_PERMISSIONS)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, new String[]{permission})
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, new int[]{result});
        ReflectionHelpers.callInstanceMethod(Activity.class, activity, "dispatchActivityResult",
                ClassParameter.from(String.class, "@android:requestPermissions:"), ClassParameter.from(int.class, requestCode),
                ClassParameter.from(int.class, Activity.RESULT_OK), ClassParameter.from(Intent.class, data),
                ClassParameter.from(String.class, "permission answer"));
    }

    /** Runs what was posted to the game thread, then gives what reached the script so far. */
    static List<String> script() {
        ShadowLooper.idleMainLooper();
        List<String> reached = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(JsbBridgeWrapper.TAG)) reached.add(item.msg);
        return reached;
    }
}
