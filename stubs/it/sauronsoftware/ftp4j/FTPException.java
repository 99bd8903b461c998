// Stand-in for ftp4j's FTPException (it.sauronsoftware.ftp4j): the server refused a command.
package it.sauronsoftware.ftp4j;

public class FTPException extends Exception {

	public FTPException(String reply) {
		super(reply);
	}
}
