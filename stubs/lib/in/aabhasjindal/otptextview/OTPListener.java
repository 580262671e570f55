// Stand-in for the OTP input view library (in.aabhasjindal:otptextview, not served by Maven Central):
// the listener its callers implement.
package in.aabhasjindal.otptextview;

public interface OTPListener {
    void onInteractionListener();

    void onOTPComplete(String otp);
}
