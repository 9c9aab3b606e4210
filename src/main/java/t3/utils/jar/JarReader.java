package t3.utils.jar;

import com.google.common.io.Files;

import java.io.IOException;
import java.net.JarURLConnection;
import java.net.URL;
import java.util.jar.Attributes;
import java.util.jar.JarFile;
import java.util.jar.Manifest;

/**
 * Methods that are useful for reading the metadata of a jar
 *
 */
public class JarReader {

	/**
	 * This method retrieves the jar file from an URL locating the jar.
	 * 
	 * @param url
	 *            The url that locates the jar.
	 * @return Returns a new JarFile instance retrieved from the url.
	 * @throws IOException
	 */
	public static JarFile retrieveJarFileFromURL(URL url) throws IOException {

		// Only URLs using the jar protocol are passed through unchanged, and the protocol check
		// ignores case. Any other URL is wrapped as "jar:<url>!/" so that the JDK jar handler
		// opens it.
		URL jarURL = null;

		// If the provided url is for a jar, we use it directly
		if (url.getProtocol().equalsIgnoreCase("jar"))
			jarURL = url;
		else {
			// Here we transform an url like:
			//
			// file:/C:/Work/Samples/HelloWorld/bin/
			//
			// into:
			//
			// jar:file:/C:/Work/Samples/HelloWorld/bin/!/
			//
			// Note: there's a specific implementation of URL for jar:
			// and the `embedded` url is escaped.
			//
			// jar:file:/C:/Work/Samples/HelloWorld/my.jar!/
			// --> This is the jar URL (direct pointing to a jar)
			//
			// jar:file:/C:/Work/Samples/HelloWorld/my.jar!/myres.r
			// --> This is a zip entry, inside the jar located by:
			// jar:file:/C:/Work/Samples/HelloWorld/my.jar!/
			jarURL = new URL("jar:" + url.toString() + "!/");
		}

		// Get the underlying file:
		JarURLConnection conn = (JarURLConnection) jarURL.openConnection();
		// Disabling caches gives this call its own JarFile instead of a shared cached one, so
		// closing the returned file does not affect other users of the same URL.
		conn.setUseCaches(false);
		// The caller owns the returned JarFile and must close it.
		return conn.getJarFile();
	}

	/**
	 * Reads the manifest METADATA property values.
	 *
	 * @param owner
	 *            The class belonging to the jar that will have its manifest
	 *            Metadata read.
	 * @return Returns a Metadata instance containing read metadata.
	 * @throws IOException
	 *             Thrown if any related IO exception occurs.
	 */
	public static Metadata getManifestMetadata(Class owner) throws IOException {

		// Create list of results
		Metadata result = new Metadata();

		// Get the jar containing the specified class:
		URL ownerURL = owner.getProtectionDomain().getCodeSource().getLocation();

		// SecurityException is caught together with IOException, so callers only ever see an
		// IOException. The original exception is kept as its cause.
		// Retrieve the jar file belonging to this class
		try (JarFile ownerJar = retrieveJarFileFromURL(ownerURL)) {
			// getManifest returns null for a jar that has no manifest. The next line then throws a
			// NullPointerException, which this catch block does not handle.
			Manifest manifest = ownerJar.getManifest();
			Attributes attributes = manifest.getMainAttributes();
			result.setAttributes(attributes);

		} catch (SecurityException | IOException e) {
			// initCause is used because this constructor takes no cause. initCause can only be
			// called once, and here it is called right after construction.
			IOException exception = new IOException("Failed to read the metadata.");
			exception.initCause(e);
			throw exception;
		}

		// return metadata
		return result;
	}
	
	
	/**
	 * Checks whether the URL corresponds to a jar file
	 * @param jarURL the URL to check
	 * @return the result
	 */

	public static boolean isJarFile(URL jarURL) {
		// This checks only the file protocol and a ".jar" extension, both ignoring case. It never
		// opens the file, so the file may not exist. A jar: URL gives false.
		return jarURL.getProtocol().equalsIgnoreCase("file") && 
				Files.getFileExtension(jarURL.getFile()).equalsIgnoreCase("jar");
	}
	
	
	/**
	 * Returns the codesource location of the supplied class
	 * @param target the class for which location should be supplied
	 * @return the codesource location
	 */
	
	public static URL getClassLocation(Class target) {
		// getCodeSource can return null for classes loaded without a code source, for example
		// bootstrap classes. In that case this line throws a NullPointerException.
		return target.getProtectionDomain().getCodeSource().getLocation();
	}
}
