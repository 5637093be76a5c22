/*
 * Extracts an archive synchronously into a target directory. It first deletes a sibling temporary
 * directory, named after the target plus "~", and then the target itself. It starts a pipeline
 * that runs the archive through the given data processor and writes the output through an
 * EncryptingFileReceiver into the temporary directory. The calling thread then blocks on a latch
 * until the pipeline's listener reports completion. Only then is the temporary directory renamed
 * onto the target; once both deletions have succeeded, any later failure returns false with no
 * target directory left in place.
 */
package fi.selbenix.booklibraryui.books;

import androidx.annotation.NonNull;

import fi.selbenix.booklibraryui.books.pipeline.FileStatus;
import fi.selbenix.booklibraryui.books.pipeline.PipelineProcessor;
import fi.selbenix.common.Log;
import fi.selbenix.common.MutableBoolean;
import fi.selbenix.common.extraction.Extractor;
import fi.selbenix.editions.reader.loading.DataProcessor;

import java.io.File;
import java.util.concurrent.CountDownLatch;

/**
 * This class provides an entry point to archive extraction.
 */
class TarExtractor
{
  /**
   * Blocks the caller until the pipeline calls onComplete; the 60 second limit below is a pipeline
   * setting, not a timeout on this wait.
   */
  public boolean extract(
      @NonNull File archiveFile,
      @NonNull File archiveUnzippedLocation,
      @NonNull DataProcessor decryptDataProcessor,
      @NonNull DataProcessorProvider chainedDecryptDataProcessorProvider
  )
  {
    // Result holder and latch are shared with the listener, which may run on another thread;
    // countDown happens-before the return from await, so the value set in onComplete is visible
    // after the wait.
    MutableBoolean isSuccess = new MutableBoolean(false);
    CountDownLatch counter = new CountDownLatch(1);

    File unzippedLocation = temporaryExtractionPath(archiveUnzippedLocation);

    // Remove existing temporary extraction directory
    if (!deleteDirectory(unzippedLocation)) {
      Log.error("Cannot clear temp extraction directory at path " + unzippedLocation);
      return false;
    }

    // Remove existing unzipped folder
    if (!deleteDirectory(archiveUnzippedLocation)) {
      Log.error("Cannot clear extraction directory at path " + archiveUnzippedLocation);
      return false;
    }

    boolean started = startExtractInBackground(
        archiveFile,
        unzippedLocation,
        decryptDataProcessor,
        chainedDecryptDataProcessorProvider, new Extractor.Listener()
        {
      @Override
      public void onComplete(Extractor extractor, boolean isSuccessRes)
      {
        isSuccess.setValue(isSuccessRes);
        counter.countDown();
      }
    });

    // If the pipeline could not be started, this returns at once instead of waiting on the latch.
    if (!started) {
      return false;
    }
    waitForExtraction(counter);

    if (!isSuccess.getValue()) {
      return false;
    }

    if (!moveExtractedDirectory(unzippedLocation, archiveUnzippedLocation)) {
      Log.error("Move extracted book from temporary location '" + unzippedLocation + "' to final location '" + archiveUnzippedLocation + "'.");
      return false;
    }
    return true;
  }

  /**
   * Deletes depth first, because File.delete fails on a directory that still has entries; a path
   * that does not exist counts as success. A plain file has a null listFiles result and is deleted
   * directly. A child's failure is only logged, but it then makes the parent's delete fail and
   * return false.
   */
  private boolean deleteDirectory(File unzippedLocation)
  {
    if (unzippedLocation.exists()) {
      File[] children = unzippedLocation.listFiles();
      if (children != null) {
        for (File child : children) {
          deleteDirectory(child);
        }
      }
      if (!unzippedLocation.delete()) {
        Log.error("Cannot delete temp location " + unzippedLocation);
        return false;
      }
    }
    return true;
  }

  private boolean startExtractInBackground(
      @NonNull File archiveFile,
      @NonNull File archiveUnzippedLocation,
      @NonNull DataProcessor decryptDataProcessor,
      @NonNull DataProcessorProvider chainedDecryptDataProcessorProvider,
      @NonNull Extractor.Listener extractListener
  )
  {
    try {
      FileStatus tarFileStatus = new FileStatus();
      // The archive's current length serves as both the recorded total size and the expected
      // source length.
      tarFileStatus.totalFileSize = archiveFile.length();

      EncryptingFileReceiver encryptingFileReceiver = new EncryptingFileReceiver(
          new Extractor.FileSystemFileReceiver(archiveUnzippedLocation),
          chainedDecryptDataProcessorProvider
      );

      PipelineProcessor.PipelineBuilder builder = new PipelineProcessor.PipelineBuilder();
      builder.withDataProcessor(decryptDataProcessor)
          .withOutputFileReceiver(encryptingFileReceiver)
          .withSourceFile(archiveFile)
          .withSourceFileStatus(tarFileStatus)
          .withSourceFileExpectedLength(tarFileStatus.totalFileSize)
          .withSourceFileMaxDataWaitMillis(60000)
          .withExtractListener(extractListener)
          .withPipeListener(new PipelineProcessor.AbstractPipe.OnPipeCallbacks()
        {
          @Override public void onPipeSuccess(PipelineProcessor.AbstractPipe pipe, PipelineProcessor.AbstractPipe.Result result)
          {
            // intentional no-op
          }

          @Override public void onPipeError(PipelineProcessor.AbstractPipe pipe, PipelineProcessor.AbstractPipe.Result result)
          {
            // intentional no-op
          }
        });
      builder.execute();
    } catch (Exception e) {
      Log.error("unexpected error while starting archive pipeline", e);
      return false;
    }

    return true;
  }

  private File temporaryExtractionPath(File desiredTargetFolderName)
  {
    // For a target of /books/abc this gives /books/abc~, beside the target, so the final rename
    // stays within one parent directory.
    return new File(desiredTargetFolderName.getParentFile(), desiredTargetFolderName.getName() + "~");
  }

  /**
   * Retries after each interrupt, so this returns only once the latch has reached zero.
   */
  private void waitForExtraction(CountDownLatch counter)
  {
    boolean finished = false;
    do {
      try {
        counter.await();
        finished = true;
      } catch (InterruptedException e) {
        e.printStackTrace();
      }
    } while (!finished);
  }

  private boolean moveExtractedDirectory(File unzippedLocation, File archiveUnzippedLocation)
  {
    // File.renameTo reports failure by returning false rather than throwing.
    return unzippedLocation.renameTo(archiveUnzippedLocation);
  }
}
