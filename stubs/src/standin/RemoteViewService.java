/*
 * Stand-in for the imaging server's remote-view side: sessions, the app state tree, the queued
 * commands and the rendered frames of each view.
 */
package standin;

import com.sun.net.httpserver.HttpServer;

final class RemoteViewService
{
	static void register(StandInServer server, HttpServer http)
	{
	}
}
