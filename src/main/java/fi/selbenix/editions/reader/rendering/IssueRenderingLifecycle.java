/*
 * Tracks, for one issue ID, whether the native shared bitmap and palette managers are loaded, and
 * drives the native calls from listener callbacks. loadedCommonBitmapManagerInfoForIssue must
 * arrive first. It records the issue and its contents-directory path, which serves as the
 * managers' identifier. A later context-begin callback reads the common bitmap store fully into
 * memory and hands it to native code; context-end invalidates both managers. Callbacks for other
 * issue IDs are ignored, and mManagersCreated makes begin and end act once per cycle.
 */
package fi.selbenix.editions.reader.rendering;

import fi.selbenix.common.Log;
import fi.selbenix.common.utils.RichieErrorReporting;
import fi.selbenix.editions.reader.loading.CommonBitmapManagerInfoLoadListener;
import fi.selbenix.editions.reader.model.Issue;
import fi.selbenix.editions.reader.model.IssueFileSource;
import fi.selbenix.editions.reader.util.StreamUtilsKt;

import java.io.InputStream;

/**
 * Represents rendering lifecycle of one Issue.
 *
 * Once the common bitmap manager info for the issue is loaded ({@link #loadedCommonBitmapManagerInfoForIssue(Issue)})
 * and the rendering context begins, the common managers are loaded by native methods,
 * after which {@link #isCommonBitmapManagerLoaded()} will return true.
 */
public class IssueRenderingLifecycle implements CommonBitmapManagerInfoLoadListener, IssueRenderingLifecycleListener {

  /**
   * Returns null when the native library cannot be loaded, so callers must handle a missing
   * lifecycle.
   */
  public static IssueRenderingLifecycle create(String issueID) {
    if (loadNativeLibraries()) {
      return new IssueRenderingLifecycle(issueID);
    } else {
      return null;
    }
  }

  /**
   * A load failure is logged and reported as false instead of propagating the
   * UnsatisfiedLinkError.
   */
  public static boolean loadNativeLibraries() {
    try {
      System.loadLibrary("maggio_native");
      return true;
    } catch (UnsatisfiedLinkError e) {
      Log.error(e);
      return false;
    }
  }

  public static native void loadCommonBitmapManager(String commonManagerID, byte[] commonManagersData);
  public static native void createCommonPaletteManager(String commonManagerID);
  public static native void invalidateCommonBitmapManager(String commonManagerID);
  public static native void invalidateCommonPaletteManager(String commonManagerID);

  private String mIssueID;
  private boolean mCommonBitmapStoreInfoLoaded;
  private String mCommonManagersFileIdentifier;
  private boolean mManagersCreated;
  private Issue mIssue;

  private IssueRenderingLifecycle(String issueID) {
    mIssueID = issueID;
  }

  @Override
  public boolean isCommonBitmapManagerLoaded() {
    return mManagersCreated;
  }

  @Override
  public void loadedCommonBitmapManagerInfoForIssue(Issue issue) {
    if (!issue.getID().equals(mIssueID)) {
      return;
    }

    mCommonBitmapStoreInfoLoaded = true;
    mIssue = issue;

    if (mIssue.getIssueFileSource() == null) {
      throw new IllegalStateException("issue file source is null");
    }

    // use the issue contents dir path as common managers id
    mCommonManagersFileIdentifier = mIssue.getIssueFileSource().getIssueContentsDir().getAbsolutePath();
  }

  @Override
  public void issueRenderingContextDidBeginForIssue(String issueID) {
    if (!issueID.equals(mIssueID)) {
      return;
    }

    // A begin before the info has loaded is a no-op, not deferred. A repeated begin while the
    // managers exist also does nothing.
    if (!mCommonBitmapStoreInfoLoaded || mManagersCreated) {
      return;
    }

    if (mCommonManagersFileIdentifier == null) {
      throw new IllegalStateException("Common managers id can't be null for issueID:" + issueID);
    }

    if (mIssue == null) {
      throw new IllegalStateException("Issue can't be null for issueID:" + issueID);
    }

    IssueFileSource issueFileSource = mIssue.getIssueFileSource();
    if (issueFileSource == null) {
      throw new IllegalStateException("Issue file source can't be null for issueID:" + issueID);
    }

    String commonBitmapStorePath = mIssue.getCommonBitmapStorePath();
    if (commonBitmapStorePath == null) {
      throw new IllegalStateException("Common bitmap store path can't be null for issueID:" + issueID);
    }

    InputStream is = issueFileSource.fileStream(commonBitmapStorePath);
    if (is == null) {
      throw new IllegalStateException("Issue file stream can't be null for issueID:" + issueID);
    }

    // The bitmap manager is loaded before the palette manager is created, and both are keyed by
    // the same contents-directory identifier.
    byte[] commonManagersData = StreamUtilsKt.richie_readAllBytes(is);
    loadCommonBitmapManager(mCommonManagersFileIdentifier, commonManagersData);
    createCommonPaletteManager(mCommonManagersFileIdentifier);
    RichieErrorReporting.INSTANCE.addBreadcrumb("Loaded common managers for issue: " + issueID);
    mManagersCreated = true;
  }

  @Override
  public void issueRenderingContextDidEndForIssue(String issueID) {
    if (!issueID.equals(mIssueID)) {
      return;
    }

    // An end without a matching begin does nothing. The info flag stays set after invalidation, so
    // a later begin can load the managers again.
    if (!mCommonBitmapStoreInfoLoaded || !mManagersCreated) {
      return;
    }

    if (mCommonManagersFileIdentifier == null) {
      throw new IllegalStateException("Common managers id can't be null for issueID:" + issueID);
    }

    invalidateCommonBitmapManager(mCommonManagersFileIdentifier);
    invalidateCommonPaletteManager(mCommonManagersFileIdentifier);
    RichieErrorReporting.INSTANCE.addBreadcrumb("Invalidated common managers for issue: " + issueID);
    mManagersCreated = false;
  }

}
