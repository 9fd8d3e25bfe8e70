package com.jalnetia.resmd.net;

import com.jalnetia.resmd.model.Server;

/**
 * Told by an HttpThreadPoolExecutor when a request failed authentication. It runs on the failing
 * request's worker thread with the executor's authentication lock held; it supplies credentials by
 * calling executor.authenticate, at once or later (e.g. from a login screen). Until then the
 * executor's tasks wait.
 */
public interface AuthenticationListener
{
	void credentialsRequired(HttpThreadPoolExecutor executor, Server server);
}
