/*
 * Settings screen loaded from R.xml.preferences that keeps two coupled checkboxes in step: UseSAF,
 * which is wired up on API 21 and above, and RootSupport. Checking UseSAF clears stored SAF
 * permissions and starts the system folder picker, and onActivityResult then either persists the
 * grant or unchecks the option. Checking RootSupport tests su and unchecks it on failure. After
 * each change, the Root preference is disabled while SAF is on, and RootSupport is disabled while
 * SAF is on or no su binary is found.
 */
package de.fentelix.android.webdrive;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;

import de.fentelix.android.webdrive.root.ShellUtil;
import de.fentelix.android.webdrive.saf.SafUtil;

public class Preferences extends PreferenceActivity {
	/**
	 * Identifies the folder picker's result in onActivityResult.
	 */
	private static final int REQUEST_CODE = 42;

	/**
	 * Returning from SAF folder picker.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode,
			Intent resultData) {

		// Handle the result from SAF folder picker
		if (requestCode == REQUEST_CODE) {
			CustomCheckBoxPreference safCheckBoxPref = (CustomCheckBoxPreference) findPreference("UseSAF");
			switch (resultCode) {
			case Activity.RESULT_OK:
				// Persists the permission for the folder returned in the picker's result data.
				SafUtil.persistPermissions(getApplicationContext(), resultData);
				break;
			default:
				// A cancel or any other result unchecks UseSAF both on screen and in storage, so
				// the two stay in agreement.
				safCheckBoxPref.setChecked(false);
				safCheckBoxPref.persistBoolean(false);
				break;
			}

			updateFilesystemRootPreference();
			updateRootSupportPreference();
		}
	}

	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.preferences);

		// The OPEN_DOCUMENT_TREE action exists from API 21, so the SAF click handling is set up
		// only there.
		if (Build.VERSION.SDK_INT >= 21) {
			// Check if SAF is checked to enable/disable root folder widget.
			final CustomCheckBoxPreference safCheckBoxPref = (CustomCheckBoxPreference) findPreference("UseSAF");
			updateFilesystemRootPreference();

			// Request access via SAF...
			safCheckBoxPref
					.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
						public boolean onPreferenceClick(Preference preference) {
							CheckBoxPreference safCheckBoxPref = (CheckBoxPreference) findPreference("UseSAF");
							// By the time this listener runs, the checkbox has already toggled, so
							// this branch runs when the user turns SAF on; turning it off only
							// refreshes the dependent preferences.
							if (safCheckBoxPref.isChecked()) {
								// Remove granted persistent permissions (if
								// present)...
								SafUtil.deletePermissions(getApplicationContext());

								// Any earlier grant has been removed just before a new folder is
								// requested.
								Intent safIntent = new Intent(
										"android.intent.action.OPEN_DOCUMENT_TREE");
								startActivityForResult(safIntent, REQUEST_CODE);
							}
							// This runs before the picker returns, so the Root preference is
							// disabled right away; onActivityResult refreshes again once the
							// outcome is known.
							updateFilesystemRootPreference();
							updateRootSupportPreference();
							return true;
						}
					});
		}

		final CustomCheckBoxPreference rootCheckBoxPref = (CustomCheckBoxPreference) findPreference("RootSupport");
		rootCheckBoxPref
				.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
					public boolean onPreferenceClick(Preference preference) {
						// Root access is checked by running "echo 1" through su. Any output other
						// than "1", or an exception, unchecks the option.
						if (rootCheckBoxPref.isChecked()) {
							ShellUtil shellUtil = new ShellUtil();
							try {
								String res = shellUtil.execShellToString(
										new String[] { "echo 1" }, true);
								if (!res.trim().equals("1")) {
									rootCheckBoxPref.setChecked(false);
									rootCheckBoxPref.persistBoolean(false);
								}
							} catch (Exception e) {
								e.printStackTrace();
								rootCheckBoxPref.setChecked(false);
								rootCheckBoxPref.persistBoolean(false);
							}
						}
						return true;
					}
				});

		updateRootSupportPreference();
	}

	private void updateFilesystemRootPreference() {
		CheckBoxPreference safCheckBoxPref = (CheckBoxPreference) findPreference("UseSAF");
		// The Root folder setting can be edited only while SAF is off.
		findPreference("Root").setEnabled(!safCheckBoxPref.isChecked());
	}

	private void updateRootSupportPreference() {
		CheckBoxPreference safCheckBoxPref = (CheckBoxPreference) findPreference("UseSAF");
		// A missing UseSAF preference counts as SAF being off.
		findPreference("RootSupport").setEnabled(
				safCheckBoxPref == null || (!safCheckBoxPref.isChecked()));

		ShellUtil shellUtil = new ShellUtil();
		// This check runs after the SAF rule, so a missing su binary disables RootSupport whatever
		// the SAF state.
		if (!shellUtil.isCommandAvailable(ShellUtil.SU_BIN)) {
			findPreference("RootSupport").setEnabled(false);
		}
	}
}
