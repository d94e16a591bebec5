/*
 * Stand-in for Google Mobile Ads (play-services-ads) API that the served version 19.0.1 lacks.
 * No ad service is reached and no ad is ever served: every load ends in AdListener.onAdFailedToLoad(LoadAdError)
 * with the no-fill code.
 */
package com.google.android.gms.ads.admanager;

import android.os.Bundle;

import com.google.android.gms.ads.mediation.MediationExtrasReceiver;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** An Ad Manager ad request: network extras and custom targeting. */
public final class AdManagerAdRequest {
    /**
     * Unlike the library's AdManagerAdRequest, which extends AdRequest, this class stands alone
     * and keeps only network extras and custom targeting.
     */
    private final Map<Class<?>, Bundle> networkExtras;
    private final Map<String, List<String>> customTargeting;

    private AdManagerAdRequest(Builder builder) {
        networkExtras = Collections.unmodifiableMap(new HashMap<>(builder.networkExtras));
        customTargeting = Collections.unmodifiableMap(new LinkedHashMap<>(builder.customTargeting));
    }

    public static final class Builder {
        private final Map<Class<?>, Bundle> networkExtras = new HashMap<>();
        private final Map<String, List<String>> customTargeting = new LinkedHashMap<>();

        public Builder() {
        }

        public Builder addNetworkExtrasBundle(Class<? extends MediationExtrasReceiver> adapterClass, Bundle networkExtras) {
            this.networkExtras.put(adapterClass, networkExtras);
            return this;
        }

        /** The values are copied, so the caller may reuse its list. */
        public Builder addCustomTargeting(String key, List<String> values) {
            customTargeting.put(key, values == null ? new ArrayList<>() : new ArrayList<>(values));
            return this;
        }

        public AdManagerAdRequest build() {
            return new AdManagerAdRequest(this);
        }
    }
}
