/*
 * Maps files and file names to MIME type strings, picks icons for them, and sorts types into
 * image, audio, video and document groups. getMimeType asks the platform MimeTypeMap first,
 * rewrites a few of its answers, then falls back to a static extension table filled in the static
 * initializer, ending at "unknown". Most predicates and getOpenType work on the string it returns,
 * by exact match or by the "audio", "image" and "video" prefixes. Icons come from a fixed
 * MIME-to-drawable table, from drawables whose names are derived from the type, or from the last
 * activity able to view the file. The static tables are shared mutable state, because
 * addRawMimeType and removeRawMimeType merge and drop the RAW_IMAGE_MIME_TYPE_MAP entries at run
 * time.
 */
package com.selrovik.wd2go.util;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.webkit.MimeTypeMap;

import com.selrovik.wd2go.R;
import com.selrovik.wd2go.core.impl.DeviceManager;
import com.selrovik.wd2go.model.Device;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * File MIME type related utilities
 */
public class MimeTypeUtils {

    /**
     * Summary-type strings that getMetaDbSummaryTypeParam returns for the audio, image and video
     * open types; that method does not produce META_DB_SUMMARY_TYPE_DOC.
     */
    public static final String META_DB_SUMMARY_TYPE_IMAGE = "photos";
    public static final String META_DB_SUMMARY_TYPE_AUDIO = "music";
    public static final String META_DB_SUMMARY_TYPE_VIDEO = "videos";
    public static final String META_DB_SUMMARY_TYPE_DOC = "docs";
    /**
     * Open-type codes produced by getOpenType. OPEN_NOT_MEDIA is the default when no prefix
     * matches, and isMediaType compares against it.
     */
    public static final int OPEN_NOT_MEDIA = 10;
    public static final int OPEN_AUDIO = 11;
    public static final int OPEN_IMAGE = 12;
    public static final int OPEN_VIDEO = 13;
    /**
     * Full MIME types that isDOC, isTXT and isPDF match case-insensitively; TYPE_PAGES and
     * TYPE_MP4 play the same role for isPAGES and isMP4.
     */
    public static final String TYPE_DOC = "application/msword";
    public static final String TYPE_TXT = "text/plain";
    public static final String TYPE_PDF = "application/pdf";
    public static final String TYPE_AUDIO = "audio";
    public static final String TYPE_VIDEO = "video";
    public static final String TYPE_IMAGE = "image";
    public static final String TYPE_PAGES = "application/x-iwork-pages-sffpages";
    public static final String TYPE_MP4 = "video/mp4";

    /**
     * UNDERLINE and RELACE_CHAR_ARRAY drive toUnderLineMime, which turns each '/', '-' or '.' into
     * '_' so that a MIME type can follow RESOURCE_PREFIX in a drawable name.
     */
    private static final char UNDERLINE = '_';
    private static final char[] RELACE_CHAR_ARRAY = new char[] {'/', '-', '.'};
    private static final String RESOURCE_PREFIX = "ic_mm_";
    /**
     * getMimeType(File) returns this for directories in place of a MIME type, so callers can
     * detect folders from the type string alone.
     */
    public static final String FOLDER = "folder";
    public static final int RESOURCE_FOLDER = R.drawable.ic_mm_folder_selector;
    /**
     * Fallback icon that getMimeResourceId returns when neither the fixed table nor any derived
     * drawable name yields an id.
     */
    public static final int RESOURCE_UNKNOWN = R.drawable.ic_mm_unknown_selector;

    private static final int ICON_WIDTH = 72;
    private static final int ICON_HEIGHT = 72;

    /**
     * Maps an exact MIME type to a drawable id. getMimeResourceId uses containsKey on
     * case-sensitive String keys, so an entry applies only when getMimeType returns exactly this
     * spelling, and a hit skips the name-based search.
     */
    private static final Map<String, Integer> MIME_RESOURSE_MAP = new HashMap<String, Integer>();
    /**
     * Last-resort result of getMimeType(String), also forced for psd files, so that method never
     * returns null or an empty string.
     */
    public static final String UNKNOWN = "unknown";

    /**
     * Lowercase extensions accepted by isMediacrawlerSupportedImageThumbnailType. The list starts
     * with the JPEG family and gains the raw extensions while addRawMimeType is in effect.
     */
    private static final List<String> MEDIACRAWLER_SUPPORT_IMAGE_THUMBNAIL_TYPE = new ArrayList<String>();
    /**
     * Lowercase extensions accepted by isJellyBeanOrAboveSupportAudioType; filled once in the
     * static block and not changed by any method here.
     */
    private static final List<String> JELLYBEAN_SUPPORT_AUDIAO_TYPE = new ArrayList<String>();

    /**
     * Extension-to-type fallback that getMimeType reads only when the platform MimeTypeMap gives
     * an empty answer. Keys are lowercase because the extension is lowercased before the lookup.
     */
    private static final Map<String, String> MIME_TYPE_MAP = new HashMap<String, String>();
    /**
     * Raw image extensions, kept apart from MIME_TYPE_MAP so they can be merged in and taken out
     * at run time. isMediaCrawlerSupportedRawImageType reads this map directly, whatever the merge
     * state.
     */
    private static final Map<String, String> RAW_IMAGE_MIME_TYPE_MAP = new HashMap<String, String>();

    /**
     * The class has only static members; the private constructor stops it from being instantiated.
     */
    private MimeTypeUtils() {
    }

    static {
        // Each raw extension maps to an image/ subtype, so once merged, isImage and getOpenType
        // treat these files as images.
        RAW_IMAGE_MIME_TYPE_MAP.put("arw", "image/x-sony-arw");
        RAW_IMAGE_MIME_TYPE_MAP.put("cr2", "image/x-canon-cr2");
        RAW_IMAGE_MIME_TYPE_MAP.put("crw", "image/x-canon-crw");
        RAW_IMAGE_MIME_TYPE_MAP.put("dng", "image/x-adobe-dng");
        RAW_IMAGE_MIME_TYPE_MAP.put("fff", "image/x-hasselblad-fff");
        RAW_IMAGE_MIME_TYPE_MAP.put("kdc", "image/x-kodak-kdc");
        RAW_IMAGE_MIME_TYPE_MAP.put("mrw", "image/x-minolta-mrw");
        RAW_IMAGE_MIME_TYPE_MAP.put("nef", "image/x-nikon-nef");
        RAW_IMAGE_MIME_TYPE_MAP.put("nrw", "image/x-nikon-nrw");
        RAW_IMAGE_MIME_TYPE_MAP.put("orf", "image/x-olympus-orf");
        RAW_IMAGE_MIME_TYPE_MAP.put("pef", "image/x-pentax-pef");
        RAW_IMAGE_MIME_TYPE_MAP.put("raf", "image/x-fujifilm-raf");
        RAW_IMAGE_MIME_TYPE_MAP.put("rwl", "image/x-leica-rwl");
        RAW_IMAGE_MIME_TYPE_MAP.put("rw2", "image/x-panasonic-rw2");
        RAW_IMAGE_MIME_TYPE_MAP.put("sr2", "image/x-sony-sr2");
        RAW_IMAGE_MIME_TYPE_MAP.put("srf", "image/x-sony-srf");
        RAW_IMAGE_MIME_TYPE_MAP.put("srw", "image/x-samsung-srw");
        RAW_IMAGE_MIME_TYPE_MAP.put("x3f", "image/x-sigma-x3f");
        RAW_IMAGE_MIME_TYPE_MAP.put("3fr", "image/x-hasselblad-3fr");
        
        // HashMap.put replaces an earlier value for the same key, so the last put wins. For
        // example, php is set to text/html here and later to text/php, and lookups see text/php.
        // Repeated identical puts, such as the two for tsv, change nothing.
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
        MIME_TYPE_MAP.put("php", "text/html");
        MIME_TYPE_MAP.put("dir", "application/x-director");
        MIME_TYPE_MAP.put("dll", "application/octet-stream");
        MIME_TYPE_MAP.put("dmg", "application/octet-stream");
        MIME_TYPE_MAP.put("dms", "application/octet-stream");
        MIME_TYPE_MAP.put("doc", "application/msword");
        MIME_TYPE_MAP.put("docm", "application/msword");
        MIME_TYPE_MAP.put("dotm", "application/msword");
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
        MIME_TYPE_MAP.put("ppsm", "application/vnd.ms-powerpoint");
        MIME_TYPE_MAP.put("pptm", "application/vnd.ms-powerpoint");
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
        MIME_TYPE_MAP.put("xlsm", "application/vnd.ms-excel");
        MIME_TYPE_MAP.put("xltm", "application/vnd.ms-excel");
        MIME_TYPE_MAP.put("xlsb", "application/vnd.ms-excel");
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
        
        // Google Docs formats
        MIME_TYPE_MAP.put("gdoc", "application/vnd.google-apps.document");
        MIME_TYPE_MAP.put("gslide", "application/vnd.google-apps.presentation");
        MIME_TYPE_MAP.put("gsheet", "application/vnd.google-apps.spreadsheet");
        MIME_TYPE_MAP.put("gdraw", "application/vnd.google-apps.drawing");
        
        // Add more icon resource mapping here
        MIME_RESOURSE_MAP.put("application/vnd.openxmlformats-officedocument.spreadsheetml.sheet",
                R.drawable.ic_mm_application_excel_selector);
        // The openxml types and the older ms-office types of the same family share one icon.
        // Lookups use the type exactly as getMimeType returns it, so the platform's answer for an
        // extension must equal one of these keys to get the icon.
        MIME_RESOURSE_MAP.put("application/vnd.ms-excel", R.drawable.ic_mm_application_excel_selector);
        MIME_RESOURSE_MAP.put("application/vnd.openxmlformats-officedocument.presentationml.presentation",
                R.drawable.ic_mm_application_powerpoint_selector);
        MIME_RESOURSE_MAP.put("application/vnd.openxmlformats-officedocument.presentationml.template",
                R.drawable.ic_mm_application_powerpoint_selector);
        MIME_RESOURSE_MAP.put("application/vnd.openxmlformats-officedocument.presentationml.slideshow",
                R.drawable.ic_mm_application_powerpoint_selector);
        MIME_RESOURSE_MAP.put("application/vnd.ms-powerpoint", R.drawable.ic_mm_application_powerpoint_selector);
        MIME_RESOURSE_MAP.put("application/vnd.openxmlformats-officedocument.wordprocessingml.document",
                R.drawable.ic_mm_application_word_selector);
        MIME_RESOURSE_MAP.put("application/msword", R.drawable.ic_mm_application_word_selector);
        MIME_RESOURSE_MAP.put("application/ogg", R.drawable.ic_mm_audio_selector);
        MIME_RESOURSE_MAP.put("application/pgp-keys", R.drawable.ic_mm_application_keynote_selector);
        // This key keeps the mixed-case "x-iWork" spelling that MIME_TYPE_MAP uses for key and
        // keynote; changing either side alone breaks the exact match.
        MIME_RESOURSE_MAP.put("application/x-iWork-keynote-sffkey", R.drawable.ic_mm_application_keynote_selector);
        MIME_RESOURSE_MAP.put("application/x-iwork-numbers-sffnumbers", R.drawable.ic_mm_application_numbers_selector);
        MIME_RESOURSE_MAP.put("application/x-iwork-pages-sffpages", R.drawable.ic_mm_application_pages_selector);
        MIME_RESOURSE_MAP.put("application/vnd.rn-realmedia", R.drawable.ic_mm_video_selector);
        MIME_RESOURSE_MAP.put("application/vnd.rn-realmedia-vbr", R.drawable.ic_mm_video_selector);
        MIME_RESOURSE_MAP.put("application/zip", R.drawable.ic_mm_zip_selector);

        // Google Docs formats
        MIME_RESOURSE_MAP.put("application/vnd.google-apps.document", R.drawable.ic_mm_google_gdoc_selector);
        MIME_RESOURSE_MAP.put("application/vnd.google-apps.presentation", R.drawable.ic_mm_google_gslide_selector);
        MIME_RESOURSE_MAP.put("application/vnd.google-apps.spreadsheet", R.drawable.ic_mm_google_gsheet_selector);
        MIME_RESOURSE_MAP.put("application/vnd.google-apps.drawing", R.drawable.ic_mm_google_gdraw_selector);

        // Add more icon resource mapping here
        MIME_RESOURSE_MAP.put("application/pdf", R.drawable.ic_mm_application_pdf_selector);
        MIME_RESOURSE_MAP.put("text/html",R.drawable.ic_mm_text_html_selector);
        // The thumbnail list starts with these JPEG extensions; addRawMimeType adds the raw ones.
        MEDIACRAWLER_SUPPORT_IMAGE_THUMBNAIL_TYPE.add("jpeg");
        MEDIACRAWLER_SUPPORT_IMAGE_THUMBNAIL_TYPE.add("jpg");
        MEDIACRAWLER_SUPPORT_IMAGE_THUMBNAIL_TYPE.add("jpe");
        MEDIACRAWLER_SUPPORT_IMAGE_THUMBNAIL_TYPE.add("jfif");
        MEDIACRAWLER_SUPPORT_IMAGE_THUMBNAIL_TYPE.add("jif");
        MEDIACRAWLER_SUPPORT_IMAGE_THUMBNAIL_TYPE.add("jf");

        JELLYBEAN_SUPPORT_AUDIAO_TYPE.add("m4a");
        JELLYBEAN_SUPPORT_AUDIAO_TYPE.add("aac");
        JELLYBEAN_SUPPORT_AUDIAO_TYPE.add("mp3");
        JELLYBEAN_SUPPORT_AUDIAO_TYPE.add("ts");
        JELLYBEAN_SUPPORT_AUDIAO_TYPE.add("flac");
        
        JELLYBEAN_SUPPORT_AUDIAO_TYPE.add("mid");
        JELLYBEAN_SUPPORT_AUDIAO_TYPE.add("xmf");
        JELLYBEAN_SUPPORT_AUDIAO_TYPE.add("mxmf");
        JELLYBEAN_SUPPORT_AUDIAO_TYPE.add("ota");
        JELLYBEAN_SUPPORT_AUDIAO_TYPE.add("imy");
        
        
        JELLYBEAN_SUPPORT_AUDIAO_TYPE.add("ogg");
        JELLYBEAN_SUPPORT_AUDIAO_TYPE.add("wav");
        
        JELLYBEAN_SUPPORT_AUDIAO_TYPE.add("rtttl");
        JELLYBEAN_SUPPORT_AUDIAO_TYPE.add("rtx");
    }
    
    /**
     * Add RAW types into MimeType map for media crawler
     */
    public static void addRawMimeType() {
        // The merge happens only when at least one raw key is missing. putAll then adds or
        // overwrites every raw entry, so a call made when all keys are present changes nothing.
        if (!MIME_TYPE_MAP.keySet().containsAll(RAW_IMAGE_MIME_TYPE_MAP.keySet())) {
            MIME_TYPE_MAP.putAll(RAW_IMAGE_MIME_TYPE_MAP);
        }
        
        // If any raw extension is missing from the list, every raw extension is appended.
        if (!MEDIACRAWLER_SUPPORT_IMAGE_THUMBNAIL_TYPE.containsAll(RAW_IMAGE_MIME_TYPE_MAP.keySet())) {
            for (String extension : RAW_IMAGE_MIME_TYPE_MAP.keySet()) {
                MEDIACRAWLER_SUPPORT_IMAGE_THUMBNAIL_TYPE.add(extension);
            }
        }
    }
    
    /**
     * Reverses addRawMimeType. Removal runs only when every raw key is in the table.
     * entrySet().removeAll drops an entry only when both key and value equal the raw entry, so a
     * raw key whose value has since been replaced stays.
     */
    public static void removeRawMimeType() {
        if (MIME_TYPE_MAP.keySet().containsAll(RAW_IMAGE_MIME_TYPE_MAP.keySet())) {
            MIME_TYPE_MAP.entrySet().removeAll(RAW_IMAGE_MIME_TYPE_MAP.entrySet());
        }
        
        // List.removeAll drops every occurrence of each raw extension, including repeated ones.
        if (MEDIACRAWLER_SUPPORT_IMAGE_THUMBNAIL_TYPE.containsAll(RAW_IMAGE_MIME_TYPE_MAP.keySet())) {
            MEDIACRAWLER_SUPPORT_IMAGE_THUMBNAIL_TYPE.removeAll(RAW_IMAGE_MIME_TYPE_MAP.keySet());
        }
    }

    /**
     * Builds the icon of an app that can view the file. It resolves the type with
     * getMimeType(File), asks PackageManager for ACTION_VIEW activities matching the file's Uri
     * and type, and returns the last match's icon redrawn as an iconSize by iconSize bitmap. It
     * returns null for a null file or when the chosen activity gives no icon. With no matching
     * activity it falls back to the unknown icon drawable.
     */
    public static Drawable getIconFromThirdApplication(Context context, File file, int iconSize) {
        if (file == null) {
            return null;
        }
        Drawable icon = null;
        String mimeType = MimeTypeUtils.getMimeType(file);
        // For a non-null file, getMimeType ends in FOLDER or a non-empty string, so this check
        // only guards the intent built below.
        if (null == mimeType) {
            return null;
        }
        PackageManager packageManager = context.getPackageManager();
        Uri uri = FileUtils.getUri(file);
        Intent intent = new Intent(Intent.ACTION_VIEW);
        // The platform matches the type, including the FOLDER and UNKNOWN strings this class
        // returns, against the intent filters of installed activities.
        intent.setDataAndType(uri, mimeType);
        // use PackageManager to find the activities that can view the file
        List<ResolveInfo> activities = packageManager.queryIntentActivities(
                intent, PackageManager.MATCH_DEFAULT_ONLY);
        if (null != activities && activities.size() > 0) {
            // take the icon of the last app on the list
            icon = activities.get(activities.size() - 1).loadIcon(
                    packageManager);
            if (icon != null) {
                // The bitmap is scaled again to exactly iconSize square with filtering off, so the
                // result has that size whatever drawableToBitmap produced.
                Bitmap bitmap = BitmapUtils.drawableToBitmap(icon, iconSize);
                Bitmap resizeBitmap = Bitmap.createScaledBitmap(bitmap,
                        iconSize, iconSize, false);
                icon = new BitmapDrawable(context.getResources(), resizeBitmap);
            }

        } else {
            // When no viewer exists, the generic unknown icon is returned instead of null.
            icon = context.getResources().getDrawable(R.drawable.ic_mm_unknown_selector);
        }
        return icon;
    }

    /**
     * Uses the file icon container width, in pixels, as the square icon size.
     */
    public static Drawable getIconFromThirdApplication(Context context, File file) {
        return getIconFromThirdApplication(context, file, context.getResources().getDimensionPixelSize(R.dimen.file_icon_container_width));
    }

    /**
     * Directories return FOLDER without looking at the name. Anything else, including a path that
     * does not exist, is typed by its name alone.
     */
    public static String getMimeType(File file) {
        String mimeType;
        if (file.isDirectory()) {
            // It's folder
            mimeType = FOLDER;
        } else {
            mimeType = getMimeType(file.getName());
        }
        return mimeType;
    }

    public static String getMimeType(String fileName) {
        String extension = FileUtils.getExtName(fileName).toLowerCase(Locale.getDefault());
        String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
        // PSD files are treated as unknown
        if (null != extension && extension.equalsIgnoreCase("psd")) {
            mimeType = UNKNOWN;
        }
        if (mimeType != null) {
            if (mimeType.equalsIgnoreCase("application/x-flac")) {
                mimeType = TYPE_AUDIO + "/*";
            } else if (mimeType.equalsIgnoreCase("application/x-shockwave-flash")) {
                mimeType = TYPE_VIDEO + "/*";
            } else if (mimeType.equalsIgnoreCase("application/ogg")) {
                mimeType = TYPE_AUDIO + "/*";
            }
        }
        // The table is read only when the platform gave nothing, so its entries never override a
        // platform answer.
        if (TextUtils.isEmpty(mimeType)) {
            mimeType = MIME_TYPE_MAP.get(extension);
        }
        if (TextUtils.isEmpty(mimeType)) {
            mimeType = UNKNOWN;
        }

        return mimeType;
    }
    
    /**
     * Case-insensitive suffix test for .jpg, .jpeg, .png and .bmp on the name alone. "A.Png"
     * returns true, "a.gif" returns false, and null returns false.
     */
    public static boolean isAndroidBuildInImageType(String fileName) {
        if (fileName == null) {
            return false;
        }
        
        if (fileName.toUpperCase(Locale.getDefault()).endsWith(".JPG")
                || fileName.toUpperCase(Locale.getDefault()).endsWith(".JPEG")
                || fileName.toUpperCase(Locale.getDefault()).endsWith(".PNG")
                || fileName.toUpperCase(Locale.getDefault()).endsWith(".BMP")) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * The same suffix test, limited to .jpg and .jpeg. It does not consult getMimeType, so names
     * ending in jpe or jpz return false here.
     */
    public static boolean isJPGImageType(String fileName) {
        if (fileName == null) {
            return false;
        }

        if (fileName.toUpperCase(Locale.getDefault()).endsWith(".JPG")
                || fileName.toUpperCase(Locale.getDefault()).endsWith(".JPEG")) {
            return true;
        } else {
            return false;
        }
    }

    
    
    /**
     * Returns a drawable id for the name's type. An exact MIME_RESOURSE_MAP hit wins; otherwise a
     * drawable named after the type is searched for. RESOURCE_UNKNOWN is the result when both
     * fail, so the return is never 0.
     */
    public static int getMimeResourceId(Context context, String fileName) {
        String mime = getMimeType(fileName);
        Resources resources = context.getResources();
        int resId = 0;
        // Example: "image/jpeg" gives the label "ic_mm_image_jpeg". The null case of
        // toUnderLineMime cannot arise here because getMimeType(String) never returns null.
        String label = RESOURCE_PREFIX + toUnderLineMime(mime);
        if (!MIME_RESOURSE_MAP.containsKey(mime)) {
            // look up the drawable by name, dropping the last "_" segment until one is found
            while ((resId == 0) && (label != null) && (label.length() > 0)) {
                // getIdentifier returns 0 when no drawable in the app package has that name, and
                // the loop then continues by trimming the label.
                resId = resources.getIdentifier(label, "drawable", context.getPackageName());
                if (resId > 0) {
                    break;
                }
                // Cutting at the last '_' walks from specific to general: "ic_mm_image_jpeg", then
                // "ic_mm_image", "ic_mm" and "ic". "ic" has no '_', so the label becomes null and
                // the loop ends with resId still 0.
                int index = label.lastIndexOf(UNDERLINE);
                if (index > 0) {
                    label = label.substring(0, index);
                } else {
                    label = null;
                }
            }
        } else {
            resId = MIME_RESOURSE_MAP.get(mime);
        }
        
        if (resId == 0) {
            resId = RESOURCE_UNKNOWN;
        }
        return resId;
    }

    /**
     * Copies mime one character at a time, writing UNDERLINE for any character in
     * RELACE_CHAR_ARRAY and the character itself otherwise. Case and other characters such as '*'
     * are kept. Example: "application/vnd.ms-excel" becomes "application_vnd_ms_excel". Null gives
     * null.
     */
    private static String toUnderLineMime(String mime) {
        if (mime == null) {
            return null;
        }
        StringBuilder result = new StringBuilder();
        boolean nextCharReplaced = false;
        for (int i = 0; i < mime.length(); i++) {
            char ch = mime.charAt(i);
            for (int j = 0; j < RELACE_CHAR_ARRAY.length; j++) {
                if (ch == RELACE_CHAR_ARRAY[j]) {
                    // The flag is reset right after use, so it covers only the current character.
                    nextCharReplaced = true;
                    break;
                }
            }
            if (nextCharReplaced) {
                result.append(UNDERLINE);
                nextCharReplaced = false;
                continue;
            }
            result.append(ch);
        }
        return result.toString();
    }

    /**
     * isPDF, isDOC, isTXT, isPAGES, isAudio, isVideo and isImage each come in two forms. The File
     * form returns false for null and otherwise tests getMimeType(file); the String form tests a
     * type directly.
     */
    public static boolean isPDF(File file) {

        if (file == null) {
            return false;
        }
        // A directory is typed as FOLDER and so never matches.
        return isPDF(MimeTypeUtils.getMimeType(file));

    }

    public static boolean isPDF(String mimeType) {
        if (mimeType == null) {
            return false;
        }
        // Exact comparison ignoring case: only "application/pdf", in any letter case, passes.
        return mimeType.equalsIgnoreCase(MimeTypeUtils.TYPE_PDF);

    }

    public static boolean isDOC(File file) {

        if (file == null) {
            return false;
        }
        return isDOC(MimeTypeUtils.getMimeType(file));

    }

    public static boolean isDOC(String mimeType) {
        if (mimeType == null) {
            return false;
        }
        // docm and dotm names also pass when the platform gives no type for them, because
        // MIME_TYPE_MAP maps both to application/msword.
        return mimeType.equalsIgnoreCase(MimeTypeUtils.TYPE_DOC);

    }

    public static boolean isTXT(File file) {

        if (file == null) {
            return false;
        }
        return isTXT(MimeTypeUtils.getMimeType(file));

    }

    public static boolean isTXT(String mimeType) {
        if (mimeType == null) {
            return false;
        }
        // Only text/plain passes. In MIME_TYPE_MAP that type covers txt and asc, while other text/
        // types such as text/html do not pass.
        return mimeType.equalsIgnoreCase(MimeTypeUtils.TYPE_TXT);

    }

    public static boolean isPAGES(File file) {

        if (file == null) {
            return false;
        }
        return isPAGES(MimeTypeUtils.getMimeType(file));

    }

    public static boolean isPAGES(String mimeType) {
        if (mimeType == null) {
            return false;
        }
        // Matches the type that MIME_TYPE_MAP assigns to the pages extension when the platform has
        // none.
        return mimeType.equalsIgnoreCase(TYPE_PAGES);
    }

    public static boolean isAudio(File file) {

        if (file == null) {
            return false;
        }
        return isAudio(MimeTypeUtils.getMimeType(file));

    }

    public static boolean isAudio(String mimeType) {
        if (mimeType == null) {
            return false;
        }
        return mimeType.startsWith(MimeTypeUtils.TYPE_AUDIO);

    }
    
    /**
     * Takes a file name and checks its lowercased extension against JELLYBEAN_SUPPORT_AUDIAO_TYPE.
     * "Track.M4A" returns true; a null or empty name returns false.
     */
    public static boolean isJellyBeanOrAboveSupportAudioType(String fileName) {
        if (!StringUtils.isEmpty(fileName)) {
            String extension = FileUtils.getExtName(fileName).toLowerCase(Locale.getDefault());
            return JELLYBEAN_SUPPORT_AUDIAO_TYPE.contains(extension);
        } else {
            return false;
        }
    }

    /**
     * Extension test on a name: "a.MP3" returns true, and an empty or null name returns false.
     */
    public static boolean isMP3(String name) {
        if (!StringUtils.isEmpty(name)) {
            String extension = FileUtils.getExtName(name).toLowerCase(Locale.getDefault());
            return extension.toLowerCase(Locale.getDefault()).equals("mp3");
        } else {
            return false;
        }
    }

    /**
     * Compares the whole argument to TYPE_MP4 ignoring case, so it expects a MIME type; for
     * example, "VIDEO/MP4" returns true.
     */
    public static boolean isMP4(String name) {
        if (!StringUtils.isEmpty(name)) {
            String mime = name;
            return mime.equalsIgnoreCase(TYPE_MP4);
        } else {
            return false;
        }
    }

    public static boolean isVideo(File file) {

        if (file == null) {
            return false;
        }
        return isVideo(MimeTypeUtils.getMimeType(file));

    }

    public static boolean isVideo(String mimeType) {
        if (mimeType == null) {
            return false;
        }
        // The same case-sensitive prefix rule as isAudio, applied to "video".
        return mimeType.startsWith(MimeTypeUtils.TYPE_VIDEO);

    }

    public static boolean isImage(File file) {

        if (file == null) {
            return false;
        }
        return isImage(MimeTypeUtils.getMimeType(file));

    }

    public static boolean isImage(String mimeType) {
        if (mimeType == null) {
            return false;
        }
        // Prefix test on "image", so merged raw types pass as well as common image types.
        return mimeType.startsWith(MimeTypeUtils.TYPE_IMAGE);

    }

    /**
     * The media store table that a shared or mailed file is inserted into: images go to the image table, other
     * media to the video table.
     */
    public static Uri getMediaStoreUri(String mimeType) {
        // Any type that is not an image, including null and document types, maps to the video
        // table.
        return isImage(mimeType) ? MediaStore.Images.Media.EXTERNAL_CONTENT_URI
                : MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
    }

    /**
     * True when getOpenType finds one of the three media prefixes. Null gives false because each
     * predicate rejects null.
     */
    public static boolean isMediaType(String mimeType) {
        return MimeTypeUtils.getOpenType(mimeType) != MimeTypeUtils.OPEN_NOT_MEDIA;
    }

    public static int getOpenType(String mimeType) {
        int ret = MimeTypeUtils.OPEN_NOT_MEDIA;

        if (MimeTypeUtils.isImage(mimeType)) {
            ret = MimeTypeUtils.OPEN_IMAGE;
        } else if (MimeTypeUtils.isAudio(mimeType)) {
            ret = MimeTypeUtils.OPEN_AUDIO;
        } else if (MimeTypeUtils.isVideo(mimeType)) {
            ret = MimeTypeUtils.OPEN_VIDEO;
        }
        return ret;
    }
    
    /**
     * A directory is typed as FOLDER and therefore returns false.
     */
    public static boolean canScanBySystemFile(File file) {
        String mimeType = getMimeType(file);
        return canScanBySystem(mimeType);
    }
    
    public static boolean canScanBySystem(String mimeType) {
        if (mimeType == null) {
            return false;
        }
        // Uses the same three prefixes as getOpenType, so it gives the same answer as isMediaType
        // for every input, null included.
        if (mimeType.startsWith(TYPE_AUDIO) || mimeType.startsWith(TYPE_IMAGE)
                || mimeType.startsWith(TYPE_VIDEO)) {
            return true;
        }
        return false;
    }
    
    /**
     * Exact, case-sensitive match against the four vnd.google-apps types that MIME_TYPE_MAP
     * assigns to gdoc, gslide, gsheet and gdraw. Null gives false because the literal is the
     * receiver of equals.
     */
    public static boolean isGoogleAppType(String mimeType) {
        return "application/vnd.google-apps.document".equals(mimeType) || "application/vnd.google-apps.presentation".equals(mimeType)
                || "application/vnd.google-apps.spreadsheet".equals(mimeType) || "application/vnd.google-apps.drawing".equals(mimeType);
    }
    
    /**
     * Swaps a Google Docs placeholder extension for the type it is exported as: gdoc gives docx,
     * gslide gives pdf, gsheet gives xlsx, and gdraw gives jpeg. Any other type returns the path
     * unchanged.
     */
    public static String convertGoogleExtension(String mimeType, String filePath) {
        // One of the branches below always replaces this empty initial value.
        String newFilePath = "";
        if ("application/vnd.google-apps.document".equals(mimeType)) {
            // replaceAll rewrites every match in the whole path, not only the final extension.
            newFilePath = filePath.replaceAll(".gdoc",".docx");
        } else if ("application/vnd.google-apps.presentation".equals(mimeType)) {
            newFilePath = filePath.replaceAll(".gslide",".pdf");
        } else if ("application/vnd.google-apps.spreadsheet".equals(mimeType)) {
            newFilePath = filePath.replaceAll(".gsheet",".xlsx");
        } else if ("application/vnd.google-apps.drawing".equals(mimeType)) {
            newFilePath = filePath.replaceAll(".gdraw",".jpeg");
        } else {
            newFilePath = filePath;
        }
        return newFilePath;
    }
    
    /**
     * True only for a non-null device that either reports media support, or for which
     * isOrionDevice holds and whose deviceType.version compares at or above "2.1". The path must
     * also be typed as an image by getMimeType(String). Evaluation short-circuits, so the version
     * is read only on the isOrionDevice branch.
     */
    public static boolean isCoverArtPhotoImage(Device device, String filePath) {
        return (device != null) && (device.isMediaSupported() || (device.isOrionDevice() && StringUtils.compareVersions(device.deviceType.version, "2.1") >= 0)) && isImage(MimeTypeUtils.getMimeType(filePath));
    } 
    
    /**
     * Rejects empty paths, and paths without an extension, before the list lookup. Raw extensions
     * pass only between addRawMimeType and removeRawMimeType. Example: "IMG.JPG" gives "jpg",
     * which is listed.
     */
    public static boolean isMediacrawlerSupportedImageThumbnailType(String path) {
        if (StringUtils.isEmpty(path)) {
            return false;
        }

        String extension = FileUtils.getExtName(path).toLowerCase(Locale.getDefault());
        if (StringUtils.isEmpty(extension)) {
            return false;
        }

        return MEDIACRAWLER_SUPPORT_IMAGE_THUMBNAIL_TYPE.contains(extension);

    }
    
    /**
     * The value is tested as a MIME type. An image type passes only when its lowercased form
     * equals one of the five listed types. Any value without the image prefix, such as
     * "video/mp4", returns true, and an empty or null value returns false.
     */
    public static boolean isThumbnailSupportedByHightail(String fileName) {
        if (TextUtils.isEmpty(fileName)) {
            return false;
        }
        if (isImage(fileName)) {
            // The value is lowercased before comparison, so "IMAGE/PNG" passes.
            List<String> supportedImage = Arrays.asList("image/bmp", "image/x-ms-bmp", "image/gif", "image/jpeg", "image/png");
            return supportedImage.contains(fileName.toLowerCase(Locale.getDefault()));
        } else {
            return true;
        }
    }
    
    /**
     * First requires the host device check, then a non-empty lowercase extension that is a key of
     * RAW_IMAGE_MIME_TYPE_MAP; for example, "shot.NEF" gives "nef". The raw map is read directly,
     * so the result does not depend on addRawMimeType.
     */
    public static boolean isMediaCrawlerSupportedRawImageType(String path) {
        if (!isKorraOrKorraPlus()) {
            return false;
        }
        if (StringUtils.isEmpty(path)) {
            return false;
        }

        String extension = FileUtils.getExtName(path).toLowerCase(Locale.getDefault());
        if (StringUtils.isEmpty(extension)) {
            return false;
        }
        return RAW_IMAGE_MIME_TYPE_MAP.containsKey(extension);
    }
    
    /**
     * Reads the host device from the DeviceManager singleton on every call and returns its
     * isKorraDevice flag; the result is not cached.
     */
    private static boolean isKorraOrKorraPlus() {
        Device device = DeviceManager.getInstance().getHostDevice();
        return device.isKorraDevice();
    }
    
    /**
     * Turns a getOpenType code into the summary type string: 11 gives "music", 12 gives "photos"
     * and 13 gives "videos". OPEN_NOT_MEDIA and any other value give null, so callers must handle
     * null.
     */
    public static String getMetaDbSummaryTypeParam(int openType) {
        String type = null;
        switch (openType) {
            case OPEN_AUDIO:
                type = META_DB_SUMMARY_TYPE_AUDIO;
                break;
            case OPEN_IMAGE:
                type = META_DB_SUMMARY_TYPE_IMAGE;
                break;
            case OPEN_VIDEO:
                type = META_DB_SUMMARY_TYPE_VIDEO;
                break;
            default:
                type = null;
                break;
        }
        return type;
    }
    
}
