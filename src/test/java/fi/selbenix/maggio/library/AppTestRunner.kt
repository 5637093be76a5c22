package fi.selbenix.maggio.library

import java.lang.reflect.Method
import org.junit.runners.model.FrameworkMethod
import org.robolectric.RobolectricTestRunner
import org.robolectric.internal.AndroidSandbox
import org.robolectric.internal.bytecode.Sandbox

/**
 * Runs each test as a fresh start of the program. A device starts a new process; Robolectric keeps
 * one class loader for many tests. So before the application is made, the process-wide state of the
 * start is put back (UserProfile's one-profile check, androidx.startup's initialized components, the
 * process lifecycle's activity counts), and
 * the manifest's content providers are created, as a device does before Application.onCreate
 * (androidx.startup's process lifecycle tells the app when it comes to the foreground); then the
 * install-time permissions are granted.
 */
class AppTestRunner(testClass: Class<*>) : RobolectricTestRunner(testClass) {
    override fun beforeTest(sandbox: Sandbox, method: FrameworkMethod, bootstrappedMethod: Method) {
        val environment = (sandbox as AndroidSandbox).testEnvironment
        environment.javaClass.getMethod("setInstallContentProviders", Boolean::class.javaPrimitiveType).invoke(environment, true)
        val loader = sandbox.robolectricClassLoader
        field(Class.forName("fi.selbenix.maggio.library.UserProfile", false, loader), "mUserProfileInstanceCreated").setBoolean(null, false)
        field(Class.forName("androidx.startup.AppInitializer", false, loader), "sInstance").set(null, null)
        val ownerClass = Class.forName("androidx.lifecycle.ProcessLifecycleOwner", false, loader)
        val owner = ownerClass.getMethod("get").invoke(null)
        for ((name, value) in listOf("startedCounter" to 0, "resumedCounter" to 0, "pauseSent" to true, "stopSent" to true)) {
            field(ownerClass, name).set(owner, value)
        }
        for ((owner, name) in listOf("fi.selbenix.Richie" to "factory", "fi.selbenix.editions.reader.EditionsReader" to "instance")) field(Class.forName(owner, false, loader), name).set(null, null)
        super.beforeTest(sandbox, method, bootstrappedMethod)
        Class.forName("fi.selbenix.maggio.library.AppTestSupportKt", true, loader).getMethod("grantInstallPermissions").invoke(null)
    }

    private fun field(owner: Class<*>, name: String) = owner.getDeclaredField(name).apply { isAccessible = true }
}
