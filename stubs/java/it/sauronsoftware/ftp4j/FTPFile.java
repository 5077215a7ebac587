/*
 * Replacement for ftp4j's FTPFile (it.sauronsoftware.ftp4j, not served by any registry): one
 * entry of a remote folder listing.
 */
package it.sauronsoftware.ftp4j;

public class FTPFile {

	private final String name;

	FTPFile(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}
}
