// Stand-in for the QAHTTPd web server library (not served by any registry): a class serving HTTP requests.
package com.dkfqa.qahttpd;

import java.io.IOException;

public interface HTTPdWebletInterface {

	String[] getAllowedHTTPRequestMethods();

	void execute(HTTPdRequest req, HTTPdResponse res, QAHTTPdContext httpdContext) throws IOException;
}
