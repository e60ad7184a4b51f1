/*
 * A DialogFragment that asks for a fingerprint and reports the outcome to AuthManager. onAttach
 * keeps the host activity. onCreateView inflates the layout and builds the
 * FingerprintAuthenticator with this dialog as its callback. onResume and onPause start and stop
 * scanning, but onResume starts it only in the FINGERPRINT state. updateViews uses state to decide
 * which of two panels shows. Success notifies success, a scan failure or the secondary button
 * notifies failure, and the cancel button just dismisses.
 */
package com.evdelia.webaxn.ui;

import android.app.Activity;
import android.app.DialogFragment;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.evdelia.webaxn.utils.AuthManager;
import com.widgeconsumer.R;

public class FingerprintDialog extends DialogFragment implements FingerprintAuthenticator.FingerprintCallback {
	private View fingerprintContainer;
	private View backupContainer;
	private FingerprintAuthenticator authenticator;
	private DialogState state = DialogState.FINGERPRINT;
	private WebAxnActivity activity;
	private FingerprintManager.CryptoObject cryptoObject;
	private Button cancelButton;
	private Button secondaryButton;
	private CheckBox useFingerprintCheckBox;
	private TextView newFingerprintDescription;
	private TextView enrollPrompt;

	private void switchToPassword() {
		state = DialogState.PASSWORD;
		updateViews();
		// Scanning stops after the switch, so no further result arrives while the password panel
		// shows.
		authenticator.stopListening();
	}

	/**
	 * Reads view fields that onCreateView assigns, so it works only after that. setState alone
	 * does not refresh the panels.
	 */
	private void updateViews() {
		switch (state) {
			case FINGERPRINT:

				cancelButton.setText(R.string.cancel);
				secondaryButton.setText(R.string.use_password);

				fingerprintContainer.setVisibility(View.VISIBLE);
				backupContainer.setVisibility(View.GONE);
				break;

			// Both states share the backup panel and the OK label. The enrolled state also swaps
			// the enroll prompt for the new-fingerprint text and checkbox.
			case NEW_FINGERPRINT_ENROLLED:
			case PASSWORD:

				cancelButton.setText(R.string.cancel);
				secondaryButton.setText(R.string.ok);

				fingerprintContainer.setVisibility(View.GONE);
				backupContainer.setVisibility(View.VISIBLE);

				if (state == DialogState.NEW_FINGERPRINT_ENROLLED) {
					enrollPrompt.setVisibility(View.GONE);
					newFingerprintDescription.setVisibility(View.VISIBLE);
					useFingerprintCheckBox.setVisibility(View.VISIBLE);
				}
				break;
		}
	}

	@Override
	public void onFingerprintSuccess() {
			// Dismisses the dialog first, then notifies AuthManager.
			dismiss();
		AuthManager.getInstance(activity).notifySuccess();
	}

	public void setCryptoObject(FingerprintManager.CryptoObject cryptoObject) {
		this.cryptoObject = cryptoObject;
	}

	/**
	 * Takes effect at the next onCreateView or onResume, because views are not refreshed here.
	 */
	public void setState(DialogState state) {
		this.state = state;
	}

	@Override
	public void onFingerprintFailure() {
		switchToPassword();
		dismiss();
		AuthManager.getInstance(activity).notifyFailure();
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// The cast throws ClassCastException if the host is not a WebAxnActivity.
		this.activity = (WebAxnActivity)activity;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Keeping the instance across configuration changes preserves state and cryptoObject.
		// Views and the authenticator are still rebuilt in onCreateView.
		setRetainInstance(true);
		setStyle(DialogFragment.STYLE_NORMAL, android.R.style.Theme_Material_Light_Dialog);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		getDialog().setTitle(getString(R.string.sign_in));
		View v = inflater.inflate(R.layout.fingerprint_dialog_container, container, false);
		cancelButton = (Button) v.findViewById(R.id.cancel_button);
		cancelButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});
		secondaryButton = (Button) v.findViewById(R.id.second_dialog_button);
		secondaryButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Reports failure whichever label the button shows, so both "use password" and OK
				// count as failure.
				AuthManager.getInstance(activity).notifyFailure();
				dismiss();
			}
		});

		fingerprintContainer = v.findViewById(R.id.fingerprint_container);
		backupContainer = v.findViewById(R.id.backup_container);

		useFingerprintCheckBox = (CheckBox) v.findViewById(R.id.use_fingerprint_in_future_check);
		newFingerprintDescription = (TextView) v.findViewById(R.id.new_fingerprint_enrolled_description);
		enrollPrompt = (TextView) v.findViewById(R.id.enroll_prompt);

		authenticator = new FingerprintAuthenticator(activity.getSystemService(FingerprintManager.class),
			(ImageView) v.findViewById(R.id.fingerprint_icon), (TextView) v.findViewById(R.id.fingerprint_status), this);

		updateViews();

		return v;
	}

	@Override
	public void onPause() {
		super.onPause();
		authenticator.stopListening();
	}

	@Override
	public void onResume() {
		super.onResume();

		if (state == DialogState.FINGERPRINT) {
			// setCryptoObject must have been called before the dialog resumes for its object to be
			// used in this scan.
			authenticator.startListening(cryptoObject);
		}
	}

	public enum DialogState {
		FINGERPRINT,
		NEW_FINGERPRINT_ENROLLED,
		PASSWORD
	}
}
