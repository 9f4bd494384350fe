// Stand-in for the QAHTTPd web server library (not served by any registry): listener of a port.
package com.dkfqa.qahttpd;

import java.io.IOException;
import java.net.ServerSocket;

import javax.net.ServerSocketFactory;

/**
 * The class named in QAHTTPdProperties.addIpPortAdapter: QAHTTPd creates it by that name and listens
 * on the (unbound) server socket it makes from the port's server socket factory.
 */
public interface HTTPdConnectionAdapterInterface {

	ServerSocket createServerSocket(ServerSocketFactory serverSocketFactory) throws IOException;
}
