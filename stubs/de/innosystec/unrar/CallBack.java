// Stands in for de.innosystec.unrar.CallBack of the patched java-unrar the project was written against (no registry
// serves it): told the number of bytes extracted since the last call.
package de.innosystec.unrar;

public interface CallBack {
	void callBack(int size);
}
