/*
 * Stores 3D points in an info table keyed by Hilbert code (Hcode, Lcode), with the source file's
 * modification time and a Data string of "x,y,z;" entries, and reads back the points inside a box.
 * The bulk paths first call writePartitions, which codes each input line and spreads it over
 * hilbert.part.i files. getHilbertMap then reads one part into a sorted map that merges points
 * sharing a code, and deletes the file. The entries are inserted row by row, in multi-row batches,
 * or written to load.file for load. open must run before any database call, and close runs after.
 */
package storage;

import algorithm.Hilbert;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.sql.Connection;
import java.sql.Date;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class DataBase {

	private Connection conn;
	private String url;
	private Hilbert hilbert;

	/**
	 * Stores url and hilbert only; no connection exists until open runs.
	 */
	public DataBase(String url, Hilbert hilbert) {
		this.url = url;
		this.hilbert = hilbert;
	}
	/**
	 * Connects to url. On failure the error is printed and conn stays unset.
	 */
	public void open() {
		try {
			// 连接mysql，设置url,uid,pwd
			conn = DriverManager.getConnection(url, "root", "DB_PASSWORD");
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

	public void close() {
		try {
			conn.close();
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

	/**
	 * 
	 * 对于每行记录，单次计算编码，存入数据库
	 * @param src
	 * @param level
	 * @param recordNum
	 */
	@Deprecated
	public void insert(String src, int level, final int recordNum) {
		File file = new File(src);
		Date date = new Date(file.lastModified());
		PreparedStatement insertPs = null;
		// Each line becomes its own statement. When the code key already exists, the point is
		// appended to that row's Data instead, which is why the point string is bound twice below.
		String insertSql = "insert ignore into info values(?,?,?,?) on duplicate key update Data=concat(Data, ?)";
		try {
			insertPs = conn.prepareStatement(insertSql);
		} catch (SQLException e1) {
			e1.printStackTrace();
		}
		try {
			// 打开文件
			BufferedReader reader = new BufferedReader(new FileReader(file));
			String line = null;
			int lineCount = 0;
			// 读取每行
			while ((line = reader.readLine()) != null && lineCount < recordNum) {
				String[] split = line.trim().split(",");
				// 生成点和hilbert编码
				Point p = new Point(Double.parseDouble(split[0]),
						Double.parseDouble(split[1]),
						Double.parseDouble(split[2]));
				Code code = hilbert.getCode(p, level);
				String data = new StringBuilder().append(p.getX()).append(",")
						.append(p.getY()).append(",").append(p.getZ())
						.append(";").toString();
				int pos = 1;
				try {
					insertPs.setLong(pos++, code.getHigh());
					insertPs.setLong(pos++, code.getLow());
					insertPs.setTimestamp(pos++, new Timestamp(date.getTime()));
					insertPs.setString(pos++, data);
					insertPs.setString(pos++, data);
					insertPs.executeUpdate();
				} catch (NumberFormatException e) {
					e.printStackTrace();
				} catch (SQLException e) {
					e.printStackTrace();
				}
				++lineCount;
			}
			reader.close();
			insertPs.close();
		} catch (IOException | SQLException e) {
			e.printStackTrace();
		}
	}

	/**
	 * 
	 *  对于每个分块文件，在内存中使用TreeMap的方式存储所有点的编码信息，然后插入数据库
	 * @param src
	 * @param level
	 * @param tempDir
	 * @param recordNum
	 * @param partitions
	 * @return
	 */
	public long insert(String src, int level, String tempDir,
			final int recordNum, int partitions) {
		//将点写入每个文件中
		writePartitions(src, level, tempDir, hilbert, recordNum, partitions);
		// Every row shares one timestamp, the source file's last-modified time.
		File file = new File(src);
		Date date = new Date(file.lastModified());
		// Codes are already merged per partition, so each map entry is one row. A key already in
		// the table is skipped and keeps its old Data.
		String insertSql = "insert ignore into info values(?,?,?,?)";
		PreparedStatement insertPs = null;
		try {
			insertPs = conn.prepareStatement(insertSql);
		} catch (SQLException e1) {
			e1.printStackTrace();
		}
		long codeCount = 0;
		for (int i = 0; i < partitions; ++i) {
			System.out.println("file " + i);
			Map<Code, String> codeMap = getHilbertMap(tempDir
					+ File.separator + "hilbert.part." + i, hilbert);
			// Counts distinct codes, not input points; this total is returned.
			codeCount += codeMap.size();
			Iterator<Map.Entry<Code, String>> it = codeMap.entrySet()
					.iterator();
			while (it.hasNext()) {
				Map.Entry<Code, String> entry = it.next();
				Code code = entry.getKey();
				int pos = 1;
				try {
					insertPs.setLong(pos++, code.getHigh());
					insertPs.setLong(pos++, code.getLow());
					insertPs.setTimestamp(pos++, new Timestamp(date.getTime()));
					insertPs.setString(pos++, entry.getValue());
					insertPs.executeUpdate();
				} catch (NumberFormatException e) {
					e.printStackTrace();
				} catch (SQLException e) {
					e.printStackTrace();
				}
			}
		}
		try {
			insertPs.close();
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return codeCount;
	}
	
	public long batchInsert(String src, int level, String tempDir,
			final int recordNum, int partitions,final int batchSize) {
		//将点写入每个文件中
		writePartitions(src, level, tempDir, hilbert, recordNum, partitions);
		File file = new File(src);
		Date date = new Date(file.lastModified());
		String insertSql = "insert ignore into info values";
		// Builds one statement with batchSize value tuples. For example, batchSize 3 gives three
		// (?,?,?,?) groups and 12 parameters.
		for(int i=0;i<batchSize-1;++i){
			insertSql += "(?,?,?,?),";
		}
		insertSql += "(?,?,?,?)";
		PreparedStatement insertPs = null;
		try {
			insertPs = conn.prepareStatement(insertSql);
		} catch (SQLException e1) {
			e1.printStackTrace();
		}
		long codeCount = 0;
		for (int i = 0; i < partitions; ++i) {
			System.out.println("complete %"+i*100/partitions);
			Map<Code, String> codeMap = getHilbertMap(tempDir
					+ File.separator + "hilbert.part." + i, hilbert);
			codeCount += codeMap.size();
			Iterator<Map.Entry<Code, String>> it = codeMap.entrySet()
					.iterator();
			// Counts the entries of this partition not yet sent; the loop below stops once fewer
			// than a full batch remain.
			int leftCodeNum = codeMap.size();
			int batchPos = 1;
			while (it.hasNext() && leftCodeNum>=batchSize) {
				Map.Entry<Code, String> entry = it.next();
				Code code = entry.getKey();
				try {
					insertPs.setLong(batchPos++, code.getHigh());
					insertPs.setLong(batchPos++, code.getLow());
					insertPs.setTimestamp(batchPos++, new Timestamp(date.getTime()));
					insertPs.setString(batchPos++, entry.getValue());
					// After batchSize entries, batchPos reaches 4·batchSize+1 and the batch is
					// sent. For example, 10 entries with batchSize 4 send two batches, leftCodeNum
					// ends at 2, and two entries stay in the iterator.
					if (batchPos == batchSize * 4 + 1) {
						batchPos = 1;
						leftCodeNum -= batchSize;
						insertPs.executeUpdate();
					}
				} catch (SQLException e) {
					e.printStackTrace();
				}
			}
			// Leftover entries get a statement sized to exactly leftCodeNum tuples. When the size
			// is a multiple of batchSize the iterator is empty and this step is skipped.
			if(it.hasNext()){
				insertSql = "insert ignore into info values";
				for(int pos = 0;pos<leftCodeNum-1;++pos){
					insertSql += "(?,?,?,?),";
				}
				insertSql += "(?,?,?,?)";
				PreparedStatement leftInsertPs = null;
				try {
					leftInsertPs = conn.prepareStatement(insertSql);
				} catch (SQLException e1) {
					e1.printStackTrace();
				}
				batchPos = 1;
				while(it.hasNext()){
					Map.Entry<Code, String> entry = it.next();
					Code code = entry.getKey();
					try {
						leftInsertPs.setLong(batchPos++, code.getHigh());
						leftInsertPs.setLong(batchPos++, code.getLow());
						leftInsertPs.setTimestamp(batchPos++, new Timestamp(date.getTime()));
						leftInsertPs.setString(batchPos++, entry.getValue());
					} catch (SQLException e) {
						e.printStackTrace();
					}
				}
				try {
					leftInsertPs.executeUpdate();
					leftInsertPs.close();
				} catch (SQLException e) {
					e.printStackTrace();
				}
			}
		}
		System.out.println("complete %"+100);
		try {
			insertPs.close();
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return codeCount;
	}


	/**
	 * 需要把一个文件均匀的按照hilbert.getCode().mod(partitions)的值写入不同的文件中
	 * 
	 * @param src
	 * @param level
	 * @param dest
	 * @param hilbert
	 * @param recordNum
	 * @param partitions
	 * @return
	 */
	public int writePartitions(String src, int level, String dest,
			Hilbert hilbert, long recordNum, int partitions) {
		BufferedReader reader = null;
		// One writer per partition writes hilbert.part.i in dest, overwriting any existing file.
		BufferedWriter[] writer = new BufferedWriter[partitions];
		try {
			reader = new BufferedReader(new FileReader(src));
			for (int i = 0; i < partitions; ++i)
				writer[i] = new BufferedWriter(new FileWriter(dest
						+ File.separator + "hilbert.part." + i));
		} catch (IOException e) {
			e.printStackTrace();
		}
		String line = null;
		long lineCount = 0;
		try {
			while ((line = reader.readLine()) != null && lineCount < recordNum) {
				String[] split = line.trim().split(",");
				Point p = new Point(Double.parseDouble(split[0]),
						Double.parseDouble(split[1]),
						Double.parseDouble(split[2]));
				Code code = hilbert.getCode(p, level);
				// Each line is "high,low x|y|z": Code.toString, a space, then the coordinates,
				// which is the layout getHilbertMap splits on. The file index is
				// code.mod(partitions), so equal codes always land in the same file.
				writer[code.mod(partitions)].write(code+" "+p.getX()+"|"+p.getY()+"|"+p.getZ()+"\n");
				++lineCount;
				// Prints a progress line every ten million records.
				if (lineCount % 10000000 == 0) {
					System.out.println("current record num " + lineCount
							/ 10000000 + "kw");
				}
			}
			for (int i = 0; i < partitions; ++i) {
				writer[i].close();
			}
			reader.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		// The return value is always 0.
		return 0;
	}

	/**
	 * 生成mysql导入文件
	 * @param src
	 * @param level
	 * @param tempDir
	 * @param recordNum
	 * @param partitions
	 * @return
	 */
	public long writeLoadFile(String src, int level, String tempDir,
			int recordNum, int partitions) {
		// The partitions are written first. Each one is then read back, merged and deleted before
		// the next.
		writePartitions(src, level, tempDir, hilbert, recordNum, partitions);
		File file = new File(src);
		Date date = new Date(file.lastModified());
		long codeCount = 0;
		try {
			// load.file holds one line per distinct code, "high|low|timestamp|data", matching the
			// '|' field separator that load uses.
			BufferedWriter writer = new BufferedWriter(new FileWriter(tempDir
					+ File.separator + "load.file"));
			for (int i = 0; i < partitions; ++i) {
				System.out.println("file " + i);
				Map<Code, String> codeMap = getHilbertMap(tempDir
						+ File.separator + "hilbert.part." + i, hilbert);
				codeCount += codeMap.size();
				Iterator<Map.Entry<Code, String>> it = codeMap.entrySet()
						.iterator();
				while (it.hasNext()) {
					Map.Entry<Code, String> entry = it.next();
					Code code = entry.getKey();
					Timestamp times = new Timestamp(date.getTime());
					writer.write(code.getHigh()+"|"+code.getLow()+"|"+times+"|"+entry.getValue()+"\n");
				}
			}
			writer.close();
		} catch (IOException e1) {
			e1.printStackTrace();
		}
		return codeCount;
	}

	/**
	 * Reads one partition file into a TreeMap ordered by Code.compareTo, so entries come out in
	 * code order, high first and then low.
	 */
	private Map<Code, String> getHilbertMap(String src, Hilbert hilbert) {
		BufferedReader reader = null;
		File srcFile = new File(src);
		try {
			reader = new BufferedReader(new FileReader(src));
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}
		String line = null;
		Map<Code, String> codeMap = new TreeMap<Code, String>();
		try {
			while ((line = reader.readLine()) != null) {
				String[] split = line.trim().split(" ");
				String[] pString = split[1].split("\\|");
				Point p = new Point(Double.parseDouble(pString[0]),
						Double.parseDouble(pString[1]),
						Double.parseDouble(pString[2]));
				Code code = Code.valueOf(split[0]);
				// A repeated code appends the next "x,y,z;" to the stored string. For example, two
				// points give "1.0,2.0,3.0;4.0,5.0,6.0;".
				if (codeMap.containsKey(code)) {
					codeMap.put(
							code,
							codeMap.get(code).concat(
									new StringBuilder().append(p.getX())
											.append(",").append(p.getY())
											.append(",").append(p.getZ())
											.append(";").toString()));
				} else {
					codeMap.put(
							code,
							new StringBuilder().append(p.getX()).append(",")
									.append(p.getY()).append(",")
									.append(p.getZ()).append(";").toString());
				}
			}
			reader.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		// The part file is deleted after reading, so each part is read only once.
		srcFile.delete();
		return codeMap;
	}

	/**
	 * Builds load.file through writeLoadFile, then bulk-loads it. With replace, a row whose key
	 * already exists is overwritten, not merged. Returns the update count the driver reports, or 0
	 * if the statement fails.
	 */
	public int load(String src, int level, String tempDir, int recordNum,
			int partitions) {
		writeLoadFile(src, level, tempDir, recordNum, partitions);
		String loadSql = "load data local infile ? replace into table info fields terminated by '\\|'";
		PreparedStatement loadPs = null;
		int count = 0;
		try {
			loadPs = conn.prepareStatement(loadSql);
			int pos = 1;
			loadPs.setString(pos++, tempDir + File.separator + "load.file");
			count = loadPs.executeUpdate();
			loadPs.close();
		} catch (SQLException e1) {
			e1.printStackTrace();
		}
		return count;
	}

	
	/**
	 * 使用hilbert包里面的getRange进行编码范围的计算，然后利用mysql编写查询语句，执行查询，body拆分为Point的集合，返回
	 * 
	 * @param level
	 * @param leftBottom
	 * @param rightTop
	 * @return
	 */
	public List<Point> query(int level, Point leftBottom, Point rightTop) {
		List<Point> resultList = new ArrayList<Point>();

		// 如果查询范围是不合法的，直接退出，返回一个空表
		if (leftBottom.getX() > rightTop.getX() || leftBottom.getY() > rightTop.getY()
				|| leftBottom.getZ() > rightTop.getZ()) {
			return resultList;
		}
		// Each range becomes one condition on (Hcode, Lcode) from begin to end, which holds across a
		// change of Hcode.
		List<Range> rangeList = hilbert
				.getRange(level, leftBottom, rightTop);
		// 如果查询范围返回的结果是空的，也直接退出，返回一个空表
		if (rangeList.size() == 0) {
			return resultList;
		}
		
		// With batchSize 1, each range runs as its own query and leftNum below is always 0, so the
		// remainder branch is not taken. A larger value ORs that many range conditions into each
		// query.
		final int batchSize = 1;
		int countHasResult = 0;
		
		// 每批batchSize个范围用or组合为一条查询
		String querySql = "select Data from info where (Hcode > ? or Hcode = ? and Lcode >= ?) and (Hcode < ? or Hcode = ? and Lcode <= ?)";
		for (int i = 1; i < batchSize; ++i) {
			querySql += " or (Hcode > ? or Hcode = ? and Lcode >= ?) and (Hcode < ? or Hcode = ? and Lcode <= ?)";
		}
		try {
			PreparedStatement ps = conn.prepareStatement(querySql);
			int batchPos = 1;
			// Counts the ranges that do not fill a batch, i.e. size mod batchSize. For example, 7
			// ranges with batchSize 3 leave 1.
			int leftNum = rangeList.size() - rangeList.size() / batchSize
					* batchSize;
			for (int i = 0; i < rangeList.size() - leftNum; ++i) {
				Range temp = rangeList.get(i);
				// The order is begin high twice, begin low, end high twice, end low, matching the
				// placeholder order.
				ps.setLong(batchPos++, temp.getBegin().getHigh());
				ps.setLong(batchPos++, temp.getBegin().getHigh());
				ps.setLong(batchPos++, temp.getBegin().getLow());
				ps.setLong(batchPos++, temp.getEnd().getHigh());
				ps.setLong(batchPos++, temp.getEnd().getHigh());
				ps.setLong(batchPos++, temp.getEnd().getLow());
				// Runs once all 6·batchSize parameters of the batch are bound. The same statement
				// is then rebound for the next batch.
				if (batchPos == batchSize * 6 + 1) {
					ResultSet result = ps.executeQuery();
					batchPos = 1;
					boolean hasResult = false;
					while (result.next())
					{
						hasResult = true;
						// Data holds "x,y,z;" entries. split drops the trailing empty element, so
						// each piece is one point.
						String[] pListString = result.getString(1).split(";");
						for (int j = 0; j < pListString.length; ++j) {
							String[] pString = pListString[j].split(",");
							resultList.add(new Point(Double.valueOf(pString[0]),
									Double.valueOf(pString[1]), Double
											.valueOf(pString[2])));
						}
					}
					// Counts the executed queries that returned any row; the total is printed once
					// at the end.
					if (hasResult)
						++countHasResult;
				}
			}
			// 剩余不足一批的范围
			if (leftNum > 0) {
				// Builds a statement with exactly leftNum range conditions for the tail of
				// rangeList.
				querySql = "select Data from info where (Hcode > ? or Hcode = ? and Lcode >= ?) and (Hcode < ? or Hcode = ? and Lcode <= ?)";
				for (int i = 1; i < leftNum; ++i) {
					querySql += " or (Hcode > ? or Hcode = ? and Lcode >= ?) and (Hcode < ? or Hcode = ? and Lcode <= ?)";
				}
				PreparedStatement leftQueryPs = null;
				try {
					leftQueryPs = conn.prepareStatement(querySql);
				} catch (SQLException e1) {
					e1.printStackTrace();
				}
				batchPos = 1;
				for (int i = rangeList.size() - leftNum; i < rangeList.size(); ++i) {
					Range temp = rangeList.get(i);
					leftQueryPs.setLong(batchPos++, temp.getBegin().getHigh());
					leftQueryPs.setLong(batchPos++, temp.getBegin().getHigh());
					leftQueryPs.setLong(batchPos++, temp.getBegin().getLow());
					leftQueryPs.setLong(batchPos++, temp.getEnd().getHigh());
					leftQueryPs.setLong(batchPos++, temp.getEnd().getHigh());
					leftQueryPs.setLong(batchPos++, temp.getEnd().getLow());
				}
				try {
					ResultSet result = leftQueryPs.executeQuery();
					batchPos = 1;
					boolean hasResult = false;
					while (result.next()) {
						hasResult = true;
						String[] pListString = result.getString(1).split(";");
						for (int j = 0; j < pListString.length; ++j) {
							String[] pString = pListString[j].split(",");
							resultList.add(new Point(Double.valueOf(pString[0]),
									Double.valueOf(pString[1]), Double
											.valueOf(pString[2])));
						}
					}
					if (hasResult)
						++countHasResult;
				} catch (SQLException e) {
					e.printStackTrace();
				}
			}
			ps.close();
		} catch (SQLException e) {
			e.printStackTrace();
		}
		System.out.println("has result " + countHasResult);
		return resultList;
	}
}
