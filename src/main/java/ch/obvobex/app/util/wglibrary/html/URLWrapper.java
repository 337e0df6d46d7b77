/*
 * Maps remote URLs to files under a local base folder and back, and resolves relative asset links
 * against a loaded page URL. A remote URL becomes mLocalBase followed by its host and path, with
 * the protocol removed and '..' segments collapsed. getLocalFile creates the parent folders as a
 * side effect. HtmlDownloader fetches the URLs built by the resolvers into these local files.
 */
package ch.obvobex.app.util.wglibrary.html;

import android.util.Log;

import java.io.File;
import java.io.Serializable;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;

public class URLWrapper implements Serializable{
	private static final long serialVersionUID = -1594099288867939340L;
	private String mLocalBase = "";
	public static final boolean D = false;
	
	public URLWrapper( String remoteBase, String localBase){
		// An empty localBase throws StringIndexOutOfBoundsException here.
		Character lastLetter = new Character((localBase).charAt( localBase.length()-1));
		
		if( lastLetter.equals("/")){
			localBase = (String) localBase.subSequence( 0, localBase.length()-2);
		}
		
		mLocalBase = localBase;
	}
	
	public File getLocalFile( String remoteAddress){
		String localAddress = collapseParentSegments( remoteAddress.replace("https://", "").replace("http://", ""));
		
		if( localAddress.contains("/")){	
			File folder = new File(mLocalBase + localAddress.substring( 0, localAddress.lastIndexOf("/")+1));
			
			folder.mkdirs();
		}
		return new File( mLocalBase + localAddress);
	}
	
	/**
	 * Splitting with -1 keeps empty segments, so leading, doubled and trailing slashes survive,
	 * and a '..' with nothing before it is dropped. Example: 'h/a/../b/' becomes h, b and an empty
	 * segment, giving 'h/b/'.
	 */
	private static String collapseParentSegments( String path){
		ArrayList<String> kept = new ArrayList<String>();
		for (String segment : path.split("/", -1)) {
			if( segment.equals("..")){
				if( !kept.isEmpty())
					kept.remove( kept.size() - 1);
			} else {
				kept.add( segment);
			}
		}
		StringBuilder result = new StringBuilder();
		for (int i = 0; i < kept.size(); i++) {
			if( i > 0)
				result.append('/');
			result.append( kept.get( i));
		}
		return result.toString();
	}
	
	public String getLocalAbsolutPath( String remoteAddress){
		return this.getLocalAbsolutPath( remoteAddress, false);
	}
	
	/**
	 * Returns an empty string for a missing file unless forceCreation is set. The parent folders
	 * are created either way.
	 */
	public String getLocalAbsolutPath( String remoteAddress, boolean forceCreation){
		File localFile = this.getLocalFile( remoteAddress);
		
		if( localFile == null) {
			Log.e( "App", "getLocalAbsolutPath localFile is NULL");
			return "";
		}
		
		if( !localFile.exists() && !forceCreation) {
			Log.e( "App", "getLocalAbsolutPath localFile does not exist. " + localFile.getAbsolutePath());
			return "";
		}
		
		return localFile.getAbsolutePath();
	}
	
	public String getRemoteAddress( String localAddress)
	{
		return this.getRemoteAddress( localAddress, "http://");
	}
	public String getRemoteAddress( String localAddress, String protocol)
	{
		Log.e( "APP", "getRemoteAddress(" + localAddress + ")");
		Log.e( "APP", "    mLocalBase: " + mLocalBase);

		return protocol + localAddress.replace("file://", "").replace( mLocalBase, "");
	}
	
	public String getRemoteAssetUrlFromRelative(String relativeUrl, String loadedUrl){
		// Rebuilds loadedUrl, with each '..' cutting the last segment. The empty segment after
		// 'http:' restores the '//'.
		String[] loadedSegments = loadedUrl.split("/");
		
		String loadedPath = loadedSegments[ 0];

        for (int i = 1; i < loadedSegments.length; i++) {
        	
        	if( loadedSegments[ i].equals( "..")){
        		loadedPath = loadedPath.substring(0, loadedPath.lastIndexOf("/"));
        	}
        	else{
        		loadedPath += "/" + loadedSegments[ i];
        	}
        }
		
        // A root-relative link keeps only the protocol, host and port of the page.
        if( relativeUrl.startsWith("/")){
        	try{
        		URL url = new URL( loadedPath);
        		
        		return url.getProtocol() + "://" + url.getAuthority() + relativeUrl;
        	} catch( MalformedURLException mue){
        	}
        }
        
		
		String[] relativeSegments = relativeUrl.split("/");

		// Counts the '..' segments; the segments from index numberBackward on are appended after
		// dropping that many folders.
		int numberBackward = 0;
        for (int i = 0; i < relativeSegments.length; i++) {
        	
        	if( relativeSegments[ i].equals( "..")){
        		numberBackward += 1;
        	}
        }
        
		ArrayList<String> list = new ArrayList<String>(Arrays.asList( loadedPath.split("/")));
        
        for (int i = 0; i < list.size(); i++) {
        	String current = list.get( i);
        	
        	if( current.equals("..") && i > 0){
        		list.remove( i);
        		list.remove( i-1);
        		i-=2;
        	}
        	
        }
		
        String assetUrl = list.get( 0) + "//";
        for (int i = 2; i < list.size() - 1 - numberBackward; i++) {
        	if( !list.get( i).equals(""))
        		assetUrl += list.get( i) + "/";
        }
        
        assetUrl += relativeSegments[ numberBackward];
        
        for (int i = numberBackward+1; i < relativeSegments.length; i++) {
        	assetUrl += "/" + relativeSegments[ i];
        }
		
		return assetUrl;
	}
	
	/**
	 * Gives a plain http URL built from the folder of loadedUrl; an http or https link stays as
	 * it is.
	 */
	public String getAbsolutUrlFromRelative( String relativeUrl, String loadedUrl){
		Log.i( "hello", "------------------------------------------");
		Log.i( "hello", "relativeUrl: " + relativeUrl);
		Log.i( "hello", "loadedUrl: " + loadedUrl);


		String url = loadedUrl.replace("https://", "").replace("http://", "");
		Log.i( "hello", "url: " + url);

		String ret = "";

		// The folder keeps everything up to and including the last '/'; e.g. 'h/a/p.html' gives
		// 'h/a/'.
		String folder = url.substring(0, url.lastIndexOf("/") + 1);

		if(relativeUrl.startsWith("http://") || relativeUrl.startsWith("https://")) {
			ret = relativeUrl;
		} else if(relativeUrl.indexOf("://") > -1) {
			ret = relativeUrl.replace("://", "://http://" + folder);
		} else {
			ret = "http://" + folder + relativeUrl;
		}


		Log.i( "hello", "getAbsolutUrlFromRelative ->: " + ret);

		return ret;
	}
}
