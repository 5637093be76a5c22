/*
 * Holds the reader-wide collaborators once and builds an IssueLoadContext per issue from them plus
 * the per-issue URLs, sizes, versions, processing flags and file locations. Callers pass only what
 * differs between issues, and a context that cannot be built comes back as null.
 */
package fi.selbenix.editions.reader.loading;

import fi.selbenix.ads.AdManager;
import fi.selbenix.common.Log;
import fi.selbenix.common.interfaces.IUrlDownloadQueue;
import fi.selbenix.editions.reader.TarKeyStore;
import fi.selbenix.editions.reader.rendering.RuleEngine;

import java.io.File;
import java.net.URL;
import java.util.concurrent.Executor;

/**
 * Makes the load contexts of library issues with the reader's shared rule engine, ad manager,
 * download queue and file-system executor.
 */
public class Factory {
    /**
     * These five collaborators are passed unchanged into every context made here, so all contexts
     * share them.
     */
    private final RuleEngine mRuleEngine;
    private final AdManager mAdManager;
    private final IUrlDownloadQueue mUrlDownloadQueue;
    private final Executor mFileSystemExecutor;
    private final TarKeyStore mTarKeyStore;

    public Factory(RuleEngine ruleEngine, AdManager adManager, IUrlDownloadQueue urlDownloadQueue, Executor fileSystemExecutor, TarKeyStore tarKeyStore) {
        mRuleEngine = ruleEngine;
        mAdManager = adManager;
        mUrlDownloadQueue = urlDownloadQueue;
        mFileSystemExecutor = fileSystemExecutor;
        mTarKeyStore = tarKeyStore;
    }

    /**
     * Returns null when the context cannot be made, e.g. when its directories cannot be created.
     */
    public IssueLoadContext createIssueLoadContext(String issueID, URL archiveURL, long archiveSize, int archiveVersion, boolean dataNeedsProcessing,
                                                   URL metadataURL, long metadataSize, int metadataVersion, boolean metadataNeedsProcessing,
                                                   File metadataXML, File partialIssueJSON, File downloadDirectory, File extractionDirectory,
                                                   File adsDirectory, File tarFile, CommonBitmapManagerInfoLoadListener commonBitmapManagerInfoLoadListener) {
        // Only IllegalStateException from the IssueLoadContext constructor is logged and turned
        // into null; any other runtime exception reaches the caller.
        try {
            return new IssueLoadContext(mRuleEngine, mAdManager, issueID, archiveURL, archiveSize, archiveVersion, dataNeedsProcessing,
                    metadataURL, metadataSize, metadataVersion, metadataNeedsProcessing, metadataXML, partialIssueJSON, downloadDirectory,
                    extractionDirectory, adsDirectory, tarFile, mUrlDownloadQueue, mFileSystemExecutor, commonBitmapManagerInfoLoadListener, mTarKeyStore);
        } catch (IllegalStateException e) {
            Log.error("Could not create load context", e);
            return null;
        }
    }
}
