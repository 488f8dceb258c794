package com.adventnet.zoho.search.fs.exception;

import java.io.IOException;

/**
 * Stands in for the file store's early-termination error, which is not available here.
 * An IOException, so that a Lucene collector may throw it; it carries a numeric error code.
 */
public class EarlyTerminationException extends IOException
{
	private final int errorCode;

	public EarlyTerminationException(String message, int errorCode)
	{
		super(message);
		this.errorCode = errorCode;
	}

	public int getErrorCode()
	{
		return errorCode;
	}
}
