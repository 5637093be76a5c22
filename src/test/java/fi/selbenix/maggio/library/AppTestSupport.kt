package fi.selbenix.maggio.library

import android.Manifest
import android.app.Activity
import android.app.Application
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import fi.selbenix.maggio.library.ui.LaunchActivity
import fi.selbenix.maggio.library.ui.LibraryActivity
import org.junit.AfterClass
import org.junit.BeforeClass
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ActivityController
import org.robolectric.Shadows.shadowOf
import standin.StandInServer

/** A class of tests that start the app: the stand-in server runs while the class runs. */
abstract class AppStartTest {
    companion object {
        lateinit var server: StandInServer

        @BeforeClass @JvmStatic
        fun startServer() {
            server = StandInServer.start()
            TestKeyStore.install()
        }

        @AfterClass @JvmStatic
        fun stopServer() = server.stop()
    }

    protected val app: Application get() = RuntimeEnvironment.getApplication()
}

/** A device grants the manifest's install-time permissions (not the runtime ones) at install; Robolectric none. */
fun grantInstallPermissions() {
    val app = RuntimeEnvironment.getApplication()
    val runtime = setOf(Manifest.permission.POST_NOTIFICATIONS, Manifest.permission.WRITE_EXTERNAL_STORAGE)
    val requested = app.packageManager.getPackageInfo(app.packageName, PackageManager.GET_PERMISSIONS).requestedPermissions.orEmpty()
    shadowOf(app).grantPermissions(*requested.filterNot { it in runtime }.toTypedArray())
}

/** Starts the launcher activity (as the home screen does, or with intent) and then the main activity that it hands on to. */
internal fun launchToMainScreen(intent: Intent = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)): LibraryActivity =
    launchToMainScreenController(intent).get()

/** The same start, giving the main activity's controller, which can pause and resume it as the device does. */
internal fun launchToMainScreenController(intent: Intent = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)): ActivityController<LibraryActivity> {
    Robolectric.buildActivity(LaunchActivity::class.java, intent).setup()
    var next: Intent? = null
    waitUntil(what = "the main activity") { next = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity; next?.component?.className == LibraryActivity::class.java.name }
    return Robolectric.buildActivity(LibraryActivity::class.java, next).setup().visible()
}

/** Runs the main looper until the condition holds; the app's background work posts its results there. */
internal fun waitUntil(timeoutMillis: Long = 60_000, what: String = "condition", condition: () -> Boolean) {
    val deadline = System.currentTimeMillis() + timeoutMillis
    while (!condition()) {
        check(System.currentTimeMillis() < deadline) { "Timed out waiting for $what" }
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(20)
    }
}

/** The texts of the shown text views under view, in layout order. */
internal fun visibleTexts(view: View?): List<String> {
    if (view == null || view.visibility != View.VISIBLE) return emptyList()
    val own = (view as? TextView)?.text?.toString()?.takeIf { it.isNotBlank() }
    val children = (view as? ViewGroup)?.let { group -> (0 until group.childCount).flatMap { visibleTexts(group.getChildAt(it)) } }
    return listOfNotNull(own) + children.orEmpty()
}

internal fun Activity.visibleTexts(): List<String> = visibleTexts(window.decorView)

/**
 * Android's key store is not on the JVM: a provider that keeps the keys the encrypted preferences
 * (OAuth2 tokens) ask for in memory.
 */
internal object TestKeyStore {
    private val keys = java.util.concurrent.ConcurrentHashMap<String, java.security.Key>()

    fun install() {
        // Robolectric runs test classes in several sandboxes: a provider from another sandbox's
        // class loader can't take this one's key specs.
        val installed = java.security.Security.getProvider("AndroidKeyStore")
        if (installed?.javaClass?.classLoader == TestKeyStore::class.java.classLoader) return
        if (installed != null) java.security.Security.removeProvider("AndroidKeyStore")
        java.security.Security.addProvider(object : java.security.Provider("AndroidKeyStore", "1.0", "test key store") {
            init {
                put("KeyStore.AndroidKeyStore", Store::class.java.name)
                put("KeyGenerator.AES", Generator::class.java.name)
            }
        })
    }

    class Store : java.security.KeyStoreSpi() {
        override fun engineGetKey(alias: String, password: CharArray?) = keys[alias]
        override fun engineGetCertificateChain(alias: String) = null
        override fun engineGetCertificate(alias: String) = null
        override fun engineGetCreationDate(alias: String) = java.util.Date()
        override fun engineSetKeyEntry(alias: String, key: java.security.Key, password: CharArray?, chain: Array<out java.security.cert.Certificate>?) { keys[alias] = key }
        override fun engineSetKeyEntry(alias: String, key: ByteArray, chain: Array<out java.security.cert.Certificate>?) = throw UnsupportedOperationException()
        override fun engineSetCertificateEntry(alias: String, cert: java.security.cert.Certificate) = throw UnsupportedOperationException()
        override fun engineDeleteEntry(alias: String) { keys.remove(alias) }
        override fun engineAliases(): java.util.Enumeration<String> = java.util.Collections.enumeration(keys.keys)
        override fun engineContainsAlias(alias: String) = keys.containsKey(alias)
        override fun engineSize() = keys.size
        override fun engineIsKeyEntry(alias: String) = keys.containsKey(alias)
        override fun engineIsCertificateEntry(alias: String) = false
        override fun engineGetCertificateAlias(cert: java.security.cert.Certificate) = null
        override fun engineStore(stream: java.io.OutputStream?, password: CharArray?) = Unit
        override fun engineLoad(stream: java.io.InputStream?, password: CharArray?) = Unit
    }

    class Generator : javax.crypto.KeyGeneratorSpi() {
        private var spec: android.security.keystore.KeyGenParameterSpec? = null
        override fun engineInit(random: java.security.SecureRandom?) = Unit
        override fun engineInit(params: java.security.spec.AlgorithmParameterSpec?, random: java.security.SecureRandom?) {
            spec = params as android.security.keystore.KeyGenParameterSpec
        }
        override fun engineInit(keysize: Int, random: java.security.SecureRandom?) = Unit
        override fun engineGenerateKey(): javax.crypto.SecretKey {
            val spec = checkNotNull(spec)
            return javax.crypto.KeyGenerator.getInstance("AES").apply { init(spec.keySize) }.generateKey().also { keys[spec.keystoreAlias] = it }
        }
    }
}
