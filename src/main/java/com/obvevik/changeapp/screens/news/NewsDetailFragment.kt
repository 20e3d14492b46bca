/*
 * Shows one news item whose id comes from the fragment arguments. newInstance stores the id,
 * onCreate reads it and gets the view model, and onCreateView fetches the item synchronously.
 * onCreateView then fills the toolbar and title, a German short month, the day of month and the
 * header image. It walks the item's page builder rows, columns and blocks in order, turning each
 * block into an HTML web view, an image or a link button that is appended to one container. The
 * three create methods share mInflater, which onCreateView sets before it calls any of them.
 */
package com.obvevik.changeapp.screens.news

import android.content.ActivityNotFoundException
import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.lifecycle.ViewModelProviders

import com.obvevik.changeapp.R
import com.obvevik.changeapp.helper.ImageHelper
import com.obvevik.changeapp.screens.BaseFragment
import com.obvevik.changeapp.screens.home.data.BlockType

import java.util.Calendar
import java.util.Locale
import java.util.TimeZone

import org.jetbrains.anko.backgroundColor

import timber.log.Timber

class NewsDetailFragment : BaseFragment() {

    /**
     * Stays empty when no id argument was passed, and the view model then looks up the empty
     * string.
     */
    private var newsId: String = ""
    private lateinit var toolbarTitle: TextView
    private lateinit var mInflater: LayoutInflater

    override fun getToolbarTitle() = null


    private lateinit var newsDetailsViewModel: NewsDetailsViewModel

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Falls back to an empty id rather than null, because the view model takes a non-null
        // String.
        newsId = arguments?.getString(ARG_PARAM1) ?: ""
        // Scoped to this fragment, so the same view model instance survives configuration changes.
        newsDetailsViewModel = ViewModelProviders.of(this).get(NewsDetailsViewModel::class.java)
    }

    companion object {

        private const val ARG_PARAM1 = "NEWS_ID"

        /**
         * The id travels in the arguments under NEWS_ID, so it is restored when the system
         * recreates the fragment.
         */
        fun newInstance(newsId: String) =
            NewsDetailFragment().apply {
                arguments = Bundle().apply {
                    putString(ARG_PARAM1, newsId)
                }
            }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val rootView = inflater.inflate(R.layout.fragment_news_detail, container, false)

        // Stored for the create methods, which run only later in this method.
        mInflater = LayoutInflater.from(activity)
        val title: TextView = rootView.findViewById(R.id.newsDetailTitleText)
        val parent: LinearLayout = rootView.findViewById(R.id.pageBuilderContainer)
        // The month and day views are typed nullable and written with safe calls, so a layout
        // without them still inflates and fills.
        val monthText: TextView? = rootView.findViewById(R.id.newsDetailMonthText)
        val dateText: TextView? = rootView.findViewById(R.id.newsDetailDateText)
        var headerImage: ImageView = rootView.findViewById(R.id.newsDetailHeaderImage)
        toolbarTitle = rootView.findViewById(R.id.customTitleText)

        // If the lookup returns null, the inflated layout is returned with no title, date, image
        // or blocks set.
        var newsDetails = newsDetailsViewModel.getOneById(newsId)

        newsDetails?.let {
            toolbarTitle.text = it.title
            title.text = it.title

            // Without an eventDate, both date views keep whatever text the layout gives them.
            it.eventDate?.apply {
                val cal = Calendar.getInstance(TimeZone.getDefault(), Locale.getDefault())
                cal.time = this
                // The month name is always German, whatever the device locale. The day is not
                // padded, so an event on the 3rd shows "3".
                val month = cal.getDisplayName(Calendar.MONTH, Calendar.SHORT, Locale.GERMANY)
                val day = cal.get(Calendar.DAY_OF_MONTH).toString()

                monthText?.text = month

                dateText?.text = day
            }

            // A missing image path, reported as IllegalArgumentException, is logged by item uuid.
            // Any other failure, including the non-null assertions on context and the placeholder,
            // is logged with the path.
            try {
                ImageHelper.loadImage(
                    context!!,
                    it.image,
                    headerImage,
                    context!!.getDrawable(R.drawable.news_placeholder)!!
                )
            } catch (e: IllegalArgumentException) {
                Timber.e("Kein Bildpfad für Newsdetails ${it.uuid}")
            } catch (e: Exception) {
                Timber.e("Bild konnte nicht geladen werden für Newsdetails ${it.uuid} mit Pfad ${it.image}")
            }


            // Views are added in row, then column, then block order, so the container shows them
            // top to bottom in that sequence.
            it.pageBuilderContent?.let { pageBuilderContent ->
                pageBuilderContent.rows?.let { rows ->
                    for (row in rows) {
                        for (col in row.cols) {
                            for (block in col.blocks) {
                                // Each continue skips a block whose needed field is null, adds no
                                // view for it and moves on to the next block in the same column.
                                val view = when (block.type) {
                                    BlockType.HTML -> block.data.text?.let {
                                        createHtmlBlock(
                                            it
                                        )
                                    } ?: continue
                                    BlockType.IMAGE -> block.data.src?.let {
                                        createImageBlock(
                                            it
                                        )
                                    } ?: continue
                                    // Button blocks reuse data.text, which holds the anchor markup
                                    // that createButtonBlock takes apart.
                                    BlockType.BUTTON -> block.data.text?.let {
                                        createButtonBlock(
                                            it
                                        )
                                    } ?: continue
                                }
                                parent.addView(view)
                            }
                        }
                    }
                }
            }
        }
        return rootView
    }


    /**
     * Inflated with no parent, because onCreateView attaches the returned view to the container
     * itself.
     */
    private fun createHtmlBlock(content: String): View {
        val view = mInflater.inflate(R.layout.block_html, null, false)
        val webView: WebView = view.findViewById(R.id.webview)
        // Fully transparent, so the layout background shows through the page.
        webView.backgroundColor = Color.TRANSPARENT
        // Given unencoded, as loadData would cut the page at its first '#'.
        webView.loadDataWithBaseURL(null, content, "text/html", "UTF-8", null)
        return view
    }

    private fun createImageBlock(url: String): View {
        val view = mInflater.inflate(R.layout.block_image, null, false)
        val img: ImageView = view.findViewById(R.id.img)
        // Uses the overload without a placeholder and has no catch, unlike the header image load.
        ImageHelper.loadImage(
            view.context,
            url,
            img
        )
        return view
    }

    /**
     * Reads only the first anchor in simple markup. For <a href="/info">Mehr</a>, the link becomes
     * /info and the button text becomes Mehr.
     */
    private fun createButtonBlock(content: String): View {
        val view = mInflater.inflate(R.layout.block_button, null, false)

        // If there is no href=", substringAfter returns the whole content, and substringBefore
        // then cuts it at its first quote, if there is one.
        val ukvHref = content.substringAfter("href=\"").substringBefore("\"")
        // Any exception from parsing leaves the button pointing at Uri.EMPTY.
        val ukvUri = try {
            Uri.parse(ukvHref)
        } catch (e: Exception) {
            Uri.EMPTY
        }

        // Takes the text between the last '>' and the first </a>. For <a href="/info">Mehr</a>
        // this yields "Mehr", but if a tag closes just before </a>, the result is empty.
        val ukvButtontext = content.substringBefore("</a>").substringAfterLast(">")

        val ukvButton: Button = view.findViewById(R.id.button)
        ukvButton.text = ukvButtontext
        ukvButton.setOnClickListener {
            // ACTION_VIEW lets the system pick an app that handles the link's scheme.
            val intent = Intent(Intent.ACTION_VIEW)
            intent.data = ukvUri
            try {
                startActivity(intent)
            } catch (e: ActivityNotFoundException) {
                // A link no installed app opens leaves the page as it is.
            }
        }
        return view
    }

}
