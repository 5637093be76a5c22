package fi.selbenix.common.coroutines;

import fi.selbenix.common.rx.UrlDownloadRequest;

import kotlin.coroutines.Continuation;

import kotlinx.coroutines.flow.Flow;

/**
 * Methods that take a Continuation and return Object are Kotlin suspend functions as seen from
 * Java.
 */
public interface UrlAsyncFactoryInterface {
    Object makeFile(UrlDownloadRequest request, Continuation continuation);

    Flow makeFileFlow(UrlDownloadRequest request);

    Object makeMemory(UrlDownloadRequest request, Continuation continuation);

    Object makeMemory(String url, Continuation continuation);

    Flow makeMemoryFlow(UrlDownloadRequest request);
}
