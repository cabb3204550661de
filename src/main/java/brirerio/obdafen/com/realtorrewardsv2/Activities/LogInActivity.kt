package brirerio.obdafen.com.realtorrewardsv2.Activities

import android.content.Context
import android.content.Intent
import android.hardware.fingerprint.FingerprintManager
import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v4.app.FragmentManager
import android.support.v7.app.AppCompatActivity
import com.obdafen.brirerio.R
import kotlinx.android.synthetic.main.fragment_sign_in.*
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import brirerio.obdafen.com.realtorrewardsv2.FingerprintHandler
import brirerio.obdafen.com.realtorrewardsv2.Login_Fragments.CreateAccountFragment
import brirerio.obdafen.com.realtorrewardsv2.Login_Fragments.EnterManagerFragment
import brirerio.obdafen.com.realtorrewardsv2.Login_Fragments.EnterRegionFragment
import brirerio.obdafen.com.realtorrewardsv2.Login_Fragments.SignInFragment

/**
 * The launcher activity. It hosts the sign-in side in fragment_container: sign in, create account,
 * and the one more thing a new sales person (manager) or realtor (region) must pick, then starts
 * MainActivity. Signing out there finishes back to the sign-in screen.
 */
class LogInActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_log_in)

        if (supportFragmentManager.findFragmentById(R.id.fragment_container) == null) {
            supportFragmentManager.beginTransaction().add(R.id.fragment_container, SignInFragment()).commit()
        }
    }

    override fun onRestart() {
        super.onRestart()
        // Back from MainActivity: a fresh sign-in screen, with the Touch ID button if Settings turned it on.
        // The state saved on stopping still holds a sign-in screen, so nothing is lost if this is not in it.
        if (signInFragment() != null) {
            supportFragmentManager.beginTransaction().replace(R.id.fragment_container, SignInFragment()).commitAllowingStateLoss()
        }
    }

    //Listen for a fingerprint; FingerprintHandler reports back to fingerprintSuccess or fingerprintfailure
    fun touchIDSetup() {
        val fingerprintManager = getSystemService(Context.FINGERPRINT_SERVICE) as FingerprintManager
        val cipher = Cipher.getInstance("AES/CBC/PKCS5Padding")
        cipher.init(Cipher.ENCRYPT_MODE, KeyGenerator.getInstance("AES").generateKey())
        FingerprintHandler(this).startAuth(fingerprintManager, FingerprintManager.CryptoObject(cipher))
    }

    //Sign in with the user name and password saved at the last sign in
    fun fingerprintSuccess() {
        val sharedPref = getSharedPreferences("myPref", Context.MODE_PRIVATE)
        signInFragment()?.signInFunc(sharedPref.getString("userName", "") ?: "", sharedPref.getString("password", "") ?: "")
    }

    //Stay on the sign-in screen and let the user type the password instead
    fun fingerprintfailure() {
        signInFragment()?.passwordTextField?.requestFocus()
    }

    fun saveUsernameAndPassword(user: String, password: String) {
        getSharedPreferences("myPref", Context.MODE_PRIVATE).edit()
                .putString("userName", user)
                .putString("password", password)
                .apply()
    }

    fun loadCreateAccount() {
        loadFragment(CreateAccountFragment())
    }

    //A sales person without a manager picks one
    fun loadOneMoreThing() {
        loadFragment(EnterManagerFragment())
    }

    //A realtor without a region picks one
    fun loadOneMoreThingRegion() {
        loadFragment(EnterRegionFragment())
    }

    fun loadMainApp() {
        // Back to the sign-in screen underneath, which is where signing out returns to.
        supportFragmentManager.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE)
        startActivity(Intent(this, MainActivity::class.java))
    }

    private fun loadFragment(fragment: Fragment) {
        supportFragmentManager.beginTransaction()
                .replace(R.id.fragment_container, fragment)
                .addToBackStack(null)
                .commit()
    }

    private fun signInFragment(): SignInFragment? =
            supportFragmentManager.findFragmentById(R.id.fragment_container) as? SignInFragment
}
