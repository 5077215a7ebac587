/*
 * Replacement for ftp4j's FTPDataTransferListener (it.sauronsoftware.ftp4j, not served by any
 * registry): the callbacks FTPClient.upload makes while a file goes to the server.
 */
package it.sauronsoftware.ftp4j;

public interface FTPDataTransferListener {

	void started();

	void transferred(int length);

	void completed();

	void aborted();

	void failed();
}
