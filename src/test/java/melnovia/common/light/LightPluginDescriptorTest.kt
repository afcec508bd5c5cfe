/*
 * What a light plugin JAR says of itself: plugin.yml over the MelnoVia manifest over the file name,
 * and the JARs that are refused.
 */
package melnovia.common.light

import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import standin.StandInServer

/**
 * The shared server knows no native plugins; passing it to read is what lets the JAR's plugin.yml
 * be consulted.
 */
class LightPluginDescriptorTest {

    @get:Rule
    val temp = TemporaryFolder()

    private val server = StandInServer(emptySet())

    @Test
    fun pluginYmlOverManifestOverFileName() {
        val manifest = "plugin-id=fromManifest\nplugin-version=2\nplugin-depends=m\nmodules=db, db ,web"
        val both = pluginJar(File(temp.root, "both.jar"), yml = "name: fromYml\nmain: com.example.boot.Main", manifest = manifest)
        // plugin.yml supplies the id, and the manifest fills in version, depends and modules where
        // the yml says nothing. The module list "db, db ,web" is trimmed and deduplicated to db
        // and web. main com.example.boot.Main gives the package com.example. Without a server, the
        // manifest's id wins.
        val fromYml = LightPluginDescriptor.read(both, server)
        assertEquals("fromYml", fromYml.id)
        assertEquals("2", fromYml.version)
        assertEquals(listOf("m"), fromYml.depends)
        assertEquals("com.example", fromYml.mainPackage)
        assertEquals(setOf("db", "web"), fromYml.requiredModules)
        assertEquals("fromManifest", LightPluginDescriptor.read(both).id)

        val bare = LightPluginDescriptor.read(pluginJar(File(temp.root, "bare.jar")), server)
        // A JAR with no entries is described by its file name alone, so bare.jar gives the id
        // bare.
        assertEquals(LightPluginDescriptor("bare"), bare)
    }

    @Test
    fun nonSharedModeAndInvalidIdsAreRefused() {
        val isolated = pluginJar(File(temp.root, "iso.jar"), manifest = "runtime-mode=isolated")
        val mode = assertThrows(IllegalArgumentException::class.java) { LightPluginDescriptor.read(isolated, server) }
        assertTrue(mode.message!!.contains("runtime-mode=isolated"))
        // The mode value is trimmed and compared ignoring case, so " Shared " is accepted. An id
        // with a space and a missing file are both refused with IllegalArgumentException.
        assertEquals("ok", LightPluginDescriptor.read(pluginJar(File(temp.root, "ok.jar"), manifest = "runtime-mode= Shared ")).id)

        val spaced = pluginJar(File(temp.root, "spaced.jar"), yml = "name: has space")
        assertThrows(IllegalArgumentException::class.java) { LightPluginDescriptor.read(spaced, server) }
        assertThrows(IllegalArgumentException::class.java) { LightPluginDescriptor.read(File(temp.root, "missing.jar"), server) }
    }
}
