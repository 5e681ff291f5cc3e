/*
 * Runs the shared FileManager activity unchanged, only forwarding onCreate to it.
 */
package com.caltelix.fm;

import android.os.Bundle;

import com.draravel.fm.FileManager;

public class MyFileManager extends FileManager {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
}
