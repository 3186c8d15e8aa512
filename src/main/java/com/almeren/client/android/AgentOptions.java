package com.almeren.client.android;

public class AgentOptions {

	/**
	 * Declaration order fixes each constant's ordinal.
	 */
	public enum LocationMode {
		DEFAULT, CONSERVATIVE, PRECISE, PASSIVE
	}

	/**
	 * Specify whether your Users are Male, Female or of unspecified
	 * <code>Gender</code>
	 */
	public enum Gender {
		UNSPECIFIED, MALE, FEMALE
	}
	
}
