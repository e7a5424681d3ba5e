/*
 * Holds one stream's text details and listener count for a catalog, each string starting empty and
 * the count at zero.
 */
package com.bridarix.maha;

final class StreamInfo
{
    final StreamCatalog catalog;
    String title;
    String subtitle;
    String genre;
    String url;
    String logoUrl;
    String summary;
    int listenerCount;
    private StreamInfo(final StreamCatalog catalog)
    {
        this.catalog = catalog;
        this.title = "";
        this.subtitle = "";
        this.genre = "";
        this.url = "";
        this.logoUrl = "";
        this.summary = "";
        this.listenerCount = 0;
    }

    /**
     * The byte argument is not used; this constructor only delegates.
     */
    StreamInfo(final StreamCatalog catalog, final byte marker)
    {
        this(catalog);
    }
}
