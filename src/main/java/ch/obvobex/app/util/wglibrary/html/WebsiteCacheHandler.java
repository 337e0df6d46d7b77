/*
 * An Android Handler that turns MSG_CACHE_UPDATE messages into calls to the abstract cacheUpdated,
 * which subclasses implement to react when cached website files change.
 */
package ch.obvobex.app.util.wglibrary.html;

import android.os.Handler;
import android.os.Message;

public abstract class WebsiteCacheHandler extends Handler {
	public static final int MSG_CACHE_UPDATE = 0;
	
	public void handleMessage(Message msg){
        super.handleMessage( msg);
        
        switch( msg.what){
	    	case MSG_CACHE_UPDATE:
	    		cacheUpdated();
	    		break;
	    	default:
	    		break;
        }
        
	}
	
	public abstract void cacheUpdated();
}
