/*
 * Stores a point in time as one double day count whose integer part changes at noon, so a fraction
 * of .0 is 12:00 and .5 is 00:00. encodeJD turns year, month, day, hour, minute and second into
 * that number, and decodeJD turns it back into a six-int array indexed by the YEAR..SECOND
 * constants. The constructors, add and toSQL all pass through these two. IsValid and
 * getLastDayOfMonth check a date by encoding it and decoding it again.
 */
package dranozo.sdk.utilities;

import java.sql.Timestamp;
import java.text.NumberFormat;
import java.util.Calendar;
import java.util.TimeZone;

/**
* A class for storing julian dates. Julian Dates are stored as Double dates.
* These are very convenient dates for calculations, and it is easy to calculate the elapsed time
* between two dates by simple subtraction.
*/


public class JulianDate {
	public static final int YEAR = 0;
	public static final int MONTH = 1;
	public static final int DAY_OF_MONTH = 2;
	public static final int HOUR_OF_DAY = 3;
	public static final int MINUTE = 4;
	public static final int SECOND = 5;
	public static final int NUMFIELDS = 6;
	public static final double MIN_DATE = 0.0;
	public static final double MAX_DATE = 5373484.5;
	
	double m_fJD;

	
	public JulianDate() {
		set(now());
	}
	
	public JulianDate(double jd) {
		set(jd);
	}

	public JulianDate(int y, int m, int d, int hh, int min, int ss) {
		set(y, m, d, hh, min, ss);
	}

	public JulianDate(int[] fields) {
		set(fields);
	}

	/**
	 * Reads the fields in GMT and adds one to the month, because Calendar months start at 0 while
	 * encodeJD expects 1 to 12; milliseconds are dropped.
	 */
	public JulianDate(Timestamp ts) {
		Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
		cal.setTime(ts);
		set(encodeJD(cal.get(Calendar.YEAR),cal.get(Calendar.MONTH) + 1 ,cal.get(Calendar.DAY_OF_MONTH),cal.get(Calendar.HOUR_OF_DAY),cal.get(Calendar.MINUTE),cal.get(Calendar.SECOND)));	
	}
	
	public static double now() {
		Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
		return encode(cal);
	}
	
	public static double encode(Calendar cal) {
		return encodeJD(cal.get(Calendar.YEAR),cal.get(Calendar.MONTH) + 1 ,cal.get(Calendar.DAY_OF_MONTH),cal.get(Calendar.HOUR_OF_DAY),cal.get(Calendar.MINUTE),cal.get(Calendar.SECOND));
	}

	/**
	 * Returns the whole day number of the civil day containing jd, e.g. 100.25 gives floor(100.75)
	 * = 100, and midnight 100.5 gives 101.
	 */
	public static double daysOnly(double jd) {
		return Math.floor(jd + 0.5);
	}
	
	/**
	 * Returns the midnight that starts the civil day containing jd, e.g. 100.25 rounds to 100 and
	 * gives 99.5, while 100.5 gives 100.5.
	 */
	public static double zeroHour(double jd) {
		return Math.round(jd) - 0.5;
	}
	
	public void set(int[] fields)
	{
		set(fields[0],fields[1],fields[2],fields[3],fields[4],fields[5]);
	}

	public void set(int y, int m, int d, int hh, int min, int ss)
	{
		set(encodeJD(y,m,d,hh,min,ss));
	}
	
	public double get() {
		return m_fJD;
	}
	
	public void set(double jd) {
		m_fJD = jd;
	}
	
	public int[] get(int[] res) {
		return decodeJD(m_fJD, res);

	}

	
	/**
	 * Days, hours, minutes and seconds enter encodeJD linearly, so overflow such as 90 minutes
	 * carries into the next hour.
	 */
	public void add(int year, int month, int day, int hour, int min, int sec) {
		int[] res = get(null);

		res[YEAR] += year;
		res[MONTH] += month;
		res[DAY_OF_MONTH] += day;
		res[HOUR_OF_DAY] += hour;
		res[MINUTE] += min;
		res[SECOND] += sec;

		set(res);
	}

	public static int[] decodeJD(double jd, int[] res) {
		long b,d,c;
		int i;

		// A null or short array is replaced, so callers must use the returned array.
		if (res == null || res.length < NUMFIELDS) res = new int[NUMFIELDS];

		// A fraction of at least 0.5 is past midnight, so the day moves on and frac turns
		// negative, e.g. x.75 becomes the next day with frac -0.25.
		double frac = jd - (long)jd; frac = Math.abs(frac);
		long jjd = (long)jd + 68569;
		if (frac >= 0.5) {
			jjd++;
			frac -= 1.0;
		}
		// Integer-only steps turn the day number into year, month and day; every division
		// truncates, so reordering terms changes the result.
		c = (4 * jjd) / 146097;
		jjd -= (146097 * c + 3) / 4;
		b = (4000 * (jjd + 1)) / 1461001;
		jjd -= (1461 * b) / 4 - 31;
		d = (80 * jjd) / 2447;
		
		i = (int)(jjd - (2447 * d) / 80);
		res[DAY_OF_MONTH] = i;
	
		i = (int)(d + 2 - 12 * (d / 11));
		res[MONTH] = i;
		i = (int)(100 * (c - 49) + b + (d / 11));
		res[YEAR] = i;
	
		// frac counts from noon, so hours come out relative to 12:00 and 12 is added below; frac
		// -0.25 gives -6 hours, then 6.
		double timeval = frac * 86400.0;	
		res[HOUR_OF_DAY] = (int)Math.floor(timeval / 3600);
		timeval -= res[HOUR_OF_DAY] * 3600;
		res[MINUTE] = (int)Math.floor(timeval / 60);
		timeval -= res[MINUTE] * 60;
	
		// Rounding can yield 60 seconds, which is carried through minutes, hours, day, month and
		// year in turn.
		res[SECOND] = (int)Math.round(timeval);
	
		res[HOUR_OF_DAY] += 12;
		if (res[SECOND] == 60) {
			res[SECOND] = 0;
			res[MINUTE] += 1;
	
			if (res[MINUTE] == 60) {
				res[MINUTE] = 0;
				res[HOUR_OF_DAY] += 1;
	
				if (res[HOUR_OF_DAY] == 24) {
					res[HOUR_OF_DAY] = 0;
					res[DAY_OF_MONTH] += 1;
					if (res[DAY_OF_MONTH] > getLastDayOfMonth(res[YEAR],res[MONTH])) {
						res[DAY_OF_MONTH] = 1;
						res[MONTH] += 1;
						if (res[MONTH] > 12) {
							res[MONTH] = 1;
							res[YEAR] += 1;
						}
					}
				}
			}
		}
	
	
		return res;
	}

	
	/**
	 * Returns -1 for any month outside 1 to 12.
	 */
	public static int getLastDayOfMonth(int y,int m) {
		int[] sz = new int[NUMFIELDS];
		switch (m) {
			case 1:
			case 3:
			case 5:
			case 7:
			case 8:
			case 10:
			case 12:
				return 31;
			case 4:
			case 6:
			case 9:
			case 11:
				return 30;
			// February's length is found by trying day 31 downward at midnight until IsValid
			// accepts it, so leap years follow encodeJD's own rules.
			case 2: {
				sz[0] = y;
				sz[1] = m;
				sz[2] = 32;
				do {
					sz[2]--;
				} while (!IsValid(sz[0],sz[1],sz[2],sz[3],sz[4],sz[5]));
				
				return sz[2];
			}
		}
		return -1;
	}
	
	public String toSQL() {
		int[] vals = get(null);
		StringBuffer sb = new StringBuffer( 20 );

		if (vals[0] < 0) sb.append("-");
		else sb.append(" ");
		vals[0] = Math.abs(vals[0]);
		
		NumberFormat nf = NumberFormat.getInstance();
		nf.setGroupingUsed(false);
		// Equal maximum and minimum pad short years with zeros and keep only the last four digits
		// of longer ones.
		nf.setMaximumIntegerDigits(4);
		nf.setMinimumIntegerDigits(4);


		sb.append( nf.format(vals[0]) )
		  .append( "-" );
		nf.setMaximumIntegerDigits(2);
		nf.setMinimumIntegerDigits(2);
		sb.append( nf.format(vals[1]) )
		  .append( "-" )
		  .append( nf.format(vals[2]) )
		  .append( " " )
		  .append( nf.format(vals[3]) )
		  .append( ":" )
		  .append( nf.format(vals[4]) )
		  .append( ":" )
		  .append( nf.format(vals[5]) );
		return sb.toString();
	}
	
	@Override
	public String toString() {
		return toSQL();
	}

	public String toString(TimeZone tz) {
		// Converts the offset from milliseconds to days, e.g. +2 hours is 7200000 / 86400000 ≈
		// 0.0833; it uses the offset in effect now, not at the stored date.
		double f = tz.getOffset(System.currentTimeMillis()) / (1000.0 * 60 * 60 * 24);
		return new JulianDate(get() + f).toSQL();
	}
	

	public boolean isBefore(double jd) {
		return m_fJD < jd;
	}
	
	public boolean isAfter(double jd) {
		return m_fJD > jd;
	}

	public static double encodeJD(int[] res) {
		return encodeJD(res[YEAR],res[MONTH],res[DAY_OF_MONTH],res[HOUR_OF_DAY],res[MINUTE],res[SECOND]);
	}

	public static double encodeJD(int y, int m, int d, int hh, int min, int ss)
	{
		int ly, lm;
		long jd, corrdays = 0;
	
		ly = y;
		lm = m;
		// January and February count as months 13 and 14 of the year before, so a leap day falls
		// at the end of the counted year; m=1 gives (153*13-457)/5 = 306 days after March 1.
		if (lm < 3) {
			lm += 12;
			ly--;
		}

		// Math.floor keeps the leap terms right for negative years, where integer division would
		// round toward zero.
		jd = d
		+ ((153 * lm) - 457) / 5
		+ 365 * ly
		+ (long)Math.floor((double)ly / 4)
		- (long)Math.floor((double)ly / 100)
		+ (long)Math.floor((double)ly / 400)
		+ 1721118 + 1;
		// Seconds from noon, so midnight gives -43200, that is -0.5 day; the fraction is rounded
		// to six decimals.
		corrdays = (ss + min * 60 + (hh - 12) * 3600);
		return jd + Math.round((corrdays / (60.0 * 60.0 * 24.0)) * 1000000.0) / 1000000.0;
	}

	/**
	 * True only if all six fields survive an encode and decode unchanged, so day 30 of February or
	 * hour 24 fails; any exception also gives false.
	 */
	public static boolean IsValid(int y, int m, int d, int hh, int min, int ss) {
		try { int sz[] = new JulianDate(y, m, d, hh, min, ss).get(null);
			if (y != sz[0]) return false;
			if (m != sz[1]) return false;
			if (d != sz[2]) return false;
			if (hh != sz[3]) return false;
			if (min != sz[4]) return false;
			if (ss != sz[5]) return false;
		} catch (Exception e) {
			return false;
		}
		return true;
	}

}
