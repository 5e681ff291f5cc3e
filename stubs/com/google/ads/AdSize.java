// Stand-in for com.google.ads.AdSize of the legacy AdMob SDK, which no registry serves.
// Written from the project's calls (FMHelp, SDAnalysis); only the constant they use.
package com.google.ads;

public final class AdSize {
	public static final AdSize BANNER = new AdSize();

	private AdSize() {
	}
}
