// Part of the LINE SDK stand-in (LINE login is a sign-in service, not served here): a login scope,
// under the name the app's build gave it.
package p0;

public class m_2 {
    /** The user's profile. */
    public static final m_2 c = new m_2("profile");

    final String code;

    m_2(String code) {
        this.code = code;
    }

    @Override
    public String toString() {
        return code;
    }
}
