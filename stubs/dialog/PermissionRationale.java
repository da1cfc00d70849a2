// Part of the small replacement for the permission request library (not served): the title and
// message of the dialog that explains why a permission is asked for.
package dialog;

public class PermissionRationale {
    final String title;
    final String message;

    public PermissionRationale(String title, String message) {
        this.title = title;
        this.message = message;
    }
}
