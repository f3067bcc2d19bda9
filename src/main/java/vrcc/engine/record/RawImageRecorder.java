/*
 * Writes each received data block unchanged to its own numbered .jpg file while recording is
 * active. It starts paused. start resets the counter to 0 and begins writing; pause and resume
 * toggle writing without touching the counter; stop pauses and sets the counter back to -1. Only
 * dataReceived does any work; the other connection callbacks are empty.
 */
package vrcc.engine.record;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import vrcc.conn.Connection;
import vrcc.conn.ConnectionObserver;

public class RawImageRecorder implements ConnectionObserver{
	private int count = -1;
	private String baseFile = "img_";
	private File folder = new File("");
	private volatile boolean isPaused = true;
	
	@Override public void dataReceived(byte[] data, Connection source){
		if(isPaused){
			return;
		}
		try{
			// The file name takes the current count, so the first file after start is baseFile
			// followed by 0 and .jpg. The count rises once the file is opened, before the bytes
			// are written.
			BufferedOutputStream out = new BufferedOutputStream(new FileOutputStream(folder.getAbsolutePath()+"/"+baseFile+count+".jpg"));
			count++;
			out.write(data);
			out.close();
		}catch (IOException e){
			e.printStackTrace();
		}
	}

	public void pause(){
		isPaused = true;
	}
	
	public void start(){
		count = 0;
		isPaused = false;
	}
	
	public void resume(){
		isPaused = false;
	}
	
	public void stop(){
		isPaused = true;
		count = -1;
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
	
	@Override public void changedState(Connection source){}
	@Override public void criticalDataReceived(byte[] data, Connection source){}
	@Override public void exceptionOccurred(Exception e, Connection source){}
	
}
