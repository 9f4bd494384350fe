package com.galnemex.javascriptprocessor.internal;

import com.dkfqa.qahttpd.HTTPdConnectionAdapterInterface;

import java.io.IOException;
import java.net.ServerSocket;

import javax.net.ServerSocketFactory;

/**
 * The TLS listener of the HTTPS port: QAHTTPd creates it by the name StartJavaScriptProcessor gives and
 * listens on the server socket made from the port's SSLServerSocketFactory.
 */
public class TLSConnectionAdapter implements HTTPdConnectionAdapterInterface
  {
  @Override
  public ServerSocket createServerSocket(ServerSocketFactory serverSocketFactory)
      throws IOException
    {
    // Unbound: QAHTTPd binds it to the configured port.
    return serverSocketFactory.createServerSocket();
    }
  }
