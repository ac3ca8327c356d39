/*
 * Wraps an already inflated header view and looks up its three text views by id; unlike the screen
 * bindings, it inflates nothing.
 */
package pl.brilanex.asystentsms.databinding

import android.view.View
import android.widget.TextView
import pl.brilanex.asystentsms.R

/** View binding for layout/nav_header_main.xml, as the view-binding generator would write it. */
class NavHeaderMainBinding private constructor(
    val textVersion: TextView,
    val textLoggedAs: TextView,
    val textLicenceValidUntil: TextView
) {
    companion object {
        fun bind(root: View): NavHeaderMainBinding {
            // Every id must exist under root, because the lookups run once here and the fields are
            // never refreshed.
            return NavHeaderMainBinding(
                root.findViewById(R.id.text_version),
                root.findViewById(R.id.text_logged_as),
                root.findViewById(R.id.text_licence_valid_until)
            )
        }
    }
}
