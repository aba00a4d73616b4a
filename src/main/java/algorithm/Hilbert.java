/*
 * Maps 3-D points to integer keys along an octant-ordered space-filling curve over a cube, and
 * turns an axis-aligned box into the key ranges it covers. The tree constructor splits the cube
 * into eight children per level. Each child gets a permutation of corner labels that fixes its own
 * child visiting order, and getVertices walks the leaves in that order. getCode does not use the
 * tree: it repeats the same descent for one point with the same permutation tables, weighting each
 * level's child position by a power of eight. getRange samples the box, encodes each sample with
 * getCode, and merges the sorted keys into ranges.
 */
package algorithm;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import storage.Code;
import storage.Point;
import storage.Range;

public class Hilbert {

	/**
	 * Child nodes in curve order; null on leaves and on nodes made by the three-argument
	 * constructor, which builds no subtree.
	 */
	private Hilbert[] childs;
	private Point center;
	/**
	 * Levels still to subdivide below this node; at the root it is also the number of base-8
	 * digits getCode produces.
	 */
	private int depth;
	/**
	 * Half of the size argument: the distance from this node's center to each child center, and
	 * also each child's half-edge.
	 */
	private double size;

	/**
	 * Builds the full tree with identity corner order, so the root gets 8^depth leaves; depth 3
	 * gives 512 leaf centers.
	 */
	public Hilbert(int depth, Point center, double size) {		
		
		this(center, size, depth, 0, 1, 2, 3, 4, 5, 6, 7);
	}
	
	/**
	 * Stores center, depth and half size without building children, so getVertices returns only
	 * the center, while getCode and getRange still work because they rebuild the geometry from
	 * center, size and depth.
	 */
	public Hilbert(Point center, double size, int depth){
		this.center = center;	
		this.depth = depth;
		this.size = size / 2;
	}

	/**
	 * Each corner argument is a label into the cube_corners table; the eight form a permutation of
	 * 0 to 7, and their order is the order in which the children are laid out and coded.
	 */
	private Hilbert(Point center, double size, int curDepth, int corner0,
			int corner1, int corner2, int corner3, int corner4, int corner5,
			int corner6, int corner7) {
		
		this.center = center;	
		this.depth = curDepth;
		// Corners are offset by the stored size, as in getCode. The root cube edge is therefore 4 *
		// this.size.
		this.size = size / 2;
		
		// Post-decrement: a node with depth 0 stays a leaf, and its children receive one level
		// less than this node stores.
		if (curDepth-- > 0) {
			double nx = center.getX() - this.size;
			double ny = center.getY() - this.size;
			double nz = center.getZ() - this.size;
			double px = center.getX() + this.size;
			double py = center.getY() + this.size;
			double pz = center.getZ() + this.size;

			// Table of the eight child centers, indexed by corner label; getCode builds the same
			// layout, which keeps codes and leaf order aligned.
			Point[] cube_corners = new Point[] { new Point(nx, py, nz),
					new Point(nx, py, pz), new Point(nx, ny, pz),
					new Point(nx, ny, nz), new Point(px, ny, nz),
					new Point(px, ny, pz), new Point(px, py, pz),
					new Point(px, py, nz), };

			// Halves the argument, not this.size, so each child stores a quarter of this node's
			// argument and its own children sit half as far out.
			size *= 0.5;
			// The k-th child sits at the corner with the k-th label and gets the same relabelled
			// order that getCode passes for that slot, so at full depth the k-th leaf visited by
			// getVertices receives code k.
			childs = new Hilbert[] {
					new Hilbert(cube_corners[corner0], size, curDepth, corner0,
							corner3, corner4, corner7, corner6, corner5,
							corner2, corner1),
					new Hilbert(cube_corners[corner1], size, curDepth, corner0,
							corner7, corner6, corner1, corner2, corner5,
							corner4, corner3),
					new Hilbert(cube_corners[corner2], size, curDepth, corner0,
							corner7, corner6, corner1, corner2, corner5,
							corner4, corner3),
					new Hilbert(cube_corners[corner3], size, curDepth, corner2,
							corner3, corner0, corner1, corner6, corner7,
							corner4, corner5),
					new Hilbert(cube_corners[corner4], size, curDepth, corner2,
							corner3, corner0, corner1, corner6, corner7,
							corner4, corner5),
					new Hilbert(cube_corners[corner5], size, curDepth, corner4,
							corner3, corner2, corner5, corner6, corner1,
							corner0, corner7),
					new Hilbert(cube_corners[corner6], size, curDepth, corner4,
							corner3, corner2, corner5, corner6, corner1,
							corner0, corner7),
					new Hilbert(cube_corners[corner7], size, curDepth, corner6,
							corner5, corner2, corner1, corner0, corner3,
							corner4, corner7) };
		}
	}

	/**
	 * Appends centers in child order, going at most curDepth more levels down; a node with no
	 * children, or one reached with curDepth 0, adds its own center. A negative curDepth never
	 * reaches 0, so the walk goes to the leaves.
	 */
	public final void getVertices(ArrayList<Point> vertices, int curDepth) {
		if (childs != null && curDepth-- != 0) {
			for (Hilbert child : childs) {
				child.getVertices(vertices, curDepth);
			}
		} else {
			vertices.add(center);
		}
	}

	/**
	 * Passing the stored depth reaches every leaf of a fully built tree.
	 */
	public final ArrayList<Point> getVertices() {
		ArrayList<Point> vertices = new ArrayList<Point>();
		this.getVertices(vertices, depth);
		return vertices;
	}

	/**
	 * Returns the key of p: one base-8 digit per level, most significant first, each digit being
	 * the position of p's octant in the current corner order, with level placed in the upper half
	 * of the high word. For depth 2, top position 5 and next position 3, the key body is 5*8+3 =
	 * 43.
	 */
	public final Code getCode(Point p, int level) {
		
		double curSize = size;
		double nx = center.getX() - curSize;
		double ny = center.getY() - curSize;
		double nz = center.getZ() - curSize;
		double px = center.getX() + curSize;
		double py = center.getY() + curSize;
		double pz = center.getZ() + curSize;

		Point[] cube_corners = new Point[] { new Point(nx, py, nz),
				new Point(nx, py, pz), new Point(nx, ny, pz),
				new Point(nx, ny, nz), new Point(px, ny, nz),
				new Point(px, ny, pz), new Point(px, py, pz),
				new Point(px, py, nz), };

		// count ends as the octant's position in the order and becomes this level's digit;
		// position keeps the corner label for the descent.
		int count = 0;
		int position = -1;
		int corner0 = 0;
		int corner1 = 1;
		int corner2 = 2;
		int corner3 = 3;
		int corner4 = 4;
		int corner5 = 5;
		int corner6 = 6;
		int corner7 = 7;

		// At the root the order is the identity, so here count equals the corner label found.
		int[] order = { corner0, corner1, corner2, corner3, corner4, corner5,
				corner6, corner7 };

		boolean found = false;
		for (int index : order) {
			if (p.isNear(cube_corners[index], curSize)) {
				position = index;
				found = true;
				break;
			}
			count++;
		}
		// When no corner is near, count is 8 and position stays -1, so the digit becomes 8, no
		// switch case matches and the lower digits stay zero.
		if (!found) {
			System.out.println("point out of range " + p);
		}
		
		Code code = new Code();
		int curDepth = 1;
		
		// The root is level 1, so its digit weighs 8^(depth-1).
		int expDepth = depth - curDepth;
		Code weight;
		// powers of 8 beyond 8^20 go into the high word
		if(expDepth >= 21){
			weight = new Code((long) Math.pow(8, expDepth - 21), 0);
		}else{
			weight = new Code(0, (long) Math.pow(8, expDepth));
		}
		// The running key is accumulated in code, and the recursive overload keeps adding to the
		// same object.
		code.add(weight.mul(count));
		
		curSize = curSize * 0.5;
		curDepth = curDepth + 1;
		
		// Each case passes the same relabelled corner order as the matching child gets in the
		// private constructor.
		switch (position) {
		case 0:
			getCode(p, cube_corners[corner0], curSize,
					curDepth, corner0, corner3, corner4,
					corner7, corner6, corner5, corner2,
					corner1, code);
			break;
		case 1:
			getCode(p, cube_corners[corner1], curSize,
					curDepth, corner0, corner7, corner6,
					corner1, corner2, corner5, corner4,
					corner3, code);
			break;
		case 2:
			getCode(p, cube_corners[corner2], curSize,
					curDepth, corner0, corner7, corner6,
					corner1, corner2, corner5, corner4,
					corner3, code);
			break;
		case 3:
			getCode(p, cube_corners[corner3], curSize,
					curDepth, corner2, corner3, corner0,
					corner1, corner6, corner7, corner4,
					corner5, code);
			break;
		case 4:
			getCode(p, cube_corners[corner4], curSize,
					curDepth, corner2, corner3, corner0,
					corner1, corner6, corner7, corner4,
					corner5, code);
			break;
		case 5:
			getCode(p, cube_corners[corner5], curSize,
					curDepth, corner4, corner3, corner2,
					corner5, corner6, corner1, corner0,
					corner7, code);
			break;
		case 6:
			getCode(p, cube_corners[corner6], curSize,
					curDepth, corner4, corner3, corner2,
					corner5, corner6, corner1, corner0,
					corner7, code);
			break;
		case 7:
			getCode(p, cube_corners[corner7], curSize,
					curDepth, corner6, corner5, corner2,
					corner1, corner0, corner3, corner4,
					corner7, code);
			break;
		}
		
		// the level is stored in the upper 32 bits of the high word
		code.setHigh(((long)level) << 32 | code.getHigh());
		
		return code;
	}
	
	/**
	 * Adds one digit per level from curDepth through depth into code, then recurses into the
	 * matched octant with its relabelled order. Recursion ends when curDepth passes depth or no
	 * octant matches. The returned 0 is not used.
	 */
	private int getCode(Point p, Point curCenter, double curSize,
			int curDepth, int corner0, int corner1, int corner2,
			int corner3, int corner4, int corner5, int corner6,
			int corner7, Code code) {
		
		if (curDepth <= depth) {

			double nx = curCenter.getX() - curSize;
			double ny = curCenter.getY() - curSize;
			double nz = curCenter.getZ() - curSize;
			double px = curCenter.getX() + curSize;
			double py = curCenter.getY() + curSize;
			double pz = curCenter.getZ() + curSize;

			Point[] cube_corners = new Point[] { new Point(nx, py, nz),
					new Point(nx, py, pz), new Point(nx, ny, pz),
					new Point(nx, ny, nz), new Point(px, ny, nz),
					new Point(px, ny, pz), new Point(px, py, pz),
					new Point(px, py, nz), };

			int count = 0;
			int position = -1;
			// The order is the permutation inherited from the parent, so count can differ from the
			// corner label found.
			int[] order = { corner0, corner1, corner2, corner3, corner4,
					corner5, corner6, corner7 };

			boolean found = false;
			for (int index : order) {
				if (p.isNear(cube_corners[index], curSize)) {
					found = true;
					position = index;
					break;
				}
				count++;
			}
			if(!found){
				System.out.println("point out of range, depth = " + curDepth + " " + p);
			}
			
			// The last level, where curDepth equals depth, has weight 8^0 = 1.
			int expDepth = depth - curDepth;
			Code weight;
			if(expDepth >= 21){
				weight = new Code((long) Math.pow(8, expDepth - 21), 0);
			}else{
				weight = new Code(0, (long) Math.pow(8, expDepth));
			}
			code.add(weight.mul(count));
			
			curSize = curSize * 0.5;
			curDepth = curDepth + 1;
			
			// position is a corner label, and the labels are a permutation of 0 to 7, so at most
			// one branch matches; -1 matches none.
			if (position == corner0) {
				getCode(p, cube_corners[corner0], curSize,
						curDepth, corner0, corner3, corner4,
						corner7, corner6, corner5, corner2,
						corner1, code);
			} else if (position == corner1) {
				getCode(p, cube_corners[corner1], curSize,
						curDepth, corner0, corner7, corner6,
						corner1, corner2, corner5, corner4,
						corner3, code);
			} else if (position == corner2) {
				getCode(p, cube_corners[corner2], curSize,
						curDepth, corner0, corner7, corner6,
						corner1, corner2, corner5, corner4,
						corner3,code);
			} else if (position == corner3) {
				getCode(p, cube_corners[corner3], curSize,
						curDepth, corner2, corner3, corner0,
						corner1, corner6, corner7, corner4,
						corner5, code);
			} else if (position == corner4) {
				getCode(p, cube_corners[corner4], curSize,
						curDepth, corner2, corner3, corner0,
						corner1, corner6, corner7, corner4,
						corner5, code);
			} else if (position == corner5) {
				getCode(p, cube_corners[corner5], curSize,
						curDepth, corner4, corner3, corner2,
						corner5, corner6, corner1, corner0,
						corner7, code);
			} else if (position == corner6) {
				getCode(p, cube_corners[corner6], curSize,
						curDepth, corner4, corner3, corner2,
						corner5, corner6, corner1, corner0,
						corner7, code);
			} else if (position == corner7) {
				getCode(p, cube_corners[corner7], curSize,
						curDepth, corner6, corner5, corner2,
						corner1, corner0, corner3, corner4,
						corner7, code);
			}
		}

		return 0;
	}

	/**
	 * Returns the sorted, merged key ranges of the leaf cells sampled over the box from leftBottom
	 * to rightTop, each key tagged with level.
	 */
	public List<Range> getRange(int level, Point leftBottom, Point rightTop) {
		
		// Leaf edge: the root edge 4*size halved depth times; size 50 and depth 3 give 200/8 = 25.
		double cellSize = 4 * size / Math.pow(2, depth);
		List<Code> queryList = new ArrayList<Code>();
		
		// Steps half a leaf cell at a time, so every cell the box touches gets a sample strictly
		// inside it, and runs one cell past rightTop so the cells on the upper faces are sampled.
		// If leftBottom lies beyond rightTop by more than a cell, nothing is sampled and the
		// result is empty.
		for(double xTemp = leftBottom.getX(); xTemp < rightTop.getX() + cellSize; xTemp += cellSize / 2){
			for(double yTemp = leftBottom.getY(); yTemp < rightTop.getY() + cellSize; yTemp += cellSize / 2){
				for(double zTemp = leftBottom.getZ(); zTemp < rightTop.getZ() + cellSize; zTemp += cellSize / 2){
					Point temp = new Point(xTemp, yTemp, zTemp);
					queryList.add(this.getCode(temp, level));
				}
			}
		}
		
		Collections.sort(queryList);
		List<Range> rangeList = new ArrayList<Range>();
		
		if(queryList.size() == 0){
			return rangeList;
		}
		
		// Sorted codes are merged into runs of equal or consecutive values, each run giving one Range.
		Code beginCode=queryList.get(0), endCode=beginCode;
		for(int i=1; i<queryList.size(); i++){
			Code tempCode = queryList.get(i);
			// A new range starts only when the next key is more than one above the current end;
			// duplicates and +1 neighbours extend it, so keys 3, 4, 4, 6 give [3,4] and [6,6].
			if(endCode.add(1L).compareTo(tempCode) < 0){
				rangeList.add(new Range(beginCode, endCode));
				beginCode = endCode = tempCode;
			}else{
				endCode = tempCode;
			}
		}
		// Closes the last open run, which the loop never emits.
		rangeList.add(new Range(beginCode, endCode));
		
		return rangeList;
	}
	
	/**
	 * Same leaf-edge formula that getRange uses for its sampling step.
	 */
	public double getMinSize() {
		return 4 * size / Math.pow(2, depth);
	}


}
