package fi.selbenix.editions.internal.provider

/**
 * Columns of the catalog's issues table. innerQueryName selects the column inside one
 * organization's query (qualified, since issues_ext also has a uuid), dbName is the name the
 * union of all organizations exposes.
 */
internal enum class IssueColumn(val dbName: String) {
    UUID("uuid"),
    NAME("name"),
    PRODUCT_TAG("product_tag"),
    PRODUCT_NAME("product_name"),
    ORGANIZATION_TAG("org_tag"),
    PUBLISHED_AT("published_at"),
    PACKAGE_VERSION("package_version"),
    METADATA_VERSION("metadata_version"),
    IS_AVAILABLE_FREE("is_available_free"),
    COVER_URL("cover_url"),
    COVER_WIDTH("cover_width"),
    COVER_HEIGHT("cover_height"),
    ;

    val innerQueryName: String get() = "issues.$dbName AS $dbName"

    companion object {
        val orderedCases: List<IssueColumn> = entries.toList()
    }
}

/**
 * Columns of the optional issues_ext table, joined on uuid.
 */
internal enum class IssueExtColumn(val dbName: String) {
    DESCRIPTION("description"),
    FEATURED_UNTIL("featured_until"),
    ;

    val innerQueryName: String get() = "issues_ext.$dbName AS $dbName"

    companion object {
        val orderedCases: List<IssueExtColumn> = entries.toList()
    }
}
