package com.dortevo.funtastic

import android.widget.EditText
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Robolectric

class MainActivityTest : StubTestBase() {
    @Test
    fun loginWithGoodPasswordShowsDashboard() {
        val a = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        a.findViewById<EditText>(R.id.etUsername).setText("budi")
        a.findViewById<EditText>(R.id.etPassword).setText("budi123")
        click(a, R.id.btnLogin)
        waitForText(a, "Hi, Budi!")
        waitForText(a, "Semarang • SALES RANGER")
        assertEquals("Login Berhasil!", toast())
    }
}
