/*
 * Builds a pyramid of random line samples from a text file, each level about one eighth the size
 * of the level above it. The source lines are counted, and the top level number is the floor of
 * log base 8 of that count. Each pass picks distinct random line indices in the level above, sorts
 * them, and copies those lines in file order to level-N.data under dest. The first pass reads the
 * source, each later one reads the file the previous pass wrote, and at the end the source is
 * copied whole as the top level.
 */
package algorithm;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

public class RandomSample implements ISample{

	@Override
	public void fileToFile(String src, String dest) {
		
		//count lines
		BufferedReader reader = null;
		int lineCount = 0;
		try{
			reader = new BufferedReader(new FileReader(src));
			
			while ((reader.readLine()) != null) lineCount ++;		
			reader.close();
		}catch(IOException e){
			e.printStackTrace();
		}
		System.out.println("line count " + lineCount);
		
		// For 1000 lines this is 3, since 512 <= 1000 < 4096, and the passes write 125, 15 and 1
		// lines to levels 2, 1 and 0.
		final int totalLevel = (int)(Math.log(lineCount) / Math.log(8));
		int currentLevel = totalLevel - 1;
		
		System.out.println("level " + totalLevel + "  sample size " + lineCount);
		
		int sampleSize = lineCount / 8;
		int levelAboveSize = lineCount;
		// Integer division ends the loop once a level would hold no lines.
		while(sampleSize > 0){
			
			Set<Integer> numberSet = new HashSet<Integer>();
			int[] randomNo = new int[sampleSize];	
			for(int i=0; i<sampleSize; i++){
				// Picks lie anywhere in the level above, which holds at least 8 * sampleSize lines, so
				// the retry loop always finds an unused one.
				int random = (int)(Math.random() * levelAboveSize);
				while(numberSet.contains(random)){
					random = (int)(Math.random() * levelAboveSize);
				}
				numberSet.add(random);
				randomNo[i] = random;

			}
			
			// Sorting lets one forward pass over the input emit every pick, since the indices are
			// met in increasing order.
			Arrays.sort(randomNo);
				
			try {
				
				// Only the first pass samples the source; each later pass reads the level written
				// just before it.
				if(currentLevel == totalLevel - 1){
					reader = new BufferedReader(new FileReader(src));
				}else{
					reader = new BufferedReader(new FileReader(dest + File.separator + "level-" + (currentLevel+1) + ".data"));
				}
								
				BufferedWriter writer = new BufferedWriter(new FileWriter(dest + File.separator + "level-" + (currentLevel) + ".data"));	
				
				String line = null;
				int pos = 0, count = 0;
				// Stops once all picks are written, without reading the rest of the input.
				while((line = reader.readLine()) != null && pos < randomNo.length){
					if(count == randomNo[pos]){
						writer.write(line + "\n");					
						pos++;
					}
					count++;					
				}			
						
				writer.close();
				reader.close();
			}catch(IOException e){
				e.printStackTrace();
			}
			
			
			System.out.println("level " + (currentLevel) + "  sample size " + sampleSize);
			
			currentLevel--;
			// The file just written has sampleSize lines, so it is the pool for the next pass's
			// picks.
			levelAboveSize = sampleSize;
			sampleSize /= 8;
		}
		
		//copy files
		File srcFile = new File(src);
		// The full source becomes the top level, one above the first sampled level.
		File destFile = new File(dest + File.separator + "level-" + totalLevel + ".data");
		FileInputStream srcStream = null;
		FileOutputStream destStream = null;
		FileChannel srcChannel = null;
		FileChannel destChannel = null;
		try {
			srcStream = new FileInputStream(srcFile);
			destStream = new FileOutputStream(destFile);
			srcChannel = srcStream.getChannel();
			destChannel = destStream.getChannel();
			destChannel.transferFrom(srcChannel, 0, srcChannel.size()); 
		} catch (IOException e) {
			e.printStackTrace();
		}finally{
			try {
				if (destChannel != null) destChannel.close();
				if (destStream != null) destStream.close();
				if (srcChannel != null) srcChannel.close();
				if (srcStream != null) srcStream.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		

		
	}

}
