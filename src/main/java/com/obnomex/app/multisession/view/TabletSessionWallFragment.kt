/*
 * Provides the tablet layout of the session wall, inflating its own binding and clearing it when
 * the view is destroyed. Tracking names depend on whether oldestSessionContainer is visible, which
 * gives the first view when it is shown and the second view otherwise.
 */
package com.obnomex.app.multisession.view

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.view.isVisible
import com.obnomex.app.databinding.FragmentSessionWallTabletBinding

class TabletSessionWallFragment : SessionWallFragment() {

    private var _binding: FragmentSessionWallTabletBinding? = null
    private val binding get() = _binding!!

    /**
     * The condition here is the reverse of the phone layout, which checks allSessionsList instead.
     */
    override val trackingScreenName: String
        get() {
            return if (oldestSessionContainer.isVisible) {
                "Session Wall - First View"
            } else {
                "Session Wall - Second View"
            }
        }
    override val trackingSubPosition: String
        get() {
            return if (oldestSessionContainer.isVisible) {
                "First View"
            } else {
                "Second View"
            }
        }


    override fun hideAllSessionsList() {
        // super runs first, so any visibility change it makes is already in place when trackView
        // runs and reads the tracking names.
        super.hideAllSessionsList()
        trackView()
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // Inflate the layout for this fragment
        _binding = FragmentSessionWallTabletBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onDestroyView() {
        super.onDestroyView()
        _binding = null
    }

}
