package com.m2.motusdk;

/**
 * The old settings object of {@link M2SDK#setConfig(M2Config)}, kept for games that still pass
 * one; the settings now travel as the JSON string of {@link M2SDK#setConfig(String)}.
 */
@Deprecated
public class M2Config {
}
