// Stand-in for OneSignal (a push service): a device id made once per process, and a no-op clear.
package com.onesignal;

import java.util.UUID;

public class OneSignal {
    private static final String DEVICE_ID = UUID.randomUUID().toString();

    public interface IdsAvailableHandler {
        void idsAvailable(String userId, String registrationId);
    }

    /** Calls back at once: the ids are known from the start here. */
    public static void idsAvailable(IdsAvailableHandler handler) {
        handler.idsAvailable(DEVICE_ID, "registration-" + DEVICE_ID);
    }

    public static void clearOneSignalNotifications() {
    }
}
