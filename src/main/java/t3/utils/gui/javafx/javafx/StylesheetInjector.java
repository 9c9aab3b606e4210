/*
 * Lets in-memory CSS strings be used as JavaFX stylesheets by registering a URL scheme whose
 * connections read from a shared map. injectCss stores the CSS under a fresh random URL and adds
 * that URL to the node's stylesheets; when JavaFX opens it, the registered handler looks the URL
 * up and streams the stored string back.
 */
package t3.utils.gui.javafx.javafx;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringBufferInputStream;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.net.URLStreamHandlerFactory;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javafx.scene.Parent;

import org.apache.commons.lang.RandomStringUtils;

/**
 * Injects stylesheets into native SWT applications by providing a custom URL provider.
 */
public final class StylesheetInjector
{
	private StylesheetInjector() {}
    
    static
    {
    	// The JVM accepts a URL stream handler factory only once, so loading this class throws an
    	// Error if another factory was already installed.
    	URL.setURLStreamHandlerFactory(new StringURLStreamHandlerFactory());
    }
    
    private static final Map<String, String> urlToCss = new ConcurrentHashMap<>();
    
    private final static String PROTOCOL_STRING = "random-css-inject-protocol";

    private static class StringURLConnection extends URLConnection {
        private final String css;

        public StringURLConnection(URL url, String css) {
            super(url);
            this.css = css;
        }

        @Override
        public void connect() throws IOException {
        }

        @SuppressWarnings("deprecation")
		@Override
        public InputStream getInputStream() throws IOException {
            return new StringBufferInputStream(css);
        }
    }
    
  	private static class StringURLStreamHandlerFactory implements URLStreamHandlerFactory             
  	{
    	URLStreamHandler streamHandler = new URLStreamHandler()
    	{
    		@Override
	    	protected URLConnection openConnection(URL url) throws IOException 
	    	{
	    		// A URL of this scheme that was never injected fails like a missing file.
	    		String css = urlToCss.get(url.toExternalForm());
	    		if (css == null)
	    		{
	    			throw new FileNotFoundException();
	    		}
	    		return new StringURLConnection(url, css);
	    	}
    	};
    	
    	@Override
    	public URLStreamHandler createURLStreamHandler(String protocol)
    	{
	    	// Returning null for every other protocol leaves those protocols to the JVM's default
	    	// handlers.
	    	if (PROTOCOL_STRING.equals(protocol))
	        {
	            return streamHandler;
	        }
	        return null;
		}
	}

	public static void injectCss(Parent node, String cssSource) 
    {
    	String url = randomUrl();
    	urlToCss.put(url, cssSource);
    	node.getStylesheets().add(url);
    } 
    
    private static String randomUrl()
    {
		return PROTOCOL_STRING+":"+RandomStringUtils.randomAlphanumeric(30)+".css"; 
    }
}
