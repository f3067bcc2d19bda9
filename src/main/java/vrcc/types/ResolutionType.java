/*
 * Lists the fixed capture sizes. Each constant pairs a width-by-height Dimension with a mode that
 * marks it as a video, screen or image size.
 */
package vrcc.types;

import java.awt.Dimension;

public enum ResolutionType {
	VIDEO_160x128(160,128,ResolutionMode.MODE_VIDEO),
	VIDEO_176x144(176,144,ResolutionMode.MODE_VIDEO),
	VIDEO_256x192(256,192,ResolutionMode.MODE_VIDEO),
	VIDEO_320x240(320,240,ResolutionMode.MODE_VIDEO),
	SCREEN_240x320(240,320,ResolutionMode.MODE_SCREEN),
	
	IMAGE_640x480(640,480,ResolutionMode.MODE_IMAGE),
	;

	public static enum ResolutionMode{
		MODE_VIDEO("video"),
		MODE_SCREEN("screen"),
		MODE_IMAGE("image"),
		;
		String name;
		ResolutionMode(String name){
			this.name=name;
		}
		/**
		 * Adds " mode", so MODE_SCREEN prints as "screen mode".
		 */
		public String toString(){
			return name+" mode";
		}
	}
	
	Dimension dimension;
	ResolutionMode mode;
	
	ResolutionType(int cx, int cy, ResolutionMode mode){
		this.dimension=new Dimension(cx, cy);
		this.mode = mode;
	}
	
	public Dimension getDimension() {
		return dimension;
	}
	public ResolutionMode getMode() {
		return mode;
	}
	
	public String toString(){
		// For example, VIDEO_320x240 prints as "320x240 pixels on video mode".
		return String.format("%1$dx%2$d pixels on %3$s", dimension.width, dimension.height, mode);
	}
}
