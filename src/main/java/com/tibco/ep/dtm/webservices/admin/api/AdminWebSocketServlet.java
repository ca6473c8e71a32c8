package com.tibco.ep.dtm.webservices.admin.api;

import com.tibco.ep.dtm.webservices.admin.AdminContextListener;

import java.util.concurrent.TimeUnit;

import javax.servlet.annotation.WebServlet;

import org.eclipse.jetty.websocket.servlet.WebSocketServlet;
import org.eclipse.jetty.websocket.servlet.WebSocketServletFactory;

/**
 * The pattern is relative to the context path. onOpen strips "/admin/v1/ws/targets/", which
 * assumes the context path is /admin.
 */
@WebServlet(name = "Admin WebSocket Servlet", urlPatterns = "/v1/ws/targets/*")
public class AdminWebSocketServlet extends WebSocketServlet {

    private static final long serialVersionUID = -6214552217775121630L;

    @Override
    public void configure(WebSocketServletFactory webSocketServletFactory) {
        // Uses the same setting as the SSE heartbeat period: 5 minutes gives an idle timeout of
        // 300000 ms.
        webSocketServletFactory.getPolicy().setIdleTimeout(TimeUnit.MINUTES.toMillis(AdminContextListener.getWsMaximumIdleTimeMinutes()));
        webSocketServletFactory.register(AdminWebSocketApi.class);
    }
}
