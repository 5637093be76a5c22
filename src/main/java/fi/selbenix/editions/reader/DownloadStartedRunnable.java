/*
 * Runs on the callback handler to record that the issue's download has begun. It then tells the
 * delegate whether the download started fresh or resumed. It does nothing if the issue has since
 * moved to another load context or been invalidated.
 */
package fi.selbenix.editions.reader;

import fi.selbenix.editions.reader.loading.IssueLoadContext;

class DownloadStartedRunnable implements Runnable {

    final LibraryIssue libraryIssue;
    final IssueLoadContext loadContext;
    final boolean resumed;

    public DownloadStartedRunnable(LibraryIssue libraryIssue, IssueLoadContext issueLoadContext, boolean resumed) {
        this.libraryIssue = libraryIssue;
        this.loadContext = issueLoadContext;
        this.resumed = resumed;
    }

    @Override public void run() {
        if (libraryIssue.mLoadContext != loadContext || libraryIssue.mInvalidated) {
            return;
        }

        libraryIssue.mExternalState.setHasDownloadBegun(true);

        if (resumed) {
            libraryIssue.postResumedDownload();
        } else {
            libraryIssue.postStartedDownload();
        }
    }
}
