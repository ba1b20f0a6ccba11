package ifs.fnd.ap;

import ifs.fnd.service.IfsConstants;

/**
 * <code>Statistics</code> contains information about one or several requests.
 * Note! Some methods are hidden since they are considered internal.
 * 
 */
public final class Statistics
{
	// State variables.

	private long lastInvokeDbExecuteCount;
	private long lastInvokeDbFetchCount;
	private long lastInvokeExternalCallCount;
	private long invokeCount;
	private long lastInvokeBytesSent;
	private long lastInvokeBytesReceived;
	private long bytesSent;
	private long bytesReceived;
	private long lastInvokeBufParseTime;
	private long lastInvokeRecParseTime;

	// NOTE!: For internal use only.
	void addInvokeStats( long dbExecuteCount, long dbFetchCount, long dbExternalCallCount,
									   long bytesSent, long bytesReceived )
	{
		// The last-invocation fields are overwritten while bytesSent, bytesReceived and
		// invokeCount accumulate. Fetch and execute counts are not totalled.
		lastInvokeDbExecuteCount = dbExecuteCount;
		lastInvokeDbFetchCount = dbFetchCount;
		lastInvokeExternalCallCount = dbExternalCallCount;
		lastInvokeBytesSent = bytesSent;
		lastInvokeBytesReceived = bytesReceived;
		this.bytesSent += bytesSent;
		this.bytesReceived += bytesReceived;
		invokeCount++;
		// Parse times are reset so a previous invocation's values are not reported for this one.
		// They are set separately afterwards.
		lastInvokeBufParseTime = 0;
		lastInvokeRecParseTime = 0;
	}

	// Public methods.

	/**
	 * Gives a rough evaluation of the last invocation, based on the number of
	 * executed statements, external calls and received bytes.
	 * 
	 * @return the performance evaluation of the last invocation.
	 */
	public Performance getLastInvokePerfEval()
	{
		// All three limits of a tier must hold; fetch count and bytes sent are ignored. Example: 3
		// statements, 0 calls and 1500 bytes miss EXCELLENT on statements, so the result is OK.
		if( lastInvokeDbExecuteCount <= 1 && lastInvokeExternalCallCount <= 1 && lastInvokeBytesReceived <= 2000 )
		{
			return Performance.EXCELLENT;
		}
		else if( lastInvokeDbExecuteCount <= 5 && lastInvokeExternalCallCount <= 5 &&
				lastInvokeBytesReceived <= 30000 )
		{
			return Performance.OK;
		}
		else if( lastInvokeDbExecuteCount <= 20 && lastInvokeExternalCallCount <= 20 &&
				lastInvokeBytesReceived <= 100000 )
		{
			return Performance.QUESTIONSABLE;
		}
		else
		{
			return Performance.VERY_BAD;
		}
	}

	/**
	 * Returns the number of database statements executed in the last invocation.
	 * 
	 * @return the number of executed database statements.
	 */
	public long getLastInvokeDbExecuteCount()
	{
		return lastInvokeDbExecuteCount;
	}

	// NOTE!: For internal use only.
	void setLastInvokeDbExecuteCount( long value )
	{
		lastInvokeDbExecuteCount = value;
	}

	/**
	 * Returns the number of database rows fetched in the last invocation.
	 * 
	 * @return the number of fetched database rows.
	 */
	public long getLastInvokeDbFetchCount()
	{
		return lastInvokeDbFetchCount;
	}

	// NOTE!: For internal use only.
	void setLastInvokeDbFetchCount( long value )
	{
		lastInvokeDbFetchCount = value;
	}

	/**
	 * Returns the number of external calls made in the last invocation.
	 * 
	 * @return the number of external calls.
	 */
	public long getLastInvokeExternalCallCount()
	{
		return lastInvokeExternalCallCount;
	}

	// NOTE!: For internal use only.
	void setLastInvokeExternalCallCount( long value )
	{
		lastInvokeExternalCallCount = value;
	}

	/**
	 * Returns the total number of server invocations.
	 * 
	 * @return the number of server invocations.
	 */
	public long getInvokeCount()
	{
		return invokeCount;
	}

	// NOTE!: For internal use only.
	void setInvokeCount( long value )
	{
		invokeCount = value;
	}

	/**
	 * Returns the number of bytes sent in the last invocation.
	 * 
	 * @return the number of bytes sent.
	 */
	public long getLastInvokeBytesSent()
	{
		return lastInvokeBytesSent;
	}

	// NOTE!: For internal use only.
	void setLastInvokeBytesSent( long value )
	{
		lastInvokeBytesSent = value;
	}

	/**
	 * Returns the number of bytes received in the last invocation.
	 * 
	 * @return the number of bytes received.
	 */
	public long getLastInvokeBytesReceived()
	{
		return lastInvokeBytesReceived;
	}

	// NOTE!: For internal use only.
	void setLastInvokeBytesReceived( long value )
	{
		lastInvokeBytesReceived = value;
	}

	/**
	 * Returns the total number of bytes sent.
	 * 
	 * @return the total number of bytes sent.
	 */
	public long getBytesSent()
	{
		return bytesSent;
	}

	// NOTE!: For internal use only.
	void setBytesSent( long value )
	{
		bytesSent = value;
	}

	/**
	 * Returns the total number of bytes received.
	 * 
	 * @return the total number of bytes received.
	 */
	public long getBytesReceived()
	{
		return bytesReceived;
	}

	// NOTE!: For internal use only.
	void setBytesReceived( long value )
	{
		bytesReceived = value;
	}

	/**
	 * Returns the buffer parsing time of the last invocation.
	 * 
	 * @return the buffer parsing time in milliseconds.
	 */
	public long getLastInvokeBufParseTime()
	{
		return lastInvokeBufParseTime;
	}

	// NOTE!: For internal use only.
	void setLastInvokeBufParseTime( long value )
	{
		lastInvokeBufParseTime = value;
	}

	/**
	 * Returns the record parsing time of the last invocation.
	 * 
	 * @return the record parsing time in milliseconds.
	 */
	public long getLastInvokeRecParseTime()
	{
		return lastInvokeRecParseTime;
	}

	// NOTE!: For internal use only.
	void setLastInvokeRecParseTime( long value )
	{
		lastInvokeRecParseTime = value;
	}

	/**
	 * Returns a string representation of this object.
	 * 
	 * @return a string representation of this object.
	 */
	@Override
	public String toString()
	{
		// The totals come first, then the last invocation's figures and its evaluation.
		String nl = IfsConstants.LINE_SEPARATOR;
		StringBuilder result = new StringBuilder();

		result.append("Totals");
		result.append(nl);
		result.append("  Number of server invocations: ");
		result.append(invokeCount);
		result.append(nl);
		result.append("  Total data sent: ");
		result.append(formatDataSize(bytesSent));
		result.append(nl);
		result.append("  Total data received: ");
		result.append(formatDataSize(bytesReceived));
		result.append(nl);

		result.append("Last Server Invocation");
		result.append(nl);
		result.append("  DB Statements Executed: ");
		result.append(lastInvokeDbExecuteCount);
		result.append(nl);
		result.append("  DB Rows Fetched: ");
		result.append(lastInvokeDbFetchCount);
		result.append(nl);
		result.append("  External Calls: ");
		result.append(lastInvokeExternalCallCount);
		result.append(nl);
		result.append("  Data Sent: ");
		result.append(formatDataSize(lastInvokeBytesSent));
		result.append(nl);
		result.append("  Data Received: ");
		result.append(formatDataSize(lastInvokeBytesReceived));
		result.append(nl);
		result.append("  Buffer Parsing: ");
		result.append(lastInvokeBufParseTime);
		result.append(" ms");
		result.append(nl);
		result.append("  Record Parsing: ");
		result.append(lastInvokeRecParseTime);
		result.append(" ms");
		result.append(nl);
		result.append("Performance Evaluation: ");
		result.append(getLastInvokePerfEval());

		return result.toString();
	}

	// Private and protected methods.

	private static String formatDataSize( long size )
	{
		// 1024*1024*1024 = 1073741824 still fits in int before widening to double.
		double divisor = 1024 * 1024 * 1024;

		// The comparison is strict, so exactly 1073741824 bytes is shown as "1024 MB".
		if( size > divisor )
		{
			// Adding 0.5 before truncation rounds half up for non-negative sizes: 1610612736 bytes
			// (1.5 GB) becomes "2 GB".
			return (long)( size / divisor + 0.5 ) + " GB";
		}

		divisor = 1024 * 1024;

		if( size > divisor )
		{
			return (long)( size / divisor + 0.5 ) + " MB";
		}

		divisor = 1024;

		// The Kb threshold is 9999, not 1024, so up to 9999 stays in bytes. 10000 gives 10000/1024
		// + 0.5 = 10.27, shown as "10 Kb".
		if( size > 9999 )
		{
			return (long)( size / divisor + 0.5 ) + " Kb";
		}

		// Negative sizes also end up here.
		return size + " bytes";
	}

}
