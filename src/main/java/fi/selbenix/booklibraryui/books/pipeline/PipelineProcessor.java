/*
 * Decrypts a downloaded book archive into a temporary tar file, then extracts that tar, all on one
 * new background thread. PipelineBuilder collects the processor, source file, expected length,
 * wait limit, receiver and listeners, and DecryptingPipe reads them straight from its fields.
 * execute runs the pipe and reports the result to the pipe listener. Only after a successful
 * decryption does it hand the tar to TarExtractor, whose TarInputStream walks the ustar headers
 * one entry at a time. The temporary file is deleted once decryption fails or extraction ends.
 */
package fi.selbenix.booklibraryui.books.pipeline;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import fi.selbenix.common.Log;
import fi.selbenix.common.extraction.Extractor;
import fi.selbenix.editions.reader.loading.DataProcessor;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;

/**
 * Runs a downloaded archive through a pipeline on a background thread: the source file is read
 * (waiting for it to grow to its expected length), decrypted by the data processor, and the tar
 * archive it holds is extracted into the output file receiver.
 */
public class PipelineProcessor {
    /**
     * Chunk size both for reading the source file and for the decryptor's input.
     */
    private static final int BUFFER_SIZE = 8192;
    private static final long POLL_MILLIS = 100;

    /**
     * A stage of the pipeline; its callbacks tell how it ended.
     */
    public abstract static class AbstractPipe {
        public enum Result { SUCCESS, ERROR }

        public interface OnPipeCallbacks {
            void onPipeSuccess(AbstractPipe pipe, Result result);

            void onPipeError(AbstractPipe pipe, Result result);
        }
    }

    /**
     * Decrypts the source file into a temporary tar file.
     */
    static class DecryptingPipe extends AbstractPipe {
        private final PipelineBuilder mBuilder;

        DecryptingPipe(PipelineBuilder builder) {
            mBuilder = builder;
        }

        /**
         * Reads exactly the expected length from the source, feeds each chunk to the data
         * processor and writes what it returns, then writes the processor's final output. Returns
         * false when the data stops growing past the wait limit or the processor returns null.
         * With an expected length of 0, only the final output is written.
         */
        boolean run(File output) throws IOException, InterruptedException {
            long expected = mBuilder.mExpectedLength;
            long read = 0;
            long lastGrowth = System.currentTimeMillis();
            byte[] buffer = new byte[BUFFER_SIZE];
            // The processor fills this with the offset and length of the valid bytes inside the
            // array it returns.
            int[] offsetAndLength = new int[2];
            try (RandomAccessFile source = new RandomAccessFile(mBuilder.mSourceFile, "r");
                 OutputStream out = new FileOutputStream(output)) {
                while (read < expected) {
                    // Never asks past the expected length, so any bytes beyond it are ignored; the
                    // cast cannot overflow because the minimum is at most 8192.
                    int count = source.read(buffer, 0, (int) Math.min(buffer.length, expected - read));
                    if (count <= 0) {
                        // The download has not written this far yet.
                        if (System.currentTimeMillis() - lastGrowth > mBuilder.mMaxDataWaitMillis) {
                            Log.error("No data for " + mBuilder.mMaxDataWaitMillis + " ms from " + mBuilder.mSourceFile);
                            return false;
                        }
                        Thread.sleep(POLL_MILLIS);
                        continue;
                    }
                    lastGrowth = System.currentTimeMillis();
                    read += count;
                    byte[] processed = mBuilder.mDataProcessor.process(buffer, 0, count, offsetAndLength);
                    if (processed == null) {
                        return false;
                    }
                    out.write(processed, offsetAndLength[0], offsetAndLength[1]);
                }
                // Called once, after all expected bytes have gone through process; a null result
                // fails the pipe just as a null chunk does.
                byte[] last = mBuilder.mDataProcessor.processFinal();
                if (last == null) {
                    return false;
                }
                out.write(last);
            }
            return true;
        }
    }

    /**
     * Reads a tar archive: 512-byte headers, each followed by its file's data padded to 512 bytes.
     */
    static class TarExtractor extends Extractor {
        @Override
        public Extractor.CompressedInputStream getCompressedStream(InputStream stream) {
            return new TarInputStream(stream);
        }
    }

    static class TarEntry extends Extractor.CompressedEntry {
        private final String mPath;
        private final long mSize;
        private final boolean mIsDirectory;

        TarEntry(String path, long size, boolean isDirectory) {
            mPath = path;
            mSize = size;
            mIsDirectory = isDirectory;
        }

        @Override
        public String getRelativePath() {
            return mPath;
        }

        @Override
        public long getSize() {
            return mSize;
        }

        @Override
        public boolean isDirectory() {
            return mIsDirectory;
        }
    }

    /**
     * Exposes a tar archive one entry at a time: getNextEntry positions the stream at an entry's
     * data, and read returns only that data.
     */
    static class TarInputStream extends Extractor.CompressedInputStream {
        private static final int BLOCK = 512;
        private final InputStream mStream;
        /**
         * The current entry's unread data bytes and the zero bytes after them up to the next
         * 512-byte boundary; getNextEntry skips both.
         */
        private long mRemaining;
        private long mPadding;

        TarInputStream(InputStream stream) {
            super(stream);
            mStream = new BufferedInputStream(stream);
        }

        @Override
        public void close() throws IOException {
            mStream.close();
        }

        @Nullable
        @Override
        public Extractor.CompressedEntry getNextEntry() throws IOException {
            // Skips whatever the caller left unread of the previous entry, so an entry may be
            // abandoned part-way.
            skipFully(mRemaining + mPadding);
            mRemaining = 0;
            mPadding = 0;
            byte[] header = new byte[BLOCK];
            while (true) {
                if (!readFully(header)) {
                    return null;
                }
                boolean empty = true;
                for (byte b : header) {
                    if (b != 0) {
                        empty = false;
                        break;
                    }
                }
                // Zero blocks end the archive.
                if (empty) {
                    return null;
                }
                // ustar header fields: the name at 0 (100 bytes), the size as octal text at 124
                // (12 bytes), the type flag at 156 and the path prefix at 345 (155 bytes). A
                // non-empty prefix is joined to the name with a slash.
                String name = text(header, 0, 100);
                String prefix = text(header, 345, 155);
                // A blank size field counts as 0; for example, 00000001274 parses as octal 1274,
                // which is 700 bytes.
                long size = Long.parseLong(text(header, 124, 12).trim().isEmpty() ? "0" : text(header, 124, 12).trim(), 8);
                char type = (char) header[156];
                String path = prefix.isEmpty() ? name : prefix + "/" + name;
                // Returns regular files (type '0' or an old-style NUL flag) and directories; a
                // path ending in a slash is also taken as a directory.
                if (type == '0' || type == 0 || type == '5') {
                    boolean isDirectory = type == '5' || path.endsWith("/");
                    mRemaining = isDirectory ? 0 : size;
                    // Pads the data to the next block. 700 bytes need 324 more, while 1024 bytes
                    // need none because the outer modulo turns 512 into 0.
                    mPadding = (BLOCK - size % BLOCK) % BLOCK;
                    return new TarEntry(path, size, isDirectory);
                }
                // Other entry types (links, extended headers) are skipped.
                skipFully(size + (BLOCK - size % BLOCK) % BLOCK);
            }
        }

        @Override
        public int read(byte[] buffer, int offset, int length) throws IOException {
            // Returns -1 once the current entry's bytes are used up, even though the archive goes
            // on, so a reader of this stream stops at the entry's end.
            if (mRemaining <= 0) {
                return -1;
            }
            // The request is capped at the entry's remaining bytes, so a read never runs into the
            // padding or the next header.
            int count = mStream.read(buffer, offset, (int) Math.min(length, mRemaining));
            if (count < 0) {
                throw new IOException("Truncated tar entry");
            }
            mRemaining -= count;
            return count;
        }

        /**
         * Loops because one read may return fewer bytes than asked; false means the stream ended
         * before the buffer was full.
         */
        private boolean readFully(byte[] buffer) throws IOException {
            int read = 0;
            while (read < buffer.length) {
                int count = mStream.read(buffer, read, buffer.length - read);
                if (count < 0) {
                    return false;
                }
                read += count;
            }
            return true;
        }

        /**
         * InputStream.skip may skip nothing without being at the end, so a single read then tells
         * the end of the stream (stop) from a stall (count one byte).
         */
        private void skipFully(long count) throws IOException {
            while (count > 0) {
                long skipped = mStream.skip(count);
                if (skipped <= 0) {
                    if (mStream.read() < 0) {
                        return;
                    }
                    skipped = 1;
                }
                count -= skipped;
            }
        }

        private static String text(byte[] header, int offset, int length) {
            int end = offset;
            while (end < offset + length && header[end] != 0) {
                end++;
            }
            return new String(header, offset, end - offset, StandardCharsets.UTF_8);
        }
    }

    /**
     * DecryptingPipe and the background thread read these fields while running, so every setting
     * has to be in place before execute and left unchanged afterwards.
     */
    public static class PipelineBuilder {
        DataProcessor mDataProcessor;
        Extractor.FileReceiver mOutputFileReceiver;
        File mSourceFile;
        FileStatus mSourceFileStatus;
        /**
         * The number of source bytes the pipe reads and decrypts; the file may be shorter than
         * this at first while it downloads.
         */
        long mExpectedLength;
        long mMaxDataWaitMillis;
        Extractor.Listener mExtractListener;
        AbstractPipe.OnPipeCallbacks mPipeListener;

        public PipelineBuilder withDataProcessor(@NonNull DataProcessor dataProcessor) {
            mDataProcessor = dataProcessor;
            return this;
        }

        public PipelineBuilder withOutputFileReceiver(@NonNull Extractor.FileReceiver receiver) {
            mOutputFileReceiver = receiver;
            return this;
        }

        public PipelineBuilder withSourceFile(@NonNull File sourceFile) {
            mSourceFile = sourceFile;
            return this;
        }

        public PipelineBuilder withSourceFileStatus(@NonNull FileStatus fileStatus) {
            mSourceFileStatus = fileStatus;
            return this;
        }

        public PipelineBuilder withSourceFileExpectedLength(long expectedLength) {
            mExpectedLength = expectedLength;
            return this;
        }

        public PipelineBuilder withSourceFileMaxDataWaitMillis(long maxDataWaitMillis) {
            mMaxDataWaitMillis = maxDataWaitMillis;
            return this;
        }

        public PipelineBuilder withExtractListener(@NonNull Extractor.Listener listener) {
            mExtractListener = listener;
            return this;
        }

        public PipelineBuilder withPipeListener(@NonNull AbstractPipe.OnPipeCallbacks listener) {
            mPipeListener = listener;
            return this;
        }

        /**
         * Starts the pipeline on a new background thread; the extract listener's onComplete tells
         * the result, also when decryption fails.
         */
        public void execute() {
            final DecryptingPipe pipe = new DecryptingPipe(this);
            final TarExtractor extractor = new TarExtractor();
            extractor.setListener(mExtractListener);
            new Thread(() -> {
                File tar = new File(mSourceFile.getPath() + ".tar");
                boolean decrypted;
                try {
                    decrypted = pipe.run(tar);
                } catch (IOException | InterruptedException e) {
                    Log.error(e);
                    decrypted = false;
                }
                // The pipe listener hears the decryption result before extraction starts.
                if (mPipeListener != null) {
                    if (decrypted) {
                        mPipeListener.onPipeSuccess(pipe, AbstractPipe.Result.SUCCESS);
                    } else {
                        mPipeListener.onPipeError(pipe, AbstractPipe.Result.ERROR);
                    }
                }
                // A failed decryption never reaches the extractor; the extract listener gets a
                // false completion directly.
                if (!decrypted) {
                    tar.delete();
                    if (mExtractListener != null) {
                        mExtractListener.onComplete(extractor, false);
                    }
                    return;
                }
                // The tar is complete at this point, since the pipe returned only after writing
                // the processor's final output.
                try (InputStream in = new FileInputStream(tar)) {
                    extractor.extract(in, mOutputFileReceiver);
                } catch (IOException e) {
                    Log.error(e);
                    if (mExtractListener != null) {
                        mExtractListener.onComplete(extractor, false);
                    }
                } finally {
                    tar.delete();
                }
            }, "book-archive-pipeline").start();
        }
    }
}
