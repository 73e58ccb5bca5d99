package com.dortevo.funtastic

import android.app.Activity
import android.content.Intent
import android.webkit.WebView
import androidx.appcompat.app.AlertDialog
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper

/** "Update GPS" from MainActivity: the three ways to pick a machine, and MapPicker saving its point. */
class UpdateGpsTest : StubTestBase() {

    private fun mainAsBudi(): MainActivity {
        loginAs("budi")
        return Robolectric.buildActivity(MainActivity::class.java).setup().get()
    }

    /** Clicks "Update GPS" in the bottom bar and picks option [which] of the chooser. */
    private fun pilihCara(main: MainActivity, which: Int) {
        click(main, R.id.btnNavUpdateGps)
        pilihItem(dialog() as AlertDialog, which)
    }

    private fun pilihItem(d: AlertDialog, idx: Int) {
        d.listView.performItemClick(null, idx, idx.toLong())
        ShadowLooper.idleMainLooper()
    }

    private fun itemTexts(d: AlertDialog) = (0 until d.listView.adapter.count).map { d.listView.adapter.getItem(it).toString() }

    /** Waits until [main] starts an activity for a result and returns that intent. */
    /** The next map screen the main screen starts (other screens it starts meanwhile are passed over). */
    private fun waitStarted(main: Activity): Intent {
        var started: Intent? = null
        waitFor("map started") {
            started = generateSequence { shadowOf(main).nextStartedActivityForResult?.intent }
                .firstOrNull { it.component?.className == MapPickerActivity::class.java.name }
            started != null
        }
        return started!!
    }

    /** Opens the branch list and returns its dialog once the machines have loaded. */
    private fun daftarMesin(main: MainActivity): AlertDialog {
        pilihCara(main, 2)
        waitForDialog("Pilih Mesin Yang Ingin Di-update:")
        return dialog() as AlertDialog
    }

    private fun bukaMap(intent: Intent) = Robolectric.buildActivity(MapPickerActivity::class.java, intent).setup().get()

    private fun koordinat(map: Activity) = text(map, R.id.tvKoordinatDetail)

    @Test
    fun manualCodeOpensMapForThatMachineOrToastsWhenUnknown() {
        val main = mainAsBudi()
        for (kode in listOf("X-999", "m-002")) {
            pilihCara(main, 1)
            typeInDialog(kode)
            dialogOk()
            if (kode == "X-999") waitForToast("Mesin tidak ditemukan: X-999")
        }
        val intent = waitStarted(main)
        assertEquals(MapPickerActivity::class.java.name, intent.component?.className)
        assertEquals(2, intent.getIntExtra("mesin_id", 0))
        assertEquals("Java Mall", intent.getStringExtra("lokasi_mesin"))
    }

    @Test
    fun branchListShowsOwnBranchWithGpsMarksAndOpensMapAtStoredPoint() {
        val main = mainAsBudi()
        val d = daftarMesin(main)
        assertEquals(listOf("📍 M-001 - Mall Ciputra Lt.2", "⚪ M-002 - Java Mall", "⚪ M-003 - Paragon Mall"), itemTexts(d))
        pilihItem(d, 0)
        val map = bukaMap(waitStarted(main))
        assertTrue(koordinat(map), koordinat(map).contains("Lat: -6.990117  |  Lng: 110.422874"))
        assertEquals("M-001 • Mall Ciputra Lt.2", text(map, R.id.tvInfoMesinHeader))
    }

    @Test
    fun scannerManualEntryReturnsCodeAndRefusesEmpty() {
        val main = mainAsBudi()
        pilihCara(main, 0)
        val scanIntent = shadowOf(main).nextStartedActivityForResult.intent
        assertEquals(BarcodeScannerActivity::class.java.name, scanIntent.component?.className)
        val scanner = Robolectric.buildActivity(BarcodeScannerActivity::class.java, scanIntent).setup().get()

        click(scanner, R.id.btnSubmitManual)
        assertEquals("Kode mesin tidak boleh kosong", toast())
        assertFalse(scanner.isFinishing)

        typeText(scanner, R.id.etManualKodeMesin, " m-003 ")
        click(scanner, R.id.btnSubmitManual)
        assertTrue(scanner.isFinishing)
        assertEquals(Activity.RESULT_OK, shadowOf(scanner).resultCode)
        val result = shadowOf(scanner).resultIntent
        assertEquals("m-003", result.getStringExtra("scanned_code"))

        // MainActivity looks the scanned code up and opens the map for it
        shadowOf(main).receiveResult(scanIntent, Activity.RESULT_OK, result)
        assertEquals(3, waitStarted(main).getIntExtra("mesin_id", 0))
    }

    @Test
    fun savedPointIsStoredAndListedWithGps() {
        val main = mainAsBudi()
        pilihItem(daftarMesin(main), 1)
        val mapIntent = waitStarted(main)
        val map = bukaMap(mapIntent)
        // M-002 has no point yet: the map opens at the default centre
        assertTrue(koordinat(map), koordinat(map).contains("Lat: -6.982145"))

        // The page reports the moved centre through its bridge, as its script does
        val bridge = shadowOf(map.findViewById<WebView>(R.id.webViewMap)).getJavascriptInterface("Android")
        (bridge as MapPickerActivity.AndroidMapBridge).onMapMoved(-6.9851, 110.4102)
        ShadowLooper.idleMainLooper()
        assertTrue(koordinat(map), koordinat(map).contains("Lat: -6.985100  |  Lng: 110.410200"))

        click(map, R.id.btnSimpanGpsMesin)
        waitForDialog("Titik GPS mesin M-002 (Java Mall) berhasil disimpan!")
        dialogOk()
        assertTrue(map.isFinishing)
        assertEquals(Activity.RESULT_OK, shadowOf(map).resultCode)
        shadowOf(main).receiveResult(mapIntent, Activity.RESULT_OK, null)
        waitForToast("Titik lokasi mesin berhasil diperbarui")

        val d = daftarMesin(main)
        assertEquals("📍 M-002 - Java Mall", itemTexts(d)[1])
        pilihItem(d, 1)
        val again = waitStarted(main)
        assertEquals(-6.9851, again.getDoubleExtra("current_lat", 0.0), 1e-9)
        assertEquals(110.4102, again.getDoubleExtra("current_lng", 0.0), 1e-9)
    }
}
