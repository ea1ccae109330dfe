package com.evdazo.android.agent;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.evdazo.android.agent.dev.databinding.InstallActivityBinding;
import com.evdazo.android.common.util.FileUtils;
import com.evdazo.android.common.util.Notifier;
import com.evdazo.android.mcllauncher.ApkInstallDirObserver;

import java.io.File;

/**
 * Asks the user to install the engine APK waiting in the APK install directory, through the
 * system installer.
 */
public class InstallReadyNotificationReceiverActivity extends Activity {

	/**
	 * @return true when an engine APK waits to be installed.
	 */
	public static boolean havePendingInstallations(Context context) {
		Notifier notifier = Notifier.NotifierHolder.getInstance();
		// The holder may have no notifier yet; then nothing counts as pending.
		return notifier != null && notifier.isEngineApkReadyToInstall();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		InstallActivityBinding binding = InstallActivityBinding.inflate(getLayoutInflater());
		setContentView(binding.getRoot());
		// The optional PROMPT extra replaces the layout's default text.
		String prompt = getIntent().getStringExtra("PROMPT");
		if (prompt != null) {
			binding.textView.setText(prompt);
		}
		binding.installButton.setOnClickListener(v -> {
			// One installer screen starts per pending engine APK, and this activity closes right
			// after.
			installPendingApks();
			finish();
		});
	}

	private void installPendingApks() {
		// listFiles gives null for a missing or unreadable directory; either way nothing is
		// installed.
		File[] files = BackgroundEngineApp.APK_INSTALL_DIR == null ? null : BackgroundEngineApp.APK_INSTALL_DIR.listFiles();
		if (files == null) {
			return;
		}
		for (File file : files) {
			if (ApkInstallDirObserver.isEngine(this, file) && ApkInstallDirObserver.needInstall(file)) {
				// The read grant lets the system installer open the file through the sharable URI.
				startActivity(new Intent(Intent.ACTION_VIEW)
						.setDataAndType(FileUtils.getSharableUri(file.getAbsolutePath()), "application/vnd.android.package-archive")
						.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION));
			}
		}
	}
}
