/*
 * Lists the titles from a TabTitleProvider in a RecyclerView and reports the tapped row's index to
 * onTabSelected. The row count is read from the provider on every call.
 */
package fi.selbenix.maggio.library.ui.tabs

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import fi.selbenix.maggio.library.standalone.databinding.MTabEntryBinding

/**
 * The tab titles of the tab drawer; a tap reports the tab's index.
 */
class TabListAdapter(
    private val tabTitleProvider: TabTitleProvider,
    private val layoutInflater: LayoutInflater,
    private val onTabSelected: (Int) -> Unit,
) : RecyclerView.Adapter<TabListAdapter.Holder>() {
    class Holder(val binding: MTabEntryBinding) : RecyclerView.ViewHolder(binding.root)

    override fun getItemCount(): Int = tabTitleProvider.count

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder =
        Holder(MTabEntryBinding.inflate(layoutInflater, parent, false))

    override fun onBindViewHolder(holder: Holder, position: Int) {
        holder.binding.mTabEntryTitleLabel.text = tabTitleProvider.getTitle(position)
        // The position is read at tap time instead of being captured at bind time, so a row that
        // moved reports its current index; during removal it can be NO_POSITION (−1).
        holder.binding.root.setOnClickListener { onTabSelected(holder.bindingAdapterPosition) }
    }
}
