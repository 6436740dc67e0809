package com.evlevan.crossdj.objects;

import com.evlevan.common.media.MediaInfo;

import java.io.File;

/**
 * A folder (with its sub folder and audio file counts) or an audio file (with its media info) of the file explorer.
 */
public class FileDesc extends File {
	public int numFolders;
	public int numFiles;
	public MediaInfo mediaInfo;

	public FileDesc(File file) {
		super(file.getPath());
	}
}
