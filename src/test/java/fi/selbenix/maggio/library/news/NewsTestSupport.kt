package fi.selbenix.maggio.library.news

import fi.selbenix.maggio.library.UserProfile

/** A sandbox of the news tests' own (an extra instrumented package), so each class starts the app afresh. */
const val NEWS_SANDBOX = "fi.selbenix.maggio.library.newstests"

/** What a process end does to the app's once-a-process guard, so the next test's app starts. */
internal fun endAppProcess() =
    UserProfile::class.java.getDeclaredField("mUserProfileInstanceCreated").apply { isAccessible = true }.setBoolean(null, false)
