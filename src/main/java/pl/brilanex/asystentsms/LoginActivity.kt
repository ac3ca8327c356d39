/*
 * Login screen that validates an email and password, sends them through LoginTask, and reads the
 * task's string result as a licence expiry date. If the licence is still valid, it saves the
 * credentials and expiry in the PREFERENCES store and opens MainActivity with the same values as
 * extras. On start, saved credentials are filled in and submitted automatically, so a returning
 * user goes through the same flow without typing. Every toast is posted with runOnUiThread, so it
 * reaches the main thread whichever thread delivers the callback.
 */
package pl.brilanex.asystentsms

import android.app.ProgressDialog
import android.content.Intent
import android.os.Bundle
import android.text.TextUtils
import android.util.Patterns
import android.widget.EditText
import androidx.appcompat.app.AppCompatActivity
import java.util.Calendar
import java.util.Date
import pl.brilanex.asystentsms.databinding.ActivityLoginBinding
import pl.brilanex.asystentsms.misc.Functions
import pl.brilanex.asystentsms.receiver.ActionResultReceiver
import pl.brilanex.asystentsms.task.LoginTask

class LoginActivity : AppCompatActivity() {

    private lateinit var binding: ActivityLoginBinding

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityLoginBinding.inflate(layoutInflater)
        setContentView(binding.root)
        setSupportActionBar(binding.toolbar)
        binding.signIn.setOnClickListener {
            checkDataEntered()
        }

        // login with saved credentials
        val sharedPrefs = getSharedPreferences(Consts.PREFERENCES, MODE_PRIVATE)
        // The elvis turns the nullable getString result into an empty string. Auto-login needs
        // both stored values to be non-empty.
        val username = sharedPrefs.getString(Consts.USERNAME, "") ?: ""
        val password = sharedPrefs.getString(Consts.PASSWORD, "") ?: ""
        if(username.isNotEmpty() && password.isNotEmpty()) {
            binding.login.setText(username)
            binding.pass.setText(password)
            // Stored values go through the same validation as typed ones, so bad saved data shows
            // field errors.
            checkDataEntered()
        }
    }

    private fun isEmpty(etText: EditText): Boolean {
        return TextUtils.isEmpty(etText.text.toString())
    }

    private fun isEmail(editText: EditText): Boolean {
        val email = editText.text.toString()
        return !TextUtils.isEmpty(email) && Patterns.EMAIL_ADDRESS.matcher(email).matches()
    }

    /**
     * Checks both fields and marks every failing one before returning, so the user sees all errors
     * at once. Only then does it show the progress dialog and start LoginTask. The dialog is
     * handed to the task instead of being dismissed here.
     */
    private fun checkDataEntered() {
        var valid = true

        if (isEmpty(binding.login)) {
            binding.login.error = getString(R.string.loginCantBeEmpty)
            valid = false
        } else if (!isEmail(binding.login)) {
            binding.login.error = getString(R.string.invalidEmail)
            valid = false
        }

        if (isEmpty(binding.pass)) {
            binding.pass.error = getString(R.string.passCantBeEmpty)
            valid = false
        } else if (binding.pass.text.toString().length < 4) {
            binding.pass.error = getString(R.string.passMustByAtleast4Chars)
            valid = false
        }

        if (!valid)
            return

        val username = binding.login.text.toString()
        val password = binding.pass.text.toString()

        val pd = ProgressDialog(this)
        pd.setTitle(getString(R.string.authorization))
        pd.setMessage(getString(R.string.verifyInProgress))
        pd.setCanceledOnTouchOutside(false)
        pd.show()

        val loginTask = LoginTask(pd, object : ActionResultReceiver<String> {
            override fun onSuccess(data: String) {
                // The raw server string is sorted in order. Empty means a generic error, text
                // starting with Unauthorized means wrong credentials, and the literal false means
                // a login error. Anything else must parse as a yyyy-MM-dd date.
                if (data.isEmpty()) {
                    doLoginError(Exception(getString(R.string.loginError)))
                    return
                }

                if(data.startsWith("Unauthorized")) {
                    doLoginError(Exception(getString(R.string.wrongEmailOrPassword)))
                    return
                }

                if (data != "false") {
                    // A non-date string gives null. That case shows the licence-timeout toast, not
                    // a login error.
                    val validUntil = Functions.strToDate(data, "yyyy-MM-dd")

                    if (validUntil == null) {
                        runOnUiThread {
                            Functions.displayToast(this@LoginActivity, getString(R.string.licenceTimeout))
                        }
                        return
                    }
                    val now = Calendar.getInstance().time
                    val daysBetween = Functions.daysBetween(now, validUntil)
                    // If daysBetween returns 10, login succeeds and a toast warns of 10 days left.
                    // If it returns 30, login succeeds with no warning. If it returns 0 or less,
                    // only the licence-timeout toast appears and the user stays here.
                    if (daysBetween > 0) {
                        doLoginSucceeded(validUntil)
                        if (daysBetween < 14) {
                            runOnUiThread {
                                Functions.displayToast(
                                    this@LoginActivity,
                                    getString(R.string.licenceWillTimeoutSoon, daysBetween)
                                )
                            }
                        }
                    } else {
                        runOnUiThread {
                            Functions.displayToast(this@LoginActivity, getString(R.string.licenceTimeout))
                        }
                    }
                } else {
                    doLoginError(Exception(getString(R.string.loginError)))
                }
            }

            override fun onError(e: Exception) {
                doLoginError(e)
            }
        })
        loginTask.execute(
            mapOf(
                Pair(Consts.USERNAME, username),
                Pair(Consts.PASSWORD, password)
            )
        )
    }

    /**
     * The credentials are read again from the fields, so what is saved is whatever the fields hold
     * when the callback runs.
     */
    private fun doLoginSucceeded(validUntil: Date) {
        val username = binding.login.text.toString()
        val password = binding.pass.text.toString()

        // save login data
        val sharedPrefs = getSharedPreferences(Consts.PREFERENCES, MODE_PRIVATE)
        sharedPrefs.edit()
            .putString(Consts.USERNAME, username)
            .putString(Consts.PASSWORD, password)
            .putLong(Consts.VALID_UNTIL, validUntil.time)
            .apply()

        // call activity
        val mainIntent = Intent(this, MainActivity::class.java)
        mainIntent.putExtra(Consts.LOGGED_IN, true)
        mainIntent.putExtra(Consts.USERNAME, username)
        mainIntent.putExtra(Consts.PASSWORD, password)
        // Date is Serializable, so it travels as a serializable extra, while the preference holds
        // its epoch milliseconds.
        mainIntent.putExtra(Consts.VALID_UNTIL, validUntil)

        startActivity(mainIntent)
        // Finishing removes the login screen, so going back from MainActivity does not return
        // here.
        finish()
    }

    private fun doLoginError(e: Exception) {
        // The exception's message fills the loginFailed format. For failures found in onSuccess,
        // this is one of the localized messages built there.
        val msg = getString(R.string.loginFailed, e.message)
        runOnUiThread {
            Functions.displayToast(this@LoginActivity, msg)
        }
    }
}
