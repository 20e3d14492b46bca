// Stand-in for the data binding runtime (androidx.databinding), which no registry serves:
// the component type passed through inflation; this app's bindings need no members on it.
package androidx.databinding;

public interface DataBindingComponent {
}
