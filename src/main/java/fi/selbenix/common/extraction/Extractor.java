/*
 * Unpacks an archive entry by entry: a subclass supplies a CompressedInputStream for its format,
 * extractInternal walks the entries, and a FileReceiver stores the results. The overloads taking a
 * File or a directory end in the receiver overload, which brackets the walk with Listener start
 * and completion calls. A directory entry goes to foundDirectory; an extracted file entry goes to
 * beginReceivingFile, then takeEphemeralFileData per chunk, then endReceivingFile, and any false
 * return ends the extraction. FileSystemFileReceiver writes each file to a temp file beside its
 * target under a base directory and renames it into place once complete.
 */
package fi.selbenix.common.extraction;



import fi.selbenix.common.Assertions;
import fi.selbenix.common.Log;


import java.io.BufferedOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.commons.io.IOUtils;

public abstract class Extractor {
    /**
     * Size of both the read chunk and the output buffer: a 20000-byte entry is read in chunks of
     * at most 8192 bytes, for example 8192, 8192 and 3616.
     */
    private static final int BUFFER_MAX = 8192;
    /**
     * Optional; while null no events are sent and every file entry is extracted.
     */
    private Extractor.Listener mListener;

    public Extractor() {
        super();
    }

    /**
     * A missing or unreadable archive fails before any Listener call; otherwise the opened stream
     * is handed on to the stream overload.
     */
    public boolean extract(File archiveFile, File destinationDir) {
        FileInputStream stream;
        try {
            stream = new FileInputStream(archiveFile);
        } catch(IOException e) {
            Log.error(e);
            return false;
        }
        return this.extract(stream, destinationDir);
    }

    public boolean extract(InputStream stream, File destinationDir) {
        return this.extract(stream, new FileSystemFileReceiver(destinationDir));
    }

    public boolean extract(InputStream stream, Extractor.FileReceiver receiver) {
        this.notifyListenerOnStart();
        boolean success = this.extractInternal(stream, receiver);
        this.notifyListenerOnComplete(this, success);
        return success;
    }

    /**
     * Returns true only when the entries run out with every receiver call succeeding; a receiver
     * false or an IOException gives false.
     */
    private boolean extractInternal(InputStream stream, Extractor.FileReceiver receiver) {
        if(!receiver.prepareReceiving()) {
            // The compressed stream is not yet created, so the raw input is closed here instead of
            // in the finally block.
            IOUtils.closeQuietly(stream);
            return false;
        }
        Extractor.CompressedInputStream compressedStream = this.getCompressedStream(stream);
        try {
            while(true) {
                Extractor.CompressedEntry entry = compressedStream.getNextEntry();
                if(entry == null) {
                    Log.verbose("no more entries in stream");
                    // Even this success path runs the finally block, so the compressed stream is
                    // closed and discardFile is called with no file open.
                    return true;
                }
                String relativePath = entry.getRelativePath();
                if(entry.isDirectory()) {
                    if(!receiver.foundDirectory(relativePath)) {
                        return false;
                    }
                    continue;
                }
                // A skipped entry's bytes are not read here and no receiver call is made for it.
                if(!this.shouldExtractFileEntry(entry)) {
                    Log.debug("Skipping file '" + entry.getRelativePath() + "'.");
                    continue;
                }
                Log.debug("Extracting file '" + entry.getRelativePath() + "'.");
                if(!receiver.beginReceivingFile(relativePath)) {
                    return false;
                }
                // One buffer per file entry, reused across its chunks, which is why the receiver
                // must consume each chunk before returning.
                byte[] buffer = new byte[BUFFER_MAX];
                int read;
                // The loop treats -1 as the end of the current entry; getNextEntry then moves on
                // to the next one.
                while((read = compressedStream.read(buffer, 0, BUFFER_MAX)) != -1) {
                    if(!receiver.takeEphemeralFileData(buffer, 0, read)) {
                        return false;
                    }
                }
                if(!receiver.endReceivingFile()) {
                    return false;
                }
                // Reported only after endReceivingFile succeeds, so a listener never hears about a
                // half-written file.
                this.notifyListenerOnExtractedFile(relativePath);
            }
        }
        catch(IOException e) {
            // Logged and turned into the false return below, after the finally block runs.
            Log.error("Extract failed: " + e.getMessage(), e);
        }
        finally {
            IOUtils.closeQuietly(compressedStream);
            // A file left open by a failed entry is closed and its temp file removed.
            receiver.discardFile();
        }
        return false;
    }

    public abstract Extractor.CompressedInputStream getCompressedStream(InputStream stream);

    private void notifyListenerOnComplete(Extractor that, boolean success) {
        if(this.mListener != null) {
            this.mListener.onComplete(that, success);
        }
    }

    private void notifyListenerOnExtractedFile(String path) {
        if(this.mListener != null) {
            this.mListener.onExtractedFile(path);
        }
    }

    private void notifyListenerOnStart() {
        if(this.mListener != null) {
            this.mListener.onStart();
        }
    }

    private boolean shouldExtractFileEntry(Extractor.CompressedEntry entry) {
        boolean ret = true;
        if(this.mListener != null) {
            ret = this.mListener.shouldExtractFile(entry.getRelativePath(), entry.getSize());
        }
        return ret;
    }

    public void setListener(Extractor.Listener listener) {
        this.mListener = listener;
    }

    /**
     * Holds at most one file in progress: the three mutable fields are set by beginReceivingFile
     * and cleared by endReceivingFile or discardFile.
     */
    public static class FileSystemFileReceiver implements Extractor.FileReceiver {
        BufferedOutputStream mFileOutputStream;
        File mTempFile;
        final File mDestinationBaseDir;
        File mDestinationFile;

        public FileSystemFileReceiver(File root) {
            super();
            this.mTempFile = null;
            this.mDestinationFile = null;
            this.mFileOutputStream = null;
            this.mDestinationBaseDir = root;
        }

        /**
         * Compares canonical paths, so ".." segments and symbolic links are resolved first; with
         * base /data/out, entry "../x" becomes /data/x and fails, and the trailing separator keeps
         * /data/outside from passing as a child.
         */
        private static boolean isInsideBaseDir(File baseDir, File file) {
            try {
                String basePath = baseDir.getCanonicalPath();
                String filePath = file.getCanonicalPath();
                String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
                return filePath.equals(basePath) || filePath.startsWith(prefix);
            }
            catch(IOException ioe) {
                Log.error("Couldn't resolve path: " + file, ioe);
                return false;
            }
        }

        @Override
        public void discardFile() {
            // With nothing open this only resets the fields, which is the case after every
            // completed file.
            IOUtils.closeQuietly(this.mFileOutputStream);
            if(this.mTempFile != null) {
                this.mTempFile.delete();
            }
            this.mTempFile = null;
            this.mDestinationFile = null;
            this.mFileOutputStream = null;
        }

        private static boolean createDirectoriesIfNeeded(File file) {
            boolean result;
            if(file.exists()) {
                result = true;
            } else if(file.mkdirs()) {
                result = true;
            } else {
                result = false;
            }
            return result;
        }

        @Override
        public boolean beginReceivingFile(String filePath) {
            Assertions.assertTrue(this.mTempFile == null);
            Assertions.assertTrue(this.mDestinationFile == null);
            Assertions.assertTrue(this.mFileOutputStream == null);
            File destinationFile = new File(this.mDestinationBaseDir, filePath);
            // A rejected path returns false before any field is set, so discardFile later has
            // nothing to remove.
            if(!FileSystemFileReceiver.isInsideBaseDir(this.mDestinationBaseDir, destinationFile)) {
                Log.error("Entry is outside of destination directory: " + filePath);
                return false;
            }
            this.mDestinationFile = destinationFile;
            File destinationDir = this.mDestinationFile.getParentFile();
            // If this fails mDestinationFile is already set, and stays set until discardFile in
            // the extractor's finally block clears it.
            if(!FileSystemFileReceiver.createDirectoriesIfNeeded(destinationDir)) {
                Log.error("Could not create directory: " + destinationDir.getAbsolutePath());
                return false;
            }
            try {
                // The temp file sits in the target's own directory, named after the target plus
                // '-' with the default .tmp suffix, so the final rename stays within one file
                // system.
                this.mTempFile = File.createTempFile(this.mDestinationFile.getName() + "-", null, destinationDir);
                FileOutputStream stream = new FileOutputStream(this.mTempFile);
                BufferedOutputStream bufStream = new BufferedOutputStream(stream, BUFFER_MAX);
                this.mFileOutputStream = bufStream;
                return true;
            }
            catch(IOException ioe) {
                Log.error("Couldn't create temp file", ioe);
                return false;
            }
        }

        @Override
        public boolean endReceivingFile() {
            Assertions.assertTrue(this.mFileOutputStream != null);
            Assertions.assertTrue(this.mDestinationFile != null);
            // Closing flushes the buffered bytes. If the close fails, the temp file is discarded.
            try {
                this.mFileOutputStream.close();
            }
            catch(IOException ioe) {
                Log.error("Couldn't write file " + this.mDestinationFile, ioe);
                this.discardFile();
                return false;
            }
            // An existing target is deleted first, as renameTo may fail when the destination
            // exists.
            this.mDestinationFile.delete();
            File fileToMove = this.mTempFile;
            File dest = this.mDestinationFile;
            // Fields are cleared before the rename so the receiver is ready for the next entry and
            // the later discardFile leaves this file alone.
            this.mTempFile = null;
            this.mDestinationFile = null;
            this.mFileOutputStream = null;
            if(fileToMove == null || fileToMove.renameTo(dest)) {
                return true;
            } else {
                Log.error("failed to rename " + fileToMove + " -> " + dest + ", exiting extractInternal");
            }
            return false;
        }

        @Override
        public boolean foundDirectory(String dirPath) {
            Assertions.assertTrue(this.mTempFile == null);
            Assertions.assertTrue(this.mDestinationFile == null);
            Assertions.assertTrue(this.mFileOutputStream == null);
            File outputFile = new File(this.mDestinationBaseDir, dirPath);
            if(!FileSystemFileReceiver.isInsideBaseDir(this.mDestinationBaseDir, outputFile)) {
                Log.error("Entry is outside of destination directory: " + dirPath);
                return false;
            }
            if(!outputFile.exists()) {
                if(!outputFile.mkdirs()) {
                    Log.error("Couldn't create destination directory for file: " + outputFile);
                    return false;
                }
            }
            return true;
        }

        @Override
        public boolean prepareReceiving() {
            // An existing directory is reused as is; files already in it are replaced only when an
            // entry with the same path is extracted.
            if(this.mDestinationBaseDir.exists()) {
                if(this.mDestinationBaseDir.isFile()) {
                    Log.error("Cannot extract to destination - path exists and is a file: " + this.mDestinationBaseDir);
                    return false;
                }
            }
            else if(!this.mDestinationBaseDir.mkdirs()) {
                Log.error("Couldn't create destination directory at " + this.mDestinationBaseDir);
                return false;
            }
            Log.debug("Extracting to " + this.mDestinationBaseDir);
            return true;
        }

        @Override
        public boolean takeEphemeralFileData(byte[] buffer, int offset, int length) {
            // Writes go into the BufferedOutputStream, so bytes may reach the temp file only when
            // the buffer fills or endReceivingFile closes the stream.
            Assertions.assertTrue(this.mFileOutputStream != null);
            try {
                this.mFileOutputStream.write(buffer, offset, length);
                return true;
            }
            catch(IOException ioe) {
                Log.error("Couldn't create write data to file", ioe);
                return false;
            }
        }
    }

    /**
     * Receiver contract driven by extractInternal: prepareReceiving once, then per entry
     * foundDirectory or the begin, take, end sequence, and discardFile once the walk stops;
     * returning false from any boolean method ends the extraction.
     */
    public interface FileReceiver {
        boolean beginReceivingFile(String filePath);

        boolean endReceivingFile();

        boolean foundDirectory(String dirPath);

        boolean prepareReceiving();

        /**
         * The buffer is reused for the next chunk, so its bytes must be written or copied before
         * returning.
         */
        boolean takeEphemeralFileData(byte[] buffer, int offset, int length);

        /**
         * Called when extraction stops: a file whose receiving did not end is closed and dropped.
         */
        default void discardFile() {
        }
    }

    public static abstract class CompressedEntry {
        public CompressedEntry() {
            super();
        }

        /**
         * Splits on the platform File.separatorChar: with '/', "docs/a/readme.txt" gives
         * "readme.txt", and a path with no separator is returned whole.
         */
        public String getFileName() {
            String path = this.getRelativePath();
            int lastSlashIndex = path.lastIndexOf(File.separatorChar);
            return lastSlashIndex == -1 ? path : path.substring(lastSlashIndex + 1);
        }

        public abstract String getRelativePath();

        public abstract long getSize();

        public abstract boolean isDirectory();
    }

    /**
     * Reads one entry at a time: getNextEntry positions on the next entry or returns null at the
     * end, and read then yields that entry's bytes.
     */
    public static abstract class CompressedInputStream implements Closeable {
        public CompressedInputStream(InputStream stream) {
            super();
        }

        @Override
        public abstract void close() throws IOException;

        public abstract Extractor.CompressedEntry getNextEntry() throws IOException;

        public abstract int read(byte[] buffer, int offset, int length) throws IOException;
    }

    public static abstract class Listener {
        public Listener() {
            super();
        }

        public void onComplete(Extractor that, boolean success) {
        }

        public void onExtractedFile(String path) {
        }

        public void onStart() {
        }

        public boolean shouldExtractFile(String path, long size) {
            return true;
        }
    }

}
