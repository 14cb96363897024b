package stubs;

/**
 * Stand-in for the sign-in service: which account is signed in on this device. Sign-in is not
 * rebuilt here; the host side sets the answer, and the backend stand-in registers devices to it.
 */
public final class SignIn {
    /** The account the host side signs in by default. */
    public static final String MEMBER = "member-20260001";
    /** The signed-in account, or null when nobody is signed in. */
    public static volatile String principal = MEMBER;

    private SignIn() {
    }
}
