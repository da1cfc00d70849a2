package k0;

import com.igs.starparty.aos.R;

/**
 * String ids used by GoogleSDK.
 */
public class b_2 {
    /** The web client id that Google sign-in requests an ID token for. */
    public static final int a = R.string.default_web_client_id;
}
