package com.jalnetia.resmd.net;

import com.jalnetia.resmd.AndroidHttpClient;

/**
 * A task that HttpThreadPoolExecutor.submit gives its executor and HTTP client before queueing it.
 */
public interface HttpExecutorAware
{
	void setExecutor(HttpThreadPoolExecutor executor);

	void setClient(AndroidHttpClient client);
}
