/*
 * Extends the base user-issues model builder with App Center error reporting: a model whose
 * mUserIssuesProcessed is null triggers a synthetic error tagged with the device UDID, and any
 * throwable from building is reported and then rethrown.
 */
package com.obnomex.app.policies

import com.obnomex.p4p.core.App
import com.obnomex.p4p.policies.userissues.UserIssuesModel
import com.obnomex.p4p.policies.userissues.UserIssuesModelBuilder
import com.microsoft.appcenter.crashes.Crashes

class FAZUserIssuesModelBuilder : UserIssuesModelBuilder() {

    private fun trackNotProcessedIssues(){
        // The UDID lookup sits inside this try, so its failure cannot break build.
        try {
            val properties = mutableMapOf<String, String>()
            properties["UDID"] = App.get().getUDID()
            val exception = Exception("User issues not processed!")
            Crashes.trackError(exception, properties, null)
        }catch (e: Throwable){
            // reporting is best-effort; failures are ignored
        }
    }

    override fun build(): UserIssuesModel {
        try{
            val model = super.build()
            if (model.mUserIssuesProcessed == null){
                trackNotProcessedIssues()
            }
            return model
        }catch (e: Throwable){
            Crashes.trackError(e)
            // Rethrowing keeps the caller's failure path unchanged after reporting.
            throw e
        }
    }
}
