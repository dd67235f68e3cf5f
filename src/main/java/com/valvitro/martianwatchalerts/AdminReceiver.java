package com.valvitro.martianwatchalerts;

import android.app.admin.DeviceAdminReceiver;

/**
 * Device administrator with the force-lock policy (res/xml/device_admin.xml), which
 * LockMeNowActivity needs to lock the screen.
 */
public class AdminReceiver extends DeviceAdminReceiver {
}
