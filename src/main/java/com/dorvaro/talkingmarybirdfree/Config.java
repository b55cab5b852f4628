/*
 * Fixed settings that other code reads: the analytics key, the two ad unit identifiers, and the
 * base name of the raw video.
 */
package com.dorvaro.talkingmarybirdfree;

public class Config {
	public static final String FLURRY_ID = "YOUR_FLURRY_ID";
	public static final String MEDIATION_BANNERID = "YOUR_MEDIATION_BANNERID";
	public static final String MEDIATION_ID = "YOUR_MEDIATION_ID";
	// The bird video in res/raw
	public static final String VIDEO_NAME = "bird";
}
