/*
 * The built-in light plugins folder as the Kernel drives it through LightPluginKernelHook: boot
 * when the host enters ACTIVE, deferral of an empty folder, handoff to a new host, and stop.
 */
package melnovia.common.light

import java.io.File
import melnovia.common.LifeCycle
import melnovia.common.runtime.kernel.Kernel
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder

/**
 * Before each test, melnovia.light-plugins points at a fresh folder. Afterwards the kernel is
 * stopped, which does nothing if it never started, and the property is cleared, so no container
 * carries over into the next test.
 */
class LightPluginRuntimeTest {

    @get:Rule
    val temp = TemporaryFolder()

    private lateinit var folder: File

    @Before
    fun pointAtFolder() {
        folder = temp.newFolder("light-plugins")
        System.setProperty("melnovia.light-plugins", folder.path)
    }

    @After
    fun stopKernel() {
        Kernel.stop()
        System.clearProperty("melnovia.light-plugins")
    }

    @Test
    fun bootsTheFolderWhenTheHostEntersActive() {
        pluginJar(File(folder, "a.jar"), yml = "name: a")
        val host = hostSession("Host", LifeCycle.ENABLE)
        Kernel.start(host.context)
        // Starting the kernel while the host is at ENABLE creates the container but loads nothing;
        // the JAR boots only when the host enters ACTIVE.
        assertTrue(LightPluginRuntime.container()!!.list().isEmpty())

        host.lifeCycle(LifeCycle.ACTIVE)
        val plugin = LightPluginRuntime.container()!!.list().single()
        assertEquals("a", plugin.id)
        assertTrue(plugin.isActive)
    }

    @Test
    fun emptyFolderDefersTheContainerUntilAskedFor() {
        val host = hostSession("Host", LifeCycle.ENABLE)
        Kernel.start(host.context)
        pluginJar(File(folder, "a.jar"), yml = "name: a")
        // The folder was empty when the kernel started, so the container is deferred. The JAR
        // added afterwards is not booted on ACTIVE, yet an explicit load by bare name still finds
        // it.
        host.lifeCycle(LifeCycle.ACTIVE)

        val container = LightPluginRuntime.container()!!
        assertTrue(container.isKernelManaged)
        assertTrue("a deferred container schedules no boot", container.list().isEmpty())
        assertEquals("a", container.load(File("a")).plugin?.id)
    }

    @Test
    fun handoffRemountsUnderTheNewHost() {
        pluginJar(File(folder, "a.jar"), yml = "name: a")
        Kernel.start(hostSession("Old", LifeCycle.ACTIVE).context)
        // The host is already ACTIVE when the kernel starts, so the plugin boots at once.
        val before = LightPluginRuntime.container()!!.list().single()

        val newHost = hostSession("New", LifeCycle.ACTIVE).context
        Kernel.handoff(newHost)
        val after = LightPluginRuntime.container()!!.list().single()
        // Handoff closes the old plugin's context and mounts a fresh plugin whose parent is the
        // new host.
        assertTrue(before.context.isClosed)
        assertSame(newHost, after.context.parent)
        assertEquals("New", LightPluginRuntime.container()!!.hostId)
    }

    @Test
    fun stopClosesTheContainerAndUnloadsItsPlugins() {
        pluginJar(File(folder, "a.jar"), yml = "name: a")
        Kernel.start(hostSession("Host", LifeCycle.ACTIVE).context)
        val container = LightPluginRuntime.container()!!
        val plugin = container.list().single()

        // Stopping the kernel closes the container and its plugin, deletes the staged JAR and
        // leaves the runtime with no container.
        Kernel.stop()
        assertTrue(container.isClosed)
        assertTrue(plugin.context.isClosed)
        assertFalse(plugin.stagedJar.exists())
        assertNull(LightPluginRuntime.container())
    }
}
