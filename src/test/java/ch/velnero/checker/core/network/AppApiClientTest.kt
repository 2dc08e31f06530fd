package ch.velnero.checker.core.network

import ch.velnero.checker.BuildConfig
import ch.velnero.checker.core.model.SystemResolverIdentity
import ch.velnero.checker.stubs.StandIns
import java.io.IOException
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertThrows
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AppApiClientTest {
    private val api = AppApiClient(BuildConfig.API_BASE_URL)

    @Before
    fun startStandIns() {
        StandIns.start()
    }

    @Test
    fun checkDataIsLoaded() = runBlocking {
        val data = api.fetchData()
        assertEquals(612, data.entries.size)
        // One domain can carry entries from several authorities.
        assertEquals(listOf("ESBK", "Gespa"), data.entries.filter { it.domain == "spielbank-003.test" }.map { it.authority })
        val swisscom = data.providers.single { it.name == "Swisscom" }
        assertEquals(listOf("AS3303") to listOf("192.0.2.11", "192.0.2.12"), swisscom.asns to swisscom.dnsServers)
        assertEquals(612, data.lists.sumOf { it.entryCount })
        assertNotNull(data.generatedAt)
    }

    @Test
    fun resolverIsIdentifiedByTheProvidersDnsServers() = runBlocking {
        assertEquals(SystemResolverIdentity("identified", 1, "AS3303"), api.identifyResolver("s", mapOf("192.0.2.12" to 5)))
        assertEquals(SystemResolverIdentity("unknown", null, null), api.identifyResolver("s", mapOf("192.0.2.99" to 5)))
    }

    @Test
    fun refusalSurfacesAsError() {
        val error = assertThrows(IOException::class.java) {
            runBlocking { AppApiClient("${BuildConfig.API_BASE_URL}/v0").fetchData() }
        }
        assertEquals("Server antwortete mit HTTP 404: Unbekannter Endpunkt GET /v0/api/data", error.message)
    }
}
