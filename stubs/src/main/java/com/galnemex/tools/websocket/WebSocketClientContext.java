// Stand-in for the maker's tools library (not served by any registry): the connection handed to a listener.
package com.galnemex.tools.websocket;

import java.io.IOException;

public interface WebSocketClientContext {

	void sendPongFrame(byte[] data) throws IOException;
}
