/*
 * Records the most recent received image to numbered JPEG files at a fixed rate, on a worker
 * thread of its own. imageReceived only stores the newest image reference. The run loop wakes
 * about every 1000/fps milliseconds, scales that image into a reusable buffer of the configured
 * resolution, and writes it as baseFile plus a counter. start creates and launches the thread.
 * pause and resume skip writes without ending the loop. stop ends the loop, waits for the thread
 * and resets the counter. If no new image arrives between ticks, the same image is written again.
 */
package vrcc.engine.record;

import java.awt.Dimension;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;

import javax.imageio.ImageIO;

import vrcc.engine.observer.ImageDecodeObserver;

public class FixedImageRecorder implements ImageDecodeObserver, Runnable{
	private int count = 0;
	private String baseFile = "fs-imge_";
	private File folder = new File("");
	private int fps = 10;
	private volatile boolean isPaused = false;
	private volatile boolean isStopped = true;
	private Thread thread;
	private volatile BufferedImage image = null;
	private BufferedImage rescaled = new BufferedImage(320, 240, BufferedImage.TYPE_3BYTE_BGR);

	@Override
	public synchronized void imageReceived(BufferedImage image, byte[] rawData){
		this.image = image;
	}
	
	public void pause(){
		isPaused = true;
	}
	
	public void resume(){
		isPaused = false;
	}
	
	public void stop(){
		isStopped = true;
		try{
			thread.join();
		}catch (InterruptedException e){
			e.printStackTrace();
		}
		thread = null;
		count = 0;
	}
	
	public void start(){
		thread = new Thread(this);
		isStopped = false;
		isPaused = false;
		thread.start();
	}
	
	@Override public void run(){
		long writeTime = System.currentTimeMillis();
		while(!isStopped){
			try{
				long workTime = System.currentTimeMillis()-writeTime;
				// Sleeps for the rest of the frame period, and at least 1 ms; workTime includes
				// the previous write. At 10 fps with 30 ms of work, it sleeps 100 - 30 = 70 ms;
				// with 120 ms of work, it sleeps 1 ms.
				Thread.sleep(((1000/fps)-workTime>0)?(1000/fps)-workTime:1);
			}catch (InterruptedException e){
				e.printStackTrace();
			}
			writeTime = System.currentTimeMillis();
		
			if(isPaused || image == null){
				continue;
			}
			try{
				// Locks against imageReceived so the image is not swapped mid-draw; the slower
				// file write runs outside the lock.
				synchronized(this){
					rescaled.getGraphics().drawImage(image,0,0,rescaled.getWidth(),rescaled.getHeight(),null);
				}
				ImageIO.write(rescaled, "jpg", new File(folder.getAbsolutePath()+"/"+baseFile+count+".jpg"));
				count++;
			}catch (IOException e){
				e.printStackTrace();
			}
		}
	}
	
	//-------------------------------------------------------------------
	// Getters and setters
	//-------------------------------------------------------------------

	public String getBaseFile(){
		return baseFile;
	}

	public void setBaseFile(String baseFile){
		this.baseFile = baseFile;
	}

	public File getFolder(){
		return folder;
	}

	public void setFolder(File folder){
		this.folder = folder;
	}
	
	public int getFps(){
		return fps;
	}
	
	public void setFps(int fps){
		this.fps = fps;
	}
	
	public Dimension getResolution(){
		return new Dimension(rescaled.getWidth(), rescaled.getHeight());
	}
	
	public void setResolution(Dimension resolution){
		rescaled = new BufferedImage(resolution.width, resolution.height, BufferedImage.TYPE_3BYTE_BGR);
	}
	
}
