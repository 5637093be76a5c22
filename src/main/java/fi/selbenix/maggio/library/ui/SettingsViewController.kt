/*
 * Drives a settings page as a RecyclerView adapter whose rows come from a SettingsViewModel built
 * by createSettingsViewModel. Each refresh launches loadSettings on the given coroutine scope.
 * That reads the news caching status, builds a new view model or updates the previous one, and
 * then notifies either the whole list or only the changed rows. Refreshes start on construction,
 * on login state changes, on each caching status after the first, and when a storage change
 * completes. Clicks and toggle selections go to the interactor, and onDestroy must be called to
 * unregister the login listener.
 */
package fi.selbenix.maggio.library.ui

import android.app.Activity
import android.graphics.drawable.Drawable
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.Button
import androidx.core.view.isGone
import androidx.core.view.isVisible
import androidx.recyclerview.widget.RecyclerView
import fi.selbenix.common.Log
import fi.selbenix.common.StorageOption
import fi.selbenix.common.coroutines.launchWithOuterScope
import fi.selbenix.maggio.library.UserProfile
import fi.selbenix.maggio.library.login.LoginStateProvider
import fi.selbenix.maggio.library.news.cache.SettingsNewsCache
import fi.selbenix.maggio.library.standalone.databinding.MFragmentSettingsPageBinding
import fi.selbenix.maggio.library.standalone.databinding.MViewExtraSettingsCardBinding
import fi.selbenix.maggio.library.standalone.databinding.SettingsItemAppVersionBinding
import fi.selbenix.maggio.library.standalone.databinding.SettingsItemButtonBinding
import fi.selbenix.maggio.library.standalone.databinding.SettingsItemToggleBinding
import fi.selbenix.maggio.library.ui.config.configureButtonStyle
import fi.selbenix.maggio.library.ui.config.configureTextButtonStyle
import fi.selbenix.maggio.library.util.LocaleContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.drop
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.flow.single
import kotlinx.coroutines.flow.take

/**
 * Rows are bound from viewModel, and the view type encodes the button count of a group, so
 * getItemViewType and onCreateViewHolder must stay in step with onBindViewHolder.
 */
@Suppress("LongParameterList")
internal class SettingsViewController(
    val binding: MFragmentSettingsPageBinding,
    val context: Activity,
    val localeContext: LocaleContext,
    val userProfile: UserProfile,
    private val inflater: LayoutInflater,
    private val coroutineScope: CoroutineScope,
    val settingsNewsCache: SettingsNewsCache?,
    val loginStateProvider: LoginStateProvider,
    private val interactor: SettingsPageInteractor,
) : RecyclerView.Adapter<SettingsItemHolder>() {

    /**
     * Stays null until the first loadSettings finishes, and while it is null the busy view is
     * shown and the list has no items.
     */
    var viewModel: SettingsViewModel? = null

    /**
     * Skips the first status because the initial refresh reads it itself through take(1), and each
     * later status triggers a refresh that carries that status. This is null when there is no news
     * cache.
     */
    @Suppress("UnusedPrivateMember") // Consumed through side effects
    private val newsCacheListener = settingsNewsCache
        ?.cachingStatus
        ?.drop(1)
        ?.onEach { refresh(it) }
        ?.launchIn(coroutineScope)

    /**
     * Refreshes without a status, so loadSettings reads the current one from the cache again.
     */
    private val loginStateListener = object : LoginStateProvider.Listener {
        override fun onUserLoggedInStatusChanged(status: LoginStateProvider.LoginState) {
            refresh()
        }
    }

    /**
     * Property initializers, including the news cache collector, run before this block, and the
     * first refresh shows the busy view because viewModel is still null.
     */
    init {
        refresh()
        loginStateProvider.addLoginStateListener(loginStateListener)
    }

    /**
     * A missing view model or an out-of-range position is logged and leaves the holder as it was.
     */
    override fun onBindViewHolder(holder: SettingsItemHolder, position: Int) {
        val viewModel = viewModel
        if (viewModel == null) {
            Log.warn { "No view model available" }
            return
        }

        val viewModelItem = viewModel.items.getOrNull(position)
        if (viewModelItem == null) {
            Log.warn { "No view model item found for position: $position, view model: ${this.viewModel}" }
            return
        }

        // The casts below rely on onCreateViewHolder making the holder subclass that matches the
        // item's view type, and a mismatch throws ClassCastException.
        when (viewModelItem) {
            is SettingsViewModelItem.AppVersion -> {
                // The version row is drawn with no card background.
                holder.itemView.background = null
                holder as SettingsItemHolder.AppVersion
                holder.binding.appVersionTextView.text = viewModelItem.text
                holder.binding.appVersionTextView.setOnClickListener { onButtonClick(viewModelItem.button) }
            }
            is SettingsViewModelItem.ButtonGroup -> {
                // When no card background is configured, the holder keeps whatever background it
                // already has.
                viewModel.uiDefaults.cardBackground?.let { holder.itemView.background = backgroundDrawable(it) }
                holder as SettingsItemHolder.ButtonGroup
                viewModelItem.title?.let {
                    holder.binding.extraSettingsTitle.apply {
                        text = viewModelItem.title
                        isVisible = true

                        // An item-level config replaces the defaults as a whole: if it has no
                        // titleFont, the default titleFont is not used either.
                        val uiConfig = viewModelItem.uiConfig ?: viewModel.uiDefaults
                        uiConfig.titleFont?.let {
                            typeface = it.typeface
                            setTextSize(TypedValue.COMPLEX_UNIT_SP, it.size)
                        }
                        uiConfig.titleColor?.let {
                            setTextColor(it.toInt())
                        }
                    }
                } ?: run { holder.binding.extraSettingsTitle.isGone = true }
                // Index i is always present in holder.items because the view type carried
                // items.size, so the holder was created with exactly that many button bindings.
                viewModelItem.items.forEachIndexed { i, buttonItem ->
                    val itemBinding = holder.items[i] as SettingsItemButtonBinding
                    // Both branches set the visibility of the button and the progress container,
                    // because a reused row may switch between the plain and the in-progress state.
                    when (buttonItem) {
                        is SettingsButton -> {
                            itemBinding.button.text = buttonItem.title
                            itemBinding.button.setOnClickListener { onButtonClick(buttonItem) }
                            itemBinding.button.isEnabled = buttonItem.isEnabled
                            buttonItem.uiConfig?.let {
                                configureSettingsButtonStyle(itemBinding.button, it)
                            }
                            itemBinding.button.isVisible = true
                            itemBinding.progressContainer.isGone = true
                            // Drops a cancel handler left over from an earlier progress state of
                            // this row.
                            itemBinding.cancelButton.setOnClickListener(null)
                        }
                        is SettingsButtonProgress -> {
                            itemBinding.button.isGone = true
                            itemBinding.progressContainer.isVisible = true
                            itemBinding.progressBar.progress = buttonItem.progress
                            itemBinding.cancelButton.text = buttonItem.cancelButton.title
                            itemBinding.cancelButton.setOnClickListener { onButtonClick(buttonItem.cancelButton) }
                            buttonItem.cancelButton.uiConfig?.let { configureTextButtonStyle(itemBinding.cancelButton, it) }
                            itemBinding.cancelButton.isEnabled = buttonItem.cancelButton.isEnabled
                        }
                    }
                }
                // Set in both directions because the holder may previously have shown another
                // group's description.
                if (viewModelItem.description != null) {
                    holder.binding.settingsItemGroupDescription.text = viewModelItem.description
                    holder.binding.settingsItemGroupDescription.isVisible = true
                } else {
                    holder.binding.settingsItemGroupDescription.isGone = true
                }
            }
            is SettingsViewModelItem.Toggle -> {
                viewModel.uiDefaults.cardBackground?.let { holder.itemView.background = backgroundDrawable(it) }
                holder as SettingsItemHolder.Toggle
                holder.binding.settingsItemToggleDescription.apply {
                    text = viewModelItem.description
                }
                holder.binding.settingsItemToggleToggle.apply {
                    setToggleButtons(viewModelItem.toggleStrings)
                    // STORAGE_SELECTION is the only toggle type, so every selection goes to
                    // onStorageSelection.
                    setSelectionListener {
                        when (viewModelItem.toggleType) {
                            ToggleType.STORAGE_SELECTION -> onStorageSelection(it)
                        }
                    }
                    setSelected(viewModelItem.selectedIndex)
                }
                holder.binding.settingsItemToggleTitle.apply {
                    text = viewModelItem.title
                    viewModel.uiDefaults.titleFont?.let {
                        typeface = it.typeface
                        setTextSize(TypedValue.COMPLEX_UNIT_SP, it.size)
                    }
                    viewModel.uiDefaults.titleColor?.let {
                        setTextColor(it.toInt())
                    }
                }
                // The toggle font and selection color come only from the item's own config, with
                // no fallback to uiDefaults.
                viewModelItem.uiConfig?.let { uiConfig ->
                    uiConfig.toggleFont?.let {
                        holder.binding.settingsItemToggleToggle.setTypeFace(it.typeface, it.size)
                    }
                    uiConfig.toggleSelectionColor?.let {
                        holder.binding.settingsItemToggleToggle.setSelectedIndicatorColor(it.toInt())
                    }
                }
            }
        }
    }

    /**
     * Known ordinals map to fixed layouts, and any other value is read as a button group. A group
     * of 3 buttons arrives as BUTTON_GROUP.ordinal + 3 and gets 3 inflated button rows. A value of
     * -1, or one not above that ordinal, fails the check with IllegalStateException.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): SettingsItemHolder {
        return when (SettingsItemType.values().getOrNull(viewType)) {
            SettingsItemType.APP_VERSION -> {
                val binding = SettingsItemAppVersionBinding.inflate(inflater, parent, false)
                SettingsItemHolder.AppVersion(binding)
            }
            SettingsItemType.TOGGLE -> {
                val binding = SettingsItemToggleBinding.inflate(inflater, parent, false)
                SettingsItemHolder.Toggle(binding)
            }
            else -> {
                // Button group view types encode the number of buttons on top of the BUTTON_GROUP ordinal
                check(viewType > SettingsItemType.BUTTON_GROUP.ordinal) {
                    "unknown item type or no buttons in group: $viewType"
                }
                val binding = MViewExtraSettingsCardBinding.inflate(inflater, parent, false)
                val buttonItems = viewType - SettingsItemType.BUTTON_GROUP.ordinal
                val itemBindings = mutableListOf<SettingsItemButtonBinding>()
                (0 until buttonItems).forEach { _ ->
                    val itemBinding = SettingsItemButtonBinding.inflate(inflater, binding.extraSettingsButtonContainer, false)
                    itemBindings += itemBinding
                    binding.extraSettingsButtonContainer.addView(itemBinding.root)
                }
                SettingsItemHolder.ButtonGroup(binding, itemBindings)
            }
        }
    }

    /**
     * Builds the rounded, bordered drawable from the config's fill color, stroke width and stroke
     * color.
     */
    private fun backgroundDrawable(config: SettingsBackgroundConfig): Drawable {
        return createRoundBorderBackground(10f, config.color, config.strokeWidth, config.strokeColor)
    }

    /**
     * Maps each button subtype to one interactor call. DeleteAccount passes the user profile and
     * its URL template, and ExternalUrl passes the activity along with the URL.
     */
    private fun onButtonClick(button: SettingsButton) {
        when (button) {
            is SettingsButton.Asset -> interactor.openAsset(button.asset)
            is SettingsButton.ExternalUrl -> interactor.openExternalUrl(button.url, context)
            is SettingsButton.AppVersion -> interactor.openLegalInformationActivity()
            is SettingsButton.OpenDevelopmentScreen -> interactor.openSettingsDevelopmentScreen()
            is SettingsButton.ShowDebugInfo -> interactor.doShowDebugInfo()
            is SettingsButton.SendDebugInfo -> interactor.doSendDebugInfo()
            is SettingsButton.DeleteNewsCache -> interactor.deleteNewsCache()
            is SettingsButton.StartOfflineNewsDownload -> interactor.startOfflineNewsDownload()
            is SettingsButton.CancelNewsDownload -> interactor.cancelNewsDownload()
            is SettingsButton.SignIn -> interactor.doSignIn()
            is SettingsButton.SignOut -> interactor.doSignOut()
            is SettingsButton.Register -> interactor.register()
            is SettingsButton.DeleteAccount -> interactor.doDeleteAccount(userProfile, button.urlTemplate)
            is SettingsButton.ManagePushNotifications -> interactor.doShowPushNotificationSettings()
            is SettingsButton.DisplaySettings -> interactor.openDisplaySettings()
            is SettingsButton.RestorePurchases -> interactor.doRestorePurchases()
            is SettingsButton.ManagePrivacyPolicyConsent -> interactor.doShowPrivacyPolicy()
        }
    }

    /**
     * Index 0 selects internal storage and 1 selects external, while any other index does nothing.
     * The list refreshes from the interactor's completion callback.
     */
    private fun onStorageSelection(index: Int) {
        when (index) {
            0 -> interactor.setStorageLocation(userProfile, StorageOption.INTERNAL) { refresh() }
            1 -> interactor.setStorageLocation(userProfile, StorageOption.EXTERNAL) { refresh() }
        }
    }

    /**
     * The busy view replaces the list only before the first load, and later refreshes keep the
     * current rows visible while the new model is built.
     */
    private fun refresh(cacheStatus: SettingsNewsCache.CachingStatus? = null) {
        if (viewModel == null) {
            binding.settingsBusyView.isVisible = true
            binding.settingsRecyclerView.isVisible = false
        }

        coroutineScope.launchWithOuterScope {
            loadSettings(cacheStatus)
        }
    }

    private suspend fun loadSettings(cacheStatusArg: SettingsNewsCache.CachingStatus?) {
        // A missing status counts as authenticated; an Inactive status, whether passed in or read
        // from the cache, yields false.
        val currentStatus = cacheStatusArg ?: settingsNewsCache?.cachingStatus?.take(1)?.single()
        val isAuthenticated = currentStatus !is SettingsNewsCache.CachingStatus.Inactive
        // Without a news cache or a current status from it, fall back to the inactive status
        val cacheStatus = currentStatus ?: SettingsNewsCache.CachingStatus.Inactive
        // Reports a size of 0 when there is no news cache.
        val cacheSize = settingsNewsCache?.cacheSize ?: 0L

        // The previous model is passed in so the result can be either a New model or an Updated
        // one that lists the changed indexes.
        val viewModelResult = createSettingsViewModel(
            context,
            localeContext,
            userProfile,
            loginStateProvider,
            isAuthenticated,
            cacheStatus,
            cacheSize,
            viewModel,

        )

        // Stored before any notify call, so getItemCount and onBindViewHolder already read the new
        // items.
        viewModel = viewModelResult.viewModel
        binding.settingsBusyView.isVisible = false
        binding.settingsRecyclerView.isVisible = true
        when (viewModelResult) {
            is SettingsViewModelResult.New -> {
                // The page background is applied only for a New model, and updates leave it
                // unchanged.
                viewModelResult.viewModel.backgroundColor?.let { backgroundColor ->
                    binding.root.setBackgroundColor(backgroundColor.colorForCurrentTheme(context))
                }
                notifyDataSetChanged()
            }
            is SettingsViewModelResult.Updated -> {
                // Only the rows reported as changed are rebound, so the other rows keep their
                // views.
                viewModelResult.updatedIndexes.forEach {
                    notifyItemChanged(it.toInt())
                }
            }
        }
    }

    /**
     * Applies the configured font, size, text color, all-caps flag and a background built by
     * backgroundDrawable to a settings button.
     */
    fun configureSettingsButtonStyle(button: Button, buttonUiConfig: ButtonUiConfig) {
        configureButtonStyle(
            button,
            buttonUiConfig.font.typeface, buttonUiConfig.font.size,
            buttonUiConfig.textColor,
            backgroundDrawable(buttonUiConfig.background),
            buttonUiConfig.isAllCaps
        )
    }

    override fun getItemCount(): Int {
        // Returns 0 until the first view model is loaded.
        return viewModel?.items?.size ?: 0
    }

    override fun getItemViewType(position: Int): Int {
        // A button group's type adds its button count to its ordinal, so with ordinal b a
        // two-button group yields b + 2. When there is no view model, the null item yields -1.
        val viewModelItem = viewModel?.items?.get(position)
        return when (viewModelItem) {
            is SettingsViewModelItem.ButtonGroup -> viewModelItem.itemType.ordinal + viewModelItem.items.size
            else -> viewModelItem?.itemType?.ordinal ?: -1
        }
    }

    /**
     * Unregisters the login listener added in init, while the news cache collector stays tied to
     * coroutineScope.
     */
    fun onDestroy() {
        loginStateProvider.removeLoginStateListener(loginStateListener)
    }
}
