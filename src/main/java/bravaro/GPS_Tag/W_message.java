/*
 * Holds one message: its time (the creation time unless one is given), a type string, its text,
 * and a counter that starts at 0 and that incCount raises and returns.
 */
package bravaro.GPS_Tag;

public class W_message{
	private long time;
	private String type;
	private String msg;
	private int count;
	
	@Override
	public String toString() {
		// Example: type "SM" with text "a#b" prints as [time=…;type=@^;msg=a~b;count=0].
		return "["+
					"time="+String.valueOf(time)+";"+
					"type="+type.replace('S','@').replace('M','^')+";"+
					"msg="+msg.replace('#','~')+";"+
					"count="+String.valueOf(count)+
				"]";
	}
	
	public W_message(String type, String msg) {
		this.time = System.currentTimeMillis();
		this.type = type;
		this.msg = msg;
		this.count = 0;
	}
	public W_message(long time, String type, String msg) {
		this.time = time;
		this.type = type;
		this.msg = msg;
		this.count = 0;
	}
	
	public int incCount() {
		this.count ++;
		return count;
	}
	
	public int getCount() {
		return count;
	}
	public String getMsg() {
		return msg;
	}
	public String getType() {
		return type;
	}
	public long getTime() {
		return time;
	}
	
}
