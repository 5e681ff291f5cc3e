// Stands in for the old Box Android library v1 (com.box.androidlib), which no registry serves.
// Written from the calls of model/BoxWrapper: upload returns a Utils.Cancelable.
package com.box.androidlib;

public final class Utils {

	/** Stops a running upload; its listener is then not called back. */
	public interface Cancelable {
		void cancel();
	}
}
