/*
 * Replacement for ftp4j's FTPClient (it.sauronsoftware.ftp4j, not served by any registry), with
 * the members the app calls. The FTP work is handed on to Apache commons-net; SECURITY_FTPES
 * makes the connection explicit FTPS (AUTH TLS) over the SSL socket factory the caller sets.
 * Failures are thrown as IOException, as ftp4j throws its own exceptions.
 */
package it.sauronsoftware.ftp4j;

import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPReply;
import org.apache.commons.net.ftp.FTPSClient;
import org.apache.commons.net.io.CopyStreamAdapter;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.KeyManagementException;
import java.security.SecureRandom;

import javax.net.ssl.KeyManager;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLContextSpi;
import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLServerSocketFactory;
import javax.net.ssl.SSLSessionContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;

public class FTPClient {

	public static final int SECURITY_FTP = 0;
	public static final int SECURITY_FTPES = 2;
	public static final int TYPE_AUTO = 0;

	private org.apache.commons.net.ftp.FTPClient client;
	private SSLSocketFactory sslSocketFactory;
	private int security = SECURITY_FTP;

	public void setSSLSocketFactory(SSLSocketFactory sslSocketFactory) {
		this.sslSocketFactory = sslSocketFactory;
	}

	public void setSecurity(int security) {
		this.security = security;
	}

	/**
	 * ftp4j picks text or binary mode by file extension for TYPE_AUTO; this replacement always
	 * transfers in binary mode.
	 */
	public void setType(int type) {
	}

	public String[] connect(String host, int port) throws IOException {
		if (security == SECURITY_FTPES) {
			client = new FTPSClient(false, new FactoryContext(sslSocketFactory));
		} else {
			client = new org.apache.commons.net.ftp.FTPClient();
		}
		client.connect(host, port);
		if (!FTPReply.isPositiveCompletion(client.getReplyCode())) {
			String reply = client.getReplyString();
			client.disconnect();
			throw new IOException(reply);
		}
		return client.getReplyStrings();
	}

	public void login(String user, String password) throws IOException {
		if (!client.login(user, password)) {
			throw new IOException(client.getReplyString());
		}
		if (client instanceof FTPSClient) {
			((FTPSClient) client).execPBSZ(0);
			((FTPSClient) client).execPROT("P");
		}
		client.enterLocalPassiveMode();
		client.setFileType(FTP.BINARY_FILE_TYPE);
	}

	public void changeDirectory(String path) throws IOException {
		if (!client.changeWorkingDirectory(path)) {
			throw new IOException(client.getReplyString());
		}
	}

	public FTPFile[] list() throws IOException {
		org.apache.commons.net.ftp.FTPFile[] files = client.listFiles();
		FTPFile[] list = new FTPFile[files.length];
		for (int i = 0; i < files.length; i++) {
			// Only the name is kept, where ftp4j's FTPFile also gives the entry's type, size and
			// modification date.
			list[i] = new FTPFile(files[i].getName());
		}
		return list;
	}

	public void download(String remoteFileName, File localFile) throws IOException {
		try (OutputStream out = new FileOutputStream(localFile)) {
			if (!client.retrieveFile(remoteFileName, out)) {
				throw new IOException(client.getReplyString());
			}
		}
	}

	/**
	 * ftp4j accepts a null listener here, but this replacement calls the listener without a check,
	 * and it never calls aborted.
	 */
	public void upload(File file, final FTPDataTransferListener listener) throws IOException {
		listener.started();
		client.setCopyStreamListener(new CopyStreamAdapter() {
			@Override
			public void bytesTransferred(long totalBytesTransferred, int bytesTransferred, long streamSize) {
				listener.transferred(bytesTransferred);
			}
		});
		try (InputStream in = new FileInputStream(file)) {
			if (!client.storeFile(file.getName(), in)) {
				throw new IOException(client.getReplyString());
			}
		} catch (IOException e) {
			listener.failed();
			throw e;
		} finally {
			client.setCopyStreamListener(null);
		}
		listener.completed();
	}

	/**
	 * Does nothing when no connection is open, where ftp4j throws IllegalStateException.
	 */
	public void disconnect(boolean sendQuitCommand) throws IOException {
		if (client != null && client.isConnected()) {
			if (sendQuitCommand) {
				client.logout();
			}
			client.disconnect();
		}
	}

	/**
	 * commons-net takes an SSLContext; this one hands out the caller's socket factory.
	 */
	private static class FactoryContext extends SSLContext {
		FactoryContext(final SSLSocketFactory factory) {
			super(new SSLContextSpi() {
				@Override
				protected void engineInit(KeyManager[] km, TrustManager[] tm, SecureRandom random) throws KeyManagementException {
				}

				@Override
				protected SSLSocketFactory engineGetSocketFactory() {
					return factory;
				}

				@Override
				protected SSLServerSocketFactory engineGetServerSocketFactory() {
					throw new UnsupportedOperationException();
				}

				@Override
				protected SSLEngine engineCreateSSLEngine() {
					throw new UnsupportedOperationException();
				}

				@Override
				protected SSLEngine engineCreateSSLEngine(String host, int port) {
					throw new UnsupportedOperationException();
				}

				@Override
				protected SSLSessionContext engineGetServerSessionContext() {
					throw new UnsupportedOperationException();
				}

				@Override
				protected SSLSessionContext engineGetClientSessionContext() {
					throw new UnsupportedOperationException();
				}
			}, null, "TLS");
		}
	}
}
