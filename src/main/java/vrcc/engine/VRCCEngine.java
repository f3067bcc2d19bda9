package vrcc.engine;

import vrcc.engine.broadcast.FTPUploader;
import vrcc.engine.broadcast.HTTPImageServer;
import vrcc.engine.record.FixedImageRecorder;
import vrcc.engine.record.RawImageRecorder;

/**
 * The one engine behind the windows. Every connection the connection manager opens hands its data
 * to the image decoder, the throughput monitor and the raw recorder; the decoder hands each
 * picture to the fixed size recorder, the HTTP server, the FTP uploader and the live panel.
 */
public class VRCCEngine {
	private static VRCCEngine engine = null;
	
	private ImageDecoder imageDecoder = new ImageDecoder();
	private ThroughputMonitor throughputMonitor = new ThroughputMonitor();
	private RawImageRecorder rawImageRecorder = new RawImageRecorder();
	private FixedImageRecorder fixedImageRecorder = new FixedImageRecorder();
	private HTTPImageServer httpImageServer = new HTTPImageServer();
	private FTPUploader ftpUploader = new FTPUploader();
	private ConnectionManager connectionManager = new ConnectionManager(imageDecoder, throughputMonitor, rawImageRecorder);
	private SettingsManager settingsManager = new SettingsManager(connectionManager);
	private KeySender keySender = new KeySender(connectionManager);
	
	private VRCCEngine() {
		imageDecoder.addObserver(fixedImageRecorder);
		imageDecoder.addObserver(httpImageServer);
		imageDecoder.addObserver(ftpUploader);
	}
	
	public static synchronized VRCCEngine getEngine() {
		if (engine == null)
			engine = new VRCCEngine();
		return engine;
	}
	
	public ImageDecoder getImageDecoder() {
		return imageDecoder;
	}
	public ThroughputMonitor getThroughputMonitor() {
		return throughputMonitor;
	}
	public RawImageRecorder getRawImageRecorder() {
		return rawImageRecorder;
	}
	public FixedImageRecorder getFixedImageRecorder() {
		return fixedImageRecorder;
	}
	public HTTPImageServer getHttpImageServer() {
		return httpImageServer;
	}
	public FTPUploader getFtpUploader() {
		return ftpUploader;
	}
	public SettingsManager getSettingsManager() {
		return settingsManager;
	}
	public ConnectionManager getConnectionManager() {
		return connectionManager;
	}
	public KeySender getKeySender() {
		return keySender;
	}
}
