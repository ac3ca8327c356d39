/*
 * Main screen of the app, which wires a toolbar, a navigation drawer and back handling around a
 * navigation host, then asks for the SMS, contacts, notification and (on older systems) storage
 * permissions. Once every requested permission is granted, it schedules a periodic worker, starts
 * the app service through AsystentSMS and offers to turn off battery optimization. Drawer items
 * log out, which clears the saved credentials and opens the login screen, or check for an update.
 * A positive update check leads through a storage-permission check to a download task. A
 * default-preferences listener restarts the service whenever the sync interval setting changes.
 */
package pl.brilanex.asystentsms

import android.Manifest
import android.app.AlertDialog
import android.app.ProgressDialog
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.SharedPreferences
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.PowerManager
import android.provider.Settings
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.Toast

import androidx.activity.OnBackPressedCallback
import androidx.appcompat.app.ActionBarDrawerToggle
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout
import androidx.navigation.NavController
import androidx.navigation.findNavController
import androidx.navigation.ui.NavigationUI
import androidx.navigation.ui.setupWithNavController
import androidx.preference.PreferenceManager
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.PeriodicWorkRequest
import androidx.work.WorkManager

import java.util.Date
import java.util.concurrent.TimeUnit

import pl.brilanex.asystentsms.databinding.ActivityMainBinding
import pl.brilanex.asystentsms.databinding.NavHeaderMainBinding
import pl.brilanex.asystentsms.launcher.ActivityLauncher
import pl.brilanex.asystentsms.launcher.PermissionLauncher
import pl.brilanex.asystentsms.misc.Functions
import pl.brilanex.asystentsms.receiver.ActionResultReceiver
import pl.brilanex.asystentsms.task.CheckForUpdateTask
import pl.brilanex.asystentsms.task.UpdateTask
import pl.brilanex.asystentsms.ui.settings.SettingsActivity
import pl.brilanex.asystentsms.worker.ServiceStartWorker

class MainActivity : AppCompatActivity() {

    /**
     * The three lateinit fields are assigned in onCreate before any listener that reads them can
     * run; touching them earlier throws.
     */
    private lateinit var binding: ActivityMainBinding
    private lateinit var activityLauncher: ActivityLauncher
    private lateinit var permissionLauncher: PermissionLauncher

    // Held as a field: SharedPreferences keeps only weak references to its listeners.
    private lateinit var preferenceChangeListener: SharedPreferences.OnSharedPreferenceChangeListener

    /**
     * The binding is inflated first because every later step reads views from it, and
     * checkPermissions runs last so the UI exists before any permission prompt or dialog appears.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        binding = ActivityMainBinding.inflate(layoutInflater)
        setContentView(binding.root)

        activityLauncher = ActivityLauncher(this)
        permissionLauncher = PermissionLauncher(this)

        setSupportActionBar(binding.toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        // The toggle is registered as a drawer listener and synced so the hamburger icon follows
        // the drawer's open or closed state.
        val buttonToggle = ActionBarDrawerToggle(
            this, binding.drawerLayout, binding.toolbar,
            R.string.open_drawer, R.string.close_drawer
        )
        binding.drawerLayout.addDrawerListener(buttonToggle)
        buttonToggle.isDrawerIndicatorEnabled = true
        buttonToggle.syncState()

        val navController = findNavController(R.id.nav_host_fragment_activity_main)

        binding.navView.setupWithNavController(navController)

        // Back first closes an open drawer; only with the drawer closed does it ask for
        // confirmation, and finish() runs only on the positive button.
        onBackPressedDispatcher.addCallback(object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                if (binding.drawerLayout.isDrawerOpen(GravityCompat.START)) {
                    binding.drawerLayout.closeDrawer(GravityCompat.START)
                } else {
                    val onClickListener: DialogInterface.OnClickListener =
                        DialogInterface.OnClickListener { dialog, which ->
                            when (which) {
                                DialogInterface.BUTTON_POSITIVE -> finish()
                                DialogInterface.BUTTON_NEGATIVE -> dialog.dismiss()
                            }
                        }
                    AlertDialog.Builder(this@MainActivity).setMessage(getString(R.string.exit_message))
                        .setPositiveButton(getString(R.string.yes), onClickListener)
                        .setNegativeButton(getString(R.string.no), onClickListener)
                        .show()
                }
            }
        })

        // Logout and update are actions, not destinations, so they bypass NavigationUI. Every
        // other item is handed to the nav controller.
        binding.navDrawerView.setNavigationItemSelectedListener { item ->
            when (item.itemId) {
                R.id.nav_logout -> {
                    binding.drawerLayout.closeDrawer(GravityCompat.START)
                    logOut()
                    // Returning false leaves the tapped item unselected, since no screen changed.
                    return@setNavigationItemSelectedListener false
                }
                R.id.nav_update -> {
                    binding.drawerLayout.closeDrawer(GravityCompat.START)
                    checkForUpdate()
                    return@setNavigationItemSelectedListener false
                }
                else -> {
                    NavigationUI.onNavDestinationSelected(item, navController)
                    binding.drawerLayout.closeDrawer(GravityCompat.START)
                    return@setNavigationItemSelectedListener true
                }
            }
        }

        binding.drawerLayout.addDrawerListener(object : DrawerLayout.DrawerListener {
            override fun onDrawerSlide(drawerView: View, slideOffset: Float) {
                // The offset stays below 1.0 while the drawer is still moving, so the header is
                // refreshed as it starts to open. For example, at 0.3, drawerSetup runs, sees the
                // drawer not yet fully open, and rebinds the texts.
                if (slideOffset < 1.0f) {
                    drawerSetup()
                }
            }
            override fun onDrawerOpened(drawerView: View) {
            }

            override fun onDrawerClosed(drawerView: View) {
            }

            override fun onDrawerStateChanged(newState: Int) {
            }
        })

        // Only the sync interval key reacts; other keys and a null key (sent when preferences are
        // cleared) are ignored.
        preferenceChangeListener =
            SharedPreferences.OnSharedPreferenceChangeListener { sharedPreferences, key ->
                if (key != null && key == Consts.SYNC_INTERVAL) {
                    // Stopping before starting makes the service pick up the new interval instead
                    // of keeping the old one.
                    AsystentSMS.stopService()
                    AsystentSMS.startService()
                }
            }

        PreferenceManager.getDefaultSharedPreferences(this)
            .registerOnSharedPreferenceChangeListener(preferenceChangeListener)

        checkPermissions()
    }

    /**
     * The permission list is built for the running API level, and the grant flow continues only if
     * everything in it is held or granted.
     */
    private fun checkPermissions() {
        val permissions: MutableList<String> = mutableListOf()

        // Storage permissions are requested only up to API 28.
        if (Build.VERSION.SDK_INT <= 28) {
            permissions.add(Manifest.permission.READ_EXTERNAL_STORAGE)
            permissions.add(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        }

        permissions.add(Manifest.permission.SEND_SMS)
        permissions.add(Manifest.permission.RECEIVE_SMS)
        permissions.add(Manifest.permission.READ_CONTACTS)

        // From API 33 (TIRAMISU), POST_NOTIFICATIONS is added only when not yet held.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (!permissionLauncher.hasPermission(Manifest.permission.POST_NOTIFICATIONS)) {
                permissions.add(Manifest.permission.POST_NOTIFICATIONS)
            }
        } else {
            permissions.add(Manifest.permission.POST_NOTIFICATIONS)
        }

        // If any permission in the list is missing, the whole list is requested again; a single
        // denial in the result shows a toast and stops the flow, so the worker and service are not
        // started.
        if (!permissionLauncher.hasPermissions(permissions.toTypedArray())) {
            permissionLauncher.requestPermissions(
                permissions.toTypedArray()
            ) { permissionsResult ->
                if (permissionsResult.values.any { !it }) {
                    Toast.makeText(
                        this,
                        R.string.insufficient_permissions,
                        Toast.LENGTH_LONG
                    ).show()
                } else {
                    onPermissionsGranted()
                }
            }
        } else {
            onPermissionsGranted()
        }
    }

    /**
     * This is reached only after all requested permissions are granted, either at once or from the
     * request callback.
     */
    fun onPermissionsGranted() {
        // The 16-minute period is above WorkManager's 15-minute minimum for periodic work.
        val workRequest: PeriodicWorkRequest =
            PeriodicWorkRequest.Builder(ServiceStartWorker::class.java, 16, TimeUnit.MINUTES)
                .build()

        val workManager: WorkManager = WorkManager.getInstance(AsystentSMS.instance)

        // KEEP leaves an already enqueued work with this unique name untouched, so repeated
        // launches do not reset its schedule.
        workManager.enqueueUniquePeriodicWork(
            Consts.UNIQUE_WORK_TAG,
            ExistingPeriodicWorkPolicy.KEEP,
            workRequest
        )

        AsystentSMS.startService()

        showBatteryOptimizationDialog(this)
    }

    /**
     * Below API 23 (M) nothing is shown. On newer versions, the dialog appears only when the app
     * is not already exempt from battery optimization.
     */
    fun showBatteryOptimizationDialog(context: Context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            val packageName: String = context.packageName
            val pm: PowerManager = context.getSystemService(POWER_SERVICE) as PowerManager
            if (pm.isIgnoringBatteryOptimizations(packageName)) return

            AlertDialog.Builder(context)
                .setTitle(AsystentSMS.appContext.getString(R.string.turn_off_battery_optimization))
                .setMessage(AsystentSMS.appContext.getString(R.string.turn_off_battery_optimization_message))
                .setPositiveButton(
                    AsystentSMS.appContext.getString(R.string.yes),
                    DialogInterface.OnClickListener { dialog: DialogInterface?, which: Int ->
                        try {
                            val intent: Intent =
                                Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS)
                            // The package: URI targets the settings request at this app; if no
                            // activity can handle it, the catch shows a toast instead of crashing.
                            intent.setData(Uri.parse("package:" + packageName))
                            context.startActivity(intent)
                        } catch (e: Exception) {
                            Toast.makeText(
                                context,
                                AsystentSMS.appContext.getString(R.string.cannot_open_settings),
                                Toast.LENGTH_SHORT
                            ).show()
                        }
                    }
                )
                .setNegativeButton(
                    AsystentSMS.appContext.getString(R.string.no)
                ) { dialog, which -> dialog.dismiss() }
                .show()
        }
    }

    /**
     * Below API 23 (M) battery optimization does not apply, so true is returned.
     */
    fun isIgnoringBatteryOptimizations(context: Context): Boolean {
        val pm: PowerManager = context.getSystemService(POWER_SERVICE) as PowerManager
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            pm.isIgnoringBatteryOptimizations(context.packageName)
        } else {
            true
        }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.main, menu)
        return true
    }

    /**
     * Credentials are blanked and the expiry is set to 0 rather than removed. apply() writes
     * asynchronously, then the login screen replaces this activity.
     */
    private fun logOut() {
        val preferences: SharedPreferences = getSharedPreferences(Consts.PREFERENCES, MODE_PRIVATE)
        val preferencesEditor: SharedPreferences.Editor = preferences.edit()

        preferencesEditor.putString(Consts.USERNAME, "")
        preferencesEditor.putString(Consts.PASSWORD, "")
        // With 0 the drawer header treats the licence as expired and shows the verification text.
        preferencesEditor.putLong(Consts.VALID_UNTIL, 0L)
        preferencesEditor.apply()

        startActivity(Intent(this, LoginActivity::class.java))
        finish()
    }

    /**
     * The header is rebound from preferences on each call, so it reflects the latest username and
     * expiry written elsewhere.
     */
    private fun drawerSetup() {
        // The check skips rebinding once the drawer is fully open, so texts are not rewritten on
        // every slide event.
        if (!binding.drawerLayout.isDrawerOpen(GravityCompat.START)) {
            val bind: NavHeaderMainBinding = NavHeaderMainBinding.bind(binding.navDrawerView.getHeaderView(0))

            val textVersion: String = getString(R.string.nav_header_subtitle, "1.4.270")
            bind.textVersion.setText(textVersion)

            val preferences: SharedPreferences = getSharedPreferences(Consts.PREFERENCES, MODE_PRIVATE)

            val userName: String = preferences.getString(Consts.USERNAME, "") ?: ""
            val validUntil: Long = preferences.getLong(Consts.VALID_UNTIL, 0L)
            val validUntilDate: Date = Date(validUntil)

            val loggedAs: String = getString(R.string.loggedAs, userName)
            bind.textLoggedAs.setText(loggedAs)

            val licenceValidUntil: String
            // The expiry date is shown only if it lies in the future. A stored 0 becomes the epoch
            // date, which is never after now, so the verification text appears instead.
            if (validUntilDate.compareTo(Date()) > 0) {
                licenceValidUntil = getString(R.string.licenceValidUntil, Functions.dateToStr(validUntilDate, "yyyy-MM-dd"))
            } else {
                licenceValidUntil = getString(R.string.verifyInProgress)
            }

            bind.textLicenceValidUntil.setText(licenceValidUntil)
        }
    }

    override fun onSupportNavigateUp(): Boolean {
        val navController: NavController = findNavController(R.id.nav_host_fragment_activity_main)
        return navController.navigateUp() || super.onSupportNavigateUp()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            R.id.action_settings -> {
                startActivity(Intent(this@MainActivity, SettingsActivity::class.java))
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    /**
     * The blocking progress dialog is handed to the task, and the task's result comes back through
     * the receiver. True leads to the download path, while an error shows its message in a toast.
     */
    private fun checkForUpdate() {
        val progressDialog: ProgressDialog = ProgressDialog(this)
        progressDialog.setTitle(getString(R.string.update))
        progressDialog.setMessage(getString(R.string.updateInProgress))
        progressDialog.setCanceledOnTouchOutside(false)
        // The dialog cannot be dismissed by the user, so it stays until the task ends it.
        progressDialog.setCancelable(false)

        val checkForUpdateTask: CheckForUpdateTask = CheckForUpdateTask(progressDialog, object : ActionResultReceiver<Boolean> {
            override fun onSuccess(data: Boolean) {
                this@MainActivity.updateAvailable(data)
            }

            override fun onError(exception: Exception) {
                val errorMessage: String = getString(R.string.updateFailed, exception.message)
                Functions.displayToast(this@MainActivity, errorMessage)
            }
        })

        checkForUpdateTask.execute("https://api100.vendor.example/smsapi/index.php")
    }

    /**
     * The horizontal style lets the task show download progress. Storage permission was settled in
     * updateAvailable before this runs.
     */
    private fun update() {
        val progressDialog: ProgressDialog = ProgressDialog(this)
        progressDialog.setTitle(getString(R.string.update))
        progressDialog.setMessage(getString(R.string.downloading))
        progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL)
        progressDialog.setCanceledOnTouchOutside(false)
        progressDialog.setCancelable(false)

        val updateTask: UpdateTask = UpdateTask(progressDialog)
        updateTask.execute("https://api100.vendor.example/smsapi/update/app-release.apk")
    }

    /**
     * Only a true result starts the download, after ensuring storage permissions on API 28 and
     * lower. On newer versions the list is empty and update() runs at once.
     */
    private fun updateAvailable(newVersion: Boolean) {
        if (newVersion) {
            val permissions: MutableList<String> = mutableListOf()

            // The same storage rule as checkPermissions applies here.
            if (Build.VERSION.SDK_INT <= 28) {
                permissions.add(Manifest.permission.READ_EXTERNAL_STORAGE)
                permissions.add(Manifest.permission.WRITE_EXTERNAL_STORAGE)
            }

            if (!permissionLauncher.hasPermissions(
                    permissions.toTypedArray()
                )
            ) {
                permissionLauncher.requestPermissions(
                    permissions.toTypedArray()
                ) { permissionsResult ->
                    if (permissionsResult.values.any { !it }) {
                        Toast.makeText(
                            this,
                            R.string.insufficient_permissions_save_files,
                            Toast.LENGTH_LONG
                        ).show()
                    } else {
                        update()
                    }
                }
            } else {
                update()
            }
        } else {
            // A false result means no newer version, which is reported with a toast.
            Functions.displayToast(this, R.string.you_have_most_recent_version_already)
        }
    }

}
