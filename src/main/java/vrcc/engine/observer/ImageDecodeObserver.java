/*
 * Callback that hands listeners each decoded image together with its raw bytes.
 */
package vrcc.engine.observer;

import java.awt.image.BufferedImage;

public interface ImageDecodeObserver{
	public void imageReceived(BufferedImage image, byte[] rawData);
}
