/*
 * Provides the phone layout of the session wall, where two tabs switch between session details and
 * a session list. Tab clicks go to the shared SessionViewModel, and its selectedTab LiveData
 * drives selectTab, which updates visibility, activation state, titles and fonts. Tracking names
 * depend on whether allSessionsList is visible. Other clicks fall through to the base class.
 */
package com.obnomex.app.multisession.view

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.view.isVisible
import com.obnomex.app.R
import com.obnomex.app.databinding.FragmentSessionWallPhoneBinding
import com.obnomex.app.databinding.ItemSessionTabBinding
import com.obnomex.app.multisession.SessionViewModel
import com.obnomex.app.multisession.util.FontUtil

class PhoneSessionWallFragment : SessionWallFragment() {

    private var _binding: FragmentSessionWallPhoneBinding? = null
    private val binding get() = _binding!!

    /**
     * The tab bindings are read lazily from the binding, so they must not be accessed before
     * onCreateView has set _binding.
     */
    override val increaseDevicesTab: ItemSessionTabBinding by lazy { binding.increaseDevicesTab }
    override val unregisterDevicesTab: ItemSessionTabBinding by lazy { binding.unregisterDevicesTab }

    override val trackingScreenName: String
        get() {
            // The visibility of allSessionsList decides the reported screen: visible reports the
            // second view, otherwise the first.
            return if (allSessionsList.isVisible) {
                "Session Wall - Second View"
            } else {
                "Session Wall - First View"
            }
        }
    override val trackingSubPosition: String
        get() {
            return if (allSessionsList.isVisible) {
                "Second View"
            } else {
                "First View"
            }
        }

    /**
     * Applies the multi-session dialog style to this fragment.
     */
    override fun getTheme(): Int {
        return R.style.Dialog_App_MultiSession
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Observing with viewLifecycleOwner stops updates when the view is destroyed, and the
        // current tab is delivered again to a newly created view.
        viewModel.selectedTab.observe(viewLifecycleOwner, ::selectTab)
        trackView()
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        _binding = FragmentSessionWallPhoneBinding.inflate(inflater, container, false)

        return binding.root
    }

    override fun onDestroyView() {
        super.onDestroyView()
        _binding = null
    }

    override fun onClick(view: View?) {
        // Views are matched by equality against the tab roots, so only those two roots are turned
        // into tab selections.
        when (view) {
            increaseDevicesTab.root -> {
                viewModel.selectTab(SessionViewModel.Tab.INCREASE_DEVICES)
            }

            unregisterDevicesTab.root -> {
                viewModel.selectTab(SessionViewModel.Tab.UNREGISTER_DEVICES)
            }

            else -> {
                super.onClick(view)
            }
        }
    }

    private fun selectTab(tab: SessionViewModel.Tab) {
        // For example, with INCREASE_DEVICES the details show, the list hides, the left tab is
        // activated and bold, and the right tab is regular; UNREGISTER_DEVICES gives the mirror
        // image. Titles are set again on every call.
        binding.sessionDetails.root.isVisible = (tab == SessionViewModel.Tab.INCREASE_DEVICES)
        increaseDevicesTab.root.isActivated = (tab == SessionViewModel.Tab.INCREASE_DEVICES)
        increaseDevicesTab.buttonTitle.text = getString(R.string.multisession_tab_left)
        increaseDevicesTab.buttonTitle.typeface =
            if (tab == SessionViewModel.Tab.INCREASE_DEVICES) FontUtil.bold else FontUtil.regular

        binding.sessionList.root.isVisible = (tab == SessionViewModel.Tab.UNREGISTER_DEVICES)
        unregisterDevicesTab.root.isActivated = (tab == SessionViewModel.Tab.UNREGISTER_DEVICES)
        unregisterDevicesTab.buttonTitle.text = getString(R.string.multisession_tab_right)
        unregisterDevicesTab.buttonTitle.typeface =
            if (tab == SessionViewModel.Tab.UNREGISTER_DEVICES) FontUtil.bold else FontUtil.regular
    }
}
