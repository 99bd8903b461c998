// Stand-in for ftp4j's FTPClient (it.sauronsoftware.ftp4j), handing on to commons-net's FTPClient.
package it.sauronsoftware.ftp4j;

import org.apache.commons.net.MalformedServerReplyException;
import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPReply;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

public class FTPClient {

	public static final int TYPE_BINARY = 2;

	private final org.apache.commons.net.ftp.FTPClient client = new org.apache.commons.net.ftp.FTPClient();
	private int type;
	private boolean authenticated;

	/** Connects to the host on port 21 and checks the server's greeting. */
	public void connect(String host) throws IOException, FTPIllegalReplyException, FTPException {
		try {
			client.connect(host, 21);
		} catch (MalformedServerReplyException e) {
			throw new FTPIllegalReplyException();
		}
		if (!FTPReply.isPositiveCompletion(client.getReplyCode())) {
			FTPException refused = refused();
			client.disconnect();
			throw refused;
		}
	}

	public boolean isConnected() {
		return client.isConnected();
	}

	public void login(String username, String password) throws IOException, FTPIllegalReplyException, FTPException {
		if (!client.login(username, password)) {
			throw refused();
		}
		authenticated = true;
	}

	public boolean isAuthenticated() {
		return authenticated;
	}

	public void changeDirectory(String path) throws IOException, FTPIllegalReplyException, FTPException {
		if (!client.changeWorkingDirectory(path)) {
			throw refused();
		}
	}

	public void setType(int type) {
		this.type = type;
	}

	public void setPassive(boolean passive) {
		if (passive) {
			client.enterLocalPassiveMode();
		} else {
			client.enterLocalActiveMode();
		}
	}

	/** Stores the file under its own name in the current remote directory. */
	public void upload(File file) throws IOException, FTPIllegalReplyException, FTPException, FTPDataTransferException, FTPAbortedException {
		// Any type but TYPE_BINARY goes as text, even the default 0; ftp4j's default auto type
		// chooses by file extension.
		if (!client.setFileType(type == TYPE_BINARY ? FTP.BINARY_FILE_TYPE : FTP.ASCII_FILE_TYPE)) {
			throw refused();
		}
		boolean stored;
		try (InputStream in = new FileInputStream(file)) {
			stored = client.storeFile(file.getName(), in);
		} catch (IOException e) {
			throw new FTPDataTransferException(e);
		}
		if (!stored) {
			throw refused();
		}
	}

	public void logout() throws IOException, FTPIllegalReplyException, FTPException {
		if (!client.logout()) {
			throw refused();
		}
		authenticated = false;
	}

	/** Closes the connection, sending QUIT first when asked. */
	public void disconnect(boolean sendQuitCommand) throws IOException, FTPIllegalReplyException, FTPException {
		try {
			if (sendQuitCommand) {
				client.quit();
			}
		} finally {
			authenticated = false;
			client.disconnect();
		}
	}

	private FTPException refused() {
		return new FTPException(client.getReplyString());
	}
}
