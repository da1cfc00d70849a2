// Part of the small replacement for the permission request library (not served): follows the
// current activity, asks the system for permissions on it and routes the answers to the callbacks.
package permission;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import dialog.DialogStyleBuilder;

public class ActivityDelegateManager {
    private static final ActivityDelegateManager instance = new ActivityDelegateManager();
    private final Map<Integer, PermissionRequestBuilder> pending = new HashMap<>();
    private PermissionRequestBuilder inSettings;
    private Application application;
    private Activity current;
    private DialogStyleBuilder style = new DialogStyleBuilder(DialogStyleBuilder.DialogStyle.STYLE_CUSTOM);

    private final Application.ActivityLifecycleCallbacks tracker = new Application.ActivityLifecycleCallbacks() {
        @Override public void onActivityCreated(Activity activity, Bundle savedInstanceState) { current = activity; }
        @Override public void onActivityStarted(Activity activity) { current = activity; }
        @Override public void onActivityResumed(Activity activity) { current = activity; }
        @Override public void onActivityPaused(Activity activity) {}
        @Override public void onActivityStopped(Activity activity) {}
        @Override public void onActivitySaveInstanceState(Activity activity, Bundle outState) {}
        @Override public void onActivityDestroyed(Activity activity) { if (current == activity) current = null; }
    };

    public static ActivityDelegateManager getInstance() {
        return instance;
    }

    public void init(Application app) {
        if (application == app) return;
        if (application != null) application.unregisterActivityLifecycleCallbacks(tracker);
        application = app;
        app.registerActivityLifecycleCallbacks(tracker);
    }

    public void setDialogStyle(DialogStyleBuilder style) {
        this.style = style;
    }

    void request(PermissionRequestBuilder request) {
        Activity activity = current;
        List<String> denied = denied(activity, request);
        if (denied.isEmpty()) {
            request.callback.onPermissionsGranted(request.requestCode);
            return;
        }
        boolean explain = false;
        for (String permission : denied) explain |= activity.shouldShowRequestPermissionRationale(permission);
        if (explain && request.alertEnabled && request.rationale != null) {
            style.show(activity, request.rationale, () -> ask(activity, request),
                    () -> request.callback.onPermissionsDenied(request.requestCode, denied));
        } else {
            ask(activity, request);
        }
    }

    private void ask(Activity activity, PermissionRequestBuilder request) {
        pending.put(request.requestCode, request);
        activity.requestPermissions(request.permissions, request.requestCode);
    }

    private static List<String> denied(Activity activity, PermissionRequestBuilder request) {
        List<String> denied = new ArrayList<>();
        for (String permission : request.permissions) {
            if (activity.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) denied.add(permission);
        }
        return denied;
    }

    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults, Activity activity) {
        PermissionRequestBuilder request = pending.remove(requestCode);
        if (request == null) return;
        List<String> denied = new ArrayList<>();
        boolean neverAsk = false;
        for (int i = 0; i < permissions.length; i++) {
            if (i < grantResults.length && grantResults[i] == PackageManager.PERMISSION_GRANTED) continue;
            denied.add(permissions[i]);
            neverAsk |= !activity.shouldShowRequestPermissionRationale(permissions[i]);
        }
        if (permissions.length == 0) denied.addAll(denied(activity, request));
        if (denied.isEmpty()) {
            request.callback.onPermissionsGranted(requestCode);
            return;
        }
        if (neverAsk && request.callback.onRefusedAsk(requestCode, denied) && request.rationale != null) {
            style.show(activity, request.rationale, () -> openSettings(activity, request), () -> {});
        }
        request.callback.onPermissionsDenied(requestCode, denied);
    }

    private void openSettings(Activity activity, PermissionRequestBuilder request) {
        request.callback.onGoToSettings();
        inSettings = request;
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.fromParts("package", activity.getPackageName(), null));
        activity.startActivityForResult(intent, request.requestCode);
    }

    /** The return from the settings screen: a permission granted there is reported as granted. */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        PermissionRequestBuilder request = inSettings;
        if (request == null || request.requestCode != requestCode || current == null) return;
        inSettings = null;
        if (denied(current, request).isEmpty()) request.callback.onPermissionsGranted(requestCode);
    }
}
