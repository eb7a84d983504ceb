// Stand-in for ARCore's ArCoreApk (com.google.ar:core is not served here): a device on which
// ARCore is supported and installed.
package com.google.ar.core;

import android.app.Activity;
import android.content.Context;

public class ArCoreApk {
	public enum Availability { SUPPORTED_INSTALLED, SUPPORTED_NOT_INSTALLED, UNSUPPORTED_DEVICE_NOT_CAPABLE }
	public enum InstallStatus { INSTALLED, INSTALL_REQUESTED }
	public enum InstallBehavior { REQUIRED, OPTIONAL }
	public enum UserMessageType { APPLICATION, FEATURE, USER_ALREADY_INFORMED }

	private static final ArCoreApk sInstance = new ArCoreApk();

	public static ArCoreApk getInstance() { return sInstance; }

	public Availability checkAvailability(Context context) { return Availability.SUPPORTED_INSTALLED; }

	public InstallStatus requestInstall(Activity activity, boolean userRequestedInstall,
			InstallBehavior behavior, UserMessageType messageType) {
		return InstallStatus.INSTALLED;
	}
}
