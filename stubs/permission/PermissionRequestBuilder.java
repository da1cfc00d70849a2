// Part of the small replacement for the permission request library (not served): one request,
// carried out by ActivityDelegateManager on the current activity.
package permission;

import dialog.PermissionRationale;

public class PermissionRequestBuilder {
    int requestCode;
    String[] permissions;
    boolean alertEnabled;
    PermissionRationale rationale;
    PermissionResultCallback callback = new PermissionResultCallback();

    public static PermissionRequestBuilder create() {
        return new PermissionRequestBuilder();
    }

    public PermissionRequestBuilder requestCode(int requestCode) { this.requestCode = requestCode; return this; }
    public PermissionRequestBuilder permissions(String... permissions) { this.permissions = permissions; return this; }
    public PermissionRequestBuilder alertEnabled(boolean alertEnabled) { this.alertEnabled = alertEnabled; return this; }
    public PermissionRequestBuilder rationale(PermissionRationale rationale) { this.rationale = rationale; return this; }
    public PermissionRequestBuilder result(PermissionResultCallback callback) { this.callback = callback; return this; }

    public void request() {
        ActivityDelegateManager.getInstance().request(this);
    }
}
