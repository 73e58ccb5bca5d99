package com.dortevo.funtastic

import android.graphics.Bitmap
import android.graphics.Canvas
import android.widget.EditText
import java.io.File
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowLooper

/**
 * Starts the program (README): the stub server, then MainActivity as Android starts it, under
 * Robolectric. With -Dlogin=<user> -Dpassword=<password> it logs in through the login panel.
 * Prints the texts on the screen and writes target/funtastic-start.png.
 * Not a test: surefire runs it only when named, `mvn -q test -Dtest=StartApp`.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp : StubTestBase() {
    @Test
    fun start() {
        val a = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val user = System.getProperty("login")
        if (!user.isNullOrEmpty()) {
            a.findViewById<EditText>(R.id.etUsername).setText(user)
            a.findViewById<EditText>(R.id.etPassword).setText(System.getProperty("password", "${user}123"))
            click(a, R.id.btnLogin)
            waitFor("login answer") { toast() != null }
        }
        // Let the screen's background loads (dashboard, KPI, update check) arrive.
        val end = System.currentTimeMillis() + 3000
        while (System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper()
            Thread.sleep(100)
        }
        val root = a.window.decorView
        println("---- screen ----\n" + texts(root).joinToString("\n"))
        dialog()?.takeIf { it.isShowing }?.let { println("---- dialog ----\n" + dialogText(it)) }
        toast()?.let { println("---- toast ----\n$it") }
        val bmp = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bmp))
        File("target/funtastic-start.png").outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("---- picture: target/funtastic-start.png ----")
    }
}
