package fi.selbenix.booklibraryui

import android.view.LayoutInflater
import android.view.ViewGroup
import fi.selbenix.booklibraryui.binding.adapters.BookListItemBindingOverrideAdapter
import fi.selbenix.booklibraryui.binding.adapters.DefaultBookListItemBindingOverrideAdapter

/**
 * A simple proxy for the purpose of providing the
 * [DefaultBookListItemBindingOverrideAdapter] default value if
 * the [bindingOverrideAdapterFactory] is null or returns null.
 */
internal class BindingOverrideAdapterFactoryImpl(
    private val bindingOverrideAdapterFactory: BindingOverrideAdapterFactory?,
) : BindingOverrideAdapterFactory {
    /**
     * Consulted on every call. When no adapter comes back, a new default adapter is built for this
     * inflater and parent, and nothing is cached between calls.
     */
    override fun bookListItemBinding(
        layoutInflater: LayoutInflater,
        parentView: ViewGroup,
    ): BookListItemBindingOverrideAdapter =
        bindingOverrideAdapterFactory?.bookListItemBinding(layoutInflater, parentView)
            ?: DefaultBookListItemBindingOverrideAdapter(layoutInflater, parentView)
}
