/*
 * Drives a full-screen dialog that lists the user's active sessions, offers and questions, and
 * lets the user end sessions. Subclasses supply the layout and the tracking names. Views are
 * looked up lazily by id from the inflated view, so they can only be used once onViewCreated has
 * run. onViewCreated attaches the adapters and click listeners, then observes the view model.
 * sessionInfo feeds the header, offers, packet button and questions, while activeSessions feeds
 * the subtitle, the full list and the oldest-session panel. Each delete goes through the view
 * model with deleteDoneCallback as the completion, and clicks and views are reported through
 * trackClick and trackView.
 */
package com.obnomex.app.multisession.view

import android.content.Intent
import android.graphics.Typeface
import android.net.Uri
import android.os.Bundle
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.style.StyleSpan
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.ImageView
import android.widget.TextView
import androidx.annotation.IdRes
import androidx.core.content.ContextCompat
import androidx.core.text.HtmlCompat
import androidx.core.view.isGone
import androidx.core.view.isInvisible
import androidx.core.view.isVisible
import androidx.fragment.app.viewModels
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.RecyclerView
import com.obnomex.app.R
import com.obnomex.app.databinding.ItemSessionTabBinding
import com.obnomex.app.multisession.SessionViewModel
import com.obnomex.app.multisession.adapter.OffersAdapter
import com.obnomex.app.multisession.adapter.QuestionsAdapter
import com.obnomex.app.multisession.adapter.SessionsAdapter
import com.obnomex.app.multisession.model.Session
import com.obnomex.app.multisession.model.SessionInfo
import com.obnomex.app.tracking.FAZTrackingManager
import com.obnomex.p4p.core.App
import com.obnomex.p4p.core.P4PBaseDialogFragment

abstract class SessionWallFragment : P4PBaseDialogFragment(), View.OnClickListener {

    /**
     * Scoped to this fragment by viewModels, so it survives configuration changes but is cleared
     * when the fragment is finally destroyed.
     */
    protected val viewModel by viewModels<SessionViewModel>()

    /**
     * Created on first use; the adapter's callback ends the tapped session through
     * onDeleteSession.
     */
    private val sessionsAdapter by lazy {
        SessionsAdapter {
            onDeleteSession(it)
        }
    }

    private val offersAdapter by lazy {
        OffersAdapter()
    }

    private val questionsAdapter by lazy {
        QuestionsAdapter()
    }

    /**
     * Subclasses may override these to supply tab bindings; when non-null, their roots get this
     * fragment as click listener in onViewCreated.
     */
    open val increaseDevicesTab: ItemSessionTabBinding? = null
    open val unregisterDevicesTab: ItemSessionTabBinding? = null

    /**
     * Each lookup runs once, on first access, through findViewById below. The !! throws if the
     * view does not exist yet or the id is missing from the subclass layout, so these must only be
     * read from onViewCreated onward.
     */
    open val offersList: RecyclerView by lazy { findViewById<RecyclerView>(R.id.offers_list)!! }
    open val questionsList: RecyclerView by lazy { findViewById<RecyclerView>(R.id.questions_list)!! }
    open val allSessionsList: RecyclerView by lazy { findViewById<RecyclerView>(R.id.all_sessions_list)!! }

    open val packetButton: TextView by lazy { findViewById<TextView>(R.id.packet_button)!! }
    open val moreRequestsButton: View by lazy { findViewById<View>(R.id.more_requests_button)!! }
    open val allSessionsButton: View by lazy { findViewById<View>(R.id.all_sessions_button)!! }
    /**
     * Nullable lookups here and for removeSelectedButton let a layout leave these views out, so
     * every use of them goes through a safe call.
     */
    open val allSessionsContainer: View? by lazy { findViewById<View>(R.id.all_sessions_container) }

    open val sessionHeader: TextView by lazy { findViewById<TextView>(R.id.header)!! }
    open val sessionSubtitle: TextView by lazy { findViewById<TextView>(R.id.subtitle)!! }

    open val removeSelectedButton: View? by lazy { findViewById<View>(R.id.remove_selected_button) }

    open val closeButton: View by lazy { findViewById<View>(R.id.close_button)!! }

    open val oldestSessionContainer: ViewGroup by lazy { findViewById<ViewGroup>(R.id.oldest_session_container)!! }
    open val oldestSessionDescription: TextView by lazy { findViewById<TextView>(R.id.oldest_session_description)!! }
    open val oldestSessionImage: ImageView by lazy { findViewById<ImageView>(R.id.oldest_session_image)!! }

    open val deleteOldestSessionButton: View by lazy { findViewById<View>(R.id.delete_oldest_button)!! }

    /**
     * When either is null, trackView reports nothing, and trackClick reports nothing unless the
     * caller passes an override for the null one.
     */
    abstract val trackingScreenName: String?
    abstract val trackingSubPosition: String?

    private fun deleteDoneCallback() {
        ConfirmationDialog().show(requireActivity().supportFragmentManager, "confirmation")
        dialog?.dismiss()
    }

    /**
     * Called from onResume, so the dialog window is stretched to fill the screen each time the
     * fragment resumes.
     */
    private fun makeFullScreen() {
        dialog?.window?.apply {
            setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
            addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
        }
    }

    /**
     * The tracked element is the session's 1-based position in the adapter's active list, e.g.
     * index 2 becomes "3"; a session that is not found gives -1 plus 1, which is "0".
     */
    private fun onDeleteSession(session: Session) {
        viewModel.deleteSession(session, ::deleteDoneCallback)
        trackClick(
            element = sessionsAdapter.activeSessions.indexOf(session).plus(1).toString(),
            label = "End session"
        )
    }

    /**
     * Opens the URL stored under the given key in the app parameters. An empty value opens
     * nothing, and any exception, such as no activity being able to handle the intent, is only
     * printed.
     */
    private fun openParameterUrl(param: String) {
        try {
            val paramUrl = App.get().state.getP4PAppData().parameters.optString(param)
            if (paramUrl.isNotEmpty()) {
                startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(paramUrl)))
            }
        } catch (e: Throwable) {
            e.printStackTrace()
        }
    }

    /**
     * The subtitle is set first, so a null list still shows a count of zero. A null list skips the
     * adapter, and an empty list leaves the oldest-session panel as it was.
     */
    private fun setupActiveSessions(sessions: List<Session>?) {
        val count = sessions?.size ?: 0
        sessionSubtitle.text = getString(R.string.multisession_subtitle_main, count)

        sessions ?: return

        sessionsAdapter.setupSessions(sessions)

        // the first session after sorting is the oldest one
        val oldestSession = sessions.sortedBy { it.lastActivityDate }.firstOrNull() ?: return

        setupOldestSession(oldestSession)
    }

    /**
     * Uses the mobile image for app sessions and the desktop image otherwise. The delete listener
     * is replaced on each update, so it always refers to the latest oldest session.
     */
    private fun setupOldestSession(oldestSession: Session) {
        val imageResId = if (oldestSession.isAppSession) {
            R.drawable.multisession_mobile
        } else {
            R.drawable.multisession_desktop
        }

        oldestSessionDescription.text = getSessionDescription(oldestSession, true)

        deleteOldestSessionButton.setOnClickListener { onDeleteOldestClick(oldestSession, it) }
        oldestSessionImage.setImageDrawable(ContextCompat.getDrawable(requireContext(), imageResId))
    }

    private fun onDeleteOldestClick(session: Session, view: View) {
        viewModel.deleteSession(session, ::deleteDoneCallback)
        trackClick(label = "End oldest session")
    }

    /**
     * The header string is parsed as HTML so its markup renders. The more-requests button keeps
     * its space in the layout but is hidden unless the info is an AndSessionInfo.
     */
    private fun setupSessionInfo(sessionInfo: SessionInfo) {
        sessionHeader.text = HtmlCompat.fromHtml(
            getString(sessionInfo.headerResId),
            HtmlCompat.FROM_HTML_MODE_LEGACY
        )

        val context = requireContext()

        offersAdapter.submitList(sessionInfo.getOfferItems(context))

        packetButton.text = getString(sessionInfo.packetResId)
        packetButton.setOnClickListener { onPacketClick(sessionInfo, it) }

        moreRequestsButton.isInvisible = sessionInfo !is SessionInfo.AndSessionInfo
        // Questions come from the view model rather than from sessionInfo, and they are
        // resubmitted on each sessionInfo emission.
        questionsAdapter.submitList(viewModel.getQuestions())
    }

    /**
     * The sub-position records which view was showing when the button was tapped: "Second View" if
     * the full session list is visible, otherwise "First View".
     */
    private fun onPacketClick(sessionInfo: SessionInfo, it: View) {
        openParameterUrl(sessionInfo.packetUrlParam)
        trackClick(
            element = "Product Link",
            label = viewModel.getTrackingSubscriberLabel(),
            customSubPosition = if (allSessionsList.isVisible) {
                "Second View"
            } else {
                "First View"
            }
        )
    }

    /**
     * Removes the full list and its container from the layout. onViewCreated calls this, so the
     * dialog starts on the oldest-session panel.
     */
    open fun hideAllSessionsList() {
        oldestSessionContainer.isInvisible = false

        allSessionsList.isGone = true
        allSessionsContainer?.isGone = true
    }

    /**
     * Reverses hideAllSessionsList and reports a screen view through trackView.
     */
    open fun showAllSessionsList() {
        oldestSessionContainer.isGone = true

        allSessionsList.isInvisible = false
        allSessionsContainer?.isInvisible = false

        trackView()
    }

    /**
     * v is compared against each lazy view property, so the first click here also triggers the
     * lookup of any view not resolved yet.
     */
    override fun onClick(v: View?) {
        when (v) {
            allSessionsButton -> {
                showAllSessionsList()
                trackClick(
                    label = "Manage all sessions",
                    customScreenName = "Session Wall - First View",
                    customSubPosition = "First View"
                )
            }
            moreRequestsButton -> {
                openParameterUrl("UpgToMaxPackURL")
                trackClick(
                    element = "Product Link",
                    label = "F.A.Z. Digitalpaket: ab 10 Lizenzen"
                )
            }
            // Marked sessions are tracked and deleted in order, and only the last delete carries
            // deleteDoneCallback, so the confirmation appears once. For example, three marked
            // sessions give two deletes without a callback and one with it; an empty selection
            // deletes nothing.
            removeSelectedButton -> {
                val toRemove = sessionsAdapter.markedForRemoval
                for (i in toRemove.indices) {
                    val session = toRemove.get(i)
                    val isLast = i == toRemove.size - 1

                    trackClick(
                        element = sessionsAdapter.activeSessions.indexOf(session).plus(1).toString(),
                        label = "End session"
                    )
                    viewModel.deleteSession(session, if (isLast) ::deleteDoneCallback else null)
                }

                // Marks are cleared and the list is redrawn as soon as the deletes are requested,
                // not when they complete.
                sessionsAdapter.markedForRemoval.clear()
                sessionsAdapter.notifyDataSetChanged()
            }
            closeButton -> dismiss()
        }
    }

    override fun onResume() {
        super.onResume()
        makeFullScreen()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Adapters are attached before the observers are registered at the end, so emitted values
        // always find their adapters in place.
        offersList.adapter = offersAdapter
        questionsList.adapter = questionsAdapter

        allSessionsList.adapter = sessionsAdapter
        hideAllSessionsList()

        // The divider is added only to the full session list.
        val itemDecoration = DividerItemDecoration(requireContext(), RecyclerView.VERTICAL)
        itemDecoration.setDrawable(ContextCompat.getDrawable(requireContext(), R.drawable.item_divider)!!)

        allSessionsList.addItemDecoration(itemDecoration)

        increaseDevicesTab?.root?.setOnClickListener(this)
        unregisterDevicesTab?.root?.setOnClickListener(this)

        moreRequestsButton.setOnClickListener(this)
        allSessionsButton.setOnClickListener(this)
        removeSelectedButton?.setOnClickListener(this)
        closeButton.setOnClickListener(this)

        // Observers are bound to the view lifecycle, so they stop with the view and are registered
        // again when it is recreated.
        viewModel.sessionInfo.observe(viewLifecycleOwner, ::setupSessionInfo)
        viewModel.activeSessions.observe(viewLifecycleOwner) { setupActiveSessions(it.activeSessions) }
    }

    protected fun trackView() {
        val sessionName = trackingScreenName ?: return

        FAZTrackingManager.get().trackSessionView(sessionName)
    }

    /**
     * Each override takes precedence over the subclass value; if a name or a sub-position resolves
     * to null, nothing is sent. The event name gets " - Click" appended, so a screen name "X"
     * becomes "X - Click".
     */
    private fun trackClick(
        element: String? = null,
        label: String? = null,
        customScreenName: String? = null,
        customSubPosition: String? = null
    ) {
        val sessionName = customScreenName ?: trackingScreenName ?: return
        val subPosition = customSubPosition ?: trackingSubPosition ?: return

        FAZTrackingManager.get().trackSessionClick(
            "$sessionName - Click",
            "Session Wall",
            subPosition,
            element,
            label
        )
    }

    /**
     * Returns null before the view exists or after it is destroyed, which the lazy properties
     * above turn into an exception through !!.
     */
    protected fun <T : View> findViewById(@IdRes id: Int): T? {
        return view?.findViewById(id)
    }

    /**
     * Screen names and sub-positions that subclasses can return from their tracking properties;
     * onClick and onPacketClick use the same strings as literals.
     */
    protected object Tracking {
        const val FIRST_VIEW = "Session Wall - First View"
        const val SECOND_VIEW = "Session Wall - Second View"

        const val FIRST_POSITION = "First View"
        const val SECOND_POSITION = "Second View"
    }

    companion object {
        /**
         * Builds an optional oldest-session prefix, then the activity date with a fixed suffix and
         * a line break, then the browser and the OS, each of those three in bold. The suffix and
         * line break fall inside the date's bold span, while " via " stays plain. Each start index
         * is read from length before the text is appended, so each span covers exactly the text
         * added after it.
         */
        fun getSessionDescription(session: Session, isOldest: Boolean): SpannableStringBuilder {
            return SpannableStringBuilder().apply {
                if (isOldest) {
                    append(App.get().getString(R.string.multisession_oldest_session))
                }

                val dateStartIndex = length
                append(session.activityDate).append(" Uhr\n")

                setSpan(StyleSpan(Typeface.BOLD), dateStartIndex, length, Spanned.SPAN_INCLUSIVE_EXCLUSIVE)

                val browserStartIndex = length
                append(session.browser)
                setSpan(StyleSpan(Typeface.BOLD), browserStartIndex, length, Spanned.SPAN_INCLUSIVE_EXCLUSIVE)

                append(" via ")
                val osStartIndex = length
                append(session.os)
                setSpan(StyleSpan(Typeface.BOLD), osStartIndex, length, Spanned.SPAN_INCLUSIVE_EXCLUSIVE)
            }
        }
    }
}
