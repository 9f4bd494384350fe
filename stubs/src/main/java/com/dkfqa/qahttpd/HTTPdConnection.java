// Stand-in for the QAHTTPd web server library (not served by any registry): the connection of a request.
package com.dkfqa.qahttpd;

/**
 * The connection a request came on, handed to request filters. The project reads nothing from it.
 */
public class HTTPdConnection {
}
