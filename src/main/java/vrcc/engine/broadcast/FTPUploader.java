package vrcc.engine.broadcast;

import java.awt.image.BufferedImage;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

import vrcc.engine.observer.ImageDecodeObserver;

/**
 * A {@link ImageDecodeObserver} that uploads received images to an FTP server using FTP URL connection
 *
 */
public class FTPUploader implements ImageDecodeObserver, Runnable {

	private volatile boolean running = true;

	private String address = null;
	private String path = null;
	private byte[] currentImage = null;
	private Thread thread;

	@Override
	public void run() {

		while ( running ) {

			synchronized ( this ) {

				try {

					// Blocks until imageReceived() or stop() calls notify(); each wake-up uploads
					// the latest image once, and notifications sent while an upload is running do
					// not queue. running is read under the lock, so a stop() just before is not
					// missed.
					if ( running ) wait();

				} catch ( InterruptedException e ) {

					e.printStackTrace();
				}
			}

			// stop() also wakes this thread, so running is checked again here to avoid one more
			// upload after a stop.
			if ( !running ) {

				break;
			}

			try {

				// The image goes next to the page written by start(), at the URL the page script
				// requests.
				URL url = new URL( "ftp://" + address + "/" + path + ".jpg" );

				URLConnection urlc = url.openConnection();

				OutputStream os = urlc.getOutputStream();

				try {

					os.write( currentImage );

				} finally {

					os.close();
				}

			} catch ( Exception e ) {

				e.printStackTrace();
			}

		}
	}

	public void start() throws Exception {

		// The page is uploaded before the thread starts; if this throws, no thread is created.
		URL url = new URL( "ftp://" + address + "/" + path + ".html" );

		URLConnection urlc = url.openConnection();

		OutputStream os = urlc.getOutputStream();

		String html = HTMLWebCam.html.replace( "PATH_MARKER", path );

		try {

			os.write( html.getBytes() );

		} finally {

			os.close();
		}

		thread = new Thread( this );

		// Reset so the uploader can be started again after stop().
		running = true;

		thread.start();
	}

	public void stop() {

		running = false;

		// wake the upload thread so it can see the stop request
		synchronized ( this ) {

			notify();
		}

		try {

			thread.join();

		} catch ( InterruptedException e ) {

			e.printStackTrace();
		}

		thread = null;
	}

	public String getAddress() {

		return address;
	}

	/**
	 * Host part of the <code>ftp://</code> URL the page and the images are uploaded to
	 *
	 * @param address
	 */
	public void setAddress( String address ) {

		this.address = address;
	}

	public String getPath() {

		return path;
	}

	public void setPath( String path ) {

		this.path = path;
	}

	@Override
	public void imageReceived( BufferedImage image, byte[] rawSource ) {

		currentImage = rawSource;

		synchronized ( this ) {

			notify();
		}
	}

}
