/*
 * Converts a subtitle timestamp in one of four named formats to milliseconds, and prints
 * milliseconds back as hours, minutes, seconds and hundredths.
 */
package app.subtitle.parser;

public class Timestamp {
	public int millis;
	
	/**
	 * Format names match without regard to case; an unknown format leaves millis at 0, and text
	 * that does not fit the format throws.
	 */
	public Timestamp(String format, String timestamp) {
		
		if (format.equalsIgnoreCase("ms")) {
			// Splitting into parts and summing again gives t back: 3723004 becomes 1h 2m 3s 4ms
			// and then 3723004.
			long t = Long.valueOf(timestamp);
			int h = (int) (t / (60*60*1000));
			t %= (60*60*1000);
			int m = (int) (t / (60*1000));
			t %= (60*1000);
			int s = (int) (t / 1000);
			int ms = (int) (t % 1000);
			millis = ms + 1000*s + 60000*m + 3600000*h; 
		} else if (format.equalsIgnoreCase("hh:mm:ss,ms")) {
			// Fixed offsets, separators unchecked: "01:02:03,456" gives 3600000 + 120000 + 3000 +
			// 456 = 3723456.
			millis  = Integer.parseInt(timestamp.substring(0,2)) * 3600000 + // h/3600000
					  Integer.parseInt(timestamp.substring(3,5)) * 60000 +   // m/60000
					  Integer.parseInt(timestamp.substring(6,8)) * 1000 +	 // s/1000
					  Integer.parseInt(timestamp.substring(9,12));			 // ms
						
		} else if (format.equalsIgnoreCase("h:mm:ss.cs")) {
			// Hours may have any number of digits, while seconds and hundredths sit at fixed
			// offsets: "1:02:03.45" gives 3600000 + 120000 + 3000 + 450 = 3723450.
			String parts[] = timestamp.split(":");
			millis = Integer.parseInt(parts[0]) * 3600000 +
					 Integer.parseInt(parts[1]) * 60000 +
					 Integer.parseInt(parts[2].substring(0,2)) * 1000 +
					 Integer.parseInt(parts[2].substring(3,5)) * 10;
			
		} else if (format.equalsIgnoreCase("h:m:s:f/fps")) {
			String parts[] = timestamp.split("/");
			float fps = Float.parseFloat(parts[1]);
			
			String hhmmssff[] = parts[0].split(":");
			// Frames are divided by the rate after the slash: "0:0:1:12/24" gives 1000 +
			// 12*1000/24 = 1500.
			millis = Integer.parseInt(hhmmssff[0]) * 3600000 + // h/3600000
					 Integer.parseInt(hhmmssff[1]) * 60000 +   // m/60000
					 Integer.parseInt(hhmmssff[2]) * 1000 +	   // s/1000
					 (int) (Integer.parseInt(hhmmssff[3]) * 1000 / fps);	       // ms
		}
		
		
	}
	

	@Override
	public String toString(){
		// Hours are padded to two digits with no upper limit, and hundredths come from millis/10,
		// so 3723456 prints "01:02:03.45" and the last millisecond digit is dropped.
		StringBuilder s = new StringBuilder();
		String tmp = String.valueOf(millis/3600000);
		if (tmp.length() == 1) s.append('0');
		s.append(tmp); s.append(':');

		tmp = String.valueOf((millis/60000)%60);
		if (tmp.length() == 1) s.append('0');
		s.append(tmp); s.append(':');

		tmp = String.valueOf((millis/1000)%60);
		if (tmp.length() == 1) s.append('0');
		s.append(tmp); s.append('.');

		int ms = millis/10;
		tmp = String.valueOf(ms%100);
		if (tmp.length() == 1) s.append('0');
		s.append(tmp); 

		return s.toString();
		
	}
}
