// Part of the small replacement for the permission request library (not served): the outcome of a
// request. Subclasses override what they need and call super.
package permission;

import java.util.List;

public class PermissionResultCallback {
    /** The system will no longer ask; true offers the app's settings screen. */
    public boolean onRefusedAsk(int requestCode, List<String> deniedPermissions) {
        return true;
    }

    public void onPermissionsGranted(int requestCode) {}

    public void onPermissionsDenied(int requestCode, List<String> deniedPermissions) {}

    public void onGoToSettings() {}
}
