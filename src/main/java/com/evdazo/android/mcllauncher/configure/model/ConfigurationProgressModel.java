package com.evdazo.android.mcllauncher.configure.model;

/**
 * One configuration to apply, as the progress of its application shows it.
 */
public class ConfigurationProgressModel {
	private final ConfigurationPayload payload;

	public ConfigurationProgressModel(ConfigurationPayload payload) {
		this.payload = payload;
	}

	public ConfigurationPayload getPayload() {
		return payload;
	}
}
