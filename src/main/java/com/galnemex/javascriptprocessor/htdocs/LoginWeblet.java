/*
 * Answers the browser login POST: it reads authToken from the JSON body and compares it with the
 * server's token. A match starts an authenticated session. Any other value reports a failed
 * attempt for the caller's address and sets an error text. Either way a JsonApiResponse is written
 * back as JSON.
 */
package com.galnemex.javascriptprocessor.htdocs;

import com.dkfqa.qahttpd.HTTPdRequest;
import com.dkfqa.qahttpd.HTTPdResponse;
import com.dkfqa.qahttpd.HTTPdWebletInterface;
import com.dkfqa.qahttpd.QAHTTPdContext;
import com.galnemex.javascriptprocessor.apilib.JsonApiResponse;
import com.galnemex.javascriptprocessor.internal.ServerContext;
import com.galnemex.tools.json.eclipsesource.Json;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

/**
 * Login of the browser pages (login.html posts {"authToken": "..."}): the server's auth token starts an
 * authenticated session, any other is reported as a failed authentication attempt.
 */
public class LoginWeblet implements HTTPdWebletInterface {

	@Override
	public String[] getAllowedHTTPRequestMethods() {
		return new String[] {"POST"};
	}

	@Override
	public void execute(HTTPdRequest req, HTTPdResponse res, QAHTTPdContext httpdContext) throws IOException {
		ServerContext serverContext = (ServerContext) httpdContext.getHashMap().getObject("ServerContext");
		// A missing authToken member reads as "" and not null, so the equals call below cannot
		// throw on a missing member.
		String authToken = Json.parse(new String(req.getContent(), StandardCharsets.UTF_8)).asObject().getString("authToken", "");

		JsonApiResponse jsonApiResponse = new JsonApiResponse();
		if (authToken.equals(serverContext.getAuthTokenValue())) {
			res.startAuthenticatedSession();
		}
		else {
			// The error text is only in the body, so clients tell failure by isError.
			httpdContext.reportFailedAuthenticationAttempt(req.getRemoteAddress(), "");
			jsonApiResponse.setGenericErrorText("Invalid auth token");
		}
		res.setContentType("application/json");
		res.print(jsonApiResponse.toJson().toString());
	}
}
