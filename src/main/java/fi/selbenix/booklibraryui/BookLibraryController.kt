package fi.selbenix.booklibraryui

import androidx.fragment.app.Fragment
import fi.selbenix.common.Scopes
import fi.selbenix.common.rx.valueResult
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

fun openFragmentInCurrentBookLibraryTab(fragment: Fragment): Job = Scopes.main.launch {
    // A failed result becomes null, and then the fragment is not opened.
    val bookLibraryController = Provider.bookLibraryController.single.valueResult().getOrNull()
    bookLibraryController?.openFragmentInCurrentTab(fragment)
}
