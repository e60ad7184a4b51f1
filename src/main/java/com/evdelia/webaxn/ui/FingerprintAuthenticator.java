/*
 * Runs a fingerprint scan through FingerprintManager and mirrors its progress in an icon and a
 * status line. startListening begins a scan with a fresh CancellationSignal, the system then calls
 * back the on* methods, and stopListening cancels the scan. Error and help messages show for 1600
 * ms before the hint returns. Success or a final error is passed to the FingerprintCallback after
 * a short delay, so the user sees the result first.
 */
package com.evdelia.webaxn.ui;

import android.hardware.fingerprint.FingerprintManager;
import android.os.CancellationSignal;
import android.widget.ImageView;
import android.widget.TextView;

import com.widgeconsumer.R;

public class FingerprintAuthenticator extends FingerprintManager.AuthenticationCallback {

	private final FingerprintManager fingerprintManager;
	private final ImageView iconView;
	private final TextView statusView;
	private final FingerprintCallback callback;
	private CancellationSignal cancellationSignal;

	private boolean cancelled;

	/**
	 * Posted on statusView, this restores the idle hint text, its color and the plain fingerprint
	 * icon.
	 */
	private Runnable resetHintRunnable = new Runnable() {
		@Override
		public void run() {
			statusView.setTextColor(statusView.getResources()
					.getColor(R.color.hint_color, null));
			statusView.setText(statusView.getResources().getString(
					R.string.fingerprint_hint));

			iconView.setImageResource(R.drawable.ic_fp_40px);
		}
	};

	FingerprintAuthenticator(FingerprintManager fingerprintManager,
			ImageView iconView, TextView statusView, FingerprintCallback callback) {
		this.fingerprintManager = fingerprintManager;
		this.iconView = iconView;
		this.statusView = statusView;
		this.callback = callback;
	}

	private void showErrorMessage(CharSequence msg) {
		iconView.setImageResource(R.drawable.ic_fingerprint_error);
		statusView.setText(msg);
		statusView.setTextColor(statusView.getResources().getColor(
				R.color.warning_color, null));
		// Removing the pending reset first restarts the 1600 ms timer. A quick second message
		// therefore stays visible for its full time instead of being cleared by the earlier post.
		statusView.removeCallbacks(resetHintRunnable);
		statusView.postDelayed(resetHintRunnable, 1600);
	}

	public void startListening(FingerprintManager.CryptoObject cryptoObject) {
		// Without hardware or enrolled fingerprints, no scan starts and no callback ever fires.
		if (!isFingerprintAvailable()) {
			return;
		}

		// A cancelled CancellationSignal stays cancelled, so each scan needs a new one. cancelled
		// is reset so that errors from this scan are shown.
		cancellationSignal = new CancellationSignal();
		cancelled = false;
		fingerprintManager.authenticate(cryptoObject, cancellationSignal, 0,
				this, null);

		iconView.setImageResource(R.drawable.ic_fp_40px);
	}

	public boolean isFingerprintAvailable() {
		return fingerprintManager.isHardwareDetected()
		// No point in continuing if device doesn't have
		// fingerprint scanner
				&& fingerprintManager.hasEnrolledFingerprints();
	}

	public void stopListening() {
		if (cancellationSignal != null) {
			// The flag is set before cancel, so onAuthenticationError ignores the cancellation
			// error that follows.
			cancelled = true;
			cancellationSignal.cancel();
			cancellationSignal = null;
		}
	}

	/**
	 * @param errMsgId
	 *            An integer identifying the error message
	 * @param errString
	 *            A human-readable error string that can be shown in UI
	 */
	@Override
	public void onAuthenticationError(int errMsgId, CharSequence errString) {
		// Only display error if it's not a user canceled error
		if (!cancelled
				&& errMsgId != FingerprintManager.FINGERPRINT_ERROR_CANCELED) {

			showErrorMessage(errString);
			// The failure callback fires once, 1600 ms later, after the message has been seen.
			iconView.postDelayed(new Runnable() {
				@Override
				public void run() {
					callback.onFingerprintFailure();
				}
			}, 1600);
		}
	}

	/**
	 * @param helpMsgId
	 *            An integer identifying the error message
	 * @param helpString
	 *            A human-readable string that can be shown in UI
	 */
	@Override
	public void onAuthenticationHelp(int helpMsgId, CharSequence helpString) {
		showErrorMessage(helpString);
	}

	/**
	 * When the fingerprint was read but not recognized
	 */
	@Override
	public void onAuthenticationFailed() {
		showErrorMessage(iconView.getResources().getString(
				R.string.fingerprint_not_recognized));
	}

	/**
	 * When fingerprint authentication succeeded
	 * 
	 * @param result
	 */
	@Override
	public void onAuthenticationSucceeded(
			FingerprintManager.AuthenticationResult result) {
		// Dropping any pending reset keeps an earlier error's timer from overwriting the success
		// message.
		statusView.removeCallbacks(resetHintRunnable);

		iconView.setImageResource(R.drawable.ic_fingerprint_success);
		statusView.setTextColor(statusView.getResources().getColor(
				R.color.success_color, null));
		statusView.setText(statusView.getResources().getString(
				R.string.fingerprint_success));

		// The 1300 ms delay lets the success state show before the callback runs.
		iconView.postDelayed(new Runnable() {
			@Override
			public void run() {
				callback.onFingerprintSuccess();
			}
		}, 1300);
	}

	public interface FingerprintCallback {
		void onFingerprintSuccess();
		void onFingerprintFailure();
	}
}
