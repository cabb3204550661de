// Stands in for the synthetic view accessors that the kotlin-android-extensions plugin
// generated for res/layout/fragment_sign_in.xml, on the Fragment whose view it is:
// one extension property for each id the importing code uses, typed as the layout declares it.
package kotlinx.android.synthetic.main.fragment_sign_in

import android.support.v4.app.Fragment
import android.widget.Button
import android.widget.EditText
import com.obdafen.brirerio.R

val Fragment.userNameTextField: EditText
    get() = view!!.findViewById<EditText>(R.id.userNameTextField)

val Fragment.passwordTextField: EditText
    get() = view!!.findViewById<EditText>(R.id.passwordTextField)

val Fragment.loginButton: Button
    get() = view!!.findViewById<Button>(R.id.loginButton)

val Fragment.touchIDButton: Button
    get() = view!!.findViewById<Button>(R.id.touchIDButton)

val Fragment.forgotPasswordButton: Button
    get() = view!!.findViewById<Button>(R.id.forgotPasswordButton)

val Fragment.createAccountButton: Button
    get() = view!!.findViewById<Button>(R.id.createAccountButton)
