/*
 * Shows a confirmation dialog that closes itself after a delay or when its close button is
 * pressed. As the view is created, it starts the close timer, records a tracking view and asks the
 * external subscription to create a session if needed. The binding exists only between
 * onCreateView and onDestroyView.
 */
package com.obnomex.app.multisession.view

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import androidx.lifecycle.lifecycleScope
import com.obnomex.app.databinding.FragmentConfirmationDialogBinding
import com.obnomex.app.policies.FAZAccessPolicy
import com.obnomex.app.tracking.FAZTrackingManager
import com.obnomex.p4p.core.App
import com.obnomex.p4p.core.P4PBaseDialogFragment
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class ConfirmationDialog : P4PBaseDialogFragment() {
    private var _binding: FragmentConfirmationDialogBinding? = null
    /**
     * Throws if read before onCreateView or after onDestroyView, because _binding is null then.
     */
    private val binding: FragmentConfirmationDialogBinding get() = _binding!!

    /**
     * Holds the auto-close timer so that a manual close can cancel it.
     */
    private var closingJob: Job? = null

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // Inflate the layout for this fragment
        _binding = FragmentConfirmationDialogBinding.inflate(inflater, container, false)

        binding.closeButton.setOnClickListener {
            // Cancelling first stops the pending timer from calling dismiss on a dialog that is
            // already closing.
            closingJob?.cancel()
            dialog?.dismiss()
        }

        return binding.root
    }

    override fun onDestroyView() {
        super.onDestroyView()
        _binding = null
    }

    override fun onResume() {
        super.onResume()
        // Window sizing is applied on each resume so the dialog spans the full width but only its
        // content height.
        dialog?.window?.let { window ->
            window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            window.addFlags(
                WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS
            )
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        startCloseCounter()
        FAZTrackingManager.get().trackSessionView("Session Wall - Confirmation View")
        // This runs on every view creation, so the subscription's own createSessionIfNeeded
        // decides whether a session is actually made.
        createSessionIfNeeded()
    }

    private fun createSessionIfNeeded() {
        // Returns silently when no external subscription is found; the cast throws
        // ClassCastException if the access policy is not a FAZAccessPolicy.
        val abo = (App.get().accessPolicy as FAZAccessPolicy).findFAZExternalAbo() ?: return
        abo.createSessionIfNeeded()
    }

    // Closes the dialog automatically after five seconds
    private fun startCloseCounter() {
        // The job runs in the fragment's lifecycleScope, so it is cancelled when the fragment is
        // destroyed, and dialog?.dismiss does nothing once the dialog is gone.
        closingJob = lifecycleScope.launch {
            delay(5000L)
            dialog?.dismiss()
        }
    }
}
