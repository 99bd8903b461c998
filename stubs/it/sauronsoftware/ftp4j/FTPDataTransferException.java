// Stand-in for ftp4j's FTPDataTransferException (it.sauronsoftware.ftp4j): a data transfer failed.
package it.sauronsoftware.ftp4j;

public class FTPDataTransferException extends Exception {

	public FTPDataTransferException(Throwable cause) {
		super(cause);
	}
}
