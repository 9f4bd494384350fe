/*
 * Gives scripts a factory for WebSocket clients whose events are delivered to JavaScript handler
 * functions. It tracks each client it creates so they can be shut down together. Each client gets
 * its own WebSocketClientWrapperContext built from the same Rhino context and scope, so all
 * clients call into the same script globals. closeAbortAllClients is the cleanup step that
 * disconnects the clients and forgets them.
 */
package com.galnemex.javascriptprocessor.executor;

import com.galnemex.javascriptprocessor.internal.ServerContext;
import com.galnemex.tools.crypto.LoadPKCS12Certificate;
import com.galnemex.tools.websocket.WebSocketClient;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.HashSet;

import javax.net.ssl.KeyManager;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.ScriptableObject;

public class WebSocketClientWrapper {
    private final ServerContext serverContext;
    private final ExecutorConsoleLog executorConsoleLog;
    private final RhinoExecutorThread rhinoExecutorThread;
    private final Context cx;
    private final ScriptableObject scope;
    /**
     * Holds every client made by newInstance until closeAbortAllClients clears it.
     */
    private final HashSet<WebSocketClient> webSocketClientsSet = new HashSet<>();

    public WebSocketClientWrapper(ServerContext serverContext, ExecutorConsoleLog executorConsoleLog,
            RhinoExecutorThread rhinoExecutorThread, Context cx, ScriptableObject scope) {
        this.serverContext = serverContext;
        this.executorConsoleLog = executorConsoleLog;
        this.rhinoExecutorThread = rhinoExecutorThread;
        this.cx = cx;
        this.scope = scope;
    }

    public WebSocketClient newInstance(String serverHost, int serverPort, String urlPath) {
        final WebSocketClientWrapperContext webSocketClientWrapperContext =
                new WebSocketClientWrapperContext(serverContext, executorConsoleLog, rhinoExecutorThread, cx, scope);
        final WebSocketClient webSocketClient =
                new WebSocketClient(serverHost, serverPort, urlPath, webSocketClientWrapperContext);
        webSocketClientsSet.add(webSocketClient);
        return webSocketClient;
    }

    /**
     * Here the content comes first and the password second, both in Base64. This is the opposite
     * order to setPkcs12ClientCertificate, and no private key check is made here.
     */
    public static KeyManager[] getClientAuthKeyManagers(String clientCertificateContentB64,
            String clientCertificatePasswordB64) throws Exception {
        final String clientCertificatePassword = new String(
                Base64.getDecoder().decode(clientCertificatePasswordB64), StandardCharsets.UTF_8);
        final LoadPKCS12Certificate loadPKCS12Certificate =
                new LoadPKCS12Certificate(Base64.getDecoder().decode(clientCertificateContentB64),
                        clientCertificatePassword);
        return loadPKCS12Certificate.getKeyManagers();
    }

    // disconnects all still connected clients and forgets all created clients
    public void closeAbortAllClients() {
        synchronized (webSocketClientsSet) {
            for (WebSocketClient webSocketClient : webSocketClientsSet) {
                // Only clients reporting connect step 7 are disconnected, with the argument 250.
                // All other clients are just dropped from the set.
                if (webSocketClient.getCurrentConnectStep() == 7) {

                    try {
                        webSocketClient.disconnect(250);

                    } catch (Exception ex) {
                        // A failed disconnect is logged, and the loop goes on with the remaining
                        // clients.
                        executorConsoleLog.addLogEntry("Error", "Failed to close WebSocket connection : "
                                + ex.getMessage(), true);
                    }
                }
            }
            // Cleared even when some disconnects failed, so later calls never see these clients
            // again.
            webSocketClientsSet.clear();
        }
    }

}
