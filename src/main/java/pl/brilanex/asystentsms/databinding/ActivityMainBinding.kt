/*
 * Inflates the main screen's layout and collects the drawer, toolbar, bottom navigation and side
 * navigation views into typed fields through the companion's inflate.
 */
package pl.brilanex.asystentsms.databinding

import android.view.LayoutInflater
import androidx.appcompat.widget.Toolbar
import androidx.drawerlayout.widget.DrawerLayout
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.android.material.navigation.NavigationView
import pl.brilanex.asystentsms.R

/** View binding for layout/activity_main.xml, as the view-binding generator would write it. */
class ActivityMainBinding private constructor(
    val root: DrawerLayout,
    val drawerLayout: DrawerLayout,
    val toolbar: Toolbar,
    val navView: BottomNavigationView,
    val navDrawerView: NavigationView
) {
    companion object {
        fun inflate(inflater: LayoutInflater): ActivityMainBinding {
            // With no parent and attachToRoot false, nothing is shown until the caller attaches
            // root.
            val root = inflater.inflate(R.layout.activity_main, null, false) as DrawerLayout
            return ActivityMainBinding(
                root,
                root.findViewById(R.id.drawer_layout),
                root.findViewById(R.id.toolbar),
                root.findViewById(R.id.nav_view),
                root.findViewById(R.id.nav_drawer_view)
            )
        }
    }
}
