// Stand-in for the data binding adapters (androidx.databinding.adapters), which no registry
// serves: sets a TextView's text when it differs.
package androidx.databinding.adapters;

import android.text.TextUtils;
import android.widget.TextView;

public class TextViewBindingAdapter {
    public static void setText(TextView view, CharSequence text) {
        if (!TextUtils.equals(text, view.getText())) view.setText(text);
    }
}
