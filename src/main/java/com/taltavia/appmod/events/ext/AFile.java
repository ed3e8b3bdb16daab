/*
 * Holds the three strings that describe one attached file of a signed message: a link, the
 * original name and a manifest URI. The constructor and every setter reject null and values over a
 * fixed length, so a constructed instance always has all three values non-null and within limits.
 */
package com.taltavia.appmod.events.ext;

/**
 * Файл подписанного сообщения
 */
public final class AFile {

    /**
     * The setters check these limits against String.length(). A value exactly at the limit is
     * accepted, so a 256-character link passes and a 257-character one throws
     * IllegalArgumentException; empty strings are accepted.
     */
    private static final int MAX_FILE_LINK_LENGTH = 256;
    private static final int MAX_ORIGINAL_NAME_LENGTH = 128;
    private static final int MAX_MANIFEST_URI_LENGTH = 128;
    private String fileLink;
    private String originalName;
    private String manifestUri;

    /**
     * Values are validated in the order link, name, manifest URI; the first failing value throws
     * and no instance is created.
     */
    public AFile(String fileLink, String originalName, String manifestUri) {
        setFileLink(fileLink);
        setOriginalName(originalName);
        setManifestUri(manifestUri);
    }

    /**
     * Ссылка на файл
     */
    public String getFileLink() {
        return fileLink;
    }

    public void setFileLink(String fileLink) {
        if (fileLink == null || fileLink.length() > MAX_FILE_LINK_LENGTH)
            throw new IllegalArgumentException("Illegal file link value: " + fileLink);
        this.fileLink = fileLink;
    }

    /**
     * Оригинальное имя файла
     */
    public String getOriginalName() {
        return originalName;
    }

    public void setOriginalName(String originalName) {
        if (originalName == null || originalName.length() > MAX_ORIGINAL_NAME_LENGTH)
            throw new IllegalArgumentException("Illegal original name value: " + originalName);
        this.originalName = originalName;
    }

    /**
     * Манифест
     */
    public String getManifestUri() {
        return manifestUri;
    }

    public void setManifestUri(String manifestUri) {
        if (manifestUri == null || manifestUri.length() > MAX_MANIFEST_URI_LENGTH)
            throw new IllegalArgumentException("Illegal manifest uri value: " + manifestUri);
        this.manifestUri = manifestUri;
    }

    public static String classVersion() {
        return "$Id$";
    }

    @Override
    public String toString() {
        return "AFile{" +
                "fileLink='" + fileLink + '\'' +
                ", originalName='" + originalName + '\'' +
                ", manifestUri='" + manifestUri + '\'' +
                '}';
    }
}
