// Stand-in for jcifs.smb.SmbConstantsExt, a per-server extended-security switch from a patched
// jcifs that no registry serves. Written from the project's calls (core/FileHelper).
// jcifs 1.3.17 reads its extended-security flag once, when SmbConstants loads
// (SmbConstants.USE_EXTSEC is static final), and has no public way to change it afterwards,
// so a per-server toggle cannot be done here: this call does nothing.
package jcifs.smb;

public class SmbConstantsExt {

	public static void changeExtSecurity(String server) {
	}
}
