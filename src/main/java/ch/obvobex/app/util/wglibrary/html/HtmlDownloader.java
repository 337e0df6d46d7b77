/*
 * Shows a locally cached copy of a web page in a WebView and refreshes that copy from the network
 * in the background. As an AsyncTask, onPreExecute resolves the local path, shows a progress
 * dialog or cancels when offline if no copy exists yet, and loads the local page. doInBackground
 * downloads the page; on a 200 it rewrites absolute src links to relative ones and sets
 * refreshNeeded, and onPostExecute then calls the WebsiteCacheHandler to reload. The static
 * helpers fetch single files with conditional headers from a CacheManager, and fetch every file a
 * page references.
 */
package ch.obvobex.app.util.wglibrary.html;

import android.app.ProgressDialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Message;
import android.util.Log;
import android.webkit.WebView;
import android.widget.Toast;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Writer;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.LinkedBlockingQueue;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONException;

public class HtmlDownloader extends AsyncTask<Void, Long, String> {

		public static final int TAKELOCALANDREFRESHASYNC = 1;

		private String mUrlPath;

		private URLWrapper mUrlWrapper;
		private WebView mWebview;
		
		private String mHtmlContent;
		
		private String mLocalPath;
		
		private static final boolean D = false;

		private Context mContext;

		private static final String TAG = "HtmlDownloader";
		
		/**
		 * A src file whose name contains this is read as a JSON array of further relative URLs,
		 * and each of them is downloaded as well.
		 */
		private static String mPreloadFileName = "preload.json";
		
		private Queue<Thread> mThreadQueue;

		private String mUpdateString;

		/**
		 * Set only by doInBackground after a 200 download, and read by onPostExecute to decide
		 * whether to reload.
		 */
		private boolean refreshNeeded;

		private ProgressDialog mDialog;

		private WebsiteCacheHandler mCacheHandler;
		
		private  static final int CONNECTIONTIMEOUT = 0;
		private  static final int READTIMEOUT = 0;

		private CacheManager mCacheManager;

		private htmlDownloaderContainerListener mContainerListener;
		
		/**
		 * Initializes only the thread queue; all other fields stay null.
		 */
		public  HtmlDownloader()
		{
			mThreadQueue = new LinkedBlockingQueue<Thread>();
		}


		public HtmlDownloader(String urlPath, WebView webview, URLWrapper urlWrapper, htmlDownloaderContainerListener containerListener, CacheManager cacheManager, Context context, String updateString)
		{
			// Supplies a default cache handler that clears the WebView cache and reloads the local
			// copy, so a finished refresh shows the new file rather than a cached render.
			this(	urlPath,
					webview,
					urlWrapper,
					containerListener,
					new WebsiteCacheHandler(){
						@Override
						public void cacheUpdated() {
							webview.clearCache( true);
							loadLocalWebsite( urlPath, webview, urlWrapper, containerListener);
						}
					},
					cacheManager,
					context,
					updateString);
		}
		
		public  HtmlDownloader( String urlPath, WebView webview, URLWrapper urlWrapper, htmlDownloaderContainerListener containerListener, WebsiteCacheHandler cacheHandler, CacheManager cacheManager, Context context, String updateString)
		{
			mThreadQueue = new LinkedBlockingQueue<Thread>();
			
			mUrlPath = urlPath;
			mWebview = webview;
			mUrlWrapper = urlWrapper;
			mContainerListener = containerListener;
			mCacheHandler = cacheHandler;
			
			refreshNeeded = false;
			mCacheManager = cacheManager;
			mContext = context;
			this.mUpdateString = updateString;
		}

		
		/**
		 * Reads the local file and rewrites its absolute src links, saving the file again if
		 * anything changed.
		 */
		public static String readHtmlAndChangeAbsolutLinks( String path, String localFile){
			return checkForAbsoluteLinks( readHtmlToString( path, localFile), path, localFile);
		}

		
		/**
		 * Joins the lines with no separators, since readLine strips them. Returns an empty string
		 * when the file is missing or unreadable.
		 */
		public static String readHtmlToString( String path, String localFile){
			String htmlcontent = "";
			
			File cacheFile = new File( localFile);
			FileInputStream fin;
			BufferedReader br;
			try {
				fin = new FileInputStream( cacheFile);
				br = new BufferedReader(new InputStreamReader(fin));
				
				String line;
				while ((line = br.readLine()) != null) {
					htmlcontent += line;
				}
				br.close();
			} catch (FileNotFoundException e) {
			} catch (IOException e) {
			}
			
			return htmlcontent;
		}
		
		/**
		 * Rewrites src links so they point into the local mirror, which getLocalFile lays out as
		 * host and path under one base folder. The rewritten text is returned, and also saved over
		 * localPath when a rewrite happened.
		 */
		private static String checkForAbsoluteLinks( String content, String path, String localPath){
			boolean save = false;
			if( content.contains("src=\"http://") || 
				content.contains("src=\"https://") || 
				content.contains("src='http://") || 
				content.contains("src='https://"))
			{
				Log.e(TAG, "checkForAbsoluteLinks ABSOLUT LINK FOUND!" + content);
				save = true;
				
				String[] pathSegments = path.split("/");
				int depth = pathSegments.length;
				for (String segment : pathSegments) {
					if( segment.equals("..")) {
						depth -= 2;
					}
				}
				
				String htmlChange = "src=\"";
				for (int i = 0; i < depth-3; i++) {
					htmlChange += "../";
				}
				
				content = content.replaceAll( "src=\"http://", htmlChange);
				content = content.replaceAll( "src=\"https://", htmlChange);
				// Single-quoted links get the same prefix with a single quote.
				content = content.replaceAll( "src='http://", htmlChange.replace('"', '\''));
				content = content.replaceAll( "src='https://", htmlChange.replace('"', '\''));
			}
			
			if( content.contains("src=\"/")){
				save = true;
				
				String[] pathSegments = path.split("/");
				int depth = pathSegments.length;
				for (String segment : pathSegments) {
					if( segment.equals("..")) {
						depth -= 2;
					}
				}
				
				String htmlChange = "src=\"";
				for (int i = 0; i < depth-4; i++) {
					htmlChange += "../";
				}
				content = content.replaceAll( "src=\"/", htmlChange);
			}
			
			// Writing the rewritten content back means later loads of the file already have
			// relative links.
			if( save){
				File file = new File( localPath);
				Writer writer;
				try {
					writer = new FileWriter(file);
					BufferedWriter out = new BufferedWriter(writer);
					out.write(content);
					out.close();
				} catch (FileNotFoundException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			
			return content;
		}
		
		private static String getPureUrl(String urlWithGeoArgument){
			String returnUrl = urlWithGeoArgument;
			
			if (urlWithGeoArgument.contains("?")) {
				int firstIndex = urlWithGeoArgument.indexOf("?");
				returnUrl = urlWithGeoArgument.substring(0, firstIndex);
			}
			
			return returnUrl;
		}
		
		public static String loadLocalWebsite( String urlPath, WebView webview, URLWrapper urlWrapper){
			return loadLocalWebsite(urlPath, webview, urlWrapper, null);
		}
		
		public static String loadLocalWebsite( String urlPath, WebView webview, URLWrapper urlWrapper, htmlDownloaderContainerListener containerListener)
		{
			// The cache file is looked up without the query string, so URLs that differ only in
			// their query share one file.
			String localPath = urlWrapper.getLocalFile( HtmlDownloader.getPureUrl(urlPath)).getAbsolutePath();
			String htmlContent = HtmlDownloader.readHtmlToString( urlPath, localPath);
			
			if (new File(localPath).exists()) {
				// Once the file has loaded, the page's androidCall JavaScript function is invoked.
				webview.loadUrl("file://" + urlWrapper.getLocalFile( urlPath).getAbsolutePath());
				webview.loadUrl("javascript:androidCall()");
			}
				
			// The title text starts 7 characters after the index of '<title>', which is the length
			// of that tag.
			if(containerListener != null && htmlContent.contains("<title>") && htmlContent.contains("</title>")){
				// The title is set only when both title tags are present.
				containerListener.setTitle( htmlContent.substring( htmlContent.indexOf("<title>")+7, htmlContent.indexOf("</title>")));
			}

			return htmlContent;
		}

		/**
		 * Wraps the other download overload with the default reload handler and returns false.
		 */
		public boolean download(final String urlPath, final WebView webview, final URLWrapper urlWrapper, final htmlDownloaderContainerListener containerListener, CacheManager cacheManager){
			this.download(	urlPath,
							webview,
							urlWrapper,
							containerListener,
							new WebsiteCacheHandler(){
								@Override
								public void cacheUpdated() {
									webview.clearCache( true);
									loadLocalWebsite( urlPath, webview, urlWrapper, containerListener);
								}
							},
							cacheManager);
			return false;
		}
		
		/**
		 * Loads the local copy into the WebView and returns false.
		 */
		public boolean download(final String urlPath, final WebView webview, final URLWrapper urlWrapper, final htmlDownloaderContainerListener containerListener, WebsiteCacheHandler cacheHandler, CacheManager cacheManager){
			loadLocalWebsite( urlPath, webview, urlWrapper, containerListener);
			
			return false;


		}
		
		/**
		 * With no CacheManager, no conditional headers are sent and no validators are stored.
		 */
		public static int downloadAnyFile(String urlPath, String localPath){
			return downloadAnyFile(urlPath, localPath, null);
		}
		
		/**
		 * Returns the HTTP status: 200 after a full body has been written to localPath, 304 when
		 * the local copy is current, the status of a followed redirect, or 0 on any exception.
		 */
		public static int downloadAnyFile( String urlPath, String localPath, CacheManager cacheManager){
			urlPath = urlPath.replace( "e//i", "e/i");

			File htmlFile = new File(localPath);
			int status = 0;

			// These static calls set the redirect default for every HttpURLConnection in the
			// process.
			HttpURLConnection.setFollowRedirects(true);
			HttpsURLConnection.setFollowRedirects(true);
			
			try {	
				URL url = new URL( urlPath);
				HttpURLConnection httpUrlConnection = (HttpURLConnection)url.openConnection();
				httpUrlConnection.setRequestMethod("GET");

				httpUrlConnection.setInstanceFollowRedirects(true);
				
				String fileUrl = url.getProtocol() + "://" + url.getHost() + url.getFile();
				
				// Validators are sent only while the local file exists, so a deleted file forces a
				// full download even if its cache entries remain.
				if( htmlFile.exists() && cacheManager != null){
					if( cacheManager.getModifiedString( fileUrl) != null) {
						httpUrlConnection.addRequestProperty("If-Modified-Since", cacheManager.getModifiedString( fileUrl));
					}
					if (cacheManager.getETagString( fileUrl) != null )
					{
						httpUrlConnection.addRequestProperty("If-None-Match", cacheManager.getETagString( fileUrl));
					}
				}
				
				if( url.getPath().contains(".png")){
					httpUrlConnection.setRequestProperty(
							"Content-Type", "image/png");
				}
				
				httpUrlConnection.setDoOutput(false);
				httpUrlConnection.setDoInput(true);

			    
				httpUrlConnection.connect();
							
				status = httpUrlConnection.getResponseCode();
				switch( status)
				{
					case HttpURLConnection.HTTP_OK:
						
						// The old file is replaced, and missing parent folders are created, before
						// the body is streamed into it.
						if( htmlFile.exists() ) {
							htmlFile.delete();
							htmlFile.createNewFile();
						} else {
							Log.e( "APP", "htmlfile >" + htmlFile.getPath() + "< does not exist. urlPath:" + urlPath + " localPath:" + localPath);
							if( htmlFile.getParentFile() != null)
								htmlFile.getParentFile().mkdirs();
							htmlFile.createNewFile();
						}
						
						FileOutputStream outputStream = new FileOutputStream(htmlFile, false);



					    // Copies the body in 1024-byte chunks until read returns -1.
					    byte[] buffer = new byte[ 1024];

					    int bufferLength = 0;

					    InputStream in = httpUrlConnection.getInputStream();
					    BufferedInputStream bufferin = new BufferedInputStream(in);
					    
					    while( (bufferLength = bufferin.read( buffer)) != -1)
						 	 outputStream.write(buffer, 0, bufferLength);
					    
					    bufferin.close();
					    in.close();
					    outputStream.close();
						
						// Validators are stored only after the body is fully written; an exception
						// during the copy jumps to the catch and leaves the old values.
						if( cacheManager != null){
							if( httpUrlConnection.getHeaderField("Last-Modified") != null){
								cacheManager.setModifiedString( fileUrl, httpUrlConnection.getHeaderField("Last-Modified"));
							}
							if( httpUrlConnection.getHeaderField("Etag") != null){
								cacheManager.setETagString( fileUrl, httpUrlConnection.getHeaderField( "Etag"));
							}
						}
						
						status = 200;
						break;
					// A 304 keeps the existing file and stores any validators the server sent
					// again.
					case HttpURLConnection.HTTP_NOT_MODIFIED:
						if( cacheManager != null){
							if( httpUrlConnection.getHeaderField("Last-Modified") != null){
								cacheManager.setModifiedString( fileUrl, httpUrlConnection.getHeaderField("Last-Modified"));
							}
							if( httpUrlConnection.getHeaderField("Etag") != null){
								cacheManager.setETagString( fileUrl, httpUrlConnection.getHeaderField( "Etag"));
							}
						}
						status = httpUrlConnection.getResponseCode();
						break;
					// A redirect is handled by calling this method again with the Location header
					// and the same local path and cache manager; that call's status is returned.
					case HttpURLConnection.HTTP_MOVED_PERM:
					case HttpURLConnection.HTTP_MOVED_TEMP:
					case HttpURLConnection.HTTP_SEE_OTHER:
						String newUrl = httpUrlConnection.getHeaderField("Location");
					   	httpUrlConnection.disconnect();
					   	status = downloadAnyFile( newUrl, localPath, cacheManager);
					   	break;
					default:
						status = httpUrlConnection.getResponseCode();
						break;
				}

			} catch (ConnectException connEx){
				Log.e( TAG, "downloadAnyFile urlPath: " + urlPath + " localPath: " + localPath + " exception: " + connEx);
				status = 0;
			} catch ( Exception ex) {
				Log.e( TAG, "downloadAnyFile urlPath: " + urlPath + " localPath: " + localPath + " exception: " + ex);
                FirebaseCrashlytics.getInstance().recordException(ex);
				status = 0;
            }
			
			return status;
		}

		/**
		 * Downloads every src file of html, resolved against path, and returns true if
		 * cacheRefreshed was set or any download returned 200. Cancellation of asyncTask is
		 * checked before and after each download; the check after the download returns at once.
		 */
		public static boolean downloadWebsiteAssets( String html, String path, URLWrapper urlWrapper, WebsiteCacheHandler cacheHandler, boolean cacheRefreshed, CacheManager cacheManager, AsyncTask<?, ?, ?> asyncTask){
			List<String> files = HtmlDownloader.getAllFilesFromHtml(html);
			
			boolean cacheUpdated = cacheRefreshed;
			
			for (String file : files) {
				if( asyncTask.isCancelled())
					break;
				
				String neededUrl = urlWrapper.getRemoteAssetUrlFromRelative( file, path);
				// Asset paths are resolved with forceCreation, so a path is produced even before
				// the file exists.
				int state = downloadAnyFile( neededUrl, urlWrapper.getLocalAbsolutPath( neededUrl, true), cacheManager);

				if( state == 200)
					cacheUpdated = true;
				
				if( asyncTask.isCancelled()){
					return cacheUpdated;
				}
				
				// For a preload file, the downloaded JSON array of relative URLs is read and each
				// entry is fetched against the same page path.
				if( file.contains( mPreloadFileName)){
					File preloadFile = urlWrapper.getLocalFile( neededUrl);
					
					FileInputStream stream = null;
					try {
						stream = new FileInputStream( preloadFile);
					} catch (FileNotFoundException e) {
						e.printStackTrace();
						// A missing preload file skips to the next src file.
						continue;
					}
					BufferedReader reader = new BufferedReader( new InputStreamReader( stream));
				   
				    StringBuilder builder = new StringBuilder();
				    String line = null;
				    try {
						while ((line = reader.readLine()) != null) {
						    builder.append(line);
						}
						reader.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				    
				    try {
						// A malformed array ends only the preload loop; the remaining src files
						// are still fetched.
						JSONArray jsonArray = new JSONArray( builder.toString());
				    
					    for (int i = 0; i < jsonArray.length(); i++) {
						    String preloadUrl = urlWrapper.getRemoteAssetUrlFromRelative( jsonArray.getString(i), path);
							state = downloadAnyFile( preloadUrl, urlWrapper.getLocalAbsolutPath( preloadUrl), cacheManager);
							if( state == 200)
								cacheUpdated = true;
					    }
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}
			
			return cacheUpdated;
		}
		
		/**
		 * A src with no closing quote is skipped.
		 */
		private static List<String> getAllFilesFromHtml( String content){
			List<String> files = new ArrayList<String>();

			String srcPrefix = "src=\"";
			int fromIndex = 0;
			// Double-quoted values are collected first and single-quoted ones after, so the list
			// is grouped by quote style and not by document order, and duplicates stay.
			// fromIndex++ restarts the search one character after the match's start.
			while( (fromIndex = content.indexOf(srcPrefix, fromIndex)) > -1){
				// Adding 5 skips the src=" prefix; for <img src="a.png"> this yields 'a.png'.
				int start = fromIndex+5;
				int end = content.indexOf("\"", start);
				
				if( end > -1)
				files.add( content.substring( start, end));
				
				fromIndex++;
			}
			
			srcPrefix = "src='";
			fromIndex = 0;
			while( (fromIndex = content.indexOf(srcPrefix, fromIndex)) > -1){
				int start = fromIndex + 5;
				int end = content.indexOf("'", start);
				
				if( end > -1)
				files.add( content.substring( start, end));
				
				fromIndex++;
			}
			
			return files;
		}
		
		/**
		 * Builds a message whose what value WebsiteCacheHandler.handleMessage turns into a
		 * cacheUpdated call.
		 */
		private Message generateCacheGotUpdatedMessage(){
			Message msg = Message.obtain();
			msg.what = WebsiteCacheHandler.MSG_CACHE_UPDATE;
			
			return msg;
		}


		@Override
		protected void onPreExecute() {

			// Resolved without the query and with forceCreation, so a path comes back even when no
			// local copy exists yet.
			this.mLocalPath = mUrlWrapper.getLocalAbsolutPath(this.mUrlPath.contains("?") ? this.mUrlPath.substring(0, this.mUrlPath.indexOf("?")) : this.mUrlPath, true);
			
			// Acts only when there is no local copy. With an active network, a cancelable progress
			// dialog showing mUpdateString appears. Without one, a toast is shown and the task is
			// cancelled, so onCancelled is called in place of onPostExecute.
			if( mContext != null) {
				if (!new File(mLocalPath).exists()) {
					ConnectivityManager connMan = (ConnectivityManager) mContext.getSystemService( Context.CONNECTIVITY_SERVICE);
					NetworkInfo networkInfo = connMan.getActiveNetworkInfo();
					if (networkInfo != null) {
						this.mDialog = ProgressDialog.show(mContext, "", this.mUpdateString);
						this.mDialog.setCancelable(true);
						this.mDialog.show();
					} else {
						Toast.makeText(mContext, "No Internet Connection found", Toast.LENGTH_LONG).show();

						this.cancel(true);
					}
				}
			}

			// The local page is shown at once, and its content becomes the result if the download
			// does not give 200.
			this.mHtmlContent = loadLocalWebsite(this.mUrlPath, this.mWebview, this.mUrlWrapper, this.mContainerListener);


			super.onPreExecute();
		}


		@Override
		protected void onPostExecute(String result) {

			// The reload happens only after a fresh 200 download; the dialog goes in any case.
			if( refreshNeeded){
				// With the default handler, this clears the WebView cache and reloads the local
				// file.
				this.mCacheHandler.cacheUpdated();
			}
			if(mDialog != null)
			{
				this.mDialog.cancel();
				this.mDialog.dismiss();
			}

			super.onPostExecute(result);
		}

		@Override
		protected void onProgressUpdate(final Long... values) {
			super.onProgressUpdate(values);
		}


		@Override
		protected String doInBackground(Void... args) {

			refreshNeeded = false;
			// No CacheManager is passed here, so the page request carries no conditional headers.
			int state = downloadAnyFile(this.mUrlPath, this.mLocalPath);

			if (state == 200)
			{
				// Links are rewritten and saved before the reload, so the WebView reads the
				// relative form.
				String content = checkForAbsoluteLinks(readHtmlToString(this.mUrlPath, this.mLocalPath), this.mUrlPath, this.mLocalPath);

				this.refreshNeeded = true;
				return content;
			}
			else
				return this.mHtmlContent;
		}

		/**
		 * Receives the page title that loadLocalWebsite takes from between the title tags.
		 */
		public interface htmlDownloaderContainerListener{
			public void setTitle( String title);
		}

		
}
