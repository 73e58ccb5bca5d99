/*
 * Drives MainActivity through login, dashboard figures, the role menu, logout, theme switching,
 * update prompts, location guards and every navigation target. It also checks the tracking service
 * that login starts. Each test arranges session prefs, stub state or system shadows first and then
 * builds the screen with start(), because the screen reads them during setup. started() drains
 * Robolectric's queue of launched intents. Calling it before a click means the next call sees only
 * what that click launched.
 */
package com.dortevo.funtastic

import android.app.Activity
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.location.Location
import android.location.LocationManager
import android.view.View
import androidx.appcompat.app.AlertDialog
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

class MainActivityTest : StubTestBase() {

    /**
     * setup() runs create, start and resume, so the screen's startup checks and loads have already
     * begun when this returns.
     */
    private fun start(): ActivityController<MainActivity> = Robolectric.buildActivity(MainActivity::class.java).setup()

    /** Every activity the screen has started so far, oldest first. */
    private fun started(a: Activity): List<Intent> =
        generateSequence { shadowOf(a).nextStartedActivity }.toList()

    /**
     * Fills both fields and clicks without waiting. It is also used for an empty and a wrong
     * password, where no dashboard follows.
     */
    private fun login(a: MainActivity, user: String, pass: String) {
        typeText(a, R.id.etUsername, user)
        typeText(a, R.id.etPassword, pass)
        click(a, R.id.btnLogin)
    }

    @Test
    fun loginWithGoodPasswordShowsDashboardAndKeepsSession() {
        val a = start().get()
        login(a, "budi", "budi123")
        // The greeting shows only after the login answer arrives, so the prefs checks below depend
        // on this wait.
        waitForText(a, "Hi, Budi!")
        assertTrue(screenText(a).contains("Semarang • SALES RANGER"))
        assertEquals("Login Berhasil!", toast())
        assertEquals(View.GONE, a.findViewById<View>(R.id.layoutLogin).visibility)
        // 1 is budi's user_id, the same id the stub posts in other tests use.
        assertEquals(1, prefs.getInt("user_id", 0))
        assertTrue(prefs.getBoolean("is_logged_in", false))
    }

    @Test
    fun loginRefusesEmptyFieldAndWrongPassword() {
        val a = start().get()
        login(a, "budi", "")
        // An empty password is refused at once with a plain toast read. A wrong one goes to the
        // stub, so its toast arrives later and needs waitForToast.
        assertEquals("Masukkan username dan password", toast())
        login(a, "budi", "salah")
        waitForToast("Username atau password salah")
        assertFalse(prefs.getBoolean("is_logged_in", false))
        assertEquals(View.VISIBLE, a.findViewById<View>(R.id.layoutLogin).visibility)
    }

    @Test
    fun dashboardCardsChartAndKpiComeFromTheStub() {
        loginAs("budi")
        stub("/api_transaksi_pickup.php", org.json.JSONObject().put("user_id", 1).put("mesin_id", 1).put("waktu_check", 2)
            .put("jumlah_pickup", 250000).put("status_gagal", 0).put("keterangan", "Aman").put("gps_lat", "").put("gps_lng", ""))
        val a = start().get()
        // Seed: budi's pickups of the last days total Rp 1.225.000; today's adds Rp 250.000.
        waitForText(a, "1.475.000")
        // The 1.475.000 awaited above is 1.225.000 seeded plus 250.000 today. The today card holds
        // only the 250.000 pickup.
        assertTrue(text(a, R.id.tvCardTotalPickup).contains("250.000"))
        waitForText(a, "Rank #")
        assertTrue(screenText(a).contains("Grade: "))
        // Rank and grade come from stub data, so only their fixed parts are checked.
        assertTrue(screenText(a).contains("/ 4 Nasional"))
        // The profile photo replaces the initials.
        waitFor("profile photo") { a.findViewById<View>(R.id.ivFotoKaryawan).visibility == View.VISIBLE }
        assertEquals(View.GONE, a.findViewById<View>(R.id.tvInisialAvatar).visibility)
    }

    @Test
    fun staffGroupFollowsTheRoleFromGetMenu() {
        loginAs("siti")
        // A stale role is written before the screen starts. The test expects the getMenu answer to
        // overwrite it and to show the staff group.
        prefs.edit().putString("role", "sales_ranger").commit()
        val a = start().get()
        val group = a.findViewById<View>(R.id.layoutDrawerStaffGroup)
        waitFor("staff group shown") { group.visibility == View.VISIBLE }
        assertEquals("ROLE: ADMIN CABANG", text(a, R.id.tvDrawerRole))
        assertEquals("admin_cabang", prefs.getString("role", ""))
    }

    @Test
    fun logoutAsksThenShowsLoginPanel() {
        loginAs("budi")
        val a = start().get()
        click(a, R.id.btnDrawerLogout)
        // Logout asks first. Only after dialogOk confirms is the login panel shown and user_id
        // removed, not just zeroed.
        val d = dialog() as AlertDialog
        assertTrue(dialogText(d).contains("Keluar Sesi Operasional"))
        dialogOk()
        assertEquals(View.VISIBLE, a.findViewById<View>(R.id.layoutLogin).visibility)
        assertFalse(prefs.getBoolean("is_logged_in", true))
        assertFalse(prefs.contains("user_id"))
    }

    @Test
    fun themeToggleRecreatesTheScreenInTheOtherMode() {
        loginAs("budi")
        // The controller is kept because recreate swaps the activity inside it; c.get() after the
        // click returns the new instance.
        val c = start()
        val before = c.get()
        assertFalse(ThemeHelper.isDarkMode(before))
        assertEquals("🌙", text(before, R.id.btnThemeToggleMain))
        click(before, R.id.btnThemeToggleMain)
        val after = c.get()
        // The identity check proves the screen was recreated, not restyled in place.
        assertTrue(after !== before)
        assertTrue(ThemeHelper.isDarkMode(after))
        assertEquals("☀️", text(after, R.id.btnThemeToggleMain))
    }

    @Test
    fun updateDialogIsOptionalOrForcedByTheStubsVersions() {
        // A latest_version the app is behind gives the optional dialog, with its negative button
        // shown. A min_version it is behind, below, forces the update and hides that button.
        stub("/stub/config?latest_version=2.1.0")
        start()
        waitForDialog("Pembaruan Aplikasi Tersedia")
        assertTrue((dialog() as AlertDialog).getButton(AlertDialog.BUTTON_NEGATIVE).visibility == View.VISIBLE)
        // The first dialog is dismissed so it does not sit over the second screen's dialog.
        dialog()!!.dismiss()

        stub("/stub/config?min_version=2.1.0")
        start()
        waitForDialog("Pembaruan Aplikasi Wajib")
        assertTrue(dialogText().contains("v2.1.0"))
        assertEquals(View.GONE, (dialog() as AlertDialog).getButton(AlertDialog.BUTTON_NEGATIVE).visibility)
    }

    @Test
    fun gpsOffLocksFeaturesUntilItIsOn() {
        loginAs("budi")
        val lm = shadowOf(app.getSystemService(LocationManager::class.java))
        // GPS is disabled before start(), because the screen checks it during setup and shows the
        // warning dialog at once.
        lm.setProviderEnabled(LocationManager.GPS_PROVIDER, false)
        val a = start().get()
        assertTrue(dialogText().contains("GPS / Lokasi Wajib Aktif"))
        // Drains launches from setup, so the emptiness check sees only the click.
        started(a)
        click(a, R.id.btnNavBarangStok)
        assertTrue(started(a).isEmpty())

        // The same screen now lets the click through, so the GPS check is made at click time
        // rather than kept from setup.
        lm.setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        click(a, R.id.btnNavBarangStok)
        val i = started(a).single()
        assertEquals(BarangStokActivity::class.java.name, i.component?.className)
        // The server base URL travels to the feature screen as the base_url extra.
        assertEquals("https://app-server.example", i.getStringExtra("base_url"))
    }

    @Test
    fun eachFeatureOpensItsScreen() {
        loginAs("siti")
        val a = start().get()
        started(a)
        val screens = mapOf(
            R.id.drawerMenuCheckMesin to CheckMesinActivity::class.java, R.id.drawerMenuPickupUang to PickupUangActivity::class.java,
            R.id.drawerMenuSewa to SewaActivity::class.java, R.id.drawerMenuPersen to PersenActivity::class.java,
            R.id.drawerMenuStabilisasi to StabilisasiActivity::class.java, R.id.drawerMenuBensin to BensinActivity::class.java,
            R.id.drawerMenuKm to KmActivity::class.java, R.id.drawerMenuTutupBuku to TutupBukuActivity::class.java,
            R.id.drawerMenuDistribusi to DistribusiActivity::class.java, R.id.drawerMenuValidasi to ValidasiActivity::class.java,
            R.id.btnNavBarangStok to BarangStokActivity::class.java, R.id.btnNavLaporanToday to LaporanTodayActivity::class.java,
            R.id.fabJalurTol to JalurTolActivity::class.java, R.id.cardSewaToday to SewaActivity::class.java
        )
        // single() fails unless the click started exactly one activity.
        for ((id, cls) in screens) {
            click(a, id)
            val i = started(a).single()
            assertEquals(cls.name, i.component?.className)
            // Building the target from the real intent checks that its extras are enough for it
            // not to finish at once.
            val screen = Robolectric.buildActivity(cls, i).setup().get()
            assertFalse(cls.simpleName, screen.isFinishing)
            started(a) // what the screen itself opens (Jalur Tol's scanner)
        }
    }

    @Test
    fun installedFakeGpsAppBlocksFeatures() {
        loginAs("budi")
        // Only the package is installed. The screen finds it, shows its label in the dialog and
        // sets is_fake_gps_detected.
        val info = PackageInfo().apply {
            packageName = "com.lexa.fakegps"
            applicationInfo = ApplicationInfo().apply { packageName = "com.lexa.fakegps"; nonLocalizedLabel = "Fake GPS Location" }
        }
        shadowOf(app.packageManager).installPackage(info)
        val a = start().get()
        assertTrue(dialogText().contains("Fake GPS Location"))
        assertTrue(prefs.getBoolean("is_fake_gps_detected", false))
        started(a)
        click(a, R.id.btnNavLaporanToday)
        // The blocked click starts nothing and explains itself with a toast instead.
        assertTrue(started(a).isEmpty())
        assertTrue(toast()!!.contains("Harap selesaikan kalibrasi"))
    }

    @Test
    fun trackingServiceQueuesAFixAndTheStubReceivesIt() {
        // Logs in through the form rather than loginAs, because the login is what starts
        // TrackingService.
        val a = start().get()
        login(a, "budi", "budi123")
        waitForText(a, "Hi, Budi!")
        val intent = shadowOf(app as android.app.Application).nextStartedService
        assertEquals(TrackingService::class.java.name, intent.component?.className)
        // Fine location is granted before the service is created, so it can register for updates.
        shadowOf(app as android.app.Application).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION)
        Robolectric.buildService(TrackingService::class.java, intent).create().startCommand(0, 1)

        val fix = Location(LocationManager.GPS_PROVIDER).apply {
            latitude = -6.99; longitude = 110.42; speed = 3f; bearing = 90f; time = System.currentTimeMillis()
        }
        // simulateLocation hands the fix to registered listeners. The service then sends it, and
        // the point lands in the stub's tracking array.
        shadowOf(app.getSystemService(LocationManager::class.java)).simulateLocation(fix)
        waitFor("point at the stub") { stubState().getJSONArray("tracking").length() == 1 }
        val p = stubState().getJSONArray("tracking").getJSONObject(0)
        assertEquals(-6.99, p.getDouble("latitude"), 1e-9)
        assertEquals(1, p.getInt("user_id"))
        // The offline queue drains once the stub has accepted the point. use closes the helper
        // afterwards.
        OfflineLocationDbHelper(app).use { db -> waitFor("queue emptied") { db.getCount() == 0 } }
    }

    @Test
    fun trackingServiceStopsWithoutASession() {
        // With no login there is no session, and the service stops itself on its first command.
        val service = Robolectric.buildService(TrackingService::class.java).create().startCommand(0, 1).get()
        assertTrue(shadowOf(service).isStoppedBySelf)
    }
}
