/*
 * Times one edge by sending a GET and reading a single byte on the IO dispatcher. It stores the
 * elapsed time under the edge's region in a concurrent map that several probes can share.
 */
package com.melrazo.app.calls

import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// Records the time in ms to read the first byte from the edge; failures leave no entry.
suspend fun probeRegionEdge(
                e: CallConfig.Edge,
                results: ConcurrentHashMap<String, Int>,
                capMs: Long
            ) {
                withContext(Dispatchers.IO) { runCatching {
                    val t0 = System.nanoTime()
                    val conn = (URL(e.url).openConnection() as HttpURLConnection).apply {
                        // The connect and read limits apply separately, so one probe can take
                        // nearly twice capMs.
                        connectTimeout = capMs.toInt()
                        readTimeout = capMs.toInt()
                        requestMethod = "GET"
                    }
                    try { conn.inputStream.use { it.read() } } finally { conn.disconnect() }
                    // For example, 250,000,000 ns becomes 250 ms; a later probe for the same
                    // region overwrites it.
                    results[e.region] = ((System.nanoTime() - t0) / 1_000_000).toInt()
                } }
            }
