// Stand-in for the Readium toolkit (not served by any registry): reads an EPUB's container, package document, spine and navigation document.
package org.readium.r2.streamer.parser

import android.content.Context
import org.readium.r2.shared.publication.Link
import org.readium.r2.shared.publication.Manifest
import org.readium.r2.shared.publication.Publication
import org.readium.r2.shared.util.RelativeUrl
import org.readium.r2.shared.util.Try
import org.readium.r2.shared.util.Url
import org.readium.r2.shared.util.asset.Asset
import org.readium.r2.shared.util.asset.AssetRetriever
import org.readium.r2.shared.util.asset.ContainerAsset
import org.readium.r2.shared.util.data.Container
import org.readium.r2.shared.util.format.Specification
import org.readium.r2.shared.util.http.DefaultHttpClient
import org.readium.r2.shared.util.mediatype.MediaType
import org.readium.r2.shared.util.resource.Resource
import org.readium.r2.streamer.PublicationOpener.OpenError
import org.w3c.dom.Document
import org.w3c.dom.Element
import java.io.ByteArrayInputStream
import javax.xml.parsers.DocumentBuilderFactory

/** Parses EPUB publications held in a container asset. */
class DefaultPublicationParser(
    private val context: Context,
    private val httpClient: DefaultHttpClient,
    private val assetRetriever: AssetRetriever,
    private val pdfFactory: Any?,
) {
    /**
     * The constructor's context, HTTP client, asset retriever and PDF factory are never used. Only
     * an EPUB in a container asset is parsed here. Readium's parser also opens PDF, audiobooks,
     * comics and web publications, all of which give FormatNotSupported in this stub.
     */
    suspend fun parse(asset: Asset): Try<Publication, OpenError> {
        if (asset !is ContainerAsset || !asset.format.conformsTo(Specification.Epub)) {
            return Try.failure(OpenError.FormatNotSupported(asset.format))
        }
        val container = asset.container
        return try {
            val containerXml = document(container, RelativeUrl("META-INF/container.xml")!!)
                ?: return Try.failure(OpenError.Reading("No META-INF/container.xml"))
            val packagePath = elements(containerXml.documentElement, "rootfile").firstOrNull()?.getAttribute("full-path")
                ?: return Try.failure(OpenError.Reading("No rootfile"))
            val packageUrl = RelativeUrl(packagePath) ?: return Try.failure(OpenError.Reading("Bad rootfile $packagePath"))
            val opf = document(container, packageUrl) ?: return Try.failure(OpenError.Reading("No package document $packagePath"))
            Try.success(Publication(manifest(container, packageUrl, opf), container))
        } catch (e: Exception) {
            Try.failure(OpenError.Reading(e))
        }
    }

    private suspend fun manifest(container: Container<Resource>, packageUrl: Url, opf: Document): Manifest {
        val root = opf.documentElement
        val title = elements(root, "title").firstOrNull()?.textContent?.trim()
        val identifier = elements(root, "identifier").firstOrNull()?.textContent?.trim()
        val languages = elements(root, "language").map { it.textContent.trim() }
        // Manifest items by id, with hrefs made relative to the container's root.
        val items = LinkedHashMap<String, Pair<Link, String>>()
        for (item in elements(root, "item")) {
            val href = Url(item.getAttribute("href"))?.let { packageUrl.resolve(it) } ?: continue
            val link = Link(href, item.getAttribute("media-type").takeIf { it.isNotEmpty() }?.let { MediaType(it) })
            items[item.getAttribute("id")] = link to item.getAttribute("properties")
        }
        val spine = elements(root, "itemref").mapNotNull { items[it.getAttribute("idref")]?.first }
        // A table of contents comes only from an EPUB 3 navigation document. Readium's parser also
        // falls back to the EPUB 2 NCX, which this stub ignores, so such books get an empty table
        // of contents here.
        val navHref = items.values.firstOrNull { (_, properties) -> properties.split(' ').contains("nav") }?.first?.href
        val toc = navHref?.let { href -> document(container, href)?.let { navigation(href, it) } }.orEmpty()
        return Manifest(
            metadata = Manifest.Metadata(title, identifier, languages),
            readingOrder = spine,
            resources = items.values.map { it.first }.filter { link -> spine.none { it.href == link.href } },
            tableOfContents = toc,
        )
    }

    /** The links of the navigation document's "toc" nav, nested as its lists are. */
    private fun navigation(navUrl: Url, nav: Document): List<Link> {
        val tocNav = elements(nav.documentElement, "nav").firstOrNull { element ->
            (0 until element.attributes.length).any { element.attributes.item(it).localName == "type" && element.attributes.item(it).nodeValue == "toc" }
        } ?: return emptyList()
        return childElements(tocNav, "ol").firstOrNull()?.let { listLinks(navUrl, it) }.orEmpty()
    }

    private fun listLinks(navUrl: Url, list: Element): List<Link> =
        childElements(list, "li").mapNotNull { item ->
            val anchor = childElements(item, "a").firstOrNull() ?: childElements(item, "span").firstOrNull() ?: return@mapNotNull null
            val href = Url(anchor.getAttribute("href"))?.let { navUrl.resolve(it) } ?: return@mapNotNull null
            val children = childElements(item, "ol").firstOrNull()?.let { listLinks(navUrl, it) }.orEmpty()
            Link(href, title = anchor.textContent.trim(), children = children)
        }

    private suspend fun document(container: Container<Resource>, url: Url): Document? {
        val bytes = container[url]?.read()?.getOrElse { return null } ?: return null
        val factory = DocumentBuilderFactory.newInstance().apply { isNamespaceAware = true }
        return factory.newDocumentBuilder().parse(ByteArrayInputStream(bytes))
    }

    private fun elements(root: Element, localName: String): List<Element> {
        val nodes = root.getElementsByTagNameNS("*", localName)
        return List(nodes.length) { nodes.item(it) as Element }
    }

    private fun childElements(parent: Element, localName: String): List<Element> {
        val nodes = parent.childNodes
        return (0 until nodes.length).mapNotNull { nodes.item(it) as? Element }.filter { it.localName == localName }
    }
}
