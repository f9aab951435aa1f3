package eu.zaldadex.platform.repos.common.storage.impl;

import eu.zaldadex.platform.repos.common.storage.FileDescriptor;

import java.io.File;

/**
 * Descriptor of a file on the local disk.
 */
public class DiskFileDescriptor implements FileDescriptor {
	private File file;

	public DiskFileDescriptor(File file) {
		this.file = file;
	}

	public File getFile() {
		return file;
	}
}
