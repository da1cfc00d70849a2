package resource;

import com.igs.starparty.aos.R;

/**
 * String ids read by AppActivity (permission dialog buttons) and LineSDK (LINE channel ids).
 */
public class StringResources {
    public static final int dialogNegative = R.string.dialogNegative;
    public static final int dialogPositive = R.string.dialogPositive;
    public static final int lineChannelIdType0 = R.string.lineChannelIdType0;
    public static final int lineChannelIdType1 = R.string.lineChannelIdType1;
    public static final int lineChannelIdType2 = R.string.lineChannelIdType2;
}
