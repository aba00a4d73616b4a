/*
 * Represents a Hilbert code as two longs, where low carries into high at 2^63, so the value is
 * high·2^63 + low and the arithmetic here keeps low in 0..2^63−1. Codes order by high first, then
 * by low. They print and parse as "high,low".
 */
package storage;

import java.math.BigInteger;

public class Code implements Comparable<Code>{

	private long low;
	private long high;
	/**
	 * This is 2^63, the base at which mul splits a product between low and high.
	 */
	private static BigInteger DIVLONG = new BigInteger("9223372036854775808");
	
	public Code() {
		this.low = 0;
		this.high = 0;
	}

	public Code(long high, long low) {
		this.low = low;
		this.high = high;
	}

	/**
	 * Returns a new Code. If other exceeds low's headroom, high gains one (2^63) and low takes the
	 * rest: low MAX-2 plus 5 gives high+1, low 2.
	 */
	public Code add(long other) {
		long dif = Long.MAX_VALUE - low;
		if (dif < other) {
			return new Code(high + 1, other - dif - 1);
		} else {
			return new Code(high, low + other);
		}
	}
	
	/**
	 * Adds in place, carrying into high the same way add(long) does, then adds other's high.
	 */
	public void add(Code other) {
		long dif = Long.MAX_VALUE - low;
		if (dif < other.low) {
			++high;
			low = other.low - dif - 1;
		} else
			low += other.low;
		high+=other.high;
	}
	
	/**
	 * Multiplies in place and returns this. For example, low 2^62 times 4 gives the product 2^64,
	 * so low becomes 0 and high becomes high·4 + 2.
	 */
	public Code mul(int other) {
		BigInteger tempLow = BigInteger.valueOf(low);
		tempLow = tempLow.multiply(BigInteger.valueOf(other));
		low =  tempLow.mod(Code.DIVLONG).longValue();
		high = high*other + tempLow.divide(Code.DIVLONG).longValue();
		return this;
	}

	public String toString() {
		return new StringBuilder().append(high).append(",").append(low).toString();
	}
	
	@Override
	public boolean equals(Object obj) {
		Code other = (Code) obj;
		if(this.low==other.low && this.high==other.high)
			return true;
		return false;
	}
	
	@Override
	public int hashCode() {
		return (int) (high+low/2);
	}
	
	/**
	 * Only the seven lowest bits of low count, so the result lies in 0..min(127, num−1).
	 */
	public int mod(int num){
		return (int) (low&0x7fl)%num;
	}
	
	@Override
	public int compareTo(Code other) {
		if(this.high>other.high)
			return 1;
		else if(this.high<other.high)
			return -1;
		else if(this.low>other.low)
			return 1;
		else if(this.low<other.low)
			return -1;
		else
			return 0;	
	}
	
	/**
	 * Parses the "high,low" form that toString writes.
	 */
	public static Code valueOf(String str){
		String[] split = str.split(",");
		return new Code(Long.valueOf(split[0]), Long.valueOf(split[1]));
	}
	
	public long getLow() {
		return low;
	}

	public void setLow(long low) {
		this.low = low;
	}

	public long getHigh() {
		return high;
	}

	public void setHigh(long high) {
		this.high = high;
	}
}
