/*
 * Shows a course certificate as a stack of page images. onCreate starts the download through
 * CourseViewModel, and onCreateView observes getPdf: the spinner shows while the status is
 * loading, a success renders each PDF page into an ImageView in the pages container, and an error
 * shows a toast. The title comes from the course looked up by the guid argument, which the resend
 * button also passes to resendCertificate before confirming with a toast.
 */
package com.obvevik.changeapp.screens.aboutme

import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.pdf.PdfRenderer
import android.os.Bundle
import android.os.ParcelFileDescriptor
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast

import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders

import com.obvevik.changeapp.R
import com.obvevik.changeapp.data.v2.Status
import com.obvevik.changeapp.screens.BaseFragment
import com.obvevik.changeapp.screens.module.course.data.CourseRepository
import com.obvevik.changeapp.screens.module.course.data.CourseViewModel

import timber.log.Timber

import java.io.File
import java.io.IOException

/**
 * Bundle keys shared by newInstance and the reads in onCreate and onCreateView.
 */
private const val ARG_PATH = "ARG_PATH"
private const val ARG_GUID = "ARG_GUID"

/**
 * Downloads a course's certificate PDF (path = its download url, guid = the course uuid) and shows
 * its pages. The button asks the server to send the certificate again.
 */
class CertDisplayFragment : BaseFragment() {

    private lateinit var viewModel: CourseViewModel

    companion object {
        /**
         * Arguments survive the fragment being recreated, so path and guid are read back from them
         * rather than kept in fields.
         */
        fun newInstance(path: String, guid: String) = CertDisplayFragment().apply {
            arguments = Bundle().apply {
                putString(ARG_PATH, path)
                putString(ARG_GUID, guid)
            }
        }
    }

    override fun getToolbarTitle(): Int? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Scoped to this fragment, so the view model outlives view rebuilds but not the fragment
        // itself.
        viewModel = ViewModelProviders.of(this).get(CourseViewModel::class.java)
        // Once per fragment: the result stays in the view model when the view is rebuilt.
        viewModel.downloadCertificate(arguments?.getString(ARG_PATH) ?: "")
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.fragment_cert_display, container, false)
        val guid = arguments?.getString(ARG_GUID) ?: ""
        // An unknown guid leaves the title empty.
        view.findViewById<TextView>(R.id.customTitleText).text = CourseRepository.getOneById(guid)?.certificateTitle ?: ""
        val progress = view.findViewById<ProgressBar>(R.id.certProgress)
        val pages = view.findViewById<LinearLayout>(R.id.certPages)

        view.findViewById<Button>(R.id.certResendButton).setOnClickListener {
            viewModel.resendCertificate(guid)
            Toast.makeText(context, "Das Zertifikat wird dir zugeschickt.", Toast.LENGTH_LONG).show()
        }

        // Bound to the view's lifecycle, so the observer of a destroyed view is removed and never
        // writes to its old views.
        viewModel.getPdf().observe(viewLifecycleOwner, Observer {
            // A null event hides the spinner and does nothing else.
            progress.visibility = if (it?.status == Status.LOADING) View.VISIBLE else View.GONE
            when (it?.status) {
                // A success carries the file; a failed write arrives as an error.
                Status.SUCCESS -> it.data?.let { file -> showPages(file, pages) } ?: failed()
                Status.ERROR -> failed()
                else -> {}
            }
        })
        return view
    }

    private fun failed() {
        Toast.makeText(context, "Failed to download PDF", Toast.LENGTH_SHORT).show()
    }

    /**
     * Renders every page at the screen's width, keeping the page's aspect ratio.
     */
    private fun showPages(file: File, container: LinearLayout) {
        // Pages from an earlier success are cleared first, because LiveData delivers its current
        // value again to the observer of a rebuilt view.
        container.removeAllViews()
        try {
            // use closes the renderer both after the last page and when rendering throws.
            PdfRenderer(ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY)).use { renderer ->
                val width = resources.displayMetrics.widthPixels
                for (i in 0 until renderer.pageCount) {
                    renderer.openPage(i).use { page ->
                        val bitmap = Bitmap.createBitmap(width, width * page.height / page.width, Bitmap.Config.ARGB_8888)
                        // The new bitmap is transparent, so it is filled white first; otherwise
                        // the page's empty areas would show the background through.
                        bitmap.eraseColor(Color.WHITE)
                        page.render(bitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY)
                        container.addView(ImageView(context).apply {
                            adjustViewBounds = true
                            setImageBitmap(bitmap)
                        })
                    }
                }
            }
        } catch (e: IOException) {
            // A missing, unreadable or broken file ends up here as an IOException and shows the
            // same toast as a failed download.
            Timber.e(e)
            failed()
        }
    }
}
