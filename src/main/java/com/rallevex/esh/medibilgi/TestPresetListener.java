package com.rallevex.esh.medibilgi;

/**
 * Receives the preset chosen in {@link TestPresetsFragment}.
 */
public interface TestPresetListener {

	void onPresetSelected(TestIdentity presetIdentity);
}
