package it.bridelin.offline.common.list;

import java.io.File;
import java.io.FileFilter;

class ExplorerFilter implements FileFilter {
	final AndroidExplorer explorer;

	ExplorerFilter(AndroidExplorer explorer2) {
		this.explorer=explorer2;
	}

	/**
	 * Hidden and unreadable entries are rejected before any name filter applies.
	 */
	public boolean accept(File arg0) {
		if (arg0.isHidden()) {
			return false;
		}
		if (!arg0.canRead()) {
			return false;
		}

		// Directories always pass so browsing can continue; files pass only if the name contains
		// fileFilter (case-sensitive).
		if (explorer.fileFilter!=null) {
			if (arg0.isDirectory() || arg0.getName().contains(explorer.fileFilter)) {
				return true;
			}

			return false;
		}
		return true;
	}
}
