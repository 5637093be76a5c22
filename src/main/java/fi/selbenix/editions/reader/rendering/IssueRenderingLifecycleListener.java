package fi.selbenix.editions.reader.rendering;

/**
 * Told when the reader starts and stops rendering the pages of an issue.
 */
public interface IssueRenderingLifecycleListener {
    void issueRenderingContextDidBeginForIssue(String issueID);

    void issueRenderingContextDidEndForIssue(String issueID);
}
