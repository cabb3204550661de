/*
 * Tests the sign-in activity: credentials, choosing a company, the alerts, password reset, email
 * verification, Touch ID, account creation, and the follow-up screens for a missing manager or
 * region. Most tests launch LogInActivity with launchLogIn and type credentials through
 * typeSignIn. They then read the alert texts, the fragment shown in the login activity, or the
 * MainActivity returned by startedMain. After a sign-in they check ManagerHelper's endUser and
 * companyInfo, and the LocalServer records the app wrote, such as push tokens, login analytics,
 * sent mail and users.
 */
package brirerio.obdafen.com.realtorrewardsv2

import android.Manifest
import android.hardware.fingerprint.FingerprintManager
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.Switch
import brirerio.obdafen.com.realtorrewardsv2.Activities.LogInActivity
import brirerio.obdafen.com.realtorrewardsv2.Activities.MainActivity
import brirerio.obdafen.com.realtorrewardsv2.AppTestSupport.dialogTexts
import brirerio.obdafen.com.realtorrewardsv2.AppTestSupport.editTexts
import brirerio.obdafen.com.realtorrewardsv2.AppTestSupport.idle
import brirerio.obdafen.com.realtorrewardsv2.AppTestSupport.latestDialog
import brirerio.obdafen.com.realtorrewardsv2.AppTestSupport.navigate
import brirerio.obdafen.com.realtorrewardsv2.AppTestSupport.launchLogIn
import brirerio.obdafen.com.realtorrewardsv2.AppTestSupport.pick
import brirerio.obdafen.com.realtorrewardsv2.AppTestSupport.pressOk
import brirerio.obdafen.com.realtorrewardsv2.AppTestSupport.reset
import brirerio.obdafen.com.realtorrewardsv2.AppTestSupport.realtorAlsoInSecondHomes
import brirerio.obdafen.com.realtorrewardsv2.AppTestSupport.shown
import brirerio.obdafen.com.realtorrewardsv2.AppTestSupport.signIn
import brirerio.obdafen.com.realtorrewardsv2.AppTestSupport.startedMain
import brirerio.obdafen.com.realtorrewardsv2.AppTestSupport.typeSignIn
import brirerio.obdafen.com.realtorrewardsv2.Login_Fragments.CreateAccountFragment
import brirerio.obdafen.com.realtorrewardsv2.Login_Fragments.EnterManagerFragment
import brirerio.obdafen.com.realtorrewardsv2.Login_Fragments.EnterRegionFragment
import brirerio.obdafen.com.realtorrewardsv2.Login_Fragments.SignInFragment
import brirerio.obdafen.com.realtorrewardsv2.My_Points.MyPointsFragment
import brirerio.obdafen.com.realtorrewardsv2.Realtors.RealtorsFragment
import com.obdafen.brirerio.R
import com.onesignal.OneSignal
import kotlinx.android.synthetic.main.fragment_sign_in.*
import localserver.LocalServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowFingerprintManager
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class SignInTest {

    @Before
    fun setUp() = reset()

    @Test
    fun signInOpensTheStartScreenForTheRole() {
        val sales = signIn("sales")
        // The sales user is stored with role 3 and lands on the realtors list.
        assertEquals(3, ManagerHelper.endUser.role)
        assertEquals("Test Homes", ManagerHelper.companyInfo.name)
        assertTrue(sales.supportFragmentManager.findFragmentById(R.id.fragment_container) is RealtorsFragment)

        // reset() runs between the two sign-ins so the realtor's starts from fresh data.
        reset()
        val realtor = signIn("realtor")
        assertTrue(realtor.supportFragmentManager.findFragmentById(R.id.fragment_container) is MyPointsFragment)
    }

    @Test
    fun twoCompaniesAskWhichOneAndTheSignInIsRecordedThere() {
        realtorAlsoInSecondHomes()
        val login = launchLogIn()
        typeSignIn(login, "realtor@test.example")

        // pick returns the listed company names in order and chooses the second one.
        assertEquals(listOf("Test Homes", "Second Homes"), pick("Second Homes"))
        assertEquals(MainActivity::class.java.name, shadowOf(login).nextStartedActivity.component!!.className)
        assertEquals(2, ManagerHelper.companyInfo.companyID)
        var device = ""
        // The device id comes from OneSignal's callback. The push token must be stored under
        // company 2 only, the company chosen.
        OneSignal.idsAvailable { id, _ -> device = id }
        assertEquals(device, LocalServer.get("users", "2", "realtor", "pushToken"))
        assertNull(LocalServer.get("users", "1", "realtor", "pushToken"))
        // Login analytics entries are keyed per login. single() requires exactly one entry, made
        // by this uid, under company 2.
        assertEquals("realtor", (LocalServer.get("loginAnalytics", "2") as Map<*, *>).values.map { (it as Map<*, *>)["uid"] }.single())
        assertNull(LocalServer.get("loginAnalytics", "1"))
    }

    @Test
    fun blankFieldsWrongPasswordAndNoCompanyEachShowTheirAlert() {
        val login = launchLogIn()
        typeSignIn(login, "", "")
        assertTrue(dialogTexts().contains("Blank Username or Password"))
        // A wrong password gives a Log In Error alert with the backend's message.
        typeSignIn(login, "sales@test.example", "wrong12")
        assertEquals(listOf("Log In Error", "The password is invalid.", "OK"), dialogTexts())
        // With no company list for the uid, a valid sign-in stops at the No Companies Found alert.
        LocalServer.put(null, "usernameCompanies", "sales")
        typeSignIn(login, "sales@test.example")
        assertTrue(dialogTexts().contains("No Companies Found"))
        // None of the three failed attempts started MainActivity.
        assertNull(shadowOf(login).nextStartedActivity)
    }

    @Test
    fun forgotPasswordRecordsAResetMailForAKnownEmailOnly() {
        val login = launchLogIn()
        for (email in listOf("realtor@test.example", "nobody@test.example")) {
            shown(login)!!.forgotPasswordButton.performClick()
            idle()
            editTexts(latestDialog()!!.window!!.decorView).single().setText(email)
            // The loop runs twice, first with the known email and then with the unknown one.
            pressOk()
        }
        // The exact list equality also proves that the unknown email recorded no mail.
        assertEquals(listOf(mapOf("type" to "passwordReset", "to" to "realtor@test.example")), LocalServer.get("sentMail"))
    }

    @Test
    fun notVerifiedAlertResendsTheVerificationMail() {
        LocalServer.put(false, "auth", "realtor", "emailVerified")
        val login = launchLogIn()
        typeSignIn(login, "realtor@test.example")
        assertTrue(dialogTexts().contains("Account Needs Verified"))
        // Pressing OK on the verification alert sends the mail and shows a toast. The sign-in
        // still goes no further.
        pressOk()
        assertEquals("Email has been sent.", ShadowToast.getTextOfLatestToast())
        assertEquals(listOf(mapOf("type" to "verification", "to" to "realtor@test.example")), LocalServer.get("sentMail"))
        assertNull(shadowOf(login).nextStartedActivity)
    }

    @Test
    fun touchIDSignsInWithTheSavedPairAndAFailureStaysOnSignIn() {
        val app = RuntimeEnvironment.getApplication()
        // Permission, detected hardware and one enrolled fingerprint are all in place before the
        // login screen is built.
        shadowOf(app).grantPermissions(Manifest.permission.USE_FINGERPRINT)
        val sensor: ShadowFingerprintManager = Shadow.extract(app.getSystemService(FingerprintManager::class.java))
        sensor.setIsHardwareDetected(true)
        sensor.setDefaultFingerprints(1)

        // Signing in saves the pair; Touch ID is turned on in Settings; signing out comes back to the sign-in screen.
        val controller = Robolectric.buildActivity(LogInActivity::class.java).setup()
        val login = controller.get()
        idle()
        // Touch ID is not enabled yet, so its button is hidden.
        assertEquals(View.GONE, shown(login)!!.touchIDButton.visibility)
        typeSignIn(login, "sales@test.example")
        val main = startedMain(login)
        // The login activity is paused and stopped, as it is when MainActivity covers it.
        controller.pause().stop()
        navigate(main, R.id.navigation_settings)
        shown(main)!!.view!!.findViewById<Switch>(R.id.setting_touch_idbtn).performClick()
        shown(main)!!.view!!.findViewById<Button>(R.id.setting_sign_outbtn).performClick()
        // Restarting and resuming the login activity is what makes it show the Touch ID button.
        controller.restart().resume()
        idle()

        val button = shown(login)!!.touchIDButton
        assertEquals(View.VISIBLE, button.visibility)
        button.performClick()
        // A failed scan shows a toast and leaves the user on the sign-in screen.
        sensor.authenticationFails()
        idle()
        assertEquals("Authentication failed", ShadowToast.getTextOfLatestToast())
        assertTrue(shown(login) is SignInFragment)
        assertNull(shadowOf(login).nextStartedActivity)

        button.performClick()
        // A successful scan signs in with the pair saved at the first sign-in, here the sales
        // user.
        sensor.authenticationSucceeds()
        idle()
        assertTrue(shown(startedMain(login)) is RealtorsFragment)
        assertEquals("sales", ManagerHelper.endUser.uid)
    }

    @Test
    fun createAccountWithACodeThenSignInOnceVerifiedAsARealtorWithoutRegion() {
        val login = launchLogIn()
        fillAccount(openCreateAccount(login), "AGENT1", "new@test.example", "newpass1")
        assertTrue(dialogTexts().contains("Account Created"))
        assertTrue(shown(login) is SignInFragment)
        val uid = LocalServer.uidForEmail("new@test.example")!!
        // AGENT1 gives the new user role 4 in company 1, with the names typed by fillAccount.
        assertEquals(listOf(4, "Nia", "Newman"), listOf("role", "firstName", "lastName").map { LocalServer.get("users", "1", uid, it) })
        assertEquals(listOf(mapOf("type" to "verification", "to" to "new@test.example")), LocalServer.get("sentMail"))

        typeSignIn(login, "new@test.example", "newpass1")
        // The new account cannot sign in until its email is verified.
        assertTrue(dialogTexts().contains("Account Needs Verified"))
        LocalServer.put(true, "auth", uid, "emailVerified")
        typeSignIn(login, "new@test.example", "newpass1")
        // Once verified, the new realtor has no region and is sent to choose one.
        assertTrue(shown(login) is EnterRegionFragment)
    }

    @Test
    fun createAccountAlertsMissingFieldsMismatchUnknownCodeAndTakenEmail() {
        val create = openCreateAccount(launchLogIn())
        // Pressing the button on the empty form raises Missing Fields.
        create.view!!.findViewById<Button>(R.id.create_account_btn).performClick()
        assertTrue(dialogTexts().contains("Missing Fields"))
        fillAccount(create, "AGENT1", "new@test.example", "newpass1", confirm = "newpass2")
        assertTrue(dialogTexts().contains("Password Match Error"))
        fillAccount(create, "NOPE", "new@test.example", "newpass1")
        // The message quotes the code that was typed.
        assertEquals(listOf("Company Code", "The company code \"NOPE\" is not valid. Please check it and try again.", "OK"), dialogTexts())
        fillAccount(create, "AGENT1", "sales@test.example", "newpass1")
        assertTrue(dialogTexts().contains("Account Already Made"))
        // The seeded auth still has four entries, so none of the failed attempts created an
        // account or sent mail.
        assertEquals(4, (LocalServer.get("auth") as Map<*, *>).size)
        assertNull(LocalServer.get("sentMail"))
    }

    @Test
    fun salesPersonWithoutManagerPicksOneThenEntersTheApp() {
        // An empty managerUID sends the sales user to the manager picker instead of the app.
        LocalServer.put("", "users", "1", "sales", "managerUID")
        val login = launchLogIn()
        typeSignIn(login, "sales@test.example")
        val enter = shown(login) as EnterManagerFragment
        // Continue with no manager chosen gives the No Manager Selected alert.
        enter.view!!.findViewById<Button>(R.id.select_manager_continuebtn).performClick()
        assertTrue(dialogTexts().contains("No Manager Selected"))

        enter.view!!.findViewById<Button>(R.id.select_manager_btn).performClick()
        // The manager list comes back in order, and picking the second stores its uid, owner.
        assertEquals(listOf("Max Manager", "Olive Owner"), pick("Olive Owner"))
        enter.view!!.findViewById<Button>(R.id.select_manager_continuebtn).performClick()
        idle()
        assertEquals("owner", LocalServer.get("users", "1", "sales", "managerUID"))
        assertTrue(shown(startedMain(login)) is RealtorsFragment)
    }

    @Test
    fun realtorWithoutRegionPicksOneThenEntersTheApp() {
        // An empty region sends the realtor to the region picker.
        LocalServer.put("", "users", "1", "realtor", "region")
        val login = launchLogIn()
        typeSignIn(login, "realtor@test.example")
        val enter = shown(login) as EnterRegionFragment
        enter.view!!.findViewById<Button>(R.id.select_region_continuebtn).performClick()
        assertTrue(dialogTexts().contains("No Region Selected"))

        enter.view!!.findViewById<Button>(R.id.select_region_btn).performClick()
        // The region list comes back in order, and picking South stores it under the realtor.
        assertEquals(listOf("North", "South"), pick("South"))
        enter.view!!.findViewById<Button>(R.id.select_region_continuebtn).performClick()
        idle()
        assertEquals("South", LocalServer.get("users", "1", "realtor", "region"))
        assertTrue(shown(startedMain(login)) is MyPointsFragment)
    }

    private fun openCreateAccount(login: LogInActivity): CreateAccountFragment {
        shown(login)!!.createAccountButton.performClick()
        idle()
        // The cast fails the test if the create account screen is not the one shown.
        return shown(login) as CreateAccountFragment
    }

    /** Types a new user's details on the create account screen and presses its button. */
    private fun fillAccount(create: CreateAccountFragment, code: String, email: String, password: String, confirm: String = password) {
        // All eight fields are set on every call, so a later call overwrites the earlier values.
        // confirm defaults to password and differs only when passed.
        val fields = mapOf(R.id.create_account_codeTxt to code, R.id.create_account_emailTxt to email,
                R.id.create_account_passwordTxt to password, R.id.create_account_confirm_passwordTxt to confirm,
                R.id.create_account_first_nameTxt to "Nia", R.id.create_account_last_nameTxt to "Newman",
                R.id.create_account_phone_numberTxt to "555-0199", R.id.create_account_office_nameTxt to "Nia Realty")
        for ((id, text) in fields) create.view!!.findViewById<EditText>(id).setText(text)
        // The button is pressed once everything is typed, and idle() follows so the resulting
        // alert can be read.
        create.view!!.findViewById<Button>(R.id.create_account_btn).performClick()
        idle()
    }
}
