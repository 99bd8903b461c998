// Stand-in for ftp4j's FTPIllegalReplyException (it.sauronsoftware.ftp4j): the server's reply broke the protocol.
package it.sauronsoftware.ftp4j;

public class FTPIllegalReplyException extends Exception {
}
