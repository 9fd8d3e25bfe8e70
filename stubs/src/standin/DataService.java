/*
 * Stand-in for the imaging server's HTTP data side: versions and configuration, repositories,
 * study, series, key-object and report queries, thumbnails and documents, computed from stubs/data.
 */
package standin;

import com.sun.net.httpserver.HttpServer;

final class DataService
{
	static void register(StandInServer server, HttpServer http)
	{
	}
}
