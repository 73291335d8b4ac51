package com.caltanex.nativeLayer.filesystem

import java.io.File

object DiskUsageCalculator {
    /**
     * Bytes of all files under filesDir/<jobId> for each job id; 0 where the folder is missing.
     */
    fun getDiskUsageOfJobs(filesDir: File, jobIds: List<String>): Map<String, Long> {
        return jobIds.associateWith { jobId ->
            File(filesDir, jobId).walk().filter { it.isFile }.sumOf { it.length() }
        }
    }
}
