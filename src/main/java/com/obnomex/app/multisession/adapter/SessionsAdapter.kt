/*
 * Lists sessions as rows with a device icon, a description and a delete button. setupSessions
 * replaces activeSessions and redraws every row. On smartphone UI a delete tap goes straight to
 * onDeleteSession. Otherwise the tap toggles the session in markedForRemoval, and the button's
 * activated state shows that mark.
 */
package com.obnomex.app.multisession.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.obnomex.app.R
import com.obnomex.app.multisession.model.Session
import com.obnomex.app.multisession.view.SessionWallFragment
import com.obnomex.p4p.core.App

class SessionsAdapter(private val onDeleteSession: (Session) -> Unit) : RecyclerView.Adapter<SessionsAdapter.SessionViewHolder>() {

    /**
     * Backing list for getItemCount and onBindViewHolder; setupSessions replaces its contents.
     */
    val activeSessions = mutableListOf<Session>()
    /**
     * Filled only by delete taps outside smartphone UI; setupSessions does not clear it.
     */
    val markedForRemoval = mutableListOf<Session>()


    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): SessionViewHolder {
        return SessionViewHolder(
            LayoutInflater.from(parent.context)
                .inflate(R.layout.item_session_device, parent, false)
        )
    }

    override fun onBindViewHolder(holder: SessionViewHolder, position: Int) {
        val session = activeSessions[position]
        // The activated look is taken from markedForRemoval on each bind, so a recycled row shows
        // the mark of the session now bound to it.
        holder.setupWith(session, markedForRemoval.contains(session))
    }

    override fun getItemCount(): Int {
        return activeSessions.size
    }


    fun setupSessions(sessions: List<Session>) {
        activeSessions.run {
            clear()
            addAll(sessions)
        }
        // Redraws every row with no diffing, since the whole list has been replaced.
        notifyDataSetChanged()
    }


    //region * ViewHolder
    inner class SessionViewHolder(view: View) : RecyclerView.ViewHolder(view) {

        private val context by lazy { view.context }
        private val deviceImage: ImageView = view.findViewById<ImageView>(R.id.session_device_image)!!
        private val deviceDescription: TextView = view.findViewById<TextView>(R.id.session_device_description)!!
        private val deleteButton: ImageView = view.findViewById<ImageView>(R.id.session_delete_button)!!


        fun setupWith(session: Session, marked: Boolean) {
            deviceDescription.text = SessionWallFragment.getSessionDescription(session, false)
            deleteButton.isActivated = marked

            deviceImage.setImageDrawable(
                ContextCompat.getDrawable(context, if (session.isAppSession) R.drawable.multisession_mobile else R.drawable.multisession_desktop)
            )

            // On smartphone UI a tap deletes at once through the callback instead of marking.
            if (App.get().isSmartphoneUi()) {
                deleteButton.setOnClickListener { onDeleteSession(session) }
            } else {
                // Toggles the session's mark for removal on larger screens
                deleteButton.setOnClickListener {
                    // The button's activated state serves as the current mark: when unmarked, the
                    // session is added and the button is activated, and when marked, it is removed
                    // and deactivated.
                    val activated = deleteButton.isActivated
                    if (!activated) markedForRemoval.add(session) else markedForRemoval.remove(session)
                    deleteButton.isActivated = !activated
                }
            }
        }

    }
    //endregion

}
