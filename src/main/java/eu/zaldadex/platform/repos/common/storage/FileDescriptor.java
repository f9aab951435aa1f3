package eu.zaldadex.platform.repos.common.storage;

import java.io.File;

/**
 * Describes a file that a repository has written.
 */
public interface FileDescriptor {
	public File getFile();
}
