package de.lanrovia.util.inout;

/**
 * A step run on each file that DiskFile.copyFiles copies.
 */
public abstract class FileProcessor
{
	/**
	 * @param file the copied file
	 * @return true if the file was changed
	 */
	public abstract boolean process(DiskFile file);
}
