/*
 * Opens a reader for the book whose guid arrives in the intent extra. The activity finishes itself
 * if the guid, the library or its preparation is missing. Once prepared, a reader fragment is
 * added at the stored position. Separately, locatorFromLink turns a manifest link into a locator
 * for the linked resource.
 */
package fi.selbenix.booklibraryui.epub3

import android.os.Build
import android.os.Bundle

import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.lifecycleScope

import fi.selbenix.booklibraryui.Provider
import fi.selbenix.booklibraryui.R
import fi.selbenix.common.Guid
import fi.selbenix.common.Log
import fi.selbenix.common.coroutines.launchWithOuterScope

import org.readium.r2.shared.publication.Link
import org.readium.r2.shared.publication.Locator
import org.readium.r2.shared.publication.Manifest
import org.readium.r2.shared.util.Url

private const val NAVIGATOR_TAG = "EpubNavigatorFragment"

class Epub3Activity : FragmentActivity() {

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    setContentView(R.layout.activity_epub3)
    // From API 33 the typed lookup is used. Older versions use the untyped call with a safe cast,
    // so a wrong type gives null.
    val guid = if (Build.VERSION.SDK_INT >= 33) {
      intent.getSerializableExtra(EXTRA_GUID, Guid::class.java)
    } else {
      @Suppress("DEPRECATION")
      intent.getSerializableExtra(EXTRA_GUID) as? Guid
    }
    if (guid == null) {
      Log.error { "No guid provided" }
      finish()
      return
    }
    lifecycleScope.launchWithOuterScope {
      val library = Provider.epub3Library.valueOrNull()
      if (library == null) {
        Log.error { "No library available" }
        finish()
        return@launchWithOuterScope
      }
      val isPrepared = library.prepareForPresentation(guid)
      if (!isPrepared) {
        Log.error { "Failed to prepare for presentation" }
        finish()
        return@launchWithOuterScope
      }
      // A fragment already in the container, such as one restored after recreation, is kept
      // instead of a second one being added.
      if (supportFragmentManager.findFragmentById(R.id.container) != null) return@launchWithOuterScope
      val location = library.locatorStore.position(guid)?.value
      val fragment = EpubReaderFragment.create(guid, location)
      supportFragmentManager.beginTransaction()
        .add(R.id.container, fragment)
        .commit()
    }
  }

  companion object {
    const val EXTRA_GUID = "guid"
  }
}

/**
 * Makes a [Locator] from the given link, or returns null if this is not possible.
 */
internal fun locatorFromLink(manifest: Manifest, link: Link): Locator? {
  val linkUrl = link.url().toString()

  // An encoded %23 becomes #, so an escaped fragment is split off. For example, chapter.xhtml%23s2
  // gives the resource chapter.xhtml and the fragment s2.
  val url = Url(linkUrl.replace("%23", "#"))
  if (url == null) return null
  val fragment = url.fragment
  val resourceUrl = url.removeFragment()
  // Returns null when the resource isn't in the manifest or has no media type.
  val resource = manifest.linkWithHref(resourceUrl)
  if (resource == null) return null
  val mediaType = resource.mediaType ?: return null
  val title = resource.title ?: link.title
  // Without a fragment, the locator points at the start of the resource (progression 0.0). With a
  // fragment, progression stays unset and the fragment marks the spot.
  return Locator(
    href = resourceUrl,
    type = mediaType,
    title = title,
    locations = Locator.Locations(
      fragments = if (fragment != null) listOf(fragment) else emptyList(),
      progression = if (fragment == null) 0.0 else null
    )
  )
}
