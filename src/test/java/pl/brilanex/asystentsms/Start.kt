/*
 * Launches the app's launcher activity under Robolectric and prints a text outline of its screen.
 * launch finds the activity class through the package's launch intent and runs it through setup,
 * and screen walks the content view tree depth first.
 */
package pl.brilanex.asystentsms

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/**
 * The start (README): Robolectric plays the phone. It creates the Application that the manifest
 * names, the server stand-in comes up, the manifest's launcher activity opens, and what that screen
 * shows is printed. Not one of the tests: run it with `mvn -q test -Dtest=Start`.
 */
@RunWith(RobolectricTestRunner::class)
class Start : AppTest() {

    @Test
    fun start() {
        println(screen(launch()))
    }

    companion object {
        fun launch(): Activity {
            val context = RuntimeEnvironment.getApplication()
            // The !! throws if the manifest declares no launcher activity for this package.
            val intent = context.packageManager.getLaunchIntentForPackage(context.packageName)!!
            @Suppress("UNCHECKED_CAST")
            val launcher = Class.forName(intent.component!!.className) as Class<Activity>
            return Robolectric.buildActivity(launcher, intent).setup().get()
        }

        fun screen(activity: Activity): String {
            val lines = mutableListOf("[${activity.title}]")
            fun walk(view: View) {
                // Only text fields, buttons and containers count; a container adds no line of its
                // own, and other views such as plain text or images add nothing.
                when (view) {
                    is EditText -> lines.add("pole: ${view.hint}")
                    is Button -> lines.add("przycisk: ${view.text}")
                    is ViewGroup -> for (i in 0 until view.childCount) walk(view.getChildAt(i))
                }
            }
            walk(activity.findViewById(android.R.id.content))
            return lines.joinToString("\n")
        }
    }
}
