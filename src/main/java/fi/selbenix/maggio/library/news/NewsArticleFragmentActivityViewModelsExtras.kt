/*
 * Supplies view-model creation extras for a fragment: a caller-given producer is tried first, and
 * the host activity's default extras are used when there is no producer or it returns null.
 */
package fi.selbenix.maggio.library.news

import androidx.fragment.app.Fragment
import androidx.lifecycle.viewmodel.CreationExtras

public class NewsArticleFragmentActivityViewModelsExtras(
    private val extrasProducer: Function0<CreationExtras?>?,
    private val fragment: Fragment,
) : Function0<CreationExtras> {
    public override operator fun invoke(): CreationExtras {
      var extras: CreationExtras? = null
      val produced: Function0<CreationExtras?>? = this.extrasProducer
      if (produced != null) {
          extras = produced()
          if (extras != null) {
              return extras
          }
      }
      // requireActivity throws if the fragment is not attached to an activity.
      return this.fragment.requireActivity().defaultViewModelCreationExtras
    }
}
