package k0;

import com.igs.starparty.aos.R;

/**
 * Drawable ids used by AutoReceiver.
 */
public class a_2 {
    /** The notification's small icon. */
    public static final int a = R.drawable.ic_notification;
}
