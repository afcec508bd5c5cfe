/*
 * A host's own light-plugin container: one per host, load and loadAll with their dependency
 * rules, unload, reload and reloadAll, rebindHost, and the registry that find and
 * activeContainers read.
 */
package melnovia.common.light

import java.io.File
import melnovia.common.LifeCycle
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder

class LightPluginContainerTest {

    @get:Rule
    val temp = TemporaryFolder()

    private fun jar(name: String, yml: String) = pluginJar(File(temp.root, "$name.jar"), yml = yml)

    @Test
    fun oneContainerPerHostClosedWithItsHost() {
        val host = hostSession("Host", LifeCycle.ENABLE)
        val container = LightPluginContainer.of(host.context, temp.root)
        assertSame(container, LightPluginContainer.of(host.context))
        // Open contexts are indexed by class loader, and every hostSession uses PluginContext's
        // loader, so the no-argument call finds Host only because Other is not opened until the
        // next line.
        assertSame("of() resolves the calling class's context", container, LightPluginContainer.of())
        assertNotSame(container, LightPluginContainer.of(hostSession("Other", LifeCycle.ACTIVE).context, temp.newFolder()))

        jar("a", "name: a")
        val plugin = container.load(File(temp.root, "a.jar")).plugin!!
        // The host is only at ENABLE, so the plugin stops there too. The host entering ACTIVE
        // carries the plugin along, and its DISABLE closes both the container and the plugin's
        // context.
        assertEquals(LifeCycle.ENABLE, plugin.context.currentLifeCycle)
        host.lifeCycle(LifeCycle.ACTIVE)
        assertEquals(LifeCycle.ACTIVE, plugin.context.currentLifeCycle)
        host.lifeCycle(LifeCycle.DISABLE)
        assertTrue(container.isClosed)
        assertTrue(plugin.context.isClosed)
    }

    @Test
    fun loadsByPathByBareNameAndAllInDependencyOrder() {
        val container = LightPluginContainer.of(hostSession("Host", LifeCycle.ACTIVE).context, temp.root)
        jar("1", "name: top\ndepend: [middle]")
        jar("2", "name: middle\ndepend: [base]")
        jar("3", "name: base")
        jar("4", "name: single")
        assertTrue(container.load(File(temp.root, "4.jar")).success)
        // A bare name with no .jar suffix finds the same plugin as its path, so a second load is
        // refused with the already-loaded message.
        assertEquals("LightPlugin 'single' is already loaded.", container.load(File("4")).message)

        val results = container.loadAll()
        assertTrue(results.all { it.success })
        // single was loaded already, so loadAll reports only the three new plugins, each after the
        // plugin it depends on: base, then middle, then top.
        assertEquals(listOf("base", "middle", "top"), results.map { it.id })
    }

    @Test
    fun loadAllRules() {
        val container = LightPluginContainer.of(hostSession("Host", LifeCycle.ACTIVE, natives = setOf("Vault")).context, temp.root)
        jar("lacking", "name: lacking\ndepend: [Nobody]")
        jar("native", "name: native\ndepend: [Vault]")
        jar("x", "name: x\ndepend: [y]")
        jar("y", "name: y\ndepend: [x]")
        jar("dup1", "name: dup")
        jar("dup2", "name: DUP")
        jar("softa", "name: softa\nsoftdepend: [softb]")
        jar("softb", "name: softb\nsoftdepend: [softa]")
        jar("blocked", "name: blocked\ndepend: [lacking]")
        jar("later", "name: later\nsoftdepend: [blocked]")

        // Traced: lacking needs a plugin nobody provides, while native loads because Vault is
        // native on the server. x and y need each other, and DUP clashes with dup when case is
        // ignored. softa and softb need each other only softly, so both load. blocked fails
        // because lacking did not load, yet later still loads because its tie to blocked is soft.
        val failures = container.loadAll().filterNot { it.success }.associate { it.id to it.message }
        assertTrue(failures.getValue("lacking").endsWith("missing required plugin(s): Nobody"))
        assertTrue(failures.getValue("x").contains("cyclic"))
        assertTrue(failures.getValue("y").contains("cyclic"))
        assertTrue(failures.getValue("DUP").startsWith("Duplicate light plugin id"))
        assertTrue(failures.getValue("blocked").contains("unsatisfied"))
        val loaded = container.list().map { it.id }
        assertEquals(listOf("dup", "native", "later", "softa", "softb"), loaded)
    }

    @Test
    fun unloadIsRefusedWhileADependentIsLoaded() {
        val container = LightPluginContainer.of(hostSession("Host", LifeCycle.ACTIVE).context, temp.root)
        jar("a", "name: a")
        jar("b", "name: b\ndepend: [a]")
        container.loadAll()
        val a = container["a"]!!

        // b depends on a, so unloading a is refused until b is gone. After that, a's context is
        // closed and its staged JAR copy is deleted.
        val refused = container.unload("a")
        assertFalse(refused.success)
        assertTrue(refused.message.endsWith("depend on it: b"))
        assertTrue(container.unload("b").success)
        assertTrue(container.unload("a").success)
        assertTrue(a.context.isClosed)
        assertFalse(a.stagedJar.exists())
    }

    @Test
    fun reloadCascadesAndReloadAllFollowsTheFolder() {
        val container = LightPluginContainer.of(hostSession("Host", LifeCycle.ACTIVE).context, temp.root)
        jar("a", "name: a\nversion: 1")
        jar("b", "name: b\nsoftdepend: [a]")
        container.loadAll()
        val oldB = container["b"]!!

        jar("a", "name: a\nversion: 2")
        // b only soft-depends on a, yet reloading a counts it as a cascaded dependent. The old b
        // context closes and a new, active b replaces it.
        val reloaded = container.reload("a")
        assertTrue(reloaded.message, reloaded.message.startsWith("Reloaded light plugin 'a' v2 (cascaded 1 dependent(s))"))
        assertTrue(oldB.context.isClosed)
        assertTrue(container["b"]!!.isActive)

        File(temp.root, "b.jar").delete()
        jar("c", "name: c")
        // reloadAll reads the folder again, so it drops b, whose JAR was deleted, and picks up the
        // new c.
        container.reloadAll()
        assertEquals(listOf("a", "c"), container.list().map { it.id })
    }

    @Test
    fun rebindHostMovesTheContainerToTheNewHost() {
        val oldHost = hostSession("Old", LifeCycle.ACTIVE)
        val newHost = hostSession("New", LifeCycle.ACTIVE)
        val container = LightPluginContainer.of(oldHost.context, temp.root)
        jar("a", "name: a")
        container.loadAll()
        // After the rebind, disabling the old host leaves the container and its plugin running;
        // only the new host's DISABLE closes the container.
        container.rebindHost(newHost.context)

        oldHost.lifeCycle(LifeCycle.DISABLE)
        assertFalse(container.isClosed)
        assertTrue(container["a"]!!.isActive)
        newHost.lifeCycle(LifeCycle.DISABLE)
        assertTrue(container.isClosed)
    }

    @Test
    fun findAndActiveContainersSeeOpenContainersOnly() {
        val host = hostSession("Seen", LifeCycle.ACTIVE)
        val container = LightPluginContainer.of(host.context, temp.root)
        // find matches the host id ignoring case. Once the host is disabled, the container is gone
        // from both find and activeContainers.
        assertSame(container, LightPluginContainer.find("seen"))
        assertTrue(container in LightPluginContainer.activeContainers())

        host.lifeCycle(LifeCycle.DISABLE)
        assertNull(LightPluginContainer.find("Seen"))
        assertFalse(container in LightPluginContainer.activeContainers())
    }
}
