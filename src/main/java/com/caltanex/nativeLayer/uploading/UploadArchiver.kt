/*
 * Keeps a list of UploadTask records as a single JSON file in the app's files directory.
 * setContext must be called before any other method, because every method builds its path from
 * filePath and reading it before then throws. Each save or erase reads the whole archive, changes
 * the list in memory and rewrites the whole file. Tasks are matched by identifier.
 */
package com.caltanex.nativeLayer.uploading

import android.content.Context
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import io.sentry.Sentry
import io.sentry.SentryLevel
import java.io.File

class UploadArchiver
{
    companion object
    {
        const val TAG = "UploadArchiver"
        const val ArchiveFilename = "upload_archive.json"
    }

    private lateinit var filePath: String

    fun setContext(context: Context)
    {
        filePath = context.filesDir.absolutePath
    }

    // Replaces the task with the same identifier in place, keeping its position, or else appends
    // it. If the archive is missing or can't be read, the file is rewritten with just this task.
    fun saveTask(task: UploadTask)
    {
        val taskList: MutableList<UploadTask> = mutableListOf()

        val allTasks = this.retrieveAll()
        if (allTasks != null)
        {
            taskList.addAll(allTasks)
        }

        val index = taskList.indexOfFirst { it.identifier == task.identifier }
        if (index >= 0)
        {
            taskList[index] = task
        }
        else
        {
            taskList.add(task)
        }

        this.store(taskList)
    }

    // Returns null both when no task matches and when the archive is missing or unreadable.
    fun retrieveTask(id: String): UploadTask?
    {
        val allTasks = this.retrieveAll()
        return allTasks?.firstOrNull { it.identifier == id }
    }

    fun retrieveAll(): List<UploadTask>?
    {
        // Check if the archive file exists
        val file = File(filePath+"/"+ArchiveFilename)
        if (file.exists())
        {
            // Open the JSON file for reading
            val reader = file.bufferedReader()
            try
            {
                val result = reader.use { it.readText() }

                // Convert the JSON string to a list of UploadTask objects
                val gson = Gson()
                val type = object : TypeToken<List<UploadTask>>() {}.type
                val summary: List<UploadTask> = gson.fromJson(result, type)
                return summary
            }
            catch (exception: Exception )
            {
                // A read or parse failure is reported as a warning and then yields null, the same
                // as a missing file.
                Sentry.captureMessage("Failed to read completed task archive", SentryLevel.WARNING)
            }
        }

        return null
    }

    // Does nothing when the archive is missing or unreadable. An unknown id rewrites the file with
    // the same tasks.
    fun eraseTask(id: String)
    {
        val allTasks = this.retrieveAll()
        if (allTasks != null) {
            val taskList = allTasks.filter { it.identifier != id }
            this.store(taskList)
        }
    }

    fun eraseArchive()
    {

        // Check if the archive file exists
        val file = File(filePath+"/"+ArchiveFilename)
        if (file.exists())
        {
            try
            {
                file.delete()
            }
            catch (exception: Exception )
            {
                // Deletion failures are ignored
            }
        }
    }

    private fun store(taskList: List<UploadTask>)
    {
        val gson = Gson()
        val json = gson.toJson(taskList)

        val file = File(filePath+"/"+ArchiveFilename)
        // createNewFile does nothing when the file already exists; writeText then replaces its
        // whole content.
        file.createNewFile()
        file.writeText(json)
    }
}
