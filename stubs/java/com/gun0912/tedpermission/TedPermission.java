// Stand-in for TedPermission: check() asks Android whether each permission is held and tells the listener; it shows no dialog.
package com.gun0912.tedpermission;

import android.content.Context;
import android.content.pm.PackageManager;

import java.util.ArrayList;

/**
 * Unlike TedPermission, check() never asks the user for a missing permission, and the message and
 * button setters ignore their arguments.
 */
public class TedPermission {
	private final Context context;
	private PermissionListener listener;
	private String[] permissions = new String[0];

	public TedPermission(Context context) {
		this.context = context;
	}

	public TedPermission setPermissionListener(PermissionListener listener) {
		this.listener = listener;
		return this;
	}

	public TedPermission setRationaleMessage(String rationaleMessage) {
		return this;
	}

	public TedPermission setDeniedMessage(String deniedMessage) {
		return this;
	}

	public TedPermission setGotoSettingButtonText(String gotoSettingButtonText) {
		return this;
	}

	public TedPermission setPermissions(String... permissions) {
		this.permissions = permissions;
		return this;
	}

	public void check() {
		ArrayList<String> denied = new ArrayList<String>();
		for (String permission : permissions) {
			if (context.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED)
				denied.add(permission);
		}
		if (listener == null)
			return;
		if (denied.isEmpty())
			listener.onPermissionGranted();
		else
			listener.onPermissionDenied(denied);
	}
}
