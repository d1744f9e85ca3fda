package net.jalsavo.papyrus;

import java.util.ArrayList;

import net.jalsavo.papyrus.basekit.BKFileManager;

public class PapyrusFileImageRegistry extends PapyrusImageRegistry
{
	PapyrusFileImageRegistry(String path) {
		mPath = path;
	}
	
	/**
	 * A listing that returns null gives an empty list.
	 */
	@Override
	protected ArrayList<String> enumerateImageFiles() {
		// Files inside the "TOC" dir are added after the top-level ones
		ArrayList<String> filenames = new ArrayList<String>();
		boolean tocDirExists = false;
		String[] list = BKFileManager.listDirectoryAtPath(mPath);
		if (list != null) {
			for (String filename : list) {
				if (filename.equals("TOC")) {
					tocDirExists = true;
				} else {
					filenames.add(filename);
				}
			}
		}
		if (tocDirExists) {
			list = BKFileManager.listDirectoryAtPath(mPath + "/TOC");
			if (list != null) {
				for (String filename : list) {
					filenames.add("TOC/" + filename);
				}
			}
		}
		return filenames;
	}
	
	private String mPath;
}
