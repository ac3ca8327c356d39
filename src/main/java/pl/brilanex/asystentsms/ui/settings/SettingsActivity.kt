/*
 * Hosts a preference fragment that builds its screen from root_preferences, so the values live in
 * the default SharedPreferences under the keys that XML declares.
 */
package pl.brilanex.asystentsms.ui.settings

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.preference.PreferenceFragmentCompat
import pl.brilanex.asystentsms.R

/** The "sync" switch and the "sync_interval" list, stored in the default preferences. */
class SettingsActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.settings_activity)
        // On recreation, the fragment manager restores the fragment itself, and this check keeps a
        // fresh instance from replacing the restored one.
        if (savedInstanceState == null) {
            supportFragmentManager
                .beginTransaction()
                .replace(R.id.settings, SettingsFragment())
                .commit()
        }
    }

    class SettingsFragment : PreferenceFragmentCompat() {
        override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
            setPreferencesFromResource(R.xml.root_preferences, rootKey)
        }
    }
}
