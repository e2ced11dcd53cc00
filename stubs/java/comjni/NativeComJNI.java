/*
 * Stand-in for the vendor's UKey/CA JNI library (the native library is not available here).
 * Plain Java: it verifies nothing, so no certificate passes.
 */
package comjni;

public class NativeComJNI {

    /** Result code for a certificate that was not verified. */
    public static final int NOT_VERIFIED = -1;

    public NativeComJNI() {
    }

    /**
     * Would verify the certificate and write its user name into out; here nothing is verified and
     * out is left unchanged.
     */
    public int VerifyCert(int type, String cert, byte[] out) {
        return NOT_VERIFIED;
    }
}
