package com.bridarix.maha;

/**
 * The catalog that the StreamInfo entries belong to.
 */
final class StreamCatalog {
}
