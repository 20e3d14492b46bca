// Stand-in for the data binding runtime (androidx.databinding), which no registry serves:
// inflates a layout and binds it through the app's androidx.databinding.DataBinderMapperImpl.
package androidx.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.lang.reflect.Constructor;

public class DataBindingUtil {
    private static DataBinderMapper sMapper;
    private static DataBindingComponent sDefaultComponent;

    private DataBindingUtil() {}

    private static synchronized DataBinderMapper mapper() {
        if (sMapper == null) {
            try {
                Constructor<?> c = Class.forName("androidx.databinding.DataBinderMapperImpl").getDeclaredConstructor();
                c.setAccessible(true);
                sMapper = (DataBinderMapper) c.newInstance();
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("androidx.databinding.DataBinderMapperImpl is missing", e);
            }
        }
        return sMapper;
    }

    public static DataBindingComponent getDefaultComponent() {
        // Always null here, since no setter exists; the library returns what setDefaultComponent
        // stored.
        return sDefaultComponent;
    }

    public static <T extends ViewDataBinding> T inflate(LayoutInflater inflater, int layoutId, ViewGroup parent,
            boolean attachToParent) {
        return inflate(inflater, layoutId, parent, attachToParent, sDefaultComponent);
    }

    public static <T extends ViewDataBinding> T inflate(LayoutInflater inflater, int layoutId, ViewGroup parent,
            boolean attachToParent, DataBindingComponent bindingComponent) {
        boolean attached = parent != null && attachToParent;
        int index = attached ? parent.getChildCount() : 0;
        View view = inflater.inflate(layoutId, parent, attachToParent);
        // Binds only the first root a merge layout adds, where the library binds all added roots
        // together.
        return bind(bindingComponent, attached ? parent.getChildAt(index) : view, layoutId);
    }

    @SuppressWarnings("unchecked")
    static <T extends ViewDataBinding> T bind(DataBindingComponent bindingComponent, View root, int layoutId) {
        return (T) mapper().getDataBinder(bindingComponent, root, layoutId);
    }
}
