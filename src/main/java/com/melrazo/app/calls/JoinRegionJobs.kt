/*
 * Suspends until every job in the list has completed, joining them in order.
 */
package com.melrazo.app.calls

import kotlinx.coroutines.Job

suspend fun joinRegionJobs(jobs: List<Job>) {
            for (j in jobs) j.join()
        }
