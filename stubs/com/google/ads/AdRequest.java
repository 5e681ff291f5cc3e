// Stand-in for com.google.ads.AdRequest of the legacy AdMob SDK, which no registry serves.
// Written from the project's calls (FMHelp, SDAnalysis); it carries nothing.
package com.google.ads;

public class AdRequest {
}
