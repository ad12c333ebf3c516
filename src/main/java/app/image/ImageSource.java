package app.image;

/**
 * Where a loaded image came from.
 */
public enum ImageSource {
    NETWORK,  // get from network
    DISC_CACHE,  // get from disk cache
    MEMORY_CACHE  // get from memory cache
}
