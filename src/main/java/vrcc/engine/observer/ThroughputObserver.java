package vrcc.engine.observer;

/**
 * Receives the kB per second and the pictures per second received whenever they change.
 */
public interface ThroughputObserver{
	public void throughputChanged(float kBps, float fps);
}
