/*
 * Serves the viewer page and the latest frame through the JDK built-in HttpServer. imageReceived
 * stores the raw JPEG bytes in a volatile field, and the handler reads that field and the path on
 * each request, so every image request gets the newest frame. Set the port before start(); stop()
 * needs a prior start().
 */
package vrcc.engine.broadcast;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.InetSocketAddress;

import vrcc.engine.observer.ImageDecodeObserver;

/**
 * A {@link ImageDecodeObserver} that setups an HTTP server to serve received images over HTTP
 *
 */
public class HTTPImageServer implements ImageDecodeObserver {

	/**
	 * Routes each request by path: "<path>" gets the page, "<path>.jpg" gets the latest image once
	 * there is one, and anything else gets a 404 page.
	 */
	private static class HTTPImageHandler implements HttpHandler {

		private HTTPImageServer parent = null;

		public HTTPImageHandler( HTTPImageServer parent ) {

			this.parent = parent;
		}

		@Override
		public void handle( HttpExchange exchange ) throws IOException {

			// Drops the leading slash, so "/webcam.jpg" becomes "webcam.jpg"; getPath excludes the
			// query, so the page's ?time= suffix does not affect routing.
			String requestPath = exchange.getRequestURI().getPath().substring( 1 );

			if ( requestPath.equals( parent.path ) ) {

				exchange.getResponseHeaders().set( "Content-Type", "text/html" );
				// A length of 0 sends the body chunked, since its size is not computed first.
				exchange.sendResponseHeaders( 200, 0 );

				PrintWriter out = new PrintWriter( exchange.getResponseBody() );
				out.print( HTMLWebCam.html.replace( "PATH_MARKER", parent.path ) );
				out.close();

			} else if ( requestPath.equals( parent.path + ".jpg") && parent.currentImage != null ) {

				// Reached only after a frame has arrived; before that, a request for the image
				// falls through to the 404 branch.
				exchange.getResponseHeaders().set( "Content-Type", "image/jpeg" );
				exchange.sendResponseHeaders( 200, 0 );

				OutputStream out = exchange.getResponseBody();

				out.write( parent.currentImage );
				out.close();

			} else {

				exchange.getResponseHeaders().set( "Content-Type", "text/html" );
				// The 404 status still carries an HTML body, written below.
				exchange.sendResponseHeaders( 404, 0 );

				PrintWriter out = new PrintWriter( exchange.getResponseBody() );
				out.print(
						"<html>\r\n" +
						"<body style=\"text-align:center\">\r\n" +
						"<div style=\"border : 5px solid #E6E5E5; background-color: #f0fff0;width:660px; margin:15 auto; text-align:center\">\r\n" +
						"<br/><a href=\"http://webcam.example\" target=\"about:blank\">V.R.C.C. WebCam</a><br/>\r\n" +
						"<p>The page you requested does not exist</p>\r\n" +
				 		"<script type=\"text/javascript\"><!--\r\n" +
				 		"google_ad_client = \"YOUR_AD_CLIENT_ID\";\r\n" +
				 		"/* vrcc, t/i banner, 468x60 */\r\n" +
				 		"google_ad_slot = \"YOUR_AD_SLOT_ID\";\r\n" +
				 		"google_ad_width = 468;\r\n" +
				 		"google_ad_height = 60;\r\n" +
				 		"//-->\r\n" +
				 		"</script>\r\n" +
				 		"<script type=\"text/javascript\"\r\n" +
				 		  "src=\"http://pagead2.googlesyndication.com/pagead/show_ads.js\">\r\n" +
				 		"</script>\r\n" +
					    "</div>\r\n" +
						"</body>\r\n" +
						"</html>"
				);
				// Closing the body stream completes the exchange.
				out.close();
			}
		}

	}

	private int port = 17180;
	private String path = "webcam";

	/**
	 * Holds a back reference so it reads path and currentImage when a request arrives rather than
	 * copying them.
	 */
	private HTTPImageHandler handler = new HTTPImageHandler( this );

	private volatile byte[] currentImage = null;

	private HttpServer httpServer = null;

	public void start() throws Exception {

		// A backlog of 0 lets the system choose its default queue length.
		httpServer = HttpServer.create( new InetSocketAddress( port ), 0 );

		// The root context matches every path, so the handler does all routing itself.
		httpServer.createContext( "/", handler );
		httpServer.start();
	}

	public void stop() {

		// Waits up to one second for open exchanges before closing the server.
		httpServer.stop( 1 );
		httpServer = null;
	}

	public int getPort() {

		return port;
	}

	/**
	 * Default: 17180
	 *
	 * @param port to be used
	 */
	public void setPort( int port ) {

		this.port = port;
	}

	public String getPath() {

		return path;
	}

	/**
	 * Set the name under which the page (and, with <code>.jpg</code> appended, the image) is served.
	 * Default is <code>webcam</code>
	 *
	 * @param path
	 */
	public void setPath( String path ) {

		this.path = path;
	}

	@Override
	public void imageReceived( BufferedImage image, byte[] rawSource ) {

		// Only the encoded bytes are kept, and each one replaces the last; the decoded image is
		// not used.
		currentImage = rawSource;
	}

}
