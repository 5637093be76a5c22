/*
 * Writes the processed issue JSON on the file-system executor, then records that processing is
 * complete. Once the write succeeds, the internal state is updated and saved. A task posted to the
 * callback handler then copies the flags into the external state, clears the load context and
 * reports success. If the write throws, the partial write is discarded and the failure goes
 * through the load-context listener instead. Each stage re-checks that the issue still uses the
 * same load context and has not been invalidated.
 */
package fi.selbenix.editions.reader;

import androidx.core.util.AtomicFile;

import fi.selbenix.common.Log;
import fi.selbenix.editions.reader.loading.IssueLoadContext;
import fi.selbenix.editions.reader.model.Issue;
import fi.selbenix.editions.reader.util.IOUtils;

import java.io.FileOutputStream;
import java.io.IOException;

class IssueJsonWriter implements Runnable {
    final byte[] jsonData;
    final IssueLoadContext loadContext;
    final Issue issue;
    final boolean hasUnprocessedAdPages;

    final LibraryIssue libraryIssue;
    final IssueLoadContext.Listener outer;

    public IssueJsonWriter(LibraryIssue libraryIssue, IssueLoadContext.Listener of, IssueLoadContext issueLoadContext, byte[] jsonData, boolean hasUnprocessedAdPages, Issue preparedIssue) {
        this.libraryIssue = libraryIssue;
        this.outer = of;
        this.loadContext = issueLoadContext;
        this.jsonData = jsonData;
        this.hasUnprocessedAdPages = hasUnprocessedAdPages;
        this.issue = preparedIssue;
    }

    @Override public void run() {
        // A writer from a cancelled or replaced load must not overwrite the current issue's JSON
        // file.
        if (libraryIssue.mLoadContext != loadContext || libraryIssue.mInvalidated) {
            return;
        }

        // AtomicFile keeps the previous file recoverable until finishWrite, and failWrite in the
        // catch block discards an unfinished write.
        AtomicFile atomicFile = new AtomicFile(libraryIssue.getIssueJSONFile());
        FileOutputStream stream = null;

        try {
            stream = atomicFile.startWrite();
            stream.write(jsonData);
            atomicFile.finishWrite(stream);

            libraryIssue.mInternalState.setMandatoryPagesProcessed(true);
            libraryIssue.mInternalState.setHasUnprocessedAdPages(hasUnprocessedAdPages);
            libraryIssue.mInternalState.setDoneProcessing(true);

            libraryIssue.saveState();
            libraryIssue.mCallbackHandler.post(new Runnable() {
                @Override public void run() {
                    // Checked again because cancel or invalidate can run between posting this task
                    // and running it.
                    if (libraryIssue.mLoadContext != loadContext || libraryIssue.mInvalidated) {
                        return;
                    }

                    LibraryIssue.updateStateAfterEvent(libraryIssue.mInternalState);

                    libraryIssue.mExternalState.setMandatoryPagesProcessed(true);
                    libraryIssue.mExternalState.setHasUnprocessedAdPages(hasUnprocessedAdPages);
                    libraryIssue.mExternalState.setDoneProcessing(true);
                    LibraryIssue.updateStateAfterEvent(libraryIssue.mExternalState);
                    // Clearing the context ends the load, so a later continueProcessing or
                    // startDownload passes its null-context check.
                    libraryIssue.mLoadContext = null;

                    libraryIssue.postProcessingCompleted();
                    libraryIssue.postLoadSucceeded();
                }
            });
        } catch (IOException exception) {
            Log.error("Failed saving issue.json to disk", exception);
            IOUtils.failSilently(atomicFile, stream);
            atomicFile.failWrite(stream);

            outer.issueLoadContextLoadFailed(loadContext, new Exception(exception));
        }
    }
}
