package com.adventnet.zoho.search.fs.exception;

/**
 * Stands in for the error type of the distributed file store, which is not available here.
 * A checked exception with a numeric error code; the code is -1 when none is given.
 */
public class FSException extends Exception
{
	private int errorCode = -1;

	public FSException()
	{
		super();
	}

	public FSException(String message)
	{
		super(message);
	}

	public FSException(String message, int errorCode)
	{
		super(message);
		this.errorCode = errorCode;
	}

	public FSException(String message, Throwable cause, int errorCode)
	{
		super(message, cause);
		this.errorCode = errorCode;
	}

	public int getErrorCode()
	{
		return errorCode;
	}

	public void setErrorCode(int errorCode)
	{
		this.errorCode = errorCode;
	}
}
