package algorithm;

/**
 * Samples a points file into level files inside a directory.
 */
public interface ISample {

	void fileToFile(String src, String dest);
}
