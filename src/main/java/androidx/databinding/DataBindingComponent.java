package androidx.databinding;

/**
 * The app's binding component. Its binding adapters are all static
 * (fi.selbenix.booklibraryui.binding.BindingStaticProvider), so it has no instance adapters to
 * hand out.
 */
public interface DataBindingComponent {
}
