package com.zaldefen.ulifeplus.utils;

import com.bumptech.glide.load.Key;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;

/**
 * Key that includes a field @link #signature which can be used to ensure the
 * uniqueness of a loaded resource.
 */
public class ThumbSignature implements Key {
    /**
     * Holds the given string plus, for an existing file, its modification time.
     */
    private final String signature;

    /**
     * Constructor for a signature.
     *
     * @param signature A consistent and unique String, usually a file path.
     *                  If it names an existing file, its lastModified time is appended.
     */
    public ThumbSignature(String signature) {
        if (signature == null) {
            throw new NullPointerException("Signature cannot be null!");
        }
        // Adding lastModified gives an edited file a new key, so cached thumbnails are not reused.
        // For example, "/a.jpg" modified at 1500 becomes "/a.jpg1500".
        File f = new File(signature);
        if (f.exists()) {
            this.signature = signature + Long.toString(f.lastModified());
        } else {
            this.signature = signature;
        }
    }

    /**
     * Equality and hashCode both use only the combined string, keeping them consistent for Glide's
     * memory cache lookups.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        ThumbSignature that = (ThumbSignature) o;
        return signature.equals(that.signature);
    }

    @Override
    public int hashCode() {
        return signature.hashCode();
    }

    @Override
    public void updateDiskCacheKey(MessageDigest messageDigest) throws UnsupportedEncodingException {
        // The same UTF-8 bytes feed the disk cache key, so equal signatures map to the same cached
        // file.
        messageDigest.update(signature.getBytes("UTF-8"));
    }

    @Override
    public String toString() {
        return "ThumbSignature{" +
                "signature='" + signature + '\'' +
                '}';
    }
}
