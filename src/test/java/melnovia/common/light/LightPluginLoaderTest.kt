/*
 * What a mounted light plugin sees: classes of its dependencies through their loaders, its own
 * resources before the host's, and the MelnoVia modules its manifest asks the core for.
 */
package melnovia.common.light

import java.io.File
import javax.tools.ToolProvider
import melnovia.boot.ClassLoaderRegistry
import melnovia.common.LifeCycle
import melnovia.loader.RuntimeLayers
import melnovia.loader.RuntimeLoader
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder

/**
 * container() gives each container a new temporary folder, so JARs written into its directory
 * belong to that container alone.
 */
class LightPluginLoaderTest {

    @get:Rule
    val temp = TemporaryFolder()

    private fun container() = LightPluginContainer.of(hostSession("Host", LifeCycle.ACTIVE).context, temp.newFolder())

    @Test
    fun dependencyClassesAndOwnResourcesComeFirst() {
        val source = File(temp.newFolder("src"), "Api.java").apply { writeText("package a; public class Api {}") }
        val classes = temp.newFolder("classes")
        // The system Java compiler needs a JDK and returns 0 on success. The compiled a/Api.class
        // is then packed into a's JAR.
        assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null, "-d", classes.path, source.path))
        val container = container()
        pluginJar(File(container.directory, "a.jar"), yml = "name: a", extra = mapOf("a/Api.class" to File(classes, "a/Api.class").readBytes()))
        val hostResource = "META-INF/services/melnovia.common.runtime.kernel.KernelHostHandler"
        pluginJar(File(container.directory, "b.jar"), yml = "name: b\ndepend: [a]", extra = mapOf(hostResource to "own".toByteArray()))
        container.loadAll()

        val api = container["b"]!!.classLoader.loadClass("a.Api")
        // b depends on a, so b's loader can reach a.Api, but the class is defined by a's loader
        // rather than by b's.
        assertSame(container["a"]!!.classLoader, api.classLoader)
        // This name is the service file that Kernel reads through ServiceLoader, so reading "own"
        // shows that b's own entry wins over one on the host's class path.
        assertEquals("own", container["b"]!!.classLoader.getResource(hostResource)!!.readText())
    }

    @Test
    fun requiredModulesReachTheRuntimeLoader() {
        val core = LightPluginLoader::class.java.classLoader
        RuntimeLayers.register("core", core)
        // As in HostExample, the core layer and its light-plugin-modules holder are registered
        // first. melnovia.modules makes db the only available module, so has (db) loads and mounts
        // db, while lacks (db,web) fails naming web.
        ClassLoaderRegistry.register("core", "melnovia:light-plugin-modules", core)
        System.setProperty("melnovia.modules", "db")
        val container = container()
        pluginJar(File(container.directory, "has.jar"), manifest = "modules=db")
        pluginJar(File(container.directory, "lacks.jar"), manifest = "modules=db,web")

        val results = container.loadAll().associateBy { it.id }
        assertTrue(results.getValue("has").success)
        assertTrue("db" in RuntimeLoader.mounted)
        assertFalse(results.getValue("lacks").success)
        assertTrue(results.getValue("lacks").message.endsWith(": web"))
        System.clearProperty("melnovia.modules")
    }
}
