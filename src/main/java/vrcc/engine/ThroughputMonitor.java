/*
 * Turns the packets of every observed connection into rates: dataReceived adds to the byte and
 * packet counts under this object's lock, and once a second a timer calls run, which divides the
 * counts by the time since its last run, resets them and notifies observers only when either rate
 * differs from the last pair sent.
 */
package vrcc.engine;

import java.util.HashSet;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

import vrcc.conn.Connection;
import vrcc.conn.ConnectionObserver;
import vrcc.engine.observer.ThroughputObserver;

/**
 * Counts the data received each second and hands kB per second and pictures per second to its
 * observers when they change.
 */
public class ThroughputMonitor extends TimerTask implements ConnectionObserver {
	private Set<ThroughputObserver> observers = new HashSet<ThroughputObserver>();
	private long bytes = 0;
	private int packets = 0;
	private long lastTime = System.currentTimeMillis();
	private float lastKBps = 0, lastFps = 0;
	
	public ThroughputMonitor() {
		// A daemon timer, so it does not keep the program running; the first run comes one second
		// after construction.
		new Timer("VRCC Throughput", true).schedule(this, 1000, 1000);
	}
	
	public void addObserver(ThroughputObserver observer) {
		synchronized (observers) {
			observers.add(observer);
		}
	}
	
	@Override
	public synchronized void dataReceived(byte[] b, Connection source) {
		bytes += b.length;
		packets++;
	}
	
	@Override
	public void run() {
		float kBps, fps;
		synchronized (this) {
			long now = System.currentTimeMillis();
			// For example, 12600 bytes and 10 pictures in 1000 ms give 12.3 kBps and 10 fps.
			float seconds = Math.max(now - lastTime, 1) / 1000f;
			kBps = bytes / 1024f / seconds;
			fps = packets / seconds;
			bytes = packets = 0;
			lastTime = now;
			// An idle link gives 0 kBps and 0 fps every second, so observers hear of it only once.
			if (kBps == lastKBps && fps == lastFps)
				return;
			lastKBps = kBps;
			lastFps = fps;
		}
		// Observers are called after this object's lock is released, so dataReceived never waits
		// on them.
		synchronized (observers) {
			for (ThroughputObserver observer: observers)
				observer.throughputChanged(kBps, fps);
		}
	}
	
	@Override
	public void changedState(Connection source) {}
	@Override
	public void criticalDataReceived(byte[] b, Connection source) {}
	@Override
	public void exceptionOccurred(Exception ex, Connection source) {}
}
