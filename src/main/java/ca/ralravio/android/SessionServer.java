/*
 * Provides a socket server whose accepted connections each become a named SocketSession built from
 * the client socket.
 */
package ca.ralravio.android;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;

class SessionServer extends SocketServer<Session> {

	public SessionServer(ServerSocket server) {
		super(server);
	}

	@Override
	protected Session createSession(String name, Socket socket) throws IOException { return new SocketSession(name, socket); }
}
