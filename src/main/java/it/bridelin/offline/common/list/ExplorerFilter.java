/*
 * Accepts visible, readable files; when the explorer's fileFilter is set, directories still pass
 * but files must contain it anywhere in their name, e.g. ".txt" matches "a.txt.bak".
 */
package it.bridelin.offline.common.list;

import java.io.File;
import java.io.FileFilter;

class ExplorerFilter implements FileFilter {
	final AndroidExplorer explorer;

	ExplorerFilter(AndroidExplorer explorer) {
		this.explorer=explorer;
	}

	public boolean accept(File file) {
		if (file.isHidden()) {
			return false;
		}
		if (!file.canRead()) {
			return false;
		}

		if (explorer.fileFilter!=null) {
			if (file.isDirectory() || file.getName().contains(explorer.fileFilter)) {
				return true;
			}

			return false;
		}
		return true;
	}
}
