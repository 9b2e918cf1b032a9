// Stand-in for the ad SDK's mediation manager of one ad: it tells the shown ad's eCPM record.
package com.bytedance.sdk.openadsdk.mediation.manager;

import java.util.function.Supplier;

public final class MediationBaseManager {
    private final Supplier<MediationAdEcpmInfo> shown;

    public MediationBaseManager(Supplier<MediationAdEcpmInfo> shown) {
        this.shown = shown;
    }

    /** The eCPM record of the shown ad, or null before it is shown. */
    public MediationAdEcpmInfo getShowEcpm() {
        return shown.get();
    }
}
