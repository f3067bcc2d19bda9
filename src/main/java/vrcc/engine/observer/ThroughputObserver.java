package vrcc.engine.observer;

/**
 * Receives download and upload throughput figures whenever they change.
 */
public interface ThroughputObserver{
	public void throughputChanged(float downTP, float upTP);
}
