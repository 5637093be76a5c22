package fi.selbenix.common.interfaces

/** The networking the app's data downloads share: a queue and the factory for its downloads. */
interface AppdataNetworking : IUrlDownloadQueue, UrlDownloadFactory
