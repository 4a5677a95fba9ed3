/*
 * Static helpers for slash-separated path strings, small file reads and writes, stream copies, and
 * finding the primary and external storage roots. Paths may carry an "@id@" prefix.
 * buildGoogleDriveFullPath adds it and removeObjectId strips it; getParent and getChildPath work
 * on the stripped form, while getParentWithObjectId keeps it. Storage lookups share static caches.
 * getSamsungExternalSDCard fills EXT_SDCAR2_PATH, which getSdcard and getSdcards read, and
 * getSdcardRootPath and isSdcardPath use it through getSdcards. getSdcardStatFs reuses one StatFs
 * object. Most I/O helpers log failures and return an empty or false result; the stream-to-file
 * saveToFile rethrows, and encodeURI declares its encoding exception.
 */
package com.selrovik.wd2go.util;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.provider.MediaStore;
import android.text.TextUtils;

import com.selrovik.wd2go.GlobalConstant;
import com.selrovik.wd2go.autobackup.ExternalStorageStateUtil;
import com.selrovik.wd2go.model.WdActivity;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.RandomAccessFile;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * File, path and storage helpers.
 **/
public class FileUtils {
    private static final String TAG = Log.getTag(FileUtils.class);
    /**
     * A single StatFs reused across getSdcardStatFs calls; it is only touched inside that
     * synchronized method.
     */
    private static StatFs mSdcardStatFs = null;
    /**
     * 1024 * 1024 = 1,048,576 bytes.
     */
    public static final long MEGABYTE = 1024*1024;
    /**
     * getSdcard recognizes two card mount points. On Samsung before KitKat it uses the external
     * card only when the cached path equals one of them exactly.
     */
    public final static String external_sd = "/mnt/sdcard/external_sd";
    public final static String extSdCard = "/storage/extSdCard";
    /**
     * Filled by getSamsungExternalSDCard with the first reported external storage; once non-null
     * it is returned without querying again.
     */
    public static String EXT_SDCAR2_PATH = null;
    
    /**
     * Candidate external card mount points consulted by isSdcardPath; the list is public and
     * mutable, so entries added elsewhere are matched too.
     */
    public static List<String> extSdCardPath=new ArrayList<String>();
    static{
        extSdCardPath.add("/mnt/external_sd");
        extSdCardPath.add("/storage/sdcard1");
        extSdCardPath.add("/mnt/sdcard/external_sd");
        extSdCardPath.add("/storage/ext_sd");
        extSdCardPath.add("/storage/extSdCard");
        extSdCardPath.add("/mnt/sdcard-ext");
        extSdCardPath.add("/Removable/MicroSD");
        extSdCardPath.add("/mnt/external1");
    }
    
    private FileUtils() {
    }

    /**
     * Strips the length of the parent's own parent from child, so the parent's last segment stays
     * in the result. For child "/a/b/c" and parent "/a/b", getParent gives "/a" (2 chars) and the
     * result is "/b/c". If child is shorter than that prefix, substring throws.
     */
    public static String getChildPath(String child, String parent) {
        return child.substring(FileUtils.getParent(parent).length(), child.length());
    }

    /**
     * Drops parent.length() leading characters without checking that child really starts with
     * parent: "/a/b/c" with "/a/b" returns "/c".
     */
    public static String getSubPath(String subPath, String parent) {
        return subPath.substring(parent.length(), subPath.length());
    }

    public static String buildGoogleDriveFullPath(String objectId, String path) {
        String result = path;
        if (!StringUtils.isEmpty(objectId) && !StringUtils.isEmpty(result)) {
            result = "@" + objectId + "@" + FileUtils.removeObjectId(path);
        }

        return result;
    }

    public static String removeObjectId(String path) {
        if (StringUtils.isEmpty(path)) {
            return path;
        }

        // Matches "@", one or more id characters from the class (which excludes '@'), a closing
        // "@", and at least one more character. So "@abc@" alone fails and is kept as is.
        String pattern = "^@[0-9a-zA-Z-%\\*_\\?&\\+#\\$/\\.\\\\]+@.+";

        Pattern r = Pattern.compile(pattern);
        Matcher m = r.matcher(path);
        if (m.matches()) {
            // Because '@' is not in the class, the greedy match stops at the second '@', so
            // "@abc@/x@y" becomes "/x@y".
            path = path.replaceFirst("^@[0-9a-zA-Z-%\\*_\\?&\\+#\\$/\\.\\\\]+@", "");
        }

        return path;
    }

    /**
     * Returns the part before the last '/'.
     * <p/>
     * <ul>
     * <li>fs("/abc/def/ghi") = "/abc/def"
     * <li>fs("/abc/def/ghi/") = "/abc/def"
     * <li>fs("/") = "/"
     * <li>fs("abc/def/") = "abc"
     * <li>fs("abc") = ""
     * </ul>
     */
    public static String getParent(String path) {
        // Null returns null before any stripping. The object-id prefix is dropped first, so
        // "@id@/a/b/" becomes "/a/b/"; fix makes it "/a/b", and the result is "/a".
        if (path == null) return null;
        //去掉关联的文件夹的objectID
        String pathNoObjId = FileUtils.removeObjectId(path);
        String nPath = fix(pathNoObjId);
        // Index 0 means the only slash is the leading one, as in "/a", so the parent is the root.
        int index = nPath.lastIndexOf('/');
        if (index > 0)
            return nPath.substring(0, index);
        else if (index == 0)// 上一次一级目录路径设为/
            return "/";

        return "";
    }
    public static String getParentWithObjectId(String path) {
        // Same steps as getParent without stripping, so the prefix stays in the result: "@id@/a/b"
        // gives "@id@/a", and "@id@/a" gives "@id@".
        if (path == null) return null;
        String nPath = fix(path);
        int index = nPath.lastIndexOf('/');
        if (index > 0)
            return nPath.substring(0, index);
        else if (index == 0)// 上一次一级目录路径设为/
            return "/";

        return "";
    }

    /**
     * Uses StringTokenizer with '/'. Resultant string starts with '/' only if
     * the input does, and never ends with '/'.
     * <p/>
     * <ul>
     * <li>fix("ab/c/d") = "ab/c/d"
     * <li>fix("/ab/c/d") = "/ab/c/d"
     * <li>fix("//a//b/c/") = "/a/b/c"
     * <li>fix("") = ""
     * <li>fix(null) = null
     * </ul>
     */
    public static String fix(String path) {
        if (path == null) return null;
        StringBuilder sb = new StringBuilder();
        // Only a slash at index 0 is kept. StringTokenizer drops every other run of slashes, which
        // collapses "//" and removes a trailing '/'.
        if (path.indexOf('/') == 0) sb.append('/');
        StringTokenizer token = new StringTokenizer(path, "/");
        boolean first = true;
        while (token.hasMoreTokens()) {
            String tmp = token.nextToken();
            if (!TextUtils.isEmpty(tmp)) {
                // first suppresses the separator before the first segment so the leading slash is
                // not doubled.
                if (first) first = false;
                else sb.append('/');
                sb.append(tmp);
            }
        }
        return sb.toString();
    }

    public static String buildFilePath(String parent, String name) {
        // A null or empty parent yields name alone, with no slash added.
        if (null == parent || parent.length() <= 0) return name;

        // Adds a slash only when parent does not already end with one: ("/a/", "x") and ("/a",
        // "x") both give "/a/x".
        return (parent.lastIndexOf('/') == (parent.length() - 1)) ? (parent + name) : (parent + "/" + name);
    }

    public static String getPath(String path) {
        if (TextUtils.isEmpty(path)) return path;

        int index = path.lastIndexOf('/');
        if (index < 0) return path;

        // Keeps the trailing slash: "/a/b.txt" gives "/a/". A path with no slash is returned
        // whole, not as empty.
        return path.substring(0, index + 1);
    }


    public static String getParentName(String path) {
        // getParent strips the object id and extra slashes first: "/a/b/c" gives "/a/b" and then
        // "b". A top-level entry "/a" gives "/", whose name is "".
        return getName(getParent(path));
    }

    public static String getName(String path) {
        if (TextUtils.isEmpty(path)) return path;

        int index = path.lastIndexOf('/');
        if (index < 0) return path;

        // special case for /
        if (index == path.length() - 1) return getName(path.substring(0, index));

        return path.substring(index + 1);
    }

    public static String getExtName(String name) {
        // Uses the last dot anywhere in the string: "a.tar.gz" gives "gz", ".bashrc" gives
        // "bashrc", and a name with no dot gives "". A dot in a directory segment also counts.
        // name must not be null.
        int index = name.lastIndexOf('.');
        if (index >= 0) return name.substring(index + 1);

        return "";
    }

    public static String getNameWithoutExtension(String path) {
        String fileName = getName(path);
        // The regex removes the last dot and the non-dot characters after it: "a.tar.gz" gives
        // "a.tar". "name." is unchanged because at least one character must follow the dot. An
        // empty name makes the method return path itself.
        if (!TextUtils.isEmpty(fileName)) return fileName.replaceFirst("[.][^.]+$", "");

        return path;
    }

    /**
     * Joins non-null parts with separator. One is added only when the previous part does not end
     * with it and the next part does not start with it: ('/', "a/", "b", null, "/c") gives
     * "a/b/c". An empty part counts as ending with the separator, so ("a", "", "b") gives "a/b".
     */
    public static String concat(char separator, String... paths) {
        StringBuilder sb = new StringBuilder();
        boolean start = false;
        boolean lastLastChar = false;
        for (String part : paths) {
            if (part == null) continue;
            if (start) {
                if (!lastLastChar && (part.indexOf(separator) != 0)) sb.append(separator);
            } else start = true;
            sb.append(part);
            lastLastChar = (part.lastIndexOf(separator) == (part.length() - 1));
        }
        return sb.toString();
    }

    public static String concat(String... paths) {
        // Uses the platform separator, which is '/' on Android.
        return concat(File.separatorChar, paths);
    }


    /**
     * Creates a ".nomedia" directory inside the given directory.
     */
    public static boolean makeNomediaDir(File dir) {
        // Works only on an existing directory. The result comes from mkdirs, so it is false when
        // the ".nomedia" directory already exists.
        if (!dir.isDirectory()) return false;

        File nomedia = new File(dir, ".nomedia");

        return nomedia.mkdirs();

    }

    public static String packageWdFilePath(String... paths) {
        if (null != paths && paths.length > 0) {
            char ch = File.separatorChar;
            // Prefixes the first element with a separator when it lacks one, so ("a", "b") gives
            // "/a/b". This writes into the caller's array, and a null first element throws.
            if (paths[0].indexOf(ch) != 0) paths[0] = ch + paths[0];
        }

        return concat(paths);
    }
    
    /**
     * Get a directory size, summing all files beneath it.
     */
    public static long sumSize(File file){         
        // An unreadable or missing directory, where listFiles returns null, counts as empty.
        File[] filesList=file.listFiles();
        long size=0;
        if(filesList == null)
            return size;
        // Recurses into subdirectories and adds the length of each file; directories themselves
        // add nothing.
        for(int i=0;i<filesList.length;i++){
            if(filesList[i].isDirectory()){
                size += sumSize(filesList[i]);
            } else{
                size += filesList[i].length();
            }
        }
        return size;
    }
    
    /**
     * Delete anything: directory, file, etc.
     */
    public static boolean deleteAll(File fileOrDir){
        // A missing path counts as already deleted.
        if(!fileOrDir.exists()) 
            return true;
        boolean flag = true;
        if(fileOrDir.isFile()){
             flag = fileOrDir.delete(); 
        }else{
            File[] files = fileOrDir.listFiles();
            if(files != null){
                for(File file : files){
                    // The non-short-circuit & makes every child be attempted even after one fails,
                    // while any failure still leaves flag false.
                    flag = flag & deleteAll(file);
                }
            }
            // The directory is deleted last, once its contents are gone; this fails if any child
            // remains.
            flag = flag & fileOrDir.delete();
        }
        return flag;
    }
    
    
    /**
     * Moves saveDir to downloadDir. If downloadDir already exists, the non-hidden
     * entries of saveDir are moved into it one by one.
     */
    public static boolean renameTo(File saveDir, File downloadDir){
        if(!saveDir.exists()){
            return true;
        }
        
        // When the target is absent, its parent directories are created first so File.renameTo has
        // somewhere to land.
        if(!downloadDir.exists()){
            File tempFile = new File(downloadDir.getParent());
            if(!tempFile.exists()){
                tempFile.mkdirs();
            }
            
            boolean flag = saveDir.renameTo(downloadDir);
            
            if(flag){//the old file only delete when copy successfully
                // After a successful rename the source path no longer exists, so deleteAll returns
                // true here.
                return FileUtils.deleteAll(saveDir);
            }
            return false;
        }else{
            // When the target exists and the source is a file, the source stays where it is and
            // false is returned.
            if(saveDir.isFile())
                return false;
            else{
                // Hidden entries are neither moved nor counted. A directory holding only hidden
                // entries is therefore deleted whole, hidden entries included.
                File[] files = saveDir.listFiles(new FilenameFilter() {  
                    public boolean accept(File dir, String name) {  
                        return !name.startsWith(".");  
                    }  
                });
                if(files == null)
                    return false;
                if(files.length <= 0){
                    return FileUtils.deleteAll(saveDir);
                }else{
                    // Each visible entry is moved recursively to the same name under downloadDir,
                    // which merges nested directories. The results of these calls are ignored and
                    // true is returned; the source directory stays with whatever is left in it.
                    for(File file : files){
                        File newFile = new File(downloadDir.getAbsoluteFile() + "/" + file.getName()); 
                        renameTo(file, newFile); 
                    }
                }
            }
        }

        return true;
    }
    /**
     * Transform file content to string, stopping once maxReadLength characters have been read.
     */
    public static String loadFromFile(File file, long maxReadLength) {
        StringBuilder content = new StringBuilder();
        if (file.exists()) {
            BufferedReader reader = null;
            try {
                reader = new BufferedReader(new FileReader(file));
                String line = null;
                // The length check runs after a line has been read, so content can overshoot
                // maxReadLength by one line plus its newline. Every appended line, including the
                // last, ends with "\n". The platform default charset is used, and a missing file
                // gives "".
                while ((null != (line = reader.readLine())) && content.length() < maxReadLength) {
                    content.append(line);
                    content.append("\n");
                }
            } catch (IOException e) {
                Log.e(TAG, e.getMessage(), e);
            } finally {
                if (null != reader) {
                    try {
                        reader.close();
                    } catch (IOException e) {
                        Log.e(TAG, e.getMessage(), e);
                    }
                }
            }
        }
        return content.toString();
    }

    public static List<String> loadFromFile(File file){
        List<String> list = new ArrayList<String>();
        if(file.exists()){
            BufferedReader reader = null;
            try {
                reader = new BufferedReader(new FileReader(file));
                String line = null;
                // Line terminators are dropped. A missing file gives an empty list, and a read
                // error gives the lines read so far.
                while (null != (line = reader.readLine())) {
                    list.add(line);
                }
            } catch (IOException e) {
                Log.e(TAG, e.getMessage(), e);
            } finally {
                if (null != reader) {
                    try {
                        reader.close();
                    } catch (IOException e) {
                        Log.e(TAG, e.getMessage(), e);
                    }
                }
            }
        }
        return list;
    }

    public static Map<String, String> loadMap(InputStream is) {
        // LinkedHashMap keeps keys in file order.
        Map<String, String> map = new LinkedHashMap<String, String>();
        BufferedReader reader = null;
        try {
            reader = new BufferedReader(new InputStreamReader(is));
            String line = null;
            while (null != (line = reader.readLine())) {
                // a=b
                int index = line.indexOf('=');
                // Splits at the first '=' only, so "a=b=c" maps "a" to "b=c". Lines without '=' or
                // starting with '=' are skipped, and a repeated key takes the last value but keeps
                // its first position. Closing the reader also closes is.
                if (index > 0) {
                    map.put(line.substring(0, index), line.substring(index + 1));
                }
            }
        } catch (IOException e) {
            Log.e(TAG, e.getMessage(), e);
        } finally {
            if (null != reader) {
                try {
                    reader.close();
                } catch (IOException e) {
                    Log.e(TAG, e.getMessage(), e);
                }
            }
        }

        return map;
    }

    /**
     * Save content to file.
     */
    public static void saveToFile(String content, File file) {
        RandomAccessFile raf = null;
        try {
            raf = new RandomAccessFile(file, "rw");
            // Mode "rw" creates the file if missing but keeps old bytes, so truncating to zero
            // removes any tail longer than the new content.
            raf.getChannel().truncate(0);
            // writeUTF writes a two-byte length followed by modified UTF-8, so the file suits
            // DataInput.readUTF rather than plain-text reading. Content over 65535 encoded bytes
            // throws UTFDataFormatException, which is logged and leaves the file empty.
            raf.writeUTF(content);
        } catch (Exception e) {
            Log.e(TAG, e.getMessage(), e);
        } finally {
            if (null != raf) {
                try {
                    raf.close();
                } catch (IOException e) {
                    Log.e(TAG, e.getMessage(), e);
                }
            }
        }
    }

    public static void saveToFile(String content, String file) {
        saveToFile(content, new File(file));
    }

    /**
     * Round file size to {@code < 1 MB, < 10 MB, < 100 MB, < 2 GB, < 4 GB, < 10 GB, > 10 GB }
     */
    public static String getFileRange(long size) {
        // Zero and negative sizes fall into "< 1 MB". The size is converted to binary megabytes:
        // 5,000,000 bytes is about 4.77 MB, giving "< 10 MB".
        String range = "< 1 MB";
        if(size > 0 ){
            double ss = size/1024.00/1024.00;
            if(ss >= 0 && ss < 1){
                range = "< 1 MB";
            }else if(ss >= 1 && ss < 10){
                range = "< 10 MB";
            }
            else if(ss >= 10 && ss < 100){
                range = "< 100 MB";
            }
            else if(ss >= 100 && ss < 2048){
                range = "< 2 GB";
            }
            else if(ss >= 2048 && ss < 4096){
                range = "< 4 GB";
            }
            else if(ss >= 4096 && ss < 2048*5){
                range = "< 10 GB";
            }else{
                range = "> 10 GB";
            }
        }
        return range;
    }

    public static long saveToFile(InputStream is, File file) throws IOException {
        long total=0;
        byte[] buf = new byte[8192];

        BufferedOutputStream bos = null;
        try {
            bos = new BufferedOutputStream(new FileOutputStream(file));
            int len = 0;

            // With a non-empty buffer, read blocks rather than returning 0, so the loop ends only
            // at -1, the end of the stream. The returned total is the number of bytes written, and
            // is is left open for the caller.
            while ((len = is.read(buf)) >= 0) {
                bos.write(buf, 0, len);
                total+=len;
            }
        } catch (FileNotFoundException e) {
            Log.e(TAG, e.getMessage(), e);
            try {
                // The parent directories are created before rethrowing, so a caller that retries
                // can succeed when the folder was missing.
                file.getParentFile().mkdirs();
            } catch (Exception e1) {
                Log.e(TAG, "Cannot create dir [" + file.getAbsolutePath() + "]");
            }
            throw e;// just rethrow this exception
        } catch (IOException e) {
            Log.e(TAG, e.getMessage(), e);
            throw e;
        } finally {
            if (bos != null) {
                try {
                    bos.close();
                } catch (IOException e) {
                    Log.e(TAG, e.getMessage(), e);
                }
            }
        }
        return total;
    }

    /**
     * Copy file to a file.
     */
    public static boolean copyTo(String src, String dst) {
    	// The flag passed here stays true, so this copy cannot be cancelled.
    	return copyTo(new File(src), new File(dst),new AtomicBoolean(true));
    }
    /**
     * Copy file to a file. The copy stops when boo turns false and the partial target is then deleted.
     */
    public static boolean copyTo(File src, File dst, AtomicBoolean boo) {
        BufferedInputStream in = null;
        BufferedOutputStream out = null;
        boolean flag=false;
        try {
        	String fileName = dst.getName();
        	if(fileName!=null){
        		// Each '*' in the target name is replaced with 'x', so "a*b.jpg" is written as
        		// "axb.jpg".
        		if(fileName.contains("*")){
        			fileName = fileName.replace("*", "x");
        		}
        	}
        	String filePath = getPath(dst.getPath())+fileName;
        	File filePathFile = new File(getPath(dst.getPath()));
        	// Parent directories of the target are created first so FileOutputStream can open it.
        	if(!filePathFile.exists()){
        		filePathFile.mkdirs();
        	}
        	dst = new File(filePath);
            in = new BufferedInputStream(new FileInputStream(src));
            out = new BufferedOutputStream(new FileOutputStream(dst));

            byte[] buf = new byte[16*1024];
            int len = 0;
            // read runs before the flag is checked, so the chunk read when cancellation is seen is
            // discarded. Clearing boo from another thread stops the copy after at most one more 16
            // KB chunk.
            while ((len = in.read(buf)) >= 0 && boo.get() == true) {
                out.write(buf, 0, len);
            }
            // Success requires the flag to still be true after the loop; an IOException leaves
            // flag false.
            if(boo.get() == true ){
            	out.flush();
            	flag=true;
            }
        } catch (IOException e) {
            Log.e(TAG, e.getMessage(), e);
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    Log.e(TAG, e.getMessage(), e);
                }
            }

            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    Log.e(TAG, e.getMessage(), e);
                }
            }
        }
        // The partial target is deleted only after both streams are closed in finally. A copy that
        // failed with an IOException while not cancelled keeps its partial file.
        if(boo.get() == false ){//如果当前是取消状态，则删除已经下载的东西
            dst.delete();
        }
        return flag;
    }
    
    /**
     * Compare two byte's array contents.
     */
    public static boolean compareByteArray(byte[] b1 , byte[] b2){
    	// Two null arrays compare as unequal, just like one null.
    	if(b1 == null || b2 == null ){
    		return false;
    	}
    	if(b1.length != b2.length){
    		return false;
    	}
    	for(int i = 0 ; i < b1.length ; i++){
    		if(b1[i] != b2[i])
    			return false;
    	}
    	return true;
    }
    
    /**
     * Check whether external storage is mounted.
     */
    public static boolean existSdcard() {
        // Only the read-write mounted state counts; a read-only mount returns false.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }


    /**
     * Get the App data directory.
     */
    public static File getAppDataDir(Context context) {
        // Builds "Android/data/<package name>" under the primary external storage root without
        // creating it; the result is null when storage is not mounted.
        if (existSdcard()) {
            File obbDir = android.os.Environment.getExternalStorageDirectory();
            if (null == obbDir) return null;
            return new File(obbDir, "Android/data/" + context.getPackageName());
        }

        return null;
    }


    public static File getSdcard(){
        File sdcard = Environment.getExternalStorageDirectory();
        // Samsung devices before KitKat may use the external card instead of the primary storage,
        // but only if the cached card path equals one of the two known mount points.
        if (isSamsungDevice() && Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
        	 String path = getSamsungExternalSDCard();
        	 if(StringUtils.isEquals(FileUtils.external_sd, path)){
        		 sdcard = new File(FileUtils.external_sd);
        	 }else if(StringUtils.isEquals(FileUtils.extSdCard, path)){
        		 sdcard = new File(FileUtils.extSdCard);
        	 }
        }
        // The chosen directory must exist; otherwise null is returned.
        return null !=sdcard && sdcard.exists()?sdcard:null;
    }

    /**
     * Synchronized because every caller shares mSdcardStatFs. restat refreshes the same object, so
     * a StatFs returned earlier shows new values after a later call.
     */
    public static synchronized StatFs getSdcardStatFs(){
        if(!existSdcard()){
            // The cache is dropped only when storage is unmounted; a missing sdcard directory
            // returns null but keeps the cache.
            mSdcardStatFs = null;
            return null;
        }

        File sdcard = getSdcard();
        if(null == sdcard || !sdcard.exists()) return null;
        if(null == mSdcardStatFs) mSdcardStatFs = new StatFs(sdcard.getAbsolutePath());
        else
            mSdcardStatFs.restat(sdcard.getAbsolutePath());

        return mSdcardStatFs;

    }



    public static Uri getUri(File file){
        if(null != file)
            return Uri.fromFile(file);

        return null;
    }


    public static int toProgress(long current, long total){
        // The float ratio is rounded to a whole percent: 512 of 2048 is 0.25, giving 25. A zero
        // total gives 0 instead of dividing by zero. Values are not clamped, so current above
        // total yields more than 100.
        float rate = ((float)0);
        if (total != 0)
            rate= ((float)0 + current) / ((float)0 + total);
        int progress = Math.round(rate * ((float)100));
        return progress;
    }
    
    public static int progressBarRate(WdActivity wdActivity){
    	// A null activity shows 0; otherwise the result is downloaded bytes over total size, as a
    	// percentage.
    	if(wdActivity == null){
    		return 0;
    	}
        long downloadSize = wdActivity.downloadSize;
        long size = wdActivity.size;
        return toProgress(downloadSize, size);
    }
    
    public static File createTempFile(WdActivity wdActivity){
		String fullPath = wdActivity.fullPath;
		// The name is the text after the last '/', or all of fullPath when it has none. The copy
		// goes to the primary external storage root under that name, overwriting any file already
		// there.
		int index = fullPath.lastIndexOf("/");
		String fileName = fullPath.substring(index + 1, fullPath.length());
		File tempFile = new File(Environment.getExternalStorageDirectory() + "/" + fileName);
		
		FileInputStream fis = null;
		FileOutputStream fos = null;
		try {
			fos = new FileOutputStream(tempFile);
			fis = new FileInputStream(wdActivity.getDownloadedFile());
			byte buffer[] = new byte[5 * 1024];
			int len;
			while ((len = fis.read(buffer)) != -1) {
				fos.write(buffer, 0, len);
			}
		} catch (Exception e1) {
			Log.w(TAG, e1.getMessage(), e1);
		} finally {
		    if (null != fis) {
		        try {
		            fis.close();
		        } catch (IOException ex) {
		            Log.w(TAG, ex.getMessage(), ex);
		        }
		    }
            if (null != fos) {
                try {
                    fos.close();
                } catch (IOException ex) {
                    Log.w(TAG, ex.getMessage(), ex);
                }
            }
		}
		
		return tempFile;
	}

	public static String generateWdFileItemId(String fullPath) {
		// The id depends only on fullPath, hashed by StringUtils.md5.
		return StringUtils.md5(fullPath);
	}

    public static String encodeURI(String uri) throws UnsupportedEncodingException {
        StringBuffer buffer = new StringBuffer();
        // Empty segments from leading, doubled or trailing slashes are skipped, and every kept
        // segment gets a leading '/'. So "" gives "" and "a//b/" gives "/a/b".
        String[] array = uri.split("/");

        if(null != array && array.length>0){
            for(String item : array){
                if(null == item || "".equals(item)) continue;
                String encode = URLEncoder.encode(item, "UTF-8");
                buffer.append("/");
                if(null != encode){
                    for (int i = 0; i < encode.length(); i++) {
                        // URLEncoder uses form encoding, which turns spaces into '+', and those
                        // are turned back into spaces here. A literal '+' was already encoded as
                        // "%2B" and survives, so "/my docs/a+b" gives "/my docs/a%2Bb".
                        if (encode.charAt(i) == '+') {
                            buffer.append(' ');
                        } else {
                            buffer.append(encode.charAt(i));
                        }
                    }
                }
            }
        }
        return buffer.toString();
    }
	
	public static boolean isNeedDownloadMediaType(String nameLowerCase) {
		if (null == nameLowerCase) {
			return false;
		}
		// The name is lowercased with the default locale and matched by suffix against each
		// NEED_DOWNLOAD_TYPES entry in turn, returning on the first match. Entries are compared as
		// stored.
		String lowerCase = nameLowerCase.toLowerCase(Locale.getDefault());
		boolean end = false;
		for (int i = 0; i < GlobalConstant.NEED_DOWNLOAD_TYPES.length; i++) {
			end = lowerCase.endsWith(GlobalConstant.NEED_DOWNLOAD_TYPES[i]);
			if (end) {
				return end;
			}
		}
		return end;
	}

	public static String getSharePath(Context context, Uri uri) {
		// uri must have a scheme, since scheme.equals is called without a null check.
		String scheme = uri.getScheme();
		String path = null;
		String[] proj = { MediaStore.Files.FileColumns.DATA }; 
		// Content URIs are resolved through the DATA column. A null cursor, an empty result or a
		// missing column throws inside the try, is caught and logged, and leaves path null.
		if (scheme.equals("content")) {
			try {				
				Cursor cursor = context.getContentResolver().query(uri, proj, null, null, null);
				try {
					cursor.moveToFirst();
					path = cursor.getString(cursor.getColumnIndex(proj[0]));
				} finally {
					cursor.close();
				}
			} catch (Exception e) {
				Log.i(TAG, e.getMessage(), e);
			}
		} else if (scheme.equals("file")) {    
			path = uri.getPath();
		} else{
			// Every other scheme also falls back to the path part of the Uri.
			path = uri.getPath();
		}
		return path;
	}

	public static String appendFilePath(String... paths) {
        if(null != paths && paths.length>0){
            char ch = File.separatorChar;
            // As in packageWdFilePath, the caller's first element gets a leading separator in
            // place.
            if(paths[0].indexOf(ch) != 0)
                paths[0] = ch + paths[0];
        }

        return concat(paths);
    }

    public static boolean isExisted(String filePath) {
        File file = new File(filePath);
        return file.exists();
    }

    public static String readFile(String fileName) {
        String res = "";
        try {
            File file = new File(fileName);
            // Lines are joined with no separator, so "a\nb" reads as "ab". The file is decoded as
            // UTF-8; a missing file gives "", and a read error gives what was read so far.
            if (file.isFile() && file.exists()) {
                InputStreamReader read = new InputStreamReader(new FileInputStream(file), "UTF-8");
                try {
                    BufferedReader bufferedReader = new BufferedReader(read);
                    String lineTxt = null;
                    while ((lineTxt = bufferedReader.readLine()) != null) {
                        res += lineTxt;
                    }
                } finally {
                    read.close();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return res;
    }

    public static void writeFile(File file, String conf){
        try {
            // Existing content is replaced, since FileOutputStream opens without append. The text
            // is written as UTF-8, and errors are only printed.
            if (!file.exists()){
                file.createNewFile();
            }
            OutputStreamWriter osw = new OutputStreamWriter(new FileOutputStream(file),"UTF-8");
            BufferedWriter writer = new BufferedWriter(osw);
            try {
                writer.write(conf);
            } finally {
                writer.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    public static boolean copyOfficeFiles(InputStream inputStream, File dstFile){
        boolean ret = false;
        // The stream is closed on every path, including when dstFile is null and nothing is
        // written.
        if(dstFile == null){
            if(inputStream !=null){
                try {
                    inputStream.close();
                } catch (IOException e) {
                    Log.e(TAG, e.getMessage(), e);
                }
            }
            return ret;
        }

        BufferedOutputStream fileOutputStream = null;
        try {
            // The target is registered for deletion when the VM exits normally, so the copy does
            // not outlive such an exit.
            dstFile.deleteOnExit();
            fileOutputStream = new BufferedOutputStream(new FileOutputStream(dstFile));

            byte[] buffer = new byte[8192];
            int length = -1;
            // The loop stops when read returns -1 at the end of the stream. true is returned only
            // after every byte has been written and flushed.
            while((length = inputStream.read(buffer)) > 0){
                fileOutputStream.write(buffer, 0, length);
            }
            fileOutputStream.flush();

            ret = true;
        } catch (IOException e) {
            Log.e(TAG, e.getMessage(), e);
        } finally {
            if(inputStream !=null){
                try {
                    inputStream.close();
                } catch (IOException e) {
                    Log.e(TAG, e.getMessage(), e);
                }
            }
            if(fileOutputStream != null){
                try {
                    fileOutputStream.close();
                } catch (IOException e) {
                    Log.e(TAG, e.getMessage(), e);
                }
            }
        }
        return ret;
    }
    
    public static boolean isGoogleDocType(String extName){
    	// The argument is a file name, not an extension, and its extension is extracted first. So
    	// "Budget.gsheet" is true, while "gsheet" alone has no dot, gives "", and is false.
    	extName = getExtName(extName).toLowerCase(Locale.getDefault());
		return "gdoc".equalsIgnoreCase(extName) || "gslide".equalsIgnoreCase(extName) ||  "gsheet".equalsIgnoreCase(extName)
				 || "gdraw".equalsIgnoreCase(extName);
    }
    
    public static boolean isSamsungDevice() {
		// Matches "samsung" anywhere in the device or manufacturer name, ignoring case.
		return Build.DEVICE.toLowerCase(Locale.getDefault()).contains("samsung") || Build.MANUFACTURER.toLowerCase(Locale.getDefault()).contains("samsung");
	}
    
    public static boolean isHtcDevice(){
    	// Exact, case-sensitive comparison with the manufacturer string.
    	return "HTC".equals(android.os.Build.MANUFACTURER);
    }

	public static String getSamsungExternalSDCard() {
		// The first non-null result is cached in EXT_SDCAR2_PATH and never refreshed. A null or
		// empty list leaves it null, so the next call queries again.
		if(EXT_SDCAR2_PATH != null) {
			return EXT_SDCAR2_PATH;
		}
		List<String> sdCards = ExternalStorageStateUtil.getAllExternalStorages(true);
		if(sdCards != null && !sdCards.isEmpty()) {
			EXT_SDCAR2_PATH = sdCards.get(0);
		}
		return EXT_SDCAR2_PATH;
	}
	
	public static String BytesToSizeBase10(long bytes){ 
		int level = 0; 
		float num = bytes; 
		String[] metrics = new String[] {"B", "KB", "MB", "GB", "TB"}; 
		// Divides by 1000 before the first check, so the unit is at least KB: 500 bytes gives "0.5
		// KB". 1,500,000 bytes goes to 1500 KB and then 1.5 MB, giving "1.5 MB". The level stops
		// at 4, so very large values stay in TB, and the decimal separator follows the default
		// locale.
		do { 
		  num /= 1000; 
		  level++; 
		} while (num > 1000 && level < 4); 
		return String.format("%.1f", num) + " " + metrics[level];
	} 
	
	/**
	 * 获取 内置 和 有外置sd卡的 路径。<br>
	 * 如果有外置sd卡，数组长度为2<br>
	 * 第一个元素是 内置的；第二个元素 是外置的。
	 */
	public static String[] getSdcards(final boolean prompt, final boolean restMode) {
		// The external entry comes from getSamsungExternalSDCard on any device, not only Samsung
		// ones.
		String path = Environment.getExternalStorageDirectory().getAbsolutePath();
		String samsungExternalSDCard=getSamsungExternalSDCard();		
		// on Samsung devices with 4.4 or later the external card is ignored unless restMode is set
		if(!restMode && isSamsungDevice() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT){
			samsungExternalSDCard = null;
		}
		// When the external path equals the primary one, only the primary is returned.
		if (StringUtils.isEquals(path,samsungExternalSDCard)) {
			return new String[] { path};
		}
		String[] sd = null;
		if (!StringUtils.isEmpty(samsungExternalSDCard)){
			File file = new File(samsungExternalSDCard);
			String[] files = file.list(new FilenameFilter() {  
				public boolean accept(File dir, String name) {  
					return !name.startsWith(".");  
				}  
			});
			// The card is listed only when list() succeeds and the card holds at least one
			// non-hidden entry; an empty or unreadable card yields a single-element array.
			if(files!=null&&files.length!=0 ){
				sd = new String[] {path, samsungExternalSDCard};
			}else{
				sd = new String[] {path};
			}
		}else{
			sd = new String[] {path};
		}
		return sd;
	}
	
	public static String getSdcardRootPath(){
		// restMode is true, so the external card is considered even on Samsung KitKat and later.
		String[] sdcards = getSdcards(false,true);
		String sdcardPath = sdcards[0];
		if(sdcards.length==1){
			return sdcardPath;
		}else{
			File file = new File(sdcardPath);
			// With two roots, this returns the parent of the primary root: "/storage/emulated/0"
			// gives "/storage/emulated".
			return file.getParentFile().getAbsolutePath();
		}
	}
	
	public static boolean isSdcardPath(String path){
		// With two roots, the result is true only for an exact match with either one; with a
		// single root it is always false.
		String[] sdcards = getSdcards(false,true);
		if(sdcards.length>1){
			for(String sdcard:sdcards){
				if(StringUtils.isEquals(path,sdcard)){
					return true;
				}
			}	
		}else if(sdcards.length==1){
			return false;
		}else{
			if(FileUtils.extSdCardPath.contains(path)){
				return true;
			}
		}
		return false;
	}
	
	
	
	/**
	 * Exact model strings compared with Build.MODEL.
	 */
	private static final String[] SAMSUNG_NOTE_2_MODELS = {
        "GT-N7100", "GT-N7105", "GT-N7105T", "SCH-I605", "SHV-E250S1", "SHV-E250K",
        "SHV-E250S", "SGH-I317M", "SGH-T889", "SPH-L900",
        "SAMSUNG-SGH-I317", "SAMSUNG-SGH-I997"
	};

	public static boolean isSamsungNote2Device(){
		boolean isNote2 = false;
    	// A listed model counts only when isSamsungDevice also holds.
    	if(isSamsungDevice()){
	    	for(int i=0 ; i<SAMSUNG_NOTE_2_MODELS.length ; i++) {
	            if(TextUtils.equals(Build.MODEL, SAMSUNG_NOTE_2_MODELS[i])) {
	            	isNote2 = true;
	                break;
	            }
	        }
    	}
    	return isNote2;
	}
}
