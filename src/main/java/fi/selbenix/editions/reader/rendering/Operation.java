/*
 * Base for cancellable units of work run as Runnables, reporting either a result or an error to a
 * single listener. Subclasses implement doOperation and describe their issue, page, orientation
 * and priority. run wraps doOperation, turns any Throwable into an error result, and sends no
 * callback if the operation is cancelled before or during the work. User info lets the owner
 * attach its own bookkeeping object.
 */
package fi.selbenix.editions.reader.rendering;

import fi.selbenix.common.Log;
import fi.selbenix.common.Orientation;
import fi.selbenix.editions.reader.model.Issue;
import fi.selbenix.editions.reader.model.Page;

public abstract class Operation implements Runnable {

  public static class OperationResults {
    public Object result;
    public Exception error;

    public OperationResults(Object result) {
      this.result = result;
    }

    public OperationResults(Exception error) {
      this.error = error;
    }
  }

  public interface Listener {
    void operationDidFailWithError(final Operation operation, final Exception error);
    void operationDidFinish(final Operation operation, final Object result);
  }


  /**
   * Volatile so a cancel from one thread is seen by run executing on another.
   */
  private volatile boolean mIsCancelled;
  private Listener mListener;
  private Object mUserInfo;
  private boolean mIsRequired;

  public Operation(boolean isRequired) {
    super();
    mIsRequired = isRequired;
  }

  public void cancel() {
    mIsCancelled = true;
  }

  public abstract OperationResults doOperation();

  public abstract int getIntraPagePriority();

  public abstract Issue getIssue();

  public abstract String getIssueID();

  public abstract Orientation getOrientation();

  public abstract Page getPage();

  public abstract int getPageIndex();

  public Object getUserInfo() {
    return mUserInfo;
  }

  public boolean isCancelled() {
    return mIsCancelled;
  }

  public boolean isRequired() {
    return mIsRequired;
  }

  @Override
  public void run() {
    // The first check skips the work entirely. The second check drops the outcome of work that was
    // cancelled while running. A cancel after that point does not stop the callback.
    if (isCancelled()) {
      return;
    }

    OperationResults results;
    try {
      results = doOperation();
    } catch (Throwable e) {
      // Errors as well as exceptions are wrapped, so the listener sees a failure instead of the
      // Throwable escaping run.
      results = new OperationResults(new Exception(e));
    }

    if (isCancelled()) {
      return;
    }

    // The listener is called on the thread executing run and must have been set beforehand.
    if (results.error == null) {
      mListener.operationDidFinish(this, results.result);
    } else {
      Log.error("Operation '" + this + "' failed.", results.error);
      mListener.operationDidFailWithError(this, results.error);
    }
  }

  public void setListener(Listener listener) {
    mListener = listener;
  }

  public void setUserInfo(Object userInfo) {
    mUserInfo = userInfo;
  }

  @Override
  public String toString() {
    String orientationName;
    if (getOrientation() == Orientation.PORTRAIT) {
      orientationName = "Portrait";
    } else if (getOrientation() == Orientation.LANDSCAPE) {
      orientationName = "Landscape";
    } else {
      orientationName = "<invalid>";
    }

    StringBuilder buffer = new StringBuilder();
    buffer.append(super.toString());
    buffer.append("{ issueID=");
    buffer.append(getIssueID());
    buffer.append(", pageIndex=");
    buffer.append(getPageIndex());
    buffer.append(", orientation=");
    buffer.append(orientationName);
    buffer.append(", isCancelled=");
    buffer.append(mIsCancelled);
    buffer.append(" }");
    return buffer.toString();
  }

}
