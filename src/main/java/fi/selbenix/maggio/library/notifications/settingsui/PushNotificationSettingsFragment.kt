/*
 * Shows the push-notification settings screen, with a master switch and a list of per-topic
 * switches that report to a PushNotificationSettingsInteractor. onCreate builds the interactor
 * from the current configuration and registers the fragment as its listener. onCreateView inflates
 * and wires the static parts, and onStart and every listener callback redraw the switches and
 * topic list from a fresh ViewModel through updateViews. The interactor stays uninitialized when
 * no configuration exists, and onStart then closes the screen. Closing goes through the navigation
 * coordinator, and does nothing while none is set.
 */
package fi.selbenix.maggio.library.notifications.settingsui

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.widget.SwitchCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import fi.selbenix.common.notifications.PushNotificationsConfiguration
import fi.selbenix.maggio.library.Provider
import fi.selbenix.maggio.library.UserProfile
import fi.selbenix.maggio.library.notifications.NotificationsManager
import fi.selbenix.maggio.library.notifications.PushNotificationConfigProvider
import fi.selbenix.maggio.library.standalone.R
import fi.selbenix.maggio.library.ui.NavigationCoordinator
import fi.selbenix.maggio.library.util.InsetsViewModel
import fi.selbenix.maggio.library.util.LocaleContext
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach

public class PushNotificationSettingsFragment : Fragment(), PushNotificationSettingsInteractor.Listener {
    /**
     * These collaborators are read from Provider.static once, when the fragment instance is
     * constructed.
     */
    private val notificationsManager : NotificationsManager = Provider.static.notificationsManager
    private val userProfile : UserProfile = Provider.static.userProfile
    private val pushNotificationConfigProvider : PushNotificationConfigProvider = Provider.static.pushNotificationConfigProvider
    /**
     * Assigned only in onCreate and only when a configuration exists, so every use outside
     * updateViews checks isInitialized first.
     */
    private lateinit var interactor : PushNotificationSettingsInteractor
    private val localeContext : LocaleContext = Provider.static.localeContext
    /**
     * Scoped to the activity, so the fragment sees the same insets the activity publishes.
     */
    private val insetsViewModel : InsetsViewModel by activityViewModels()

    /**
     * A bare holder; all lookups and binding happen in the adapter built by updateViews.
     */
    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)

    private fun dismissFragment() {
        val maybeNavigationCoordinator : NavigationCoordinator? = navigationCoordinator
        if (maybeNavigationCoordinator != null) {
            maybeNavigationCoordinator.closePushNotificationSettingsUI()
        }
    }

    /**
     * Read on every access rather than cached, so dismissal uses whichever coordinator is current
     * at that moment.
     */
    private val navigationCoordinator: NavigationCoordinator?
        get() = Provider.navigationCoordinator.value

    /**
     * Resource flag that decides whether onCreateView pads the root view by the window insets.
     */
    private val isCompactLayout : Boolean
        get() = resources.getBoolean(R.bool.is_compact_layout)

    private fun localizeViews(view: View) {
        val masterSwitch : SwitchCompat = view.findViewById<SwitchCompat>(R.id.push_notifications_ui_master_switch)!!
        masterSwitch.text = localeContext.getString(R.string.ui_enable_push_notifications)
    }

    private fun setupCloseButton(view: View) {
        val closeButton : Button = view.findViewById<Button>(R.id.m_push_notification_settings_close_button)!!
        closeButton.setOnClickListener { dismissFragment() }
    }

    private fun updateViews(vm: PushNotificationSettingsInteractor.ViewModel) {
        // Returns early while there is no view, for example for the update posted from addListener
        // during onCreate.
        val masterSwitch : SwitchCompat = view?.findViewById(R.id.push_notifications_ui_master_switch) ?: return
        val topicsList : RecyclerView = view?.findViewById(R.id.push_notifications_ui_topics_list) ?: return
        // The master listener is detached while the stored state is restored, so this does not
        // report a change back to the interactor.
        masterSwitch.setOnCheckedChangeListener(null)
        masterSwitch.isChecked = vm.masterSwitchOn
        masterSwitch.setOnCheckedChangeListener { buttonView, isChecked -> interactor.setMasterSwitchEnabled(isChecked) }
        val topicsDescription : TextView = view!!.findViewById<TextView>(R.id.push_notifications_ui_topics_description)!!
        topicsDescription.text = vm.topicsDescription

        val inflater : LayoutInflater = layoutInflater
        // A new adapter is installed on each update, and it captures this vm, so the whole list
        // rebinds from that snapshot.
        topicsList.adapter = object : RecyclerView.Adapter<ViewHolder>() {
            override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
                val view : View = inflater.inflate(R.layout.m_push_notification_topic_setting, parent, false)
                return ViewHolder(view)
            }

            override fun onBindViewHolder(holder: ViewHolder, position: Int) {
                val topicSwitch : SwitchCompat = holder.itemView.findViewById(R.id.push_notification_topic_switch) ?: return
                val topicDescription : TextView = holder.itemView.findViewById(R.id.push_notification_topic_description) ?: return

                val t : PushNotificationSettingsInteractor.Topic = vm.topics[position]
                // A recycled holder still carries the previous topic's listener
                topicSwitch.setOnCheckedChangeListener(null)
                topicSwitch.text = t.name
                // The interactor sets this from the master switch, so topics are greyed out while
                // the master is off but keep their own checked state.
                topicSwitch.isEnabled = t.enabled
                topicSwitch.isChecked = t.checked
                topicDescription.text = t.description

                // Attached only after the state above is applied, so binding never sends a change
                // to the interactor.
                topicSwitch.setOnCheckedChangeListener { buttonView, isChecked -> interactor.setTopicEnabled(t.id, isChecked) }
            }

            override fun getItemCount(): Int {
                return vm.topics.size
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Without a configuration the interactor is never created; onStart relies on this to close
        // the screen.
        val pnc : PushNotificationsConfiguration = pushNotificationConfigProvider.pushNotificationConfig
                ?: return

        interactor = PushNotificationSettingsInteractor(notificationsManager, PushNotificationSettings(userProfile, pnc), pnc)
        // addListener posts a view model at once; the view does not exist yet, so the first real
        // fill happens in onStart.
        interactor.addListener(this)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view : View = inflater.inflate(R.layout.m_fragment_push_notification_settings_ui, container, false)

        val topicsList : RecyclerView = view.findViewById(R.id.push_notifications_ui_topics_list) ?: return null
        val darkBackground : View = view.findViewById(R.id.m_push_notification_settings_ui_dark_background) ?: return null

        view.also {
            // The list itself never scrolls vertically.
            topicsList.layoutManager = object : LinearLayoutManager(context) {
                override fun canScrollVertically(): Boolean = false
            }

            // The interactor is created in onCreate, which runs before onCreateView, unless no
            // configuration was available.
            it.findViewById<SwitchCompat>(R.id.push_notifications_ui_master_switch)?.setOnCheckedChangeListener { buttonView, isChecked -> if (::interactor.isInitialized) interactor.setMasterSwitchEnabled(isChecked) }

            // Tapping the dimmed area outside the panel closes the screen, like the close button.
            darkBackground.setOnClickListener { dismissFragment() }
            setupCloseButton(it)
            localizeViews(it)

            if (isCompactLayout) {
                // Collected in the view lifecycle scope, so padding updates stop when the view is
                // destroyed.
                insetsViewModel.insets.onEach { insets ->
                    it.setPadding(insets.left, insets.top, insets.right, insets.bottom)
                }.launchIn(viewLifecycleOwner.lifecycleScope)
            }
        }

        return view
    }

    override fun onStart() {
        super.onStart()
        // Without a configuration there is nothing to show, so the screen is closed.
        if (!::interactor.isInitialized) {
            dismissFragment()
            return
        }
        // Redraws on every start so the switches match the settings stored while the screen was
        // hidden.
        updateViews(interactor.viewModel())
    }

    override fun onViewModelUpdate(viewModel: PushNotificationSettingsInteractor.ViewModel) {
        updateViews(viewModel)
    }

    companion object {
        public fun newInstance() : Fragment {
            // The fragment reads no arguments, so the bundle stays empty.
            val args = Bundle()

            val f = PushNotificationSettingsFragment()
            f.arguments = args
            return f
        }
    }
}
