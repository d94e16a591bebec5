/*
 * Loads the first valid FAZExternalAbo from the app's access policy when the view model is
 * created, and publishes it as LiveData. Two values are derived from it: one chain maps it to an
 * AND/OR subscription type and then to a SessionInfo variant, and activeSessions follows the
 * session manager's own LiveData. Deleting a session goes through the current subscription's
 * session manager. A selected tab and a fixed question list support the screen, and the tracking
 * label is read from whatever sessionInfo currently holds.
 */
package com.obnomex.app.multisession

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Transformations
import androidx.lifecycle.ViewModel

import com.obnomex.app.R
import com.obnomex.app.model.FAZExternalAbo
import com.obnomex.app.multisession.model.ActiveSessions
import com.obnomex.app.multisession.model.Question
import com.obnomex.app.multisession.model.Session
import com.obnomex.app.multisession.model.SessionInfo
import com.obnomex.p4p.core.App

class SessionViewModel : ViewModel(){

	companion object{
		private const val TAG = "SessionViewModel"
		private const val DBG = false
	}

	enum class SubscriptionType {
		AND,
		OR
	}

	private val _externalAbo = MutableLiveData<FAZExternalAbo>()
	val externalAbo: LiveData<FAZExternalAbo> = _externalAbo

	/**
	 * Map only runs while sessionInfo has an active observer, so this chain stays empty until
	 * something observes it.
	 */
	private val subscriptionType: LiveData<SubscriptionType> =
		Transformations.map(externalAbo) {
			toSubscriptionType(it)
		}

	val sessionInfo : LiveData<SessionInfo> =
		Transformations.map(subscriptionType) {
			toSessionInfo(it)
		}

	/**
	 * If the subscription has no sessionManager the lambda yields null, and switchMap then leaves
	 * activeSessions without a value.
	 */
	val activeSessions: LiveData<ActiveSessions> =
		Transformations.switchMap(externalAbo) {
			it.sessionManager?.activeSessions
		}

	init {
		reloadExternalAbo()
	}

	// Debug logging is disabled
	private fun log(msg: String){
	}

	/**
	 * postValue delivers the value asynchronously, so externalAbo.value can still be null right
	 * after construction; a thrown error or no matching subscription leaves it unset.
	 */
	private fun reloadExternalAbo(){
		try{
			App.get().accessPolicy.validExternalAbos.filterIsInstance<FAZExternalAbo>().
			firstOrNull()?.let {
				_externalAbo.postValue(it)
			}
		}catch (t: Throwable){
			log("reloadExternalAbo | failed: $t")
		}
	}

	private fun toSessionInfo(subscriptionType: SubscriptionType): SessionInfo {
		return when (subscriptionType) {
			SubscriptionType.AND -> SessionInfo.AndSessionInfo()
			SubscriptionType.OR -> SessionInfo.OrSessionInfo()
		}
	}

	private fun toSubscriptionType(externalAbo: FAZExternalAbo): SubscriptionType{
		// AND only when both subscriber flags are true; for example, subscriber to one but not the
		// other gives OR.
		return if (externalAbo.isFAZSubscriber && externalAbo.isFASSubscriber) SubscriptionType.AND else SubscriptionType.OR
	}

	fun deleteSession(session: Session,  callback: (() -> Unit)? = null){
		// Reads the current value, so before the subscription arrives, or without a manager,
		// nothing happens and the callback is never invoked.
		externalAbo.value?.sessionManager?.deleteSession(session, callback)
	}

	fun getQuestions() = mutableListOf<Question>().apply {
		Question(R.string.session_question_1, R.string.session_answer_1).also {
			add(it)
		}
		Question(R.string.session_question_2, R.string.session_answer_2).also {
			add(it)
		}
	}

	/**
	 * Yields null while sessionInfo has no value yet, which is the case when it is unobserved or
	 * the subscription is not loaded.
	 */
	fun getTrackingSubscriberLabel() =
		when(sessionInfo.value){
			is SessionInfo.OrSessionInfo -> {
				"F.A.Z. Digitalpaket: Bis 5 Lizenzen"
			}
			is SessionInfo.AndSessionInfo -> {
				"F.A.Z. Digitalpaket:  5-9 Lizenzen"
			}
			else -> {
				null
			}
		}


	enum class Tab {
		INCREASE_DEVICES,
		UNREGISTER_DEVICES,
	}

	private val _selectedTab = MutableLiveData(Tab.INCREASE_DEVICES)
	val selectedTab: LiveData<Tab> = _selectedTab

	fun selectTab(tab: Tab){
		// setValue must be called on the main thread.
		_selectedTab.value = tab
	}
}
