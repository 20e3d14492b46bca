/*
 * Loads one lesson for a screen and publishes it as loading, success or error through a single
 * LiveData. The first get call looks the lesson up in the repository and prepares a folder named
 * after its content zip. If that folder already holds files they are used at once. Otherwise the
 * zip is downloaded on an io thread, written to disk, extracted into the folder and deleted.
 * Either way, content.json inside the folder is parsed and its relative paths are resolved against
 * the folder before success is posted.
 */
package com.obvevik.changeapp.screens.module.lesson

import android.net.Uri
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.obvevik.changeapp.ChApp
import com.obvevik.changeapp.Models.SharedModels.InterfaceLesson
import com.obvevik.changeapp.data.v2.StateResponse
import com.obvevik.changeapp.screens.module.lesson.data.AudioContent
import com.obvevik.changeapp.screens.module.lesson.data.LessonsRepository
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.nio.charset.Charset
import java.util.zip.ZipFile
import okhttp3.ResponseBody

class LessonViewModel: ViewModel() {
    /**
     * Holds the download subscription; clearing it in onCleared stops a pending download from
     * posting after the ViewModel ends.
     */
    private val disposable: CompositeDisposable = CompositeDisposable()

    /**
     * Created by the first get call only, so every later call shares this one LiveData and its
     * loading run.
     */
    private var lesson: MutableLiveData<StateResponse<InterfaceLesson>>? = null

    override fun onCleared() {
        disposable.clear()
        lesson = null
        super.onCleared()
    }

    /**
     * Later calls return the existing data and start no new load, even with a different uuid.
     */
    fun get(uuid: String): LiveData<StateResponse<InterfaceLesson>> {
        if(lesson == null) {
            lesson = MutableLiveData()
            loadData(uuid)
        }
        return lesson!!
    }

    /**
     * Expects lesson to exist already, as get ensures, because the error path dereferences it with
     * !!.
     */
    fun loadData(uuid: String) {
        // An unknown lesson reports an error, so its screen does not stay loading.
        val data = LessonsRepository.getOneById(uuid) ?: return lesson!!.postValue(StateResponse.error(null))

        // A null path, when the content link has no last path segment, ends loading here with
        // nothing posted.
        val path = checkExisting(data) ?: return

        val zipFolder = File(path)

        // A non-empty folder counts as already extracted; the folder checkExisting has just
        // created is empty and leads to a download.
        if(zipFolder.listFiles()!!.isNotEmpty()) {
            populateAudio(data, path)
        } else {

                disposable.add(
                        LessonsRepository.getLessonZip(data.contentZip)
                                .subscribeOn(Schedulers.io())
                                .doOnSubscribe { lesson?.postValue(StateResponse.loading()) }
                                .subscribe({
                                    // This runs on the io thread, so results are sent with
                                    // postValue.
                                    unzip(data, it, path)
                                }, {
                                    lesson?.postValue(StateResponse.error(it))
                                })
                )
        }
    }

    private fun checkExisting(data: InterfaceLesson): String? {
        val rootPath = ChApp.instance.filesDir.absolutePath
        val lessonPath = "$rootPath/lessons/${data.uuid}"

        if (!File(lessonPath).exists()) {
            File(lessonPath).mkdirs()
        }

        val uri = Uri.parse(data.contentZip)

        // For a link ending in /files/pack.zip this gives pack, so files go to
        // lessons/<uuid>/pack.
        val zipName = uri?.lastPathSegment?.substringBefore(".zip") ?: return null

        val unzipPath: String = "$lessonPath/$zipName"

        // keep only the folder of the current zip, drop everything else in the lesson folder
        File(lessonPath).listFiles()!!.forEach {
            // Compared by path, so only the current zip's folder survives; folders from older zips
            // and leftover archives are removed.
            if(it != File(unzipPath)) {
                it.deleteRecursively()
            }
        }

        if (!File(unzipPath).exists()) {
            File(unzipPath).mkdirs()
        }

        return unzipPath
    }

    private fun populateAudio(data: InterfaceLesson, path: String) {
        val jsonStr = readContentJson(path)

        // A null string from readContentJson parses to null and takes the error branch.
        val audioContent: AudioContent? = Gson().fromJson(jsonStr, object : TypeToken<AudioContent>() {}.type)

        if(audioContent != null) {

            // Paths in content.json are relative, so track.mp3 becomes <path>/track.mp3.
            data.audio = path + "/" + audioContent.audio
            data.htmlContent = path + "/" + audioContent.htmlContent
            // Each audio object is changed in place and returned, so the list holds the same
            // objects with resolved image paths.
            data.audioImages = audioContent.audioObjects.map {
                it.image = path + "/" + it.image
                it
            }

            lesson?.postValue(StateResponse.success(data))
        } else {
            lesson?.postValue(StateResponse.error(null))
        }
    }

    /**
     * Any failure, such as a missing content.json, gives null instead of throwing.
     */
    private fun readContentJson(path: String) = try {
        val stream = FileInputStream("$path/content.json")

        val size = stream.available()
        val buffer = ByteArray(size)
        stream.read(buffer)
        stream.close()
        String(buffer, Charset.defaultCharset())
    } catch (e: Exception) {
        null
    }

    fun unzip(data: InterfaceLesson, response: ResponseBody, path: String) {
        try {
            // When the write returns null, !! throws, and the catch below handles it.
            val file: File = writeResponseBodyToDisk(response, path)!!
            val zipFile = ZipFile(file)
            zipFile.use {zip->
                zip.entries().asSequence().forEach { entry->
                    zip.getInputStream(entry).use { input ->
                        val newFile = File("$path/${entry.name}")

                        // skip entries that would be written outside the lesson folder
                        if (newFile.canonicalPath.startsWith(File(path).canonicalPath + File.separator)) {
                            // a folder entry makes its folder; a file gets its parent folders first
                            if (entry.isDirectory) {
                                newFile.mkdirs()
                            } else {
                                newFile.parentFile?.mkdirs()
                                FileOutputStream(newFile).use {
                                    input.copyTo(it)
                                }
                            }
                        }
                    }
                }
            }

            // Only the extracted files stay; the archive is removed once all entries are written.
            file.delete()

            populateAudio(data, path)

        } catch (e:Exception) {
            // A failed extraction leaves no partial folder, which would count as extracted, and
            // reports the error.
            File(path).deleteRecursively()
            lesson?.postValue(StateResponse.error(e))
        }
    }

    private fun writeResponseBodyToDisk(body: ResponseBody?, path: String): File? {
        // The archive sits beside the extraction folder, e.g. lessons/<uuid>/pack.zip, inside the
        // lesson folder.
        val file = File("$path.zip")
        var inputStream: InputStream? = null
        var outputStream: OutputStream? = null

        try {
            val fileReader = ByteArray(4096)

            inputStream = body?.byteStream()
            outputStream = FileOutputStream(file)
            while (true) {
                // A null body stream counts as end of data, leaving an empty file.
                val read = inputStream?.read(fileReader) ?: -1
                if (read == -1) {
                    break
                }
                outputStream.write(fileReader, 0, read)
            }
            outputStream.flush()
            return file
        } catch (e: IOException) {
            // Only IOException gives null; other exceptions reach the caller.
            return null
        } finally {
            // The finally block closes both streams whether copying succeeded or failed.
            inputStream?.close()
            outputStream?.close()
        }
    }

}
