// Stand-in for the chat SDK (co.chatsdk), which no registry serves: base of its screens' fragments;
// a fragment told it is the visible tab reloads its data.
package co.chatsdk.ui.main;

import androidx.fragment.app.Fragment;

public class BaseFragment extends Fragment {
    protected boolean tabIsVisible;

    public void setTabVisibility(boolean isVisible) {
        tabIsVisible = isVisible;
        if (isVisible && getView() != null) reloadData();
    }

    public void reloadData() {}
}
