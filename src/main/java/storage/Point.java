package storage;

/**
 * A point in 3D space, as read from an "x,y,z" line.
 */
public class Point {

	private double x;
	private double y;
	private double z;

	public Point(double x, double y, double z) {
		this.x = x;
		this.y = y;
		this.z = z;
	}

	/**
	 * True when each coordinate lies within distance of other's, the boundary included.
	 */
	public boolean isNear(Point other, double distance) {
		return Math.abs(x - other.x) <= distance && Math.abs(y - other.y) <= distance
				&& Math.abs(z - other.z) <= distance;
	}

	public String toString() {
		return x + "," + y + "," + z;
	}

	public double getX() {
		return x;
	}

	public double getY() {
		return y;
	}

	public double getZ() {
		return z;
	}
}
