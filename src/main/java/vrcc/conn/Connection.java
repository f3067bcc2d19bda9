package vrcc.conn;

public interface Connection {
	public void listen();
	public void connect();
	public void close();
	
	/**
	 * Returns false when the data was not accepted, for example a full send queue; sendCritical
	 * gives no such result.
	 */
	public boolean send(byte[] b);
	public void	sendCritical(byte[] b);
	
	public void addObserver(ConnectionObserver observer);
	public void removeObserver(ConnectionObserver observer);
	
	public ConnectionState getConnectionState();
	
	public void setQuality(int v);
	public int getQuality();
	
	public void setSpeedLimit(int speedLimit);
	public int getSpeedLimit();
	
	public boolean canAdjustQuality(); // true if it is posible to change quality and speed limit
	public boolean canSendCritical(); // true if sending critical priority data is supported
}
