/*
 * Feeds pictures into the engine through receive(), the way a connection hands on its data, and
 * checks the exports that consume them. The HTTP server must serve a page, the latest picture and
 * 404 responses, and must fail to start on a port that is in use. The FTP uploader must upload the
 * page on start and then the pictures, and must fail to start with no server. The raw recorder
 * must write each received picture unchanged, and the fixed recorder must write scaled pictures at
 * a capped rate.
 */
package vrcc.engine;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.file.Files;
import java.util.function.IntSupplier;

import javax.imageio.ImageIO;

import org.junit.Test;
import org.mockftpserver.fake.FakeFtpServer;
import org.mockftpserver.fake.UserAccount;
import org.mockftpserver.fake.filesystem.DirectoryEntry;
import org.mockftpserver.fake.filesystem.FileEntry;
import org.mockftpserver.fake.filesystem.UnixFakeFileSystem;

import vrcc.engine.broadcast.FTPUploader;
import vrcc.engine.broadcast.HTTPImageServer;
import vrcc.engine.record.FixedImageRecorder;
import vrcc.engine.record.RawImageRecorder;

/**
 * Export > Broadcast (HTTP, FTP) and Export > Record on pictures handed on as a connection hands
 * its data to the engine.
 */
public class ExportTest {
	private VRCCEngine engine = VRCCEngine.getEngine();
	
	/**
	 * The decoder feeds the broadcasters and the raw recorder writes files, so both get the same
	 * bytes; the connection is null because none exists.
	 */
	private void receive(byte[] picture) {
		engine.getImageDecoder().dataReceived(picture, null);
		engine.getRawImageRecorder().dataReceived(picture, null);
	}
	
	/**
	 * The body is read from the error stream when the status is not 200; a 404 is returned as the
	 * bytes of "404", whatever its body.
	 */
	private static byte[] get(String url) throws Exception {
		HttpURLConnection http = (HttpURLConnection) new URL(url).openConnection();
		try (InputStream in = http.getResponseCode() == 200 ? http.getInputStream() : http.getErrorStream()) {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			in.transferTo(out);
			return http.getResponseCode() == 404 ? "404".getBytes() : out.toByteArray();
		}
	}
	
	@Test
	public void httpServesThePageTheLatestPictureAndNotFound() throws Exception {
		HTTPImageServer http = engine.getHttpImageServer();
		int port = TestPhone.freePort();
		http.setPort(port);
		http.start();
		byte[] red = TestPhone.jpeg(Color.RED, 32, 32), blue = TestPhone.jpeg(Color.BLUE, 32, 32);
		receive(red);
		String base = "http://localhost:" + port + "/";
		// The page refers to the picture with a time query, so a browser reloads it instead of
		// caching it.
		assertTrue(new String(get(base + "webcam")).contains("/webcam.jpg?time="));
		// The latest received picture is served byte for byte.
		assertArrayEquals(red, get(base + "webcam.jpg"));
		receive(blue);
		assertArrayEquals(blue, get(base + "webcam.jpg"));
		assertEquals("404", new String(get(base + "other")));
		http.stop();
		
		// While the port is held, start must throw BindException; the failing assertion is reached
		// only if start returns.
		try (ServerSocket taken = new ServerSocket(port)) {
			http.start();
			assertTrue("started on a port in use", false);
		} catch (java.net.BindException expected) {
		}
	}
	
	@Test
	public void ftpUploadsThePageThenEachPicture() throws Exception {
		FakeFtpServer server = new FakeFtpServer();
		// Port 0 lets the server pick a free port, which is read back when the address is set.
		server.setServerControlPort(0);
		UnixFakeFileSystem files = new UnixFakeFileSystem();
		files.add(new DirectoryEntry("/"));
		server.setFileSystem(files);
		UserAccount anonymous = new UserAccount("anonymous", "", "/");
		// The anonymous user is accepted without a password check.
		anonymous.setPasswordCheckedDuringValidation(false);
		server.addUserAccount(anonymous);
		server.start();
		
		FTPUploader ftp = engine.getFtpUploader();
		ftp.setAddress("localhost:" + server.getServerControlPort());
		ftp.setPath("webcam");
		ftp.start();
		// The page is checked straight after start, so start must have uploaded it before
		// returning.
		assertTrue(files.exists("/webcam.html"));
		byte[] red = TestPhone.jpeg(Color.RED, 32, 32);
		// pictures keep coming, as from a phone: one handed on before the uploader waits is missed
		TestPhone.await(() -> {
			receive(red);
			return files.exists("/webcam.jpg") && ((FileEntry) files.getEntry("/webcam.jpg")).getSize() == red.length;
		}, "the picture");
		ftp.stop();
		server.stop();
		
		// Nothing listens on this free port, so start must throw ConnectException.
		ftp.setAddress("localhost:" + TestPhone.freePort());
		try {
			ftp.start();
			assertTrue("started with no server", false);
		} catch (java.net.ConnectException expected) {
		}
	}
	
	@Test
	public void recordersWriteTheReceivedAndTheFixedSizePictures() throws Exception {
		File folder = Files.createTempDirectory("record").toFile();
		RawImageRecorder raw = engine.getRawImageRecorder();
		raw.setFolder(folder);
		raw.start();
		FixedImageRecorder fixed = engine.getFixedImageRecorder();
		fixed.setFolder(folder);
		fixed.setResolution(new Dimension(160, 120));
		fixed.setFps(5);
		// The clock starts before the fixed recorder does, so the elapsed time covers every
		// picture it writes.
		long started = System.nanoTime();
		fixed.start();
		byte[] red = TestPhone.jpeg(Color.RED, 64, 48), blue = TestPhone.jpeg(Color.BLUE, 64, 48);
		receive(red);
		receive(blue);
		// Counts the fixed recorder's files by their name prefix.
		IntSupplier fixedPictures = () -> folder.list((d, name) -> name.startsWith("fs-imge_")).length;
		TestPhone.await(() -> fixedPictures.getAsInt() >= 3, "three fixed-size pictures");
		raw.stop();
		fixed.stop();
		long elapsed = (System.nanoTime() - started) / 1000000;
		// Sent after both recorders stop, so this picture must not become img_2.jpg.
		receive(red);
		
		// The raw recorder numbers its files from 0 in arrival order and keeps the bytes
		// unchanged.
		assertArrayEquals(red, Files.readAllBytes(new File(folder, "img_0.jpg").toPath()));
		assertArrayEquals(blue, Files.readAllBytes(new File(folder, "img_1.jpg").toPath()));
		assertTrue(!new File(folder, "img_2.jpg").exists());
		int written = fixedPictures.getAsInt();
		// at 5 fps each picture comes at least 200 ms after the last, less the clock's rounding
		assertTrue(written + " pictures in " + elapsed + " ms at 5 fps", written >= 3 && written * 199 <= elapsed);
		// The 64x48 source must come out at the configured 160x120.
		BufferedImage scaled = ImageIO.read(new File(folder, "fs-imge_0.jpg"));
		assertEquals(160, scaled.getWidth());
		assertEquals(120, scaled.getHeight());
	}
}
