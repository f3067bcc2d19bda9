package vrcc.types;

/**
 * Ordinals are sent as message codes, so reordering or inserting constants changes the wire
 * protocol.
 */
public enum MessageType {
	SET_CAPTURE_SIZE,
	SET_FLASH,
	SET_NIGHT_MODE,
	SET_COMPRESSION,
	SET_MACRO,
	DO_AUTOFOCUS,
	SET_STREAMING_QUALITY,
	SET_SPPED_LIMIT,
	
	PEN_INPUT_EVENT,
	KEY_INPUT_EVENT;
	
	//Two-byte message: the ordinal as message code, then the value truncated to one byte
	public byte[] createWithValue(int val){
		return new byte[]{(byte)(ordinal()&0xff), (byte)(val&0xff)};
	}
}
