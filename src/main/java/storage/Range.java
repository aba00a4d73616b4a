/*
 * Holds a begin and an end Code; DataBase.query uses them as inclusive bounds on (Hcode, Lcode).
 */
package storage;

public class Range {
	private Code begin;
	private Code end;
	public Range(Code begin, Code end) {
		this.begin = begin;
		this.end = end;
	}
	public String toString(){
		return begin+" : "+end;
	}
	public Code getBegin() {
		return begin;
	}
	public void setBegin(Code begin) {
		this.begin = begin;
	}
	public Code getEnd() {
		return end;
	}
	public void setEnd(Code end) {
		this.end = end;
	}
}
