/*
 * Shows the imprint as a fixed HTML page inside a WebView, under the custom title bar that the
 * settings screens share. onCreate inflates the layout and sets the title text. It then wires the
 * back arrow to finish the activity and loads the page in one call, with no network fetch and no
 * base URL. The page carries its own styling in a style block, covering fonts, sizes, text and
 * link colors and list spacing, so its look does not follow the app theme.
 */
package com.obvevik.changeapp.screens.aboutme.settings

import android.graphics.Color
import android.os.Bundle
import android.webkit.WebView
import android.widget.ImageView
import android.widget.TextView

import com.obvevik.changeapp.BaseActivity
import com.obvevik.changeapp.R

class ImprintActivity: BaseActivity() {

    /**
     * Displays the inline page; nothing reloads it after onCreate, so the content is rebuilt only
     * when the activity is created again.
     */
    private lateinit var wvContent: WebView
    private lateinit var tvTitleText: TextView
    private lateinit var ivBackButton: ImageView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.settings_layout_imprint)

        //register inflated views
        wvContent = findViewById(R.id.webview)
        tvTitleText = findViewById(R.id.customTitleText)
        ivBackButton = findViewById(R.id.customBackButton)

        // Looks up the back arrow by the same id that ivBackButton used, so both refer to one
        // view, and this listener is the only one set on it.
        val backButton : ImageView =findViewById<ImageView>(R.id.customBackButton)
        backButton.setOnClickListener {
            // Uses plain finish, unlike the password and delete screens, which close with
            // finishAfterTransition.
            finish()
        }

        // The title comes from a string resource, so it follows the device language, while the
        // page text below is fixed in the code.
        tvTitleText.text = resources.getString(R.string.imprint)
        // A transparent WebView lets the layout's background show behind the page instead of the
        // WebView's default white, and the page's body declares no background color of its own.
        wvContent.setBackgroundColor(Color.TRANSPARENT)
        // The page is built into the code, so changing the imprint text means changing this string
        // and shipping a new build. The viewport meta turns off user zoom. Each font-face name
        // must match the font-family used in the rules below it, or the text falls back to the
        // default font. The page goes in unencoded, as loadData would cut it at the first '#' of
        // its rules.
        wvContent.loadDataWithBaseURL(
            null,
            "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n" +
                    "<html xmlns=\"http://www.w3.org/1999/xhtml\">\n" +
                    "    <head>\n" +
                    "        <meta charset=\"utf-8\" />\n" +
                    "        <meta name=\"viewport\" content=\"width=device-width, initial-scale=1.0, user-scalable=no\" />\n" +
                    "        <title>Datenschutz</title>\n" +
                    "        <style type=\"text/css\">\n" +
                    "            @font-face { font-family: 'Raleway'; src: url('../Raleway-Regular.ttf') format('truetype'); }\n" +
                    "            @font-face { font-family: 'Raleway Bold'; src: url('../Raleway-Bold.ttf') format('truetype'); }\n" +
                    "            body,html { font-family: 'Raleway'; font-size: 14px; color: #00325a; word-wrap: break-word; text-align: left; }\n" +
                    "            h1 { font-family: 'Raleway Bold'; font-size: 23px; margin: 30px 0 0 0 }\n" +
                    "            a { color: #0078ca }\n" +
                    "            ol > li > em { font-style: normal; font-weight: bold; }\n" +
                    "            ol { margin: 10px 0; padding: 2em }\n" +
                    "            ul { margin: 20px 0 40px 0; padding: 0; list-style-type: none }\n" +
                    "            ul>li { margin-bottom: 10px; }\n" +
                    "            </style>\n" +
                    "    </head>\n" +
                    "    \n" +
                    "    <body>\n" +
                    "        <br /><br />\n" +
                    "        <h1>Example GmbH</h1>\n" +
                    "        <p>Sample Street 1</p>\n" +
                    "        <p>00000 Sample City</p>\n" +
                    "        <br />\n" +
                    "        <p><strong>Phone:</strong> <a href=\"telprompt://0000000000\">(+00) 000 – 000 00 00</a></p>\n" +
                    "        <p><strong>E-Mail:</strong> <a href=\"mailto://contact@company.example\">contact@company.example</a></p>\n" +
                    "        <br />\n" +
                    "        <p>Managing Director: Jane Doe</p>\n" +
                    "        <p>District Court Sample City: HRB 000000</p>\n" +
                    "        <br />\n" +
                    "        <p>Tax identification number: DE000000000</p>\n" +
                    "    </body>\n" +
                    "</html>",
            "text/html",
            "UTF-8",
            null
        )
    }
}
