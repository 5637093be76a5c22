package fi.selbenix.maggio.library

import java.lang.reflect.Method
import org.junit.runners.model.FrameworkMethod
import org.robolectric.RobolectricTestRunner
import org.robolectric.internal.AndroidSandbox
import org.robolectric.internal.bytecode.InstrumentationConfiguration
import org.robolectric.internal.bytecode.Sandbox

/**
 * Runs each test as a fresh start of the program, as a device starts a new process: its own sandbox
 * (a class loader of its own, so no static state of an earlier test is left; an otherwise unused
 * instrumented package tells the sandboxes apart), the manifest's content providers created before
 * Application.onCreate (androidx.startup's process lifecycle tells the app when it comes to the
 * foreground), then the install-time permissions granted.
 */
class AppTestRunner(testClass: Class<*>) : RobolectricTestRunner(testClass) {
    private val processes = HashMap<FrameworkMethod, Int>()

    override fun createClassLoaderConfig(method: FrameworkMethod): InstrumentationConfiguration {
        val process = processes.getOrPut(method) { nextProcess++ }
        return InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
            .addInstrumentedPackage("fi.selbenix.maggio.library.process$process")
            .build()
    }

    override fun beforeTest(sandbox: Sandbox, method: FrameworkMethod, bootstrappedMethod: Method) {
        val environment = (sandbox as AndroidSandbox).testEnvironment
        environment.javaClass.getMethod("setInstallContentProviders", Boolean::class.javaPrimitiveType).invoke(environment, true)
        super.beforeTest(sandbox, method, bootstrappedMethod)
        Class.forName("fi.selbenix.maggio.library.AppTestSupportKt", true, sandbox.robolectricClassLoader)
            .getMethod("grantInstallPermissions").invoke(null)
    }

    private companion object {
        var nextProcess = 0
    }
}
