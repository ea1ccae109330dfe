package com.evdazo.android.mcllauncher;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.evdazo.android.cloud.CloudUtils;
import com.evdazo.android.common.util.NamedVariableProvider;

/**
 * The launcher desktop's service for the remote screen server: it checks a viewer's PIN against the
 * PIN of the current remote screen session, a user name against the logged operator, and gives the
 * account code.
 */
public class AppDesktopService extends Service {

	private final IAppDesktop.Stub binder = new IAppDesktop.Stub() {
		@Override
		public boolean isValid(String pin) {
			final String password = RemoteScreenControlService.getRemoteScreenPassword();
			// Without a session password every PIN is rejected, null included. Calling equals on
			// the password means a null PIN cannot throw.
			return password != null && password.equals(pin);
		}

		@Override
		public boolean isUsernameValid(String username) {
			// With no operator logged in, no name matches, and a null name is always rejected.
			return NamedVariableProvider.isLogged() && username != null
					&& username.equals(NamedVariableProvider.getInstance().getOperatorVariableValue("USR_ID"));
		}

		@Override
		public String getAccountCode() {
			return CloudUtils.getCurrentAccountCode();
		}
	};

	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}
}
