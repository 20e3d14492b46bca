/*
 * Gives the UI the course list and certificate actions. In init it relays the repository's models
 * into its own LiveData through one observer, and removes that same observer in onCleared so the
 * repository singleton stops holding this instance. downloadCertificate fetches a file and writes
 * it to filesDir/certificates as the last URL segment plus ".pdf". It posts loading, then success
 * or error states, to pdfModel. resendCertificate only sends the request; nothing is published
 * from it.
 */
package com.obvevik.changeapp.screens.module.course.data

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModel

import com.obvevik.changeapp.ChApp
import com.obvevik.changeapp.data.RetroClient
import com.obvevik.changeapp.data.v2.StateResponse

import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers

import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream

import okhttp3.ResponseBody

class CourseViewModel : ViewModel() {

    private val model = MutableLiveData<List<ContractCourse>>()
    private val pdfModel = MutableLiveData<StateResponse<File>>()
    private val disposable = CompositeDisposable()

    /**
     * Drops null emissions, but an empty list is forwarded so the UI can show that there are no
     * courses.
     */
    private val relay = Observer<List<ContractCourse>> { list ->
        if (list != null)
            model.postValue(list)
    }

    init {

        // Registering here must happen on the main thread, because observeForever enforces that.
        CourseRepository.getAll().observeForever(relay)
    }

    override fun onCleared() {
        CourseRepository.getAll().removeObserver(relay)
    }

    fun get(forceRefresh:Boolean = false):LiveData<List<ContractCourse>>{

        if(forceRefresh)
            // The returned LiveData is ignored; this only starts a fetch, and any new data reaches
            // model through relay.
            CourseRepository.getAll(forceRefresh)

        return model
    }

    fun getPdf():LiveData<StateResponse<File>>{
        return pdfModel
    }

    fun downloadCertificate(url: String) {
        disposable.add(RetroClient.getInstance().downloadFile(url)
                .observeOn(Schedulers.io())
                .subscribeOn(Schedulers.io())
                .doOnSubscribe {
                    // Posted when the request is subscribed, before any bytes arrive, so observers
                    // see loading first.
                    pdfModel.postValue(StateResponse.loading())
                }
                .subscribe({
                    // The name is the text after the last slash, so a url ending in "/certs/abc"
                    // is written as certificates/abc.pdf, and an existing file with that name is
                    // overwritten.
                    val file = writeResponseBodyToDisk(body = it, name = url.substringAfterLast("/"))

                    // The file is null if writing failed, which is posted as an error.
                    pdfModel.postValue(if (file != null) StateResponse.success(file) else StateResponse.error(IOException("$url not written")))
                }, {
                    pdfModel.postValue(StateResponse.error(it))
                })

        )

    }

    fun resendCertificate(uuid: String) {
        disposable.add(
                RetroClient.getInstance().resendCertificate(uuid)
                        .observeOn(Schedulers.io())
                        .subscribeOn(Schedulers.io())
                        .subscribe({
                            it?.isSuccessful
                        }, {
                            it.localizedMessage
                        })
        )
    }


    /**
     * Copies the body stream to the PDF in 4096-byte chunks and returns the file, or null on an
     * IOException.
     */
    private fun writeResponseBodyToDisk(body: ResponseBody?, name: String): File? {
        val filesDir = ChApp.instance.filesDir
        val certificatesDir = File(filesDir.absolutePath + "/certificates/")

        if (!certificatesDir.exists())
            // mkdir creates only this last directory; that works because filesDir itself already
            // exists.
            certificatesDir.mkdir()

        val pdfFile = File(certificatesDir, "$name.pdf")

        val buffer = ByteArray(4096)

        var inputStream: InputStream? = null
        var outputStream: OutputStream? = null

        try {
            inputStream = body?.byteStream()
            outputStream = FileOutputStream(pdfFile)

            while (true) {
                // A null body or stream counts as end of data, so the result is an empty PDF
                // rather than null.
                var read = inputStream?.read(buffer) ?: -1
                if (read == -1) {
                    break
                }

                outputStream.write(buffer, 0, read)
            }
            outputStream.flush()
            return pdfFile
        } catch (e: IOException) {
            // Returns null, but any bytes already written stay in the partial file.
            return null
        } finally {
            inputStream?.close()
            outputStream?.close()
        }
    }
}
