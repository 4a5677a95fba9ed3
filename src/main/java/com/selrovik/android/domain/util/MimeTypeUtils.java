/*
 * Resolves a file or file name to a MIME type string and sorts such strings into folder, image,
 * audio, video, document and Google-app groups. getMimeType asks the platform MimeTypeMap first
 * and rewrites three of its answers to wildcard audio or video types. It then falls back to the
 * static extension table and finally returns "unknown", so callers always get a non-empty string.
 * The is* checks, getOpenType and canScanBySystem test that string by prefix or by exact match,
 * and the integer from getOpenType feeds getMetaDbSummaryTypeParam. The extension table and the
 * two extension lists are private, are filled once in the static initializer, and are only read
 * after that.
 */
package com.selrovik.android.domain.util;

import android.text.TextUtils;
import android.webkit.MimeTypeMap;

import com.selrovik.android.domain.model.Device;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Holds static members only; the private constructor keeps it from being instantiated.
 */
public class MimeTypeUtils {

    /**
     * Returned by getMimeType(File) for directories in place of a MIME type. It starts with none
     * of the image, audio or video prefixes and equals none of the document types, so every
     * classifier here returns false for it.
     */
    public static final String FOLDER = "folder";

    /**
     * Used as a plain prefix with startsWith, so it matches "image/png" and also any other string
     * that begins with these five letters.
     */
    public static final String TYPE_IMAGE = "image";

    /**
     * isMP4 compares against this whole string ignoring case, so "VIDEO/MP4" matches but
     * "video/x-m4v" does not.
     */
    public static final String TYPE_MP4 = "video/mp4";

    /**
     * Same value the extension table stores under "pages", so a .pages name that falls through to
     * the table satisfies isPAGES.
     */
    public static final String TYPE_PAGES = "application/x-iwork-pages-sffpages";

    /**
     * Last fallback of getMimeType, and also its forced answer for the psd extension; it is not a
     * prefix of any media type.
     */
    public static final String UNKNOWN = "unknown";

    public static final String TYPE_AUDIO = "audio";

    public static final String TYPE_VIDEO = "video";

    /**
     * Exact target of isDOC, compared ignoring case; it matches only the table entry for "doc".
     */
    public static final String TYPE_DOC = "application/msword";

    public static final String TYPE_TXT = "text/plain";

    public static final String TYPE_PDF = "application/pdf";

    /**
     * Character that toUnderLineMime writes in place of each character listed in
     * RELACE_CHAR_ARRAY.
     */
    private static final char UNDERLINE = '_';

    /**
     * Every occurrence of these three characters becomes an underscore, e.g. "image/svg-xml" turns
     * into "image_svg_xml".
     */
    private static final char[] RELACE_CHAR_ARRAY = {
            '/', '-', '.'
    };

    private final static String RESOURCE_PREFIX = "ic_mm_";

    private static final int ICON_WIDTH = 72;

    private static final int ICON_HEIGHT = 72;

    /**
     * getMetaDbSummaryTypeParam returns this value for OPEN_AUDIO, the one below for OPEN_VIDEO
     * and the photos value for OPEN_IMAGE.
     */
    public static final String META_DB_SUMMARY_TYPE_AUDIO = "music";

    public static final String META_DB_SUMMARY_TYPE_VIDEO = "videos";

    public static final String META_DB_SUMMARY_TYPE_IMAGE = "photos";

    public static final String META_DB_SUMMARY_TYPE_DOC = "docs";

    /**
     * Lowercase extensions without a dot; isMediacrawlerSupportedImageThumbnailType checks a
     * path's extension against this list only and never looks at MIME_TYPE_MAP.
     */
    private static final List<String> MEDIACRAWLER_SUPPORT_IMAGE_THUMBNAIL_TYPE = new ArrayList<String>();

    /**
     * Lowercase extensions without a dot; isJellyBeanOrAboveSupportAudioType matches a name's
     * extension against this list and never derives a MIME type.
     */
    private static final List<String> JELLYBEAN_SUPPORT_AUDIAO_TYPE = new ArrayList<String>();

    /**
     * Keys are lowercase extensions without a dot. getMimeType reads this map only when the
     * platform MimeTypeMap gives no type, and a later put for the same key replaces the earlier
     * value.
     */
    private static final Map<String, String> MIME_TYPE_MAP = new HashMap<String, String>();

    private static final Map<String, Integer> MIME_RESOURSE_MAP = new HashMap<String, Integer>();

    /**
     * Return codes of getOpenType; OPEN_NOT_MEDIA is the result for anything that is not image,
     * audio or video, and getMetaDbSummaryTypeParam maps it to null.
     */
    public static final int OPEN_NOT_MEDIA = 10;

    public static final int OPEN_AUDIO = 11;

    public static final int OPEN_IMAGE = 12;

    public static final int OPEN_VIDEO = 13;

    /**
     * Private so that the class is used only through its static members.
     */
    private MimeTypeUtils() {

    }

    static {

        // Fills the fallback table. An entry here takes effect only for extensions the platform
        // map does not know, so a value listed for an extension the platform does know is not
        // returned.
        MIME_TYPE_MAP.put("numbers", "application/x-iwork-numbers-sffnumbers");

        MIME_TYPE_MAP.put("pages", "application/x-iwork-pages-sffpages");

        MIME_TYPE_MAP.put("key", "application/x-iWork-keynote-sffkey");

        MIME_TYPE_MAP.put("keynote", "application/x-iWork-keynote-sffkey");

        MIME_TYPE_MAP.put("3gp", "video/3gpp");

        MIME_TYPE_MAP.put("aab", "application/x-authoware-bin");

        MIME_TYPE_MAP.put("aam", "application/x-authoware-map");

        MIME_TYPE_MAP.put("aas", "application/x-authoware-seg");

        MIME_TYPE_MAP.put("acc", "audio/*");

        MIME_TYPE_MAP.put("aac", "audio/*");

        MIME_TYPE_MAP.put("ape", "audio/*");

        MIME_TYPE_MAP.put("flac", "audio/*");

        MIME_TYPE_MAP.put("ai", "application/postscript");

        MIME_TYPE_MAP.put("aif", "audio/x-aiff");

        MIME_TYPE_MAP.put("aifc", "audio/x-aiff");

        MIME_TYPE_MAP.put("aiff", "audio/x-aiff");

        MIME_TYPE_MAP.put("als", "audio/X-Alpha5");

        MIME_TYPE_MAP.put("amc", "application/x-mpeg");

        MIME_TYPE_MAP.put("ani", "application/octet-stream");

        MIME_TYPE_MAP.put("apk", "application/vnd.android.package-archive");

        MIME_TYPE_MAP.put("asc", "text/plain");

        MIME_TYPE_MAP.put("asd", "application/astound");

        MIME_TYPE_MAP.put("asf", "video/x-ms-asf");

        MIME_TYPE_MAP.put("asn", "application/astound");

        MIME_TYPE_MAP.put("asp", "application/x-asap");

        MIME_TYPE_MAP.put("asx", "video/x-ms-asf");

        MIME_TYPE_MAP.put("au", "audio/basic");

        MIME_TYPE_MAP.put("avb", "application/octet-stream");

        MIME_TYPE_MAP.put("avi", "video/x-msvideo");

        MIME_TYPE_MAP.put("awb", "audio/amr-wb");

        MIME_TYPE_MAP.put("bcpio", "application/x-bcpio");

        MIME_TYPE_MAP.put("bin", "application/octet-stream");

        MIME_TYPE_MAP.put("bld", "application/bld");

        MIME_TYPE_MAP.put("bld2", "application/bld2");

        MIME_TYPE_MAP.put("bmp", "image/bmp");

        MIME_TYPE_MAP.put("bpk", "application/octet-stream");

        MIME_TYPE_MAP.put("bz2", "application/x-bzip2");

        MIME_TYPE_MAP.put("cal", "image/x-cals");

        MIME_TYPE_MAP.put("ccn", "application/x-cnc");

        MIME_TYPE_MAP.put("cco", "application/x-cocoa");

        MIME_TYPE_MAP.put("cdf", "application/x-netcdf");

        MIME_TYPE_MAP.put("cgi", "magnus-internal/cgi");

        MIME_TYPE_MAP.put("chat", "application/x-chat");

        MIME_TYPE_MAP.put("class", "application/octet-stream");

        MIME_TYPE_MAP.put("clp", "application/x-msclip");

        MIME_TYPE_MAP.put("cmx", "application/x-cmx");

        MIME_TYPE_MAP.put("co", "application/x-cult3d-object");

        MIME_TYPE_MAP.put("cod", "image/cis-cod");

        MIME_TYPE_MAP.put("cpio", "application/x-cpio");

        MIME_TYPE_MAP.put("cpt", "application/mac-compactpro");

        MIME_TYPE_MAP.put("crd", "application/x-mscardfile");

        MIME_TYPE_MAP.put("csh", "application/x-csh");

        MIME_TYPE_MAP.put("csm", "chemical/x-csml");

        MIME_TYPE_MAP.put("csml", "chemical/x-csml");

        MIME_TYPE_MAP.put("css", "text/css");

        MIME_TYPE_MAP.put("cur", "application/octet-stream");

        MIME_TYPE_MAP.put("dcm", "x-lml/x-evm");

        MIME_TYPE_MAP.put("dcr", "application/x-director");

        MIME_TYPE_MAP.put("dcx", "image/x-dcx");

        MIME_TYPE_MAP.put("dhtml", "text/html");

        // Replaced by the later put for "php" in this same block, so a table lookup for php yields
        // "text/php".
        MIME_TYPE_MAP.put("php", "text/html");

        MIME_TYPE_MAP.put("dir", "application/x-director");

        MIME_TYPE_MAP.put("dll", "application/octet-stream");

        MIME_TYPE_MAP.put("dmg", "application/octet-stream");

        MIME_TYPE_MAP.put("dms", "application/octet-stream");

        MIME_TYPE_MAP.put("doc", "application/msword");

        MIME_TYPE_MAP.put("dot", "application/x-dot");

        MIME_TYPE_MAP.put("dvi", "application/x-dvi");

        MIME_TYPE_MAP.put("dwf", "drawing/x-dwf");

        MIME_TYPE_MAP.put("dwg", "application/x-autocad");

        MIME_TYPE_MAP.put("dxf", "application/x-autocad");

        MIME_TYPE_MAP.put("dxr", "application/x-director");

        MIME_TYPE_MAP.put("ebk", "application/x-expandedbook");

        MIME_TYPE_MAP.put("emb", "chemical/x-embl-dl-nucleotide");

        MIME_TYPE_MAP.put("embl", "chemical/x-embl-dl-nucleotide");

        MIME_TYPE_MAP.put("eps", "application/postscript");

        MIME_TYPE_MAP.put("eri", "image/x-eri");

        MIME_TYPE_MAP.put("es", "audio/echospeech");

        MIME_TYPE_MAP.put("esl", "audio/echospeech");

        MIME_TYPE_MAP.put("etc", "application/x-earthtime");

        MIME_TYPE_MAP.put("etx", "text/x-setext");

        MIME_TYPE_MAP.put("evm", "x-lml/x-evm");

        MIME_TYPE_MAP.put("evy", "application/x-envoy");

        MIME_TYPE_MAP.put("exe", "application/octet-stream");

        MIME_TYPE_MAP.put("fh4", "image/x-freehand");

        MIME_TYPE_MAP.put("fh5", "image/x-freehand");

        MIME_TYPE_MAP.put("fhc", "image/x-freehand");

        MIME_TYPE_MAP.put("fif", "image/fif");

        MIME_TYPE_MAP.put("flv", "video/x-flv");

        MIME_TYPE_MAP.put("fm", "application/x-maker");

        MIME_TYPE_MAP.put("fpx", "image/x-fpx");

        MIME_TYPE_MAP.put("fvi", "video/isivideo");

        MIME_TYPE_MAP.put("gau", "chemical/x-gaussian-input");

        MIME_TYPE_MAP.put("gca", "application/x-gca-compressed");

        MIME_TYPE_MAP.put("gdb", "x-lml/x-gdb");

        MIME_TYPE_MAP.put("gif", "image/gif");

        MIME_TYPE_MAP.put("gps", "application/x-gps");

        MIME_TYPE_MAP.put("gtar", "application/x-gtar");

        MIME_TYPE_MAP.put("gz", "application/x-gzip");

        MIME_TYPE_MAP.put("hdf", "application/x-hdf");

        MIME_TYPE_MAP.put("hdm", "text/x-hdml");

        MIME_TYPE_MAP.put("hdml", "text/x-hdml");

        MIME_TYPE_MAP.put("hlp", "application/winhlp");

        MIME_TYPE_MAP.put("hqx", "application/mac-binhex40");

        MIME_TYPE_MAP.put("htm", "text/html");

        MIME_TYPE_MAP.put("html", "text/html");

        MIME_TYPE_MAP.put("hts", "text/html");

        MIME_TYPE_MAP.put("ice", "x-conference/x-cooltalk");

        MIME_TYPE_MAP.put("ico", "application/octet-stream");

        MIME_TYPE_MAP.put("ief", "image/ief");

        MIME_TYPE_MAP.put("ifm", "image/gif");

        MIME_TYPE_MAP.put("ifs", "image/ifs");

        MIME_TYPE_MAP.put("imy", "audio/melody");

        MIME_TYPE_MAP.put("ins", "application/x-NET-Install");

        MIME_TYPE_MAP.put("ips", "application/x-ipscript");

        MIME_TYPE_MAP.put("ipx", "application/x-ipix");

        MIME_TYPE_MAP.put("it", "audio/x-mod");

        MIME_TYPE_MAP.put("itz", "audio/x-mod");

        MIME_TYPE_MAP.put("ivr", "i-world/i-vrml");

        MIME_TYPE_MAP.put("j2k", "image/j2k");

        MIME_TYPE_MAP.put("jad", "text/vnd.sun.j2me.app-descriptor");

        MIME_TYPE_MAP.put("jam", "application/x-jam");

        MIME_TYPE_MAP.put("jar", "application/java-archive");

        MIME_TYPE_MAP.put("java", "text/x-java-source");

        MIME_TYPE_MAP.put("jnlp", "application/x-java-jnlp-file");

        MIME_TYPE_MAP.put("jpe", "image/jpeg");

        MIME_TYPE_MAP.put("jpeg", "image/jpeg");

        MIME_TYPE_MAP.put("jpg", "image/jpeg");

        MIME_TYPE_MAP.put("jpz", "image/jpeg");

        MIME_TYPE_MAP.put("js", "application/x-javascript");

        MIME_TYPE_MAP.put("jwc", "application/jwc");

        MIME_TYPE_MAP.put("kjx", "application/x-kjx");

        MIME_TYPE_MAP.put("lak", "x-lml/x-lak");

        MIME_TYPE_MAP.put("latex", "application/x-latex");

        MIME_TYPE_MAP.put("lcc", "application/fastman");

        MIME_TYPE_MAP.put("lcl", "application/x-digitalloca");

        MIME_TYPE_MAP.put("lcr", "application/x-digitalloca");

        MIME_TYPE_MAP.put("lgh", "application/lgh");

        MIME_TYPE_MAP.put("lha", "application/octet-stream");

        MIME_TYPE_MAP.put("lml", "x-lml/x-lml");

        MIME_TYPE_MAP.put("lmlpack", "x-lml/x-lmlpack");

        MIME_TYPE_MAP.put("lsf", "video/x-ms-asf");

        MIME_TYPE_MAP.put("lsx", "video/x-ms-asf");

        MIME_TYPE_MAP.put("lzh", "application/x-lzh");

        MIME_TYPE_MAP.put("m13", "application/x-msmediaview");

        MIME_TYPE_MAP.put("m14", "application/x-msmediaview");

        MIME_TYPE_MAP.put("m15", "audio/x-mod");

        MIME_TYPE_MAP.put("m3u", "audio/x-mpegurl");

        MIME_TYPE_MAP.put("m3url", "audio/x-mpegurl");

        MIME_TYPE_MAP.put("m4v", "video/mp4");

        MIME_TYPE_MAP.put("ma1", "audio/ma1");

        MIME_TYPE_MAP.put("ma2", "audio/ma2");

        MIME_TYPE_MAP.put("ma3", "audio/ma3");

        MIME_TYPE_MAP.put("ma5", "audio/ma5");

        MIME_TYPE_MAP.put("man", "application/x-troff-man");

        MIME_TYPE_MAP.put("map", "magnus-internal/imagemap");

        MIME_TYPE_MAP.put("mbd", "application/mbedlet");

        MIME_TYPE_MAP.put("mct", "application/x-mascot");

        MIME_TYPE_MAP.put("mdb", "application/x-msaccess");

        MIME_TYPE_MAP.put("mdz", "audio/x-mod");

        MIME_TYPE_MAP.put("me", "application/x-troff-me");

        MIME_TYPE_MAP.put("mel", "text/x-vmel");

        MIME_TYPE_MAP.put("mi", "application/x-mif");

        MIME_TYPE_MAP.put("mid", "audio/midi");

        MIME_TYPE_MAP.put("midi", "audio/midi");

        MIME_TYPE_MAP.put("mif", "application/x-mif");

        MIME_TYPE_MAP.put("mil", "image/x-cals");

        MIME_TYPE_MAP.put("mio", "audio/x-mio");

        MIME_TYPE_MAP.put("mkv", "video/x-matroska");

        MIME_TYPE_MAP.put("mmf", "application/x-skt-lbs");

        MIME_TYPE_MAP.put("mng", "video/x-mng");

        MIME_TYPE_MAP.put("mny", "application/x-msmoney");

        MIME_TYPE_MAP.put("moc", "application/x-mocha");

        MIME_TYPE_MAP.put("mocha", "application/x-mocha");

        MIME_TYPE_MAP.put("mod", "audio/x-mod");

        MIME_TYPE_MAP.put("mof", "application/x-yumekara");

        MIME_TYPE_MAP.put("mol", "chemical/x-mdl-molfile");

        MIME_TYPE_MAP.put("mop", "chemical/x-mopac-input");

        MIME_TYPE_MAP.put("mov", "video/quicktime");

        MIME_TYPE_MAP.put("movie", "video/x-sgi-movie");

        MIME_TYPE_MAP.put("mp2", "audio/x-mpeg");

        MIME_TYPE_MAP.put("mp3", "audio/x-mpeg");

        MIME_TYPE_MAP.put("mp4", "video/mp4");

        MIME_TYPE_MAP.put("mpc", "application/vnd.mpohun.certificate");

        MIME_TYPE_MAP.put("mpe", "video/mpeg");

        MIME_TYPE_MAP.put("mpeg", "video/mpeg");

        MIME_TYPE_MAP.put("mpg", "video/mpeg");

        MIME_TYPE_MAP.put("vob", "video/mpeg");

        MIME_TYPE_MAP.put("mpg4", "video/mp4");

        MIME_TYPE_MAP.put("mpga", "audio/mpeg");

        MIME_TYPE_MAP.put("mpn", "application/vnd.mophun.application");

        MIME_TYPE_MAP.put("mpp", "application/vnd.ms-project");

        MIME_TYPE_MAP.put("mps", "application/x-mapserver");

        MIME_TYPE_MAP.put("mrl", "text/x-mrml");

        MIME_TYPE_MAP.put("mrm", "application/x-mrm");

        MIME_TYPE_MAP.put("ms", "application/x-troff-ms");

        MIME_TYPE_MAP.put("mts", "application/metastream");

        MIME_TYPE_MAP.put("mtx", "application/metastream");

        MIME_TYPE_MAP.put("mtz", "application/metastream");

        MIME_TYPE_MAP.put("mzv", "application/metastream");

        MIME_TYPE_MAP.put("nbmp", "image/nbmp");

        MIME_TYPE_MAP.put("nc", "application/x-netcdf");

        MIME_TYPE_MAP.put("ndb", "x-lml/x-ndb");

        MIME_TYPE_MAP.put("ndwn", "application/ndwn");

        MIME_TYPE_MAP.put("nif", "application/x-nif");

        MIME_TYPE_MAP.put("nmz", "application/x-scream");

        MIME_TYPE_MAP.put("nokia-op-logo", "image/vnd.nok-oplogo-color");

        MIME_TYPE_MAP.put("npx", "application/x-netfpx");

        MIME_TYPE_MAP.put("nsnd", "audio/nsnd");

        MIME_TYPE_MAP.put("nva", "application/x-neva1");

        MIME_TYPE_MAP.put("oda", "application/oda");

        MIME_TYPE_MAP.put("oom", "application/x-AtlasMate-Plugin");

        MIME_TYPE_MAP.put("pac", "audio/x-pac");

        MIME_TYPE_MAP.put("pae", "audio/x-epac");

        MIME_TYPE_MAP.put("pan", "application/x-pan");

        MIME_TYPE_MAP.put("pbm", "image/x-portable-bitmap");

        MIME_TYPE_MAP.put("pcx", "image/x-pcx");

        MIME_TYPE_MAP.put("pda", "image/x-pda");

        MIME_TYPE_MAP.put("pdb", "chemical/x-pdb");

        MIME_TYPE_MAP.put("pdf", "application/pdf");

        MIME_TYPE_MAP.put("pfr", "application/font-tdpfr");

        // A HashMap holds one value per key, so this replaces the earlier "text/html" value stored
        // for php.
        MIME_TYPE_MAP.put("php", "text/php");

        MIME_TYPE_MAP.put("pgm", "image/x-portable-graymap");

        MIME_TYPE_MAP.put("pict", "image/x-pict");

        MIME_TYPE_MAP.put("pm", "application/x-perl");

        MIME_TYPE_MAP.put("pmd", "application/x-pmd");

        MIME_TYPE_MAP.put("png", "image/png");

        MIME_TYPE_MAP.put("pnm", "image/x-portable-anymap");

        MIME_TYPE_MAP.put("pnz", "image/png");

        MIME_TYPE_MAP.put("pot", "application/vnd.ms-powerpoint");

        MIME_TYPE_MAP.put("ppm", "image/x-portable-pixmap");

        MIME_TYPE_MAP.put("pps", "application/vnd.ms-powerpoint");

        MIME_TYPE_MAP.put("ppt", "application/vnd.ms-powerpoint");

        MIME_TYPE_MAP.put("pqf", "application/x-cprplayer");

        MIME_TYPE_MAP.put("pqi", "application/cprplayer");

        MIME_TYPE_MAP.put("prc", "application/x-prc");

        MIME_TYPE_MAP.put("proxy", "application/x-ns-proxy-autoconfig");

        MIME_TYPE_MAP.put("ps", "application/postscript");

        MIME_TYPE_MAP.put("ptlk", "application/listenup");

        MIME_TYPE_MAP.put("pub", "application/x-mspublisher");

        MIME_TYPE_MAP.put("pvx", "video/x-pv-pvx");

        MIME_TYPE_MAP.put("qcp", "audio/vnd.qcelp");

        MIME_TYPE_MAP.put("qt", "video/quicktime");

        MIME_TYPE_MAP.put("qti", "image/x-quicktime");

        MIME_TYPE_MAP.put("qtif", "image/x-quicktime");

        MIME_TYPE_MAP.put("r3t", "text/vnd.rn-realtext3d");

        MIME_TYPE_MAP.put("ra", "audio/x-pn-realaudio");

        MIME_TYPE_MAP.put("ram", "audio/x-pn-realaudio");

        MIME_TYPE_MAP.put("rar", "application/x-rar-compressed");

        MIME_TYPE_MAP.put("ras", "image/x-cmu-raster");

        MIME_TYPE_MAP.put("rdf", "application/rdf+xml");

        MIME_TYPE_MAP.put("rf", "image/vnd.rn-realflash");

        MIME_TYPE_MAP.put("rgb", "image/x-rgb");

        MIME_TYPE_MAP.put("rlf", "application/x-richlink");

        MIME_TYPE_MAP.put("rm", "application/vnd.rn-realmedia");

        MIME_TYPE_MAP.put("rmf", "audio/x-rmf");

        MIME_TYPE_MAP.put("rmm", "audio/x-pn-realaudio");

        // A wildcard video type here means isVideo and getOpenType still treat rmvb as video,
        // because they test the prefix only.
        MIME_TYPE_MAP.put("rmvb", "video/*");

        MIME_TYPE_MAP.put("rnx", "application/vnd.rn-realplayer");

        MIME_TYPE_MAP.put("roff", "application/x-troff");

        MIME_TYPE_MAP.put("rp", "image/vnd.rn-realpix");

        MIME_TYPE_MAP.put("rpm", "audio/x-pn-realaudio-plugin");

        MIME_TYPE_MAP.put("rt", "text/vnd.rn-realtext");

        MIME_TYPE_MAP.put("rte", "x-lml/x-gps");

        MIME_TYPE_MAP.put("rtf", "application/rtf");

        MIME_TYPE_MAP.put("rtg", "application/metastream");

        MIME_TYPE_MAP.put("rtx", "text/richtext");

        MIME_TYPE_MAP.put("rv", "video/vnd.rn-realvideo");

        MIME_TYPE_MAP.put("rwc", "application/x-rogerwilco");

        MIME_TYPE_MAP.put("s3m", "audio/x-mod");

        MIME_TYPE_MAP.put("s3z", "audio/x-mod");

        MIME_TYPE_MAP.put("sca", "application/x-supercard");

        MIME_TYPE_MAP.put("scd", "application/x-msschedule");

        MIME_TYPE_MAP.put("sdf", "application/e-score");

        MIME_TYPE_MAP.put("sea", "application/x-stuffit");

        MIME_TYPE_MAP.put("sgm", "text/x-sgml");

        MIME_TYPE_MAP.put("sgml", "text/x-sgml");

        MIME_TYPE_MAP.put("sh", "application/x-sh");

        MIME_TYPE_MAP.put("shar", "application/x-shar");

        MIME_TYPE_MAP.put("shtml", "magnus-internal/parsed-html");

        MIME_TYPE_MAP.put("shw", "application/presentations");

        MIME_TYPE_MAP.put("si6", "image/si6");

        MIME_TYPE_MAP.put("si7", "image/vnd.stiwap.sis");

        MIME_TYPE_MAP.put("si9", "image/vnd.lgtwap.sis");

        MIME_TYPE_MAP.put("sis", "application/vnd.symbian.install");

        MIME_TYPE_MAP.put("sit", "application/x-stuffit");

        MIME_TYPE_MAP.put("skd", "application/x-Koan");

        MIME_TYPE_MAP.put("skm", "application/x-Koan");

        MIME_TYPE_MAP.put("skp", "application/x-Koan");

        MIME_TYPE_MAP.put("skt", "application/x-Koan");

        MIME_TYPE_MAP.put("slc", "application/x-salsa");

        MIME_TYPE_MAP.put("smd", "audio/x-smd");

        MIME_TYPE_MAP.put("smi", "application/smil");

        MIME_TYPE_MAP.put("smil", "application/smil");

        MIME_TYPE_MAP.put("smp", "application/studiom");

        MIME_TYPE_MAP.put("smz", "audio/x-smd");

        MIME_TYPE_MAP.put("snd", "audio/basic");

        MIME_TYPE_MAP.put("spc", "text/x-speech");

        MIME_TYPE_MAP.put("spl", "application/futuresplash");

        MIME_TYPE_MAP.put("spr", "application/x-sprite");

        MIME_TYPE_MAP.put("sprite", "application/x-sprite");

        MIME_TYPE_MAP.put("spt", "application/x-spt");

        MIME_TYPE_MAP.put("src", "application/x-wais-source");

        MIME_TYPE_MAP.put("stk", "application/hyperstudio");

        MIME_TYPE_MAP.put("stm", "audio/x-mod");

        MIME_TYPE_MAP.put("sv4cpio", "application/x-sv4cpio");

        MIME_TYPE_MAP.put("sv4crc", "application/x-sv4crc");

        MIME_TYPE_MAP.put("svf", "image/vnd");

        MIME_TYPE_MAP.put("svg", "image/svg-xml");

        MIME_TYPE_MAP.put("svh", "image/svh");

        MIME_TYPE_MAP.put("svr", "x-world/x-svr");

        MIME_TYPE_MAP.put("swf", "video/*");

        MIME_TYPE_MAP.put("swfl", "video/*");

        MIME_TYPE_MAP.put("t", "application/x-troff");

        MIME_TYPE_MAP.put("tad", "application/octet-stream");

        MIME_TYPE_MAP.put("talk", "text/x-speech");

        MIME_TYPE_MAP.put("tar", "application/x-tar");

        MIME_TYPE_MAP.put("taz", "application/x-tar");

        MIME_TYPE_MAP.put("tbp", "application/x-timbuktu");

        MIME_TYPE_MAP.put("tbt", "application/x-timbuktu");

        MIME_TYPE_MAP.put("tcl", "application/x-tcl");

        MIME_TYPE_MAP.put("tex", "application/x-tex");

        MIME_TYPE_MAP.put("texi", "application/x-texinfo");

        MIME_TYPE_MAP.put("texinfo", "application/x-texinfo");

        MIME_TYPE_MAP.put("tgz", "application/x-tar");

        MIME_TYPE_MAP.put("thm", "application/vnd.eri.thm");

        MIME_TYPE_MAP.put("tif", "image/tiff");

        MIME_TYPE_MAP.put("tiff", "image/tiff");

        MIME_TYPE_MAP.put("tki", "application/x-tkined");

        MIME_TYPE_MAP.put("tkined", "application/x-tkined");

        MIME_TYPE_MAP.put("toc", "application/toc");

        MIME_TYPE_MAP.put("toy", "image/toy");

        MIME_TYPE_MAP.put("tr", "application/x-troff");

        MIME_TYPE_MAP.put("trk", "x-lml/x-gps");

        MIME_TYPE_MAP.put("trm", "application/x-msterminal");

        MIME_TYPE_MAP.put("tsi", "audio/tsplayer");

        MIME_TYPE_MAP.put("tsp", "application/dsptype");

        MIME_TYPE_MAP.put("tsv", "text/tab-separated-values");

        MIME_TYPE_MAP.put("tsv", "text/tab-separated-values");

        MIME_TYPE_MAP.put("ttf", "application/octet-stream");

        MIME_TYPE_MAP.put("ttz", "application/t-time");

        MIME_TYPE_MAP.put("txt", "text/plain");

        MIME_TYPE_MAP.put("ult", "audio/x-mod");

        MIME_TYPE_MAP.put("ustar", "application/x-ustar");

        MIME_TYPE_MAP.put("uu", "application/x-uuencode");

        MIME_TYPE_MAP.put("uue", "application/x-uuencode");

        MIME_TYPE_MAP.put("vcd", "application/x-cdlink");

        MIME_TYPE_MAP.put("vcf", "text/x-vcard");

        MIME_TYPE_MAP.put("vdo", "video/vdo");

        MIME_TYPE_MAP.put("vib", "audio/vib");

        MIME_TYPE_MAP.put("viv", "video/vivo");

        MIME_TYPE_MAP.put("vivo", "video/vivo");

        MIME_TYPE_MAP.put("vmd", "application/vocaltec-media-desc");

        MIME_TYPE_MAP.put("vmf", "application/vocaltec-media-file");

        MIME_TYPE_MAP.put("vmi", "application/x-dreamcast-vms-info");

        MIME_TYPE_MAP.put("vms", "application/x-dreamcast-vms");

        MIME_TYPE_MAP.put("vox", "audio/voxware");

        MIME_TYPE_MAP.put("vqe", "audio/x-twinvq-plugin");

        MIME_TYPE_MAP.put("vqf", "audio/x-twinvq");

        MIME_TYPE_MAP.put("vql", "audio/x-twinvq");

        MIME_TYPE_MAP.put("vre", "x-world/x-vream");

        MIME_TYPE_MAP.put("vrml", "x-world/x-vrml");

        MIME_TYPE_MAP.put("vrt", "x-world/x-vrt");

        MIME_TYPE_MAP.put("vrw", "x-world/x-vream");

        MIME_TYPE_MAP.put("vts", "workbook/formulaone");

        MIME_TYPE_MAP.put("wav", "audio/x-wav");

        MIME_TYPE_MAP.put("wax", "audio/x-ms-wax");

        MIME_TYPE_MAP.put("wbmp", "image/vnd.wap.wbmp");

        MIME_TYPE_MAP.put("web", "application/vnd.xara");

        MIME_TYPE_MAP.put("wi", "image/wavelet");

        MIME_TYPE_MAP.put("wis", "application/x-InstallShield");

        MIME_TYPE_MAP.put("wm", "video/x-ms-wm");

        MIME_TYPE_MAP.put("wma", "audio/x-ms-wma");

        MIME_TYPE_MAP.put("wmd", "application/x-ms-wmd");

        MIME_TYPE_MAP.put("wmf", "application/x-msmetafile");

        MIME_TYPE_MAP.put("wml", "text/vnd.wap.wml");

        MIME_TYPE_MAP.put("wmlc", "application/vnd.wap.wmlc");

        MIME_TYPE_MAP.put("wmls", "text/vnd.wap.wmlscript");

        MIME_TYPE_MAP.put("wmlsc", "application/vnd.wap.wmlscriptc");

        MIME_TYPE_MAP.put("wmlscript", "text/vnd.wap.wmlscript");

        MIME_TYPE_MAP.put("wmv", "audio/x-ms-wmv");

        MIME_TYPE_MAP.put("wmx", "video/x-ms-wmx");

        MIME_TYPE_MAP.put("wmz", "application/x-ms-wmz");

        MIME_TYPE_MAP.put("wpng", "image/x-up-wpng");

        MIME_TYPE_MAP.put("wpt", "x-lml/x-gps");

        MIME_TYPE_MAP.put("wri", "application/x-mswrite");

        MIME_TYPE_MAP.put("wrl", "x-world/x-vrml");

        MIME_TYPE_MAP.put("wrz", "x-world/x-vrml");

        MIME_TYPE_MAP.put("ws", "text/vnd.wap.wmlscript");

        MIME_TYPE_MAP.put("wsc", "application/vnd.wap.wmlscriptc");

        MIME_TYPE_MAP.put("wv", "video/wavelet");

        MIME_TYPE_MAP.put("wvx", "video/x-ms-wvx");

        MIME_TYPE_MAP.put("wxl", "application/x-wxl");

        MIME_TYPE_MAP.put("x-gzip", "application/x-gzip");

        MIME_TYPE_MAP.put("xar", "application/vnd.xara");

        MIME_TYPE_MAP.put("xbm", "image/x-xbitmap");

        MIME_TYPE_MAP.put("xdm", "application/x-xdma");

        MIME_TYPE_MAP.put("xdma", "application/x-xdma");

        MIME_TYPE_MAP.put("xdw", "application/vnd.fujixerox.docuworks");

        MIME_TYPE_MAP.put("xht", "application/xhtml+xml");

        MIME_TYPE_MAP.put("xhtm", "application/xhtml+xml");

        MIME_TYPE_MAP.put("xhtml", "application/xhtml+xml");

        MIME_TYPE_MAP.put("xla", "application/vnd.ms-excel");

        MIME_TYPE_MAP.put("xlc", "application/vnd.ms-excel");

        MIME_TYPE_MAP.put("xll", "application/x-excel");

        MIME_TYPE_MAP.put("xlm", "application/vnd.ms-excel");

        MIME_TYPE_MAP.put("xls", "application/vnd.ms-excel");

        MIME_TYPE_MAP.put("xlt", "application/vnd.ms-excel");

        MIME_TYPE_MAP.put("xlw", "application/vnd.ms-excel");

        MIME_TYPE_MAP.put("xm", "audio/x-mod");

        MIME_TYPE_MAP.put("xml", "text/xml");

        MIME_TYPE_MAP.put("xmz", "audio/x-mod");

        MIME_TYPE_MAP.put("xpi", "application/x-xpinstall");

        MIME_TYPE_MAP.put("xpm", "image/x-xpixmap");

        MIME_TYPE_MAP.put("xsit", "text/xml");

        MIME_TYPE_MAP.put("xsl", "text/xml");

        MIME_TYPE_MAP.put("xul", "text/xul");

        MIME_TYPE_MAP.put("xwd", "image/x-xwindowdump");

        MIME_TYPE_MAP.put("xyz", "chemical/x-pdb");

        MIME_TYPE_MAP.put("yz1", "application/x-yz1");

        MIME_TYPE_MAP.put("z", "application/x-compress");

        MIME_TYPE_MAP.put("zac", "application/x-zaurus-zac");

        MIME_TYPE_MAP.put("zip", "application/zip");

        // isGoogleAppType and convertGoogleExtension compare against these four exact strings, so
        // they are recognised when a gdoc, gslide, gsheet or gdraw name reaches the table.
        MIME_TYPE_MAP.put("gdoc", "application/vnd.google-apps.document");

        MIME_TYPE_MAP.put("gslide",
                "application/vnd.google-apps.presentation");

        MIME_TYPE_MAP.put("gsheet", "application/vnd.google-apps.spreadsheet");

        MIME_TYPE_MAP.put("gdraw", "application/vnd.google-apps.drawing");

        // JPEG-family extensions only. jfif, jif and jf appear here but not in the fallback table,
        // so this list and getMimeType can disagree about those names.
        MEDIACRAWLER_SUPPORT_IMAGE_THUMBNAIL_TYPE.add("jpeg");
        MEDIACRAWLER_SUPPORT_IMAGE_THUMBNAIL_TYPE.add("jpg");
        MEDIACRAWLER_SUPPORT_IMAGE_THUMBNAIL_TYPE.add("jpe");
        MEDIACRAWLER_SUPPORT_IMAGE_THUMBNAIL_TYPE.add("jfif");
        MEDIACRAWLER_SUPPORT_IMAGE_THUMBNAIL_TYPE.add("jif");
        MEDIACRAWLER_SUPPORT_IMAGE_THUMBNAIL_TYPE.add("jf");

        // Input extensions are lowercased before the contains check, so "MP3" and "mp3" both
        // match; the entries must therefore stay lowercase.
        JELLYBEAN_SUPPORT_AUDIAO_TYPE.add("m4a"); // MP4
        JELLYBEAN_SUPPORT_AUDIAO_TYPE.add("aac");
        JELLYBEAN_SUPPORT_AUDIAO_TYPE.add("mp3");
        JELLYBEAN_SUPPORT_AUDIAO_TYPE.add("ts");
        JELLYBEAN_SUPPORT_AUDIAO_TYPE.add("flac");
        JELLYBEAN_SUPPORT_AUDIAO_TYPE.add("mid"); // MIDI
        JELLYBEAN_SUPPORT_AUDIAO_TYPE.add("xmf");
        JELLYBEAN_SUPPORT_AUDIAO_TYPE.add("mxmf");
        JELLYBEAN_SUPPORT_AUDIAO_TYPE.add("ota");
        JELLYBEAN_SUPPORT_AUDIAO_TYPE.add("imy");
        JELLYBEAN_SUPPORT_AUDIAO_TYPE.add("ogg"); // Ogg Vorbis
        JELLYBEAN_SUPPORT_AUDIAO_TYPE.add("wav");
        JELLYBEAN_SUPPORT_AUDIAO_TYPE.add("rtttl");// ringtone
        JELLYBEAN_SUPPORT_AUDIAO_TYPE.add("rtx"); // ringtone
    }

    /**
     * A null file throws NullPointerException at isDirectory.
     */
    public static String getMimeType(File file) {
        // File.isDirectory is false for paths that do not exist, so a missing path is classified
        // by its name.
        if (file.isDirectory()) {
            return FOLDER;
        } else {
            // Only the last name segment is passed on, so the parent directories never affect the
            // result.
            return getMimeType(file.getName());
        }
    }

    /**
     * The returned string is never null or empty: it is a platform type, possibly rewritten, then
     * a table type, then UNKNOWN. The extension is lowercased with the default locale before both
     * lookups, so if getExtName yields "FLAC" the key used is "flac".
     */
    public static String getMimeType(String fileName) {
        String ext = FileUtils.getExtName(fileName).toLowerCase(
                Locale.getDefault());
        String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(
                ext);
        // The psd check runs after the platform lookup and discards its answer, so a psd name is
        // never classed as an image.
        if (ext != null && ext.equalsIgnoreCase("psd")) {
            return UNKNOWN;
        }

        // These rewrites move three platform answers into the audio and video prefixes. Without
        // them "application/ogg" would start with "application", and getOpenType would return
        // OPEN_NOT_MEDIA for an ogg file.
        if (mimeType != null) {
            if (mimeType.equalsIgnoreCase("application/x-flac")) {
                mimeType = "audio/*";
            } else if (mimeType.equalsIgnoreCase("application/x-shockwave-flash")) {
                mimeType = "video/*";
            } else if (mimeType.equalsIgnoreCase("application/ogg")) {
                mimeType = "audio/*";
            }
        }

        // Fall back to the local table when the system knows no type for the extension.
        if (TextUtils.isEmpty(mimeType)) {
            // Values taken from the table are returned as stored; the three rewrites above apply
            // only to platform answers.
            mimeType = MIME_TYPE_MAP.get(ext);
        }

        // TextUtils.isEmpty treats both null and "" as empty, so an extension missing from both
        // the platform and the table ends here.
        if (TextUtils.isEmpty(mimeType)) {
            mimeType = UNKNOWN;
        }

        return mimeType;
    }

    /**
     * Despite the parameter name this checks how the string ends, so a name like "photo.Png"
     * matches after upper-casing ("PHOTO.PNG" ends with ".PNG"), while a MIME type like
     * "image/png" does not.
     */
    public static boolean isAndroidBuildInImageType(String mimeType) {
        return (mimeType != null)
                && (mimeType.toUpperCase(Locale.getDefault()).endsWith(".JPG")
                || mimeType
                .toUpperCase(Locale.getDefault()).endsWith(".JPEG")
                || mimeType.toUpperCase(Locale.getDefault())
                .endsWith(".PNG") || mimeType
                .toUpperCase(Locale.getDefault()).endsWith(".BMP"));
    }

    /**
     * Same suffix test as above, limited to ".JPG" and ".JPEG" and ignoring case; null returns
     * false.
     */
    public static boolean isJPGImageType(String mimeType) {
        return (mimeType != null)
                && (mimeType.toUpperCase(Locale.getDefault()).endsWith(".JPG") || mimeType
                .toUpperCase(Locale.getDefault()).endsWith(".JPEG"));
    }

    /**
     * Returns null for null input; otherwise copies each character and replaces slash, hyphen and
     * dot with an underscore, e.g. "video/mp4" becomes "video_mp4".
     */
    private static String toUnderLineMime(final String mimeType) {
        if (mimeType == null) {
            return null;
        }

        final StringBuilder stringBuilder = new StringBuilder();

        for (int i = 0; i < mimeType.length(); i++) {
            char srcChar = mimeType.charAt(i);
            boolean changeToUnderline = false;
            // Scans the three replaceable characters and stops at the first match; the flag then
            // chooses between the underscore and the original character.
            for (int j = 0; j < RELACE_CHAR_ARRAY.length; j++) {
                if (srcChar == RELACE_CHAR_ARRAY[j]) {
                    changeToUnderline = true;
                    break;
                }
            }
            if (changeToUnderline) {
                stringBuilder.append(UNDERLINE);
            } else {
                stringBuilder.append(srcChar);
            }
        }

        return stringBuilder.toString();
    }

    /**
     * Resolves through getMimeType(File), so a directory gives "folder" and returns false, and a
     * file matches only if its resolved type equals "application/pdf" ignoring case.
     */
    public static boolean isPDF(File file) {
        if (file == null) {
            return false;
        }
        return isPDF(getMimeType(file));
    }

    /**
     * Null-safe exact comparison that ignores case, unlike the prefix checks isImage, isAudio and
     * isVideo, which do not ignore case.
     */
    public static boolean isPDF(String type) {
        if (type == null) {
            return false;
        }
        return type.equalsIgnoreCase(TYPE_PDF);
    }

    /**
     * Null file gives false; otherwise the result depends on the name resolving to
     * "application/msword".
     */
    public static boolean isDOC(File file) {
        if (file == null) {
            return false;
        }
        return isDOC(getMimeType(file));
    }

    /**
     * Exact match ignoring case; any other word-processor type does not count.
     */
    public static boolean isDOC(String type) {
        if (type == null) {
            return false;
        }
        return type.equalsIgnoreCase(TYPE_DOC);
    }

    /**
     * Null file gives false; otherwise true only when the name resolves to "text/plain".
     */
    public static boolean isTXT(File file) {
        if (file == null) {
            return false;
        }
        return isTXT(getMimeType(file));
    }

    /**
     * Exact match ignoring case against "text/plain"; other text types such as "text/html" give
     * false.
     */
    public static boolean isTXT(String type) {
        if (type == null) {
            return false;
        }
        return type.equalsIgnoreCase(TYPE_TXT);
    }

    /**
     * Null file gives false; a directory resolves to "folder" and also gives false.
     */
    public static boolean isPAGES(File file) {
        if (file == null) {
            return false;
        }
        return isPAGES(getMimeType(file));
    }

    /**
     * Exact match ignoring case against the pages type that the table holds.
     */
    public static boolean isPAGES(String type) {
        if (type == null) {
            return false;
        }
        return type.equalsIgnoreCase(TYPE_PAGES);
    }

    /**
     * Null file gives false; otherwise the name's resolved type is tested by prefix.
     */
    public static boolean isAudio(File file) {
        if (file == null) {
            return false;
        }

        return isAudio(getMimeType(file));
    }

    public static boolean isAudio(String type) {
        if (type == null) {
            return false;
        }

        return type.startsWith(TYPE_AUDIO);
    }

    /**
     * Works from the extension of a name or URI, not from a MIME type. Input that
     * StringUtils.isEmpty rejects gives false; otherwise, for example, "track.OGG" is checked as
     * "ogg" and matches.
     */
    public static boolean isJellyBeanOrAboveSupportAudioType(final String uri) {
        if (!StringUtils.isEmpty(uri)) {
            final String postfix = FileUtils.getExtName(uri).toLowerCase(
                    Locale.getDefault());
            return JELLYBEAN_SUPPORT_AUDIAO_TYPE.contains(postfix);
        }

        return false;
    }

    /**
     * Extension-only test for exactly "mp3" after lowercasing, so "song.MP3" matches but
     * "song.mp2" does not.
     */
    public static boolean isMP3(String uri) {
        if (!StringUtils.isEmpty(uri)) {
            final String postfix = FileUtils.getExtName(uri).toLowerCase(
                    Locale.getDefault());
            return postfix.toLowerCase(Locale.getDefault()).equals("mp3");
        }
        return false;
    }

    /**
     * Expects a MIME type, not a file name; empty input per StringUtils.isEmpty gives false, and
     * otherwise only "video/mp4", ignoring case, matches.
     */
    public static boolean isMP4(String mimeType) {
        if (!StringUtils.isEmpty(mimeType)) {
            return mimeType.equalsIgnoreCase(TYPE_MP4);
        }
        return false;
    }

    /**
     * Null file gives false; otherwise the name's resolved type is tested for the "video" prefix.
     */
    public static boolean isVideo(File file) {
        if (file == null) {
            return false;
        }
        return isVideo(getMimeType(file));
    }

    public static boolean isVideo(String type) {
        if (type == null) {
            return false;
        }
        return type.startsWith(TYPE_VIDEO);
    }

    /**
     * Null file gives false; a psd name resolves to "unknown" and is therefore not an image.
     */
    public static boolean isImage(File file) {
        if (file == null) {
            return false;
        }
        return isImage(getMimeType(file));
    }

    /**
     * Prefix test that does not ignore case; "image/jpeg" matches and "IMAGE/JPEG" does not.
     */
    public static boolean isImage(String type) {
        if (type == null) {
            return false;
        }
        return type.startsWith(TYPE_IMAGE);
    }

    /**
     * True exactly when the type starts with one of the three media prefixes; null gives false
     * because each check inside getOpenType rejects null.
     */
    public static boolean isMediaType(String mimeType) {
        return getOpenType(mimeType) != OPEN_NOT_MEDIA;
    }

    public static int getOpenType(final String mimeType) {
        if (isImage(mimeType)) {
            return OPEN_IMAGE;
        } else if (isAudio(mimeType)) {
            return OPEN_AUDIO;
        } else if (isVideo(mimeType)) {
            return OPEN_VIDEO;
        }

        return OPEN_NOT_MEDIA;
    }

    /**
     * Unlike the other File overloads there is no null check here, so a null file throws
     * NullPointerException inside getMimeType(File).
     */
    public static boolean canScanBySystemFile(File file) {
        return canScanBySystem(getMimeType(file));
    }

    /**
     * Tests the same three prefixes as getOpenType, so for any string it agrees with isMediaType.
     */
    public static boolean canScanBySystem(String mimeType) {
        if (mimeType == null) {
            return false;
        }

        return mimeType.startsWith(TYPE_AUDIO)
                || mimeType.startsWith(TYPE_IMAGE)
                || mimeType.startsWith(TYPE_VIDEO);
    }

    /**
     * Exact, case-sensitive comparison; calling equals on the literal makes a null argument give
     * false.
     */
    public static boolean isGoogleAppType(String mimeType) {
        return "application/vnd.google-apps.document".equals(mimeType)
                || "application/vnd.google-apps.presentation".equals(mimeType)
                || "application/vnd.google-apps.spreadsheet".equals(mimeType)
                || "application/vnd.google-apps.drawing".equals(mimeType);
    }

    /**
     * Only the replacement that matches the given MIME type runs; with any other type desc comes
     * back unchanged, even if it is null. replaceAll reads its first argument as a regular
     * expression, so the dot matches any character and every match in desc is replaced. For
     * example, "notes.gdoc" with the document type becomes "notes.docx".
     */
    public static String convertGoogleExtension(String mimeType, String desc) {
        if ("application/vnd.google-apps.document".equals(mimeType)) {
            desc = desc.replaceAll(".gdoc", ".docx");
        } else if ("application/vnd.google-apps.presentation".equals(mimeType)) {
            desc = desc.replaceAll(".gslide", ".pdf");
        } else if ("application/vnd.google-apps.spreadsheet".equals(mimeType)) {
            desc = desc.replaceAll(".gsheet", ".xlsx");
        } else if ("application/vnd.google-apps.drawing".equals(mimeType)) {
            desc = desc.replaceAll(".gdraw", ".jpeg");
        }

        return desc;
    }

    /**
     * The device gate passes when the device is non-null and either isMediaSupported() is true or
     * isOrionDevice() is true with compareVersions against "2.1" giving at least zero. The second
     * argument then goes through getMimeType(String) as a name, so it is classified by its
     * extension; with the gate passed, "cover.jpg" resolves to "image/jpeg" and gives true.
     */
    public static boolean isCoverArtPhotoImage(final Device device,
                                               String mimeType) {
        boolean isCoverArtPhotoImage = false;
        if ((device != null)
                && (device.isMediaSupported() || (device.isOrionDevice() && StringUtils
                .compareVersions(device.deviceType.version, "2.1") >= 0))) {
            isCoverArtPhotoImage = isImage(getMimeType(mimeType));
        }

        return isCoverArtPhotoImage;
    }

    /**
     * Path-based check: empty input or an empty extension gives false; otherwise the lowercased
     * extension must be in the JPEG-family list, so "a.PNG" gives false and "a.JPG" gives true.
     */
    public static boolean isMediacrawlerSupportedImageThumbnailType(
            final String filePath) {
        if (StringUtils.isEmpty(filePath)) {
            return false;
        }

        final String fileType = FileUtils.getExtName(filePath).toLowerCase(
                Locale.getDefault());
        if (StringUtils.isEmpty(fileType)) {
            return false;
        }

        return MEDIACRAWLER_SUPPORT_IMAGE_THUMBNAIL_TYPE.contains(fileType);
    }

    /**
     * Empty input gives false. Types that pass isImage must be in the five-entry list after
     * lowercasing, so "image/PNG" gives true and "image/tiff" false. Anything else, including
     * video, "unknown" and "IMAGE/png" (which fails the case-sensitive isImage), gives true.
     */
    public static boolean isThumbnailSupportedByHightail(final String mimeType) {
        if (TextUtils.isEmpty(mimeType)) {
            return false;
        }

        if (isImage(mimeType)) {
            return Arrays.asList("image/bmp", "image/x-ms-bmp", "image/gif",
                    "image/jpeg", "image/png").contains(
                    mimeType.toLowerCase(Locale.getDefault()));
        }

        return true;
    }

    public static String getMetaDbSummaryTypeParam(final int openType) {
        String getMetadbSummaryTypeParam = null;

        switch (openType) {
            case OPEN_IMAGE:
                getMetadbSummaryTypeParam = META_DB_SUMMARY_TYPE_IMAGE;
                break;
            case OPEN_AUDIO:
                getMetadbSummaryTypeParam = META_DB_SUMMARY_TYPE_AUDIO;
                break;
            case OPEN_VIDEO:
                getMetadbSummaryTypeParam = META_DB_SUMMARY_TYPE_VIDEO;
                break;
        }

        return getMetadbSummaryTypeParam;
    }
}
