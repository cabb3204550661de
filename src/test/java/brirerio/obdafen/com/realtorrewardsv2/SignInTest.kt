package brirerio.obdafen.com.realtorrewardsv2

import brirerio.obdafen.com.realtorrewardsv2.AppTestSupport.reset
import brirerio.obdafen.com.realtorrewardsv2.AppTestSupport.signIn
import brirerio.obdafen.com.realtorrewardsv2.My_Points.MyPointsFragment
import brirerio.obdafen.com.realtorrewardsv2.Realtors.RealtorsFragment
import com.obdafen.brirerio.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SignInTest {

    @Before
    fun setUp() = reset()

    @Test
    fun signInOpensTheStartScreenForTheRole() {
        val sales = signIn("sales")
        assertEquals(3, ManagerHelper.endUser.role)
        assertEquals("Test Homes", ManagerHelper.companyInfo.name)
        assertTrue(sales.supportFragmentManager.findFragmentById(R.id.fragment_container) is RealtorsFragment)

        reset()
        val realtor = signIn("realtor")
        assertTrue(realtor.supportFragmentManager.findFragmentById(R.id.fragment_container) is MyPointsFragment)
    }
}
