package calrinor.util;

import java.util.HashMap;
import java.util.Map;

/**
 * Sums named measurements (for example decode times in milliseconds) and counts how often each
 * was recorded.
 */
public class Profiler
{
	private final Map<String, long[]> totals = new HashMap<String, long[]>();

	/**
	 * Adds the value to the total kept under the name.
	 */
	public synchronized void record(String name, long value)
	{
		long[] total = totals.get(name);
		if (total == null)
		{
			total = new long[2];
			totals.put(name, total);
		}
		total[0] += value;
		total[1]++;
	}
}
