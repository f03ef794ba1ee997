package com.torrorio.httpcanary.model;

/**
 * The content types the app recognises, each with its "type/subtype" name, the file extension a
 * saved body gets, and whether the content preview can show it. Enum order is the order of the
 * filter choice list; UNKNOWN stands for every other type.
 */
public enum MimeType {

    APE("audio/ape", ".ape", false),
    FLAC("audio/flac", ".flac", false),
    MPEG_AUDIO("audio/mpeg", ".mp3", true),
    MP3("audio/mp3", ".mp3", true),
    MP4A("audio/mp4", ".m4a", true),
    AAC("audio/aac", ".aac", true),
    X_AAC("audio/x-aac", ".aac", true),
    M3U8("application/vnd.apple.mpegurl", ".m3u8", true),
    OGA("audio/ogg", ".oga", true),
    WAV("audio/wav", ".wav", true),
    WAVE("audio/wave", ".wav", true),
    X_WAV("audio/x-wav", ".wav", true),
    WEBM_AUDIO("audio/webm", ".weba", true),
    OPUS("audio/opus", ".opus", true),

    PNG("image/png", ".png", true),
    JPEG("image/jpeg", ".jpeg", true),
    JPG("image/jpg", ".jpg", true),
    BMP("image/bmp", ".bmp", true),
    WEBP("image/webp", ".webp", true),
    SVG("image/svg+xml", ".svg", false),
    GIF("image/gif", ".gif", true),

    AVI("video/x-msvideo", ".avi", true),
    MP4("video/mp4", ".mp4", true),
    MPEG_VIDEO("video/mpeg", ".mpeg", true),
    MKV("video/x-matroska", ".mkv", true),
    RMVB("application/vnd.rn-realmedia-vbr", ".rmvb", true),
    MOV("video/quicktime", ".mov", true),
    FLV("video/x-flv", ".flv", true),
    WMV("video/x-ms-wmv", ".wmv", true),
    WEBM_VIDEO("video/webm", ".webm", true),

    ZIP("application/zip", ".zip", false),
    RAR("application/x-rar-compressed", ".rar", false),
    GZIP("application/gzip", ".gz", true),
    SEVEN_Z("application/x-7z-compressed", ".7z", false),

    BINARY("application/octet-stream", ".bin", false),
    CSS("text/css", ".css", false),
    FORM("application/x-www-form-urlencoded", ".txt", true),
    GRPC("application/grpc", ".bin", false),
    HTML("text/html", ".html", false),
    JSON("application/json", ".json", true),
    JSON2("text/json", ".json", true),
    PDF("application/pdf", ".pdf", false),
    JAVASCRIPT("application/javascript", ".js", false),
    JAVASCRIPT2("text/javascript", ".js", false),
    TEXT("text/plain", ".txt", true),
    XML("text/xml", ".xml", false),

    UNKNOWN(null, "", false);

    private final String mimeType;
    private final String extension;
    private final boolean supportPreview;

    MimeType(String mimeType, String extension, boolean supportPreview) {
        this.mimeType = mimeType;
        this.extension = extension;
        this.supportPreview = supportPreview;
    }

    /**
     * Reads a "type/subtype" name, ignoring case and any parameters after ';'. The constant name
     * that toString gives (the preview activities receive it as an intent extra) is read back too.
     * Anything else, null included, is UNKNOWN.
     */
    public static MimeType parse(String input) {
        if (input == null) {
            return UNKNOWN;
        }
        String name = input;
        final int semicolon = name.indexOf(';');
        if (semicolon >= 0) {
            name = name.substring(0, semicolon);
        }
        name = name.trim();
        for (MimeType type : values()) {
            if (type.mimeType != null && type.mimeType.equalsIgnoreCase(name)) {
                return type;
            }
        }
        for (MimeType type : values()) {
            if (type.name().equals(name)) {
                return type;
            }
        }
        return UNKNOWN;
    }

    /**
     * The "type/subtype" name, null for UNKNOWN.
     */
    public String mimeType() {
        return mimeType;
    }

    /**
     * The file name suffix with its leading dot, empty for UNKNOWN.
     */
    public String extension() {
        return extension;
    }

    /**
     * True for the types ContentPreviewView has a view for.
     */
    public boolean isSupportPreview() {
        return supportPreview;
    }
}
