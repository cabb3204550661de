/*
 * Runs one fingerprint scan and reports the outcome to the login screen. startAuth makes a new
 * CancellationSignal, checks the USE_FINGERPRINT permission, and registers this object as the
 * FingerprintManager callback. Each callback casts the constructor context to LogInActivity, so
 * that context must be that activity or every callback throws ClassCastException. Error, failed
 * and help callbacks all call fingerprintfailure() and show a long toast, and only success calls
 * fingerprintSuccess().
 */
package brirerio.obdafen.com.realtorrewardsv2

import android.Manifest
import android.annotation.TargetApi
import android.content.Context
import android.content.pm.PackageManager
import android.hardware.fingerprint.FingerprintManager
import android.os.Build
import android.os.CancellationSignal
import android.support.v4.app.ActivityCompat
import android.widget.Toast

import brirerio.obdafen.com.realtorrewardsv2.Activities.LogInActivity

/**
 * Handles fingerprint authentication and reports the result to the login activity
 */
@TargetApi(Build.VERSION_CODES.M)
class FingerprintHandler(private val context: Context) : FingerprintManager.AuthenticationCallback() {
    private var cancellationSignal: CancellationSignal? = null
    private var loginActivity: LogInActivity? = null

    //Starts listening for a fingerprint if the fingerprint permission is granted.
    fun startAuth(manager: FingerprintManager, cryptoObject: FingerprintManager.CryptoObject) {
        // A new signal is made on every call and replaces the previous one, even when the
        // permission check below then returns early.
        cancellationSignal = CancellationSignal()

        //no permission to use the fingerprint sensor
        if (ActivityCompat.checkSelfPermission(context, Manifest.permission.USE_FINGERPRINT) != PackageManager.PERMISSION_GRANTED) {
            // Returning here fires no callback, so LogInActivity hears neither success nor
            // failure.
            return
        }
        // Flags must be 0, and a null handler delivers the callbacks on the main looper, which
        // lets them show toasts directly.
        manager.authenticate(cryptoObject, cancellationSignal, 0, this, null)
    }

    //Failed to authenticate
    override fun onAuthenticationError(errMsgId: Int, errString: CharSequence) {
        (context as LogInActivity).fingerprintfailure()
        Toast.makeText(context, "Authentication error\n$errString", Toast.LENGTH_LONG).show()
    }

    //failed to authenticate
    override fun onAuthenticationFailed() {
        (context as LogInActivity).fingerprintfailure()
        Toast.makeText(context, "Authentication failed", Toast.LENGTH_LONG).show()
    }

    //failed to authenticate
    override fun onAuthenticationHelp(helpMsgId: Int, helpString: CharSequence) {
        (context as LogInActivity).fingerprintfailure()
        // Help messages are hints the sensor gives while it keeps listening, yet they are reported
        // to the activity as a failure just like errors.
        Toast.makeText(context, "Authentication help\n$helpString", Toast.LENGTH_LONG).show()
    }

    /**
     * This is the only callback that shows no toast, and the result object is not read.
     */
    override fun onAuthenticationSucceeded(result: FingerprintManager.AuthenticationResult) {
        (context as LogInActivity).fingerprintSuccess()
    }
}
