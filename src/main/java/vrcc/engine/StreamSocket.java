package vrcc.engine;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

/**
 * A Socket whose streams and close are those of another link, such as a Bluetooth or serial one,
 * so FramedConnection can use it as a stream socket.
 */
public class StreamSocket extends Socket {
	private InputStream in;
	private OutputStream out;
	private Closeable link;
	
	public StreamSocket(InputStream in, OutputStream out, Closeable link) {
		this.in = in;
		this.out = out;
		this.link = link;
	}
	
	@Override
	public InputStream getInputStream() {
		return in;
	}
	
	@Override
	public OutputStream getOutputStream() {
		return out;
	}
	
	@Override
	public synchronized void close() throws IOException {
		try {
			in.close();
			out.close();
		} finally {
			link.close();
		}
	}
}
