/*
 * Extracts libQP5.so from the linux.x86 platform bundle into a private /var/tmp/toadext directory,
 * then loads the QP5Jnative wrapper. The directory is created or reused with owner-only
 * permissions and must belong to the current user before the library file is written fresh. Any
 * failure returns false instead of throwing.
 */
package com.raldaro.toadext.qp5j;

import com.raldaro.toadext.qp5.QP5NativeLoader;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.StandardOpenOption;
import java.nio.file.attribute.PosixFilePermissions;
import java.nio.file.attribute.UserPrincipal;

import org.eclipse.core.runtime.FileLocator;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Platform;
import org.osgi.framework.Bundle;

public class Linux32QP5NativeLoader implements QP5NativeLoader
{
	/**
	 * Returns true only when the copy and the native load both succeed; any Throwable, including
	 * UnsatisfiedLinkError, gives false.
	 */
	public boolean load()
	{
		try
		{
			// Copy the bundled libQP5.so into /var/tmp/toadext before loading the native wrapper
			Bundle bundle = Platform.getBundle("com.raldaro.toadext.qp5.linux.x86");
			Path path = new Path("libQP5.so");
			BufferedInputStream in = new BufferedInputStream(FileLocator.openStream(bundle, path, false));
			File tmpFile = new File("/var/tmp/toadext");
			if(tmpFile.exists())
			{
				tmpFile.delete();
			}
			java.nio.file.Path dir = tmpFile.toPath();
			// With NOFOLLOW_LINKS a symlink here counts as existing, so it is not replaced and the
			// ownership check then rejects it.
			if(!Files.exists(dir, LinkOption.NOFOLLOW_LINKS))
			{
				Files.createDirectory(dir, PosixFilePermissions.asFileAttribute(PosixFilePermissions.fromString("rwx------")));
			}
			requireOwnDirectory(dir);
			// Resets an existing directory to owner-only access.
			Files.setPosixFilePermissions(dir, PosixFilePermissions.fromString("rwx------"));
			tmpFile = new File("/var/tmp/toadext/libQP5.so");
			// Clearing any old copy lets CREATE_NEW succeed; it fails if a file appears in
			// between, so nothing stale is reused.
			Files.deleteIfExists(tmpFile.toPath());
			BufferedOutputStream out = new BufferedOutputStream(Files.newOutputStream(tmpFile.toPath(),
					StandardOpenOption.CREATE_NEW, StandardOpenOption.WRITE, LinkOption.NOFOLLOW_LINKS));
			// Chunks are sized by available(), and only the bytes actually read are written.
			while (in.available() > 0)
			{
				int remaining = in.available();
				byte[] bytes = new byte[remaining];
				int read = in.read(bytes);
				if(read > 0)
				{
					out.write(bytes, 0, read);
				}
			}
			in.close();
			out.close();
			// Loaded by name from the library path; libQP5.so itself is not loaded here.
			System.loadLibrary("QP5Jnative");
			return true;
		}
		catch(Throwable t)
		{
			return false;
		}
	}

	/**
	 * Throws unless dir is a real directory, not a symlink, owned by the user named in user.name.
	 */
	private static void requireOwnDirectory(java.nio.file.Path dir) throws IOException
	{
		UserPrincipal user = FileSystems.getDefault().getUserPrincipalLookupService()
				.lookupPrincipalByName(System.getProperty("user.name"));
		if(!Files.isDirectory(dir, LinkOption.NOFOLLOW_LINKS)
				|| !user.equals(Files.getOwner(dir, LinkOption.NOFOLLOW_LINKS)))
		{
			throw new IOException("Directory is not owned by the current user: " + dir);
		}
	}

}
