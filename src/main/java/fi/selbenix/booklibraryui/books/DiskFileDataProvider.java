/*
 * Resolves a path against the root directory and returns the file's whole contents, logging read
 * errors and answering null as the FileDataProvider contract allows.
 */
package fi.selbenix.booklibraryui.books;

import androidx.annotation.Nullable;

import fi.selbenix.common.Log;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

/**
 * Reads the files as they lie on disk under the root directory.
 */
class DiskFileDataProvider implements FileDataProvider {
    private final File mRoot;

    public DiskFileDataProvider(File root) {
        mRoot = root;
    }

    @Nullable
    @Override
    public byte[] dataForFile(String relativePath) {
        File file = new File(mRoot, relativePath);
        // Missing paths and directories both give null.
        if (!file.isFile()) {
            return null;
        }
        try {
            return Files.readAllBytes(file.toPath());
        } catch (IOException e) {
            Log.error(e);
            return null;
        }
    }
}
