package com.evdazo.android.mcllauncher;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.evdazo.android.cloud.CloudUtils;
import com.evdazo.android.mcllauncher.configure.ConfigurationAsyncTask;
import com.evdazo.android.mcllauncher.configure.model.ConfigurationPayload;
import com.evdazo.android.mcllauncher.configure.model.ConfigurationProgressModel;
import com.evdazo.android.mcllauncher.databinding.FragmentPairingBinding;
import com.evdazo.android.mcllauncher.pairing.Pin48CheckThreadFromProgressDialog;
import com.evdazo.android.mcllauncher.pairing.PinCheckAsyncTask;

import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Map;

/**
 * Pairs the device with an account. The screen shows a PIN and polls the staging server until an
 * administrator enters it in the management console; with the account code, "Manual pairing" asks
 * the account itself to accept the device and its PIN. The account domain is an advanced setting.
 */
public class PairingActivity extends AppLauncherActivityWithMenu {

	private FragmentPairingBinding binding;
	private String pin;
	private PinCheckAsyncTask pinCheck;
	private Pin48CheckThreadFromProgressDialog pin48;
	private final Handler handler = new Handler(Looper.getMainLooper());

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		binding = FragmentPairingBinding.inflate(getLayoutInflater());
		setContentView(binding.getRoot());
		setupLayout(binding.getRoot(), null, binding.title, getString(R.string.pairing_title));

		SecureRandom random = new SecureRandom();
		// Two zero-padded groups drawn independently, e.g. 42 and 7315 give "0042 7315". The space
		// is stripped before the PIN is sent.
		pin = String.format("%04d %04d", random.nextInt(10000), random.nextInt(10000));
		binding.pinCodeText.setText(pin);

		binding.showAdvancedLink.setOnClickListener(v -> showAdvanced(true));
		binding.hideAdvancedLink.setOnClickListener(v -> showAdvanced(false));
		binding.manualPairing.setOnClickListener(v -> startManualPairing());
		binding.cancelButton.setOnClickListener(v -> finish());

		// The polling lasts until the end, so it does not hold up the other tasks' serial queue.
		pinCheck = new PinCheckAsyncTask(this);
		pinCheck.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, pin);
	}

	private void showAdvanced(boolean show) {
		binding.accountDomainContainer.setVisibility(show ? View.VISIBLE : View.GONE);
		binding.showAdvancedLink.setVisibility(show ? View.GONE : View.VISIBLE);
		binding.hideAdvancedLink.setVisibility(show ? View.VISIBLE : View.GONE);
	}

	/**
	 * @return the account domain typed in the advanced settings, "" when none
	 */
	public String getAccountDomain() {
		return binding.accountDomain.getText().toString().trim();
	}

	/**
	 * Polls the server for the account's acceptance while a progress dialog shows, then applies
	 * the configuration it answers with.
	 */
	private void startManualPairing() {
		String accountCode = binding.accountCode.getText().toString().trim();
		if (accountCode.isEmpty()) {
			postTemporaryErrorMessage(getString(R.string.pairing_account_required));
			return;
		}
		// Kept in pin48 before it starts so that onDestroy can cancel it too.
		final Pin48CheckThreadFromProgressDialog thread = new Pin48CheckThreadFromProgressDialog(this, accountCode, pin, getAccountDomain(), null);
		final ProgressDialog dialog = new ProgressDialog(this);
		dialog.setMessage(getString(R.string.pairing_waiting, accountCode));
		// Not cancelable, so Back cannot hide the dialog while the thread keeps polling. Only the
		// negative button stops it.
		dialog.setCancelable(false);
		dialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.pairing_cancel), (d, which) -> thread.cancel());
		dialog.show();
		pin48 = thread;
		thread.start();
		// Polls the thread every 500 ms on the main looper, since the dialog and the task must be
		// handled on the UI thread. The callback reposts itself until the thread ends, and
		// onDestroy removes it.
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				if (thread.IS_RUNNING.get()) {
					handler.postDelayed(this, 500);
					return;
				}
				dialog.dismiss();
				// When the thread was cancelled or got no configuration, only the dialog closes.
				if (thread.CONFIG_PRESENT.get()) {
					String configuration = new String(thread.getConfigBytes(), StandardCharsets.UTF_8);
					// The activity serves as both the result screen and the context.
					new ConfigurationAsyncTask(PairingActivity.this, PairingActivity.this)
							.execute(new ConfigurationProgressModel(new ConfigurationPayload(configuration)));
				}
			}
		}, 500);
	}

	/**
	 * Shows an error that may go away, or hides it with null; called from any thread.
	 */
	public void postTemporaryErrorMessage(final String message) {
		runOnUiThread(() -> {
			binding.errorMessage.setText(message);
			// A null message hides the view.
			binding.errorMessage.setVisibility(message == null ? View.GONE : View.VISIBLE);
		});
	}

	/**
	 * Shows the end of the pairing: its error, or the account the device is paired with.
	 */
	public void displayPinCheckResults(Map<String, String> checkResults) {
		String error = checkResults.get("errorMessage");
		postTemporaryErrorMessage(error);
		// No error means the configuration completed, so the PIN polling stops.
		if (error == null) {
			pinCheck.cancel(true);
			binding.infoText.setText(getString(R.string.pairing_complete, CloudUtils.getCurrentAccountCode()));
		}
	}

	@Override
	protected void onDestroy() {
		// Stops the background work so it no longer reaches this activity's views.
		pinCheck.cancel(true);
		if (pin48 != null) {
			pin48.cancel();
		}
		// The null token removes every pending callback, including the self-reposting poll.
		handler.removeCallbacksAndMessages(null);
		super.onDestroy();
	}
}
