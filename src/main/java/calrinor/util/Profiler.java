package calrinor.util;

import java.util.Map;
import java.util.TreeMap;

/**
 * Sums named measurements (for example decode times in milliseconds) and counts how often each
 * was recorded.
 */
public class Profiler
{
	private final Map<String, long[]> totals = new TreeMap<String, long[]>();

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

	/**
	 * One "name: total/count" entry per line.
	 */
	@Override
	public synchronized String toString()
	{
		StringBuilder text = new StringBuilder();
		for (Map.Entry<String, long[]> entry : totals.entrySet())
		{
			text.append(entry.getKey()).append(": ").append(entry.getValue()[0]).append('/')
					.append(entry.getValue()[1]).append('\n');
		}
		return text.toString();
	}
}
