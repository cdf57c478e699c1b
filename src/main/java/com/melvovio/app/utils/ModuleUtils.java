/*
 * Answers module questions by asking FeatureUtils about features.
 */
package com.melvovio.app.utils;

/** The modules (launchers) of an event. */
public final class ModuleUtils {

    private ModuleUtils() {
    }

    public static boolean hasModule(String eventId, String moduleType) {
        // hasFeature takes the module type first and the event id second, the opposite of this
        // method's order.
        return FeatureUtils.hasFeature(moduleType, eventId);
    }
}
