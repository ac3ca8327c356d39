/*
 * Inflates the login screen's layout once and passes its root and four child views to a private
 * constructor, so callers reach the views through typed fields instead of repeated lookups;
 * inflate is the only way to build one.
 */
package pl.brilanex.asystentsms.databinding

import android.view.LayoutInflater
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import androidx.appcompat.widget.Toolbar
import pl.brilanex.asystentsms.R

/** View binding for layout/activity_login.xml, as the view-binding generator would write it. */
class ActivityLoginBinding private constructor(
    val root: LinearLayout,
    val toolbar: Toolbar,
    val login: EditText,
    val pass: EditText,
    val signIn: Button
) {
    companion object {
        fun inflate(inflater: LayoutInflater): ActivityLoginBinding {
            // Inflated with no parent and not attached, so the caller must attach binding.root
            // itself; the cast fails if the layout's root stops being a LinearLayout.
            val root = inflater.inflate(R.layout.activity_login, null, false) as LinearLayout
            return ActivityLoginBinding(
                root,
                root.findViewById(R.id.toolbar),
                root.findViewById(R.id.login),
                root.findViewById(R.id.pass),
                root.findViewById(R.id.sign_in)
            )
        }
    }
}
