package fi.selbenix.editions

import org.robolectric.RuntimeEnvironment
import fi.selbenix.common.Scopes
import fi.selbenix.common.networking.AppdataNetworkingImpl
import fi.selbenix.editions.internal.provider.EditionsDatabaseListProvider
import fi.selbenix.editions.internal.provider.OrganizationCatalogDatabase
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import standin.EditionsEndpoints
import standin.StandInServer
import java.io.File
import java.util.UUID

@RunWith(RobolectricTestRunner::class)
class CatalogTest {
    private lateinit var server: StandInServer
    private lateinit var catalogDir: File
    private lateinit var provider: EditionsDatabaseListProvider

    @Before
    fun setUp() {
        server = StandInServer.start()
        val context = RuntimeEnvironment.getApplication()
        // Created before the provider, so the downloaded catalog has a directory to land in.
        catalogDir = File(context.filesDir, "catalog").apply { mkdirs() }
        provider = EditionsDatabaseListProvider(
            catalogDir.absolutePath,
            server.base() + "/editions/catalog/{{org}}.sqlite3",
            listOf("demo"),
            AppdataNetworkingImpl(context),
        )
    }

    @After
    fun tearDown() {
        server.stop()
    }

    /** The update switches to the main thread, so it runs there while the test idles the looper. */
    private fun update() {
        var done = false
        Scopes.main.launch {
            provider.update()
            done = true
        }
        waitUntil { done }
    }

    /**
     * Asks for the first page and waits for its callback; getOrThrow rethrows a failed result in
     * the test.
     */
    private fun page(): Page {
        var result: Result<Page>? = null
        provider.editions(null, null, null, null).next { result = it }
        waitUntil { result != null }
        return result!!.getOrThrow()
    }

    @Test
    fun downloadsTheCatalogAndListsItsEditionsNewestFirst() {
        update()
        val editions = page().editions
        // Newest first, so the paid issue is listed before the free one.
        assertEquals(listOf(PAID_ISSUE, FREE_ISSUE), editions.map { it.id.toString() })
        val free = editions.last()
        assertTrue(free.isFree)
        assertFalse(editions.first().isFree)
        assertEquals("Demo Daily 1/2024", free.title)
        assertEquals("The free first issue.", free.description)
        assertEquals(300, free.coverSize.width)
        assertEquals(mapOf("2024" to mapOf("05" to 2)), runBlocking { provider.editionCounts(listOf("demo/daily")) })
        assertEquals(listOf(EditionsProduct("demo/daily", "Demo Daily")), runBlocking { provider.products() })
    }

    @Test
    fun appliesTheServersDiffToTheCatalogOnDisk() {
        update()
        // Raising the server's catalog generation makes the second update deliver a diff.
        server.state[EditionsEndpoints.CATALOG_GENERATION] = 2
        update()
        // The second update sends the hash of the catalog it holds, demo-1, as issues_hash.
        assertEquals("demo-1", server.received.last { it.path.startsWith("/editions/catalog/") }.query["issues_hash"])
        val paid = runBlocking { provider.edition(UUID.fromString(PAID_ISSUE)) }!!
        assertEquals("Demo Daily 2/2024 (corrected)", paid.title)
        assertEquals("The second issue.", paid.description)
        // After the diff, the stored metadata carries the new hash, demo-2.
        assertEquals("demo-2", OrganizationCatalogDatabase("demo", File(catalogDir, "demo.sqlite3")).metadata()!!.issuesHash)
    }

    @Test
    fun refusesADiffMadeForAnotherCatalogState() {
        update()
        val database = OrganizationCatalogDatabase("demo", File(catalogDir, "demo.sqlite3"))
        // The header names demo-0 as the diff's base, which does not match the stored demo-1, so
        // the diff is refused.
        val diff = "-- richie-sqlite-diff-merged: {\"previous_issues_hash\":\"demo-0\"}\n" +
            "UPDATE issues SET name = 'wrong'"
        assertFalse(database.applyDiff(diff))
        // This header does match demo-1, yet the diff is still refused.
        assertFalse(database.applyDiff("-- richie-sqlite-diff-merged: {\"previous_issues_hash\":\"demo-1\"}\nUPDATE nothing SET x = 1"))
        // Neither refused diff changed the stored hash or any edition's data.
        assertEquals("demo-1", database.metadata()!!.issuesHash)
        assertEquals("Demo Daily 2/2024", runBlocking { provider.edition(UUID.fromString(PAID_ISSUE)) }!!.title)
    }
}
