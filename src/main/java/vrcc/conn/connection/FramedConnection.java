package vrcc.conn.connection;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.Queue;
import java.util.concurrent.Semaphore;

import vrcc.conn.Connection;
import vrcc.conn.ConnectionObserver;
import vrcc.conn.ConnectionState;
import vrcc.conn.Connector;

/**
 * Splits sent arrays into frames of at most 1400 bytes; one thread sends critical, then control,
 * then data; a reader per socket reassembles blocks and reports loss back.
 */
public final class FramedConnection extends AbstractConnection implements Connection, Runnable {
	@Override
	public void connect() {
		setConnectionState(ConnectionState.CONNECTION_CONNECTING);
		new Thread(this, "VRCC Connection").start();
	}

	@Override
	public void listen() {
		setConnectionState(ConnectionState.CONNECTION_LISTENING);
		new Thread(this, "VRCC Connection").start();
	}
	
	public FramedConnection(Connector connector) {
		this.connector = connector;
	}

	@Override
	public boolean send(byte[] b) {
		// Segment data in frames
		LinkedList<byte[]> auxList = new LinkedList<byte[]>();
		// Example: 3000 bytes give frames of 1400, 1400 and 200 bytes.
		int lastFrameDataSize = b.length % frameDataSize;
		int requiredFrames = (b.length / frameDataSize) + (lastFrameDataSize > 0? 1: 0);

		synchronized(this) {
			// Refuses the whole array when its frames would exceed 100 queued frames or 3 blocks
			// are pending.
			if (requiredFrames > maxFrames - dataQueue.size() || queuedBlocks >= maxBlocks) return false;
		}
		
		logSentFrames[currentFrameNumber] = requiredFrames;
		logSentMoment[currentFrameNumber] = System.currentTimeMillis();
		
		for (int i=0; i<requiredFrames; i++) {
			int currentFrameDataSize = i==requiredFrames-1 && lastFrameDataSize > 0? lastFrameDataSize: frameDataSize;
			byte[] frame = new byte[currentFrameDataSize+PACKET_HEADER_SIZE+FRAME_HEADER_SIZE];
			frame[0] = (byte) ((currentFrameDataSize >> 8) & 0xff);   // Size of frame data
			frame[1] = (byte) (currentFrameDataSize & 0xff);
			frame[2] = (byte) (currentFrameNumber & 0xff);            // Identifier for the block of frames
			frame[3] = (byte) ((i >> 8) & 0xff); 	                  // Index of the frame in block
			frame[4] = (byte) (i & 0xff);
			for (int j=0; j<currentFrameDataSize; j++) {
				frame[j+PACKET_HEADER_SIZE+FRAME_HEADER_SIZE] = b[j+i*frameDataSize];
			}
			auxList.add(frame);
		}
		// Block numbers are one byte on the wire, so they wrap at 256.
		currentFrameNumber = (currentFrameNumber + 1) % 256;
		
		// Store it in send queue
		synchronized(this) {			
			dataQueue.addAll(auxList);
			queuedBlocks++;
			// Release only on the change from all queues empty; the sender acquires once each time
			// it empties them.
			if (controlQueue.isEmpty() && criticalQueue.isEmpty() && dataQueue.size() == auxList.size())
				dataAvailable.release();
		}
		return true;
	}

	@Override
	public void sendCritical(byte[] b) {
		// Needs the stream socket, else dropped silently. The length has 14 bits, so it must stay
		// below 16384.
		if (sockets.socket == null) return;
		synchronized(this) {
			criticalQueue.add(b);
			if (criticalQueue.size()==1 && dataQueue.isEmpty() && controlQueue.isEmpty())
				dataAvailable.release();
		}
	}

	@Override
	public void run() {
		// Connect or listen on the socket
		try {
			// connect and listen set the state before starting this thread; it picks the connector
			// call.
			switch(connectionState) {
			case CONNECTION_LISTENING: 
				connector.listen(sockets);
				break;
			case CONNECTION_CONNECTING: 
				connector.connect(sockets);
				break;
			default:
				throw new IOException("Incorrect socket state");
			}	
			setConnectionState(ConnectionState.CONNECTION_CONNECTED);
		} catch (IOException ex) {
			// no connection
			registerException(ex);
			// close must run before the state is idle, or it returns without closing the
			// connector.
			close();
			setConnectionState(ConnectionState.CONNECTION_IDLE);
			return;
		}
		
		// start reader
		if (sockets.socket != null)
			(new ConnectionReader(this, true)).start();
		if (sockets.datagramSocket != null)
			(new ConnectionReader(this, false)).start();

		try {
			// send data indefinitely
			OutputStream stream = sockets.socket == null? null: sockets.socket.getOutputStream();

			dataAvailable.acquire();
			while(getConnectionState() == ConnectionState.CONNECTION_CONNECTED) {
				boolean isCritical = false;
				boolean isControl = false;
				byte[] data = null;
				boolean waitForData;
				synchronized(this) {
					if (!criticalQueue.isEmpty()) {
						data = criticalQueue.poll();
						isCritical = true;
					} else if (!controlQueue.isEmpty()) {
						data = controlQueue.poll();
						isControl = true;
					} else if (!dataQueue.isEmpty()) {
						data = dataQueue.poll();
					}
					waitForData = controlQueue.isEmpty() && criticalQueue.isEmpty() && dataQueue.isEmpty();
					
					// queuedBlocks drops as a block's last frame leaves and resets when the queue
					// empties.
					if (!(isControl || isCritical)) {
						if (dataQueue.isEmpty()) {
							queuedBlocks = 0;
						} else if (data[PACKET_HEADER_SIZE] != dataQueue.peek()[PACKET_HEADER_SIZE]) {
							queuedBlocks--;
						}
					}
				}
				if (data!=null) {
					if (isCritical) {
						// Critical packets are unframed: bit 0x80 and a 14-bit length.
						stream.write((data.length>>8)|0x80);
						stream.write(data.length); 
						stream.write(data); // try to send packet atomically
					} else if (isControl) {
						// Datagrams carry no address, so the datagram socket must be connected.
						if (sockets.socket == null)
							sockets.datagramSocket.send(new DatagramPacket(data, data.length));
						else
							stream.write(data);
					} else if (sockets.socket != null && (quality == 100 || sockets.datagramSocket == null)) {
						stream.write(data); // try to send packet atomically
					} else {
						sockets.datagramSocket.send(new DatagramPacket(data, data.length));
						Thread.sleep(udpPacketPause);
					}
				}
				if (waitForData) dataAvailable.acquire();
			}
		} catch (Exception ex) {
			registerException(ex);
		} finally {
			close();
		}
	}

	// This method can be called because of thread end, exception or user request
	@Override
	public void close() {
		// The thread needs to be shutdown only if it is activated
		if (connectionState == ConnectionState.CONNECTION_IDLE) return;
		
		try {
			this.connector.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		setConnectionState(ConnectionState.CONNECTION_IDLE);
		// Wakes a sender waiting on the semaphore so it sees idle and exits.
		dataAvailable.release();
	}
	
	/**
	 * Forward distance modulo 256: low 250, high 3 gives 9.
	 */
	private static int frameNumberDiff(int low, int high) {
		return (high-low<0?256:0)+(high-low);
	}

	protected static class ConnectionReader extends Thread {
		public ConnectionReader(FramedConnection connection, boolean isReliable) {
			super("VRCC ConnectionReader");
			this.connection = connection;
			this.isReliable = isReliable;
			
			this.udpBuffer = new byte[PACKET_HEADER_SIZE+FRAME_HEADER_SIZE+frameDataSize];
		}

		/**
		 * Report: first block number and a 24-bit count of frames received over the next 10
		 * blocks.
		 */
		private void processControl(byte[] buffer){
			if (connection.quality == 100) return;
			
			int firstFrameNumber = ub(buffer, 0);
			int receivedFrames = (ub(buffer, 1)<<16) | (ub(buffer, 2)<<8) | ub(buffer, 3);
			
			int sentFrames = 0;
			for (int i=firstFrameNumber; frameNumberDiff(firstFrameNumber, i)<logFramesCount; i=(i+1)%256)
				sentFrames += connection.logSentFrames[i];
			// Example: 450 of 500 frames received gives 90.
			int quality = receivedFrames*100/(sentFrames==0?1:sentFrames);
			if (quality == connection.quality) return;

			int sentTime = (int)(connection.logSentMoment[(firstFrameNumber+logFramesCount) % 256] - connection.logSentMoment[firstFrameNumber]);
			// No loss assumes 75 to shrink the pause. Example: 400 received, configured quality
			// 80, 2000 ms gives 500 frames, pause 3.
			int targetFrames = (receivedFrames*100)/(quality==100?75:connection.quality);
			int targetPause = sentTime / targetFrames - 1;
			connection.udpPacketPause = connection.packetInterval>targetPause?connection.packetInterval:(targetPause<=0?1:targetPause);
		}


		private void processFrame(byte[] buffer) {
			// frames carry at most frameDataSize bytes and a block holds at most maxFrames frames
			if (buffer.length < FRAME_HEADER_SIZE || buffer.length - FRAME_HEADER_SIZE > frameDataSize
					|| ((ub(buffer, 1)<<8)|ub(buffer, 2)) >= maxFrames)
				return;
			int frameNumber = ub(buffer, 0);
			
			// Send back control information
			if (frameNumberDiff(logFirstFrame, frameNumber) >= logFramesCount) {
				byte[] packet = new byte[PACKET_HEADER_SIZE+4];
				packet[0] = 0x40;			    // Set control packet bit
				packet[1] = 0x04;				// Size of control data
				packet[2] = (byte)(logFirstFrame&0xff); // First frame index
				packet[3] = (byte)((logReceivedFrames>>16)&0xff); // Number of frames received, starting in first frame
				packet[4] = (byte)((logReceivedFrames>>8)&0xff);
				packet[5] = (byte)(logReceivedFrames&0xff);
				synchronized(connection) {
					connection.controlQueue.add(packet);
					if (connection.controlQueue.size()==1 && connection.dataQueue.isEmpty() && connection.criticalQueue.isEmpty())
						connection.dataAvailable.release();
				}
				logReceivedFrames = 0;
				logFirstFrame = frameNumber;
			}
			logReceivedFrames++;
			
			// Any other block flushes only the oldest pending one per arriving frame; lost frames
			// leave zeros.
			if (frameNumberDiff(oldestFrameNumber, frameNumber)>0) {
				// a newer block arrived: deliver the oldest pending block
				LinkedList <byte[]> oldestFrames = new LinkedList<byte[]>();
				int maximumFrameIndex = -1;
				int lastFrameSize = 0; 
				for (byte[] frame: receivedFrames) {
					if (ub(frame, 0) == oldestFrameNumber) {
						oldestFrames.add(frame);
						int frameIndex = (ub(frame, 1)<<8)|ub(frame, 2);
						// The highest index fixes the length: indexes 0 to 2 with a 200-byte last
						// frame give 3000 bytes.
						if (maximumFrameIndex < frameIndex
								|| (maximumFrameIndex == frameIndex && lastFrameSize < frame.length - FRAME_HEADER_SIZE)) {
							maximumFrameIndex = frameIndex;
							lastFrameSize = frame.length - FRAME_HEADER_SIZE; 
						}
					}
				}
				if (!oldestFrames.isEmpty()) { // there can be lost frames and no received frames
					receivedFrames.removeAll(oldestFrames);
					byte[] data = new byte[maximumFrameIndex*frameDataSize+lastFrameSize];
					for (byte[] frame: oldestFrames) {
						int frameIndex = (ub(frame, 1)<<8)|ub(frame, 2);
						for (int j=FRAME_HEADER_SIZE; j<frame.length; j++) {
							data[frameDataSize*frameIndex+j-FRAME_HEADER_SIZE] = frame[j];
						}
					}
					synchronized (connection.observers) {
						for (ConnectionObserver observer: connection.observers) {
							observer.dataReceived(data, connection);
						}
					}
				}
				oldestFrameNumber = (oldestFrameNumber + 1) % 256;
			}

			receivedFrames.add(buffer);
		}
		
		public void run() {
			try {
				InputStream stream = isReliable? connection.sockets.socket.getInputStream(): null;
				while(connection.connectionState == ConnectionState.CONNECTION_CONNECTED) {
					// read whole frames and store them until a full frame is available
					boolean isCritical = false;
					boolean isControl = false;
					byte[] buffer = null;
					if (isReliable) {
						// get frame size & control bits
						int b1 = stream.read();
						int b2 = stream.read();
						if (b1<0 || b2<0) {
							connection.setConnectionState(ConnectionState.CONNECTION_IDLE);
							// The peer ended the stream: the sender waiting on the semaphore wakes,
							// sees idle and exits; its sockets and port are released too.
							connection.dataAvailable.release();
							connection.connector.close();
							return;
						}
						isCritical = (b1&0x80)>0;
						isControl = (b1&0x40)>0;
						// A data frame's size counts only its payload, so the 3-byte frame header
						// is added.
						int size = (((b1&0x3f)<<8)|b2)+(isCritical||isControl?0:FRAME_HEADER_SIZE);
						// allocate buffer:
						buffer = new byte[size];
						int readSize = 0;
						// the packet may arrive in several pieces, read until it is complete
						while (readSize<size) {
							int rs = stream.read(buffer, readSize, size-readSize);
							if (rs == -1)
								readSize = size;
							else
								readSize += rs;
						}
					} else {
						DatagramPacket packet = new DatagramPacket(udpBuffer, udpBuffer.length);
						connection.sockets.datagramSocket.receive(packet);
						// only reliable connection can send critical packages
						isControl = (udpBuffer[0]&0x40)>0;
						
						// Strips the 2-byte packet header; the critical bit is ignored on
						// datagrams.
						buffer = Arrays.copyOfRange(udpBuffer, PACKET_HEADER_SIZE, packet.getLength());
					}
					if (isControl) {
						processControl(buffer);
					} else if (isCritical) {
						synchronized (connection.observers) {
							for (ConnectionObserver observer: connection.observers) {
								observer.criticalDataReceived(buffer, connection);
							}
						}
					} else {
						processFrame(buffer);
					}
				}
			} catch (Exception ex) {
				connection.registerException(ex);
				connection.close();
			}		
		}

		private int ub(byte[] array, int index) {
			return array[index] & 0xff;
		}
		
		private FramedConnection connection;
		private boolean isReliable;
		
		private int oldestFrameNumber = 0;
		
		// for control information
		private int logFirstFrame = 0;
		private int logReceivedFrames = 0;
		
		private LinkedList<byte[]> receivedFrames = new LinkedList<byte[]>();
		private byte[] udpBuffer = null;
	}
	
	@Override
	public void setSpeedLimit(int speedLimit) {
		super.setSpeedLimit(speedLimit);
		if (speedLimit>0) {
			// Example: 140000 gives 100 packets per second, a 10 ms interval and a pause of at
			// least 9.
			packetInterval = 1000*frameDataSize/speedLimit; // split speedLimit in frameDataSize'ed packets, sum time for using whole packet width
			if (udpPacketPause < packetInterval - 1)
				udpPacketPause = packetInterval - 1;
		} else
			packetInterval = 1; // no speed limit => no packet pause
	}

	@Override
	public boolean canAdjustQuality() {
		if (sockets.datagramSocket != null)
			return true;
		return false;
	}

	@Override
	public boolean canSendCritical() {
		if (sockets.socket != null)
			return true;
		return false;
	}

	/**
	 * All three queues and queuedBlocks are guarded by this object's lock, which the reader
	 * also takes.
	 */
	private Queue<byte[]> dataQueue = new LinkedList<byte[]>();
	private Queue<byte[]> criticalQueue = new LinkedList<byte[]>();
	private Queue<byte[]> controlQueue = new LinkedList<byte[]>();
	
	private Semaphore dataAvailable = new Semaphore(0);
	
	private Connector connector = null;
	private Connector.ConnectionSockets sockets = new Connector.ConnectionSockets();
	
	private static final int PACKET_HEADER_SIZE = 2; // one bit critical, one bit control, 14 bits frame size
	private static final int FRAME_HEADER_SIZE = 3;  // block number, frame index high, frame index low
	
	private static final int frameDataSize = 1400;
	/**
	 * So one send carries at most 140000 bytes.
	 */
	private static final int maxFrames = 100;
	private static final int maxBlocks = 3;
	
	private int currentFrameNumber = 0;
	private int queuedBlocks = 0;

	private static final int logFramesCount = 10; // report received frames back every 10 blocks

	private volatile int udpPacketPause = 1; // default to no quality adjustement
	private volatile int packetInterval = 1; // default to no speed limit
	
	private volatile int[] logSentFrames = new int[256];
	private volatile long[] logSentMoment = new long[256];
}
