/*
 * Declares a factory whose one method builds a book list item binding override adapter from an
 * inflater and a parent.
 */
package fi.selbenix.booklibraryui;

import android.view.LayoutInflater;
import android.view.ViewGroup;

import fi.selbenix.booklibraryui.binding.adapters.BookListItemBindingOverrideAdapter;

public interface BindingOverrideAdapterFactory {
    BookListItemBindingOverrideAdapter bookListItemBinding(LayoutInflater inflater, ViewGroup parent);
}
