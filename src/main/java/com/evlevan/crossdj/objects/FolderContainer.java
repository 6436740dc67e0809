/*
 * Collects folder entries and media-file entries into one ordered list of FileDesc. It keeps
 * separate counts of each kind, while getCount gives the combined size. Reading an index at or
 * past the end gives null instead of throwing.
 */
package com.evlevan.crossdj.objects;

import com.evlevan.common.media.MediaInfo;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class FolderContainer {
	private List<FileDesc> mFiles = new ArrayList<FileDesc>();

	private int mNumFiles = 0;
	private int mNumFolders = 0;

	public void addFolder(File file, int numFolders, int numFiles) {
		FileDesc fd = new FileDesc(file);
		fd.numFolders = numFolders;
		fd.numFiles = numFiles;

		mFiles.add(fd);
		mNumFolders++;
	}

	public void addMediaInfoFile(MediaInfo mediaInfo) {
		FileDesc fd = new FileDesc(new File(mediaInfo.filePath));
		fd.mediaInfo = mediaInfo;

		mFiles.add(fd);
		mNumFiles++;
	}

	public int getCount() {
		return mFiles.size();
	}

	public int getNumFiles() {
		return mNumFiles;
	}

	public int getNumFolders() {
		return mNumFolders;
	}

	public FileDesc getFileDescAt(int position) {
		return position >= mFiles.size() ? null : mFiles.get(position);
	}
}
