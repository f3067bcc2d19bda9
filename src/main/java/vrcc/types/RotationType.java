/*
 * Quarter-turn rotations stored as degrees. Turning steps through the declaration order and wraps
 * around, so CLOCKWISE_270 turns clockwise to ORIGINAL.
 */
package vrcc.types;

public enum RotationType {
	ORIGINAL(0),
	CLOCKWISE_90(90),
	CLOCKWISE_180(180),
	CLOCKWISE_270(270);
	
	private int degrees;
	RotationType(int degrees){
		this.degrees=degrees;
	}
	
	public RotationType getClockwise(){
		return values()[(ordinal()+1)%values().length];
	}
	
	public RotationType getCounterClockwise(){
		return values()[ordinal()==0?values().length-1:ordinal()-1];
	}
	
	public int getDegrees() {
		return degrees;
	}
	public double getRadians(){
		return degrees*Math.PI/180;
	}
}
