/*
 * Keeps per-URL HTTP validators, a Last-Modified value and an ETag, in a map that is loaded from a
 * plist file and saved back to it. The constructor loads the file through readPListFile, which
 * remembers the file and falls back to an empty map when parsing or reading fails. The setters add
 * entries keyed by URL, and writeCacheToPlist must be called to persist them to the same file.
 * HtmlDownloader.downloadAnyFile is the reader and writer of these entries.
 */
package ch.obvobex.app.util.wglibrary.html;

import android.util.Log;

import ch.obvobex.app.util.wglibrary.plist.Plist;
import ch.obvobex.app.util.wglibrary.plist.XmlParseException;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public class CacheManager {

    /**
     * Keys of the inner per-URL map; the outer map is keyed by URL.
     */
    private final String lastModifiedIdentifier = "lastModified";
    private final String eTagIdentifier = "eTag";
    private File mFile;
    private Map<String, Object> mFileCacheInfos;


    public CacheManager( File cacheFile){
        readPListFile( cacheFile);
        if( mFileCacheInfos == null){
            mFileCacheInfos = new HashMap<>();
        }
    }

    public String getModifiedString( String key){
        // The cast is unchecked; a key with no entry gives null here, so null is returned.
        Map<String, String> values = (Map<String, String>) mFileCacheInfos.get( key);

        String time = null;
        if( values != null){
            time = values.get(lastModifiedIdentifier);
        }

        return time;
    }

    /**
     * Creates the inner map the first time a key is used, so the put below has a target.
     */
    public void setModifiedString( String key, String value){
        if( mFileCacheInfos.get( key) == null){
            mFileCacheInfos.put( key, new HashMap<>());
        }

        ((Map<String, String>)mFileCacheInfos.get( key)).put( lastModifiedIdentifier, value);
    }

    public String getETagString( String key){
        String eTag = null;
        // Any failure leaves eTag null, whether the key has no entry (NullPointerException) or the
        // value is not a string.
        try {
            eTag = (String) ((Map<String, Object>) mFileCacheInfos.get(key)).get(eTagIdentifier);
        }catch (Exception e)
        {
        }
        return eTag;
    }

    public void setETagString( String key, String value) {
        if (mFileCacheInfos.get(key) == null) {
            mFileCacheInfos.put(key, new HashMap<>());
        }

        ((Map<String, String>) mFileCacheInfos.get(key)).put(eTagIdentifier, value);
    }

    /**
     * Replaces the in-memory map with the file's content. mFile is kept so that writeCacheToPlist
     * writes back to this same file.
     */
    public void readPListFile( File file){
        mFile = file;
        if( mFileCacheInfos != null){
            mFileCacheInfos.clear();
            mFileCacheInfos = null;
        }

        try {
            Log.e("CacheManager", "load cache from " + file.getAbsolutePath());
            mFileCacheInfos = (Map<String, Object>) Plist.load( file);
            Log.d("CacheManager", "CacheFile got loaded correctly " + mFileCacheInfos);
        } catch (XmlParseException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally{
            // After a failure, or if load gave null, an empty map is used so later getters and
            // setters have a map to work on.
            if( mFileCacheInfos == null){
                mFileCacheInfos = new HashMap<>();
            }
        }
    }

    /**
     * Writes the whole map to the file given to the last readPListFile call; failures are only
     * printed.
     */
    public void writeCacheToPlist(){
        Log.e("CacheManager", "Filepath: " + mFile.getAbsolutePath() + " and Content: " + mFileCacheInfos);

        try {
            Plist.store( mFileCacheInfos, mFile);
        } catch (IOException e) {
            e.printStackTrace();
        } catch( Exception ex){
            ex.printStackTrace();
        }
    }
}
