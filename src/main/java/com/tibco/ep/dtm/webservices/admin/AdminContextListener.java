package com.tibco.ep.dtm.webservices.admin;

import com.tibco.ep.dtm.management.DtmCommand;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;

/**
 * REST Server configuration listener.
 */
public class AdminContextListener implements ServletContextListener {
  private static Optional<String> wsRealmName = Optional.empty();
  private static Optional<String> wsSecureCommunicationServerProfileName = Optional.empty();
  private static int wsMaximumIdleTimeMinutes;
  /**
   * The list is synchronized so commands can be added and removed from request threads. Iterating
   * over it still requires holding its lock, as contextDestroyed does.
   */
  private static final List<DtmCommand> activeCommands = Collections.synchronizedList(new ArrayList<>());

  /**
   * Add a dtmCommand to activeCommands
   *
   * @param dtmCommand added to activeCommands list
   */
  public static void add(DtmCommand dtmCommand) { activeCommands.add(dtmCommand); }

  /**
   * Remove a dtmCommand from activeCommands
   *
   * @param dtmCommand removed from activeCommands list
   */
  public static void remove(DtmCommand dtmCommand) {
    // Removing a command that was never added fails here only when assertions are enabled,
    // otherwise it does nothing.
    assert activeCommands.contains(dtmCommand);
    activeCommands.remove(dtmCommand);
  }

  /**
   * Gets the activeCommands list
   *
   * @return activeCommands
   */
  static List<DtmCommand> getActiveCommands() { return activeCommands; }


  /**
   * Get the name of the default REST Server user authentication realm.
   * @return REST Server user authentication realm name.
   */
  public static Optional<String> getRealmName() {
    return wsRealmName;
  }

  /**
   * Get the name of the secure communication server profile for the REST Server.
   * @return REST Server secure communication server profile name, empty if there is none.
   */
  public static Optional<String> getWsSecureCommunicationServerProfileName() {
    return wsSecureCommunicationServerProfileName;
  }

  /**
   * Get the maximum idle time (in Minutes) in any HTTP connection such as a download or upload file.
   * @return Maximum idle time in minutes.
   */
  public static int getWsMaximumIdleTimeMinutes() {
    return wsMaximumIdleTimeMinutes;
  }

  /**
   * Uses the value of the wsRealmName to determine if authentication has been enabled.
   * @return True if authentication has been enabled.
   */
  public static boolean isAuthenticationEnabled() { return wsRealmName.isPresent(); }

  /**
   * Change the wsRealmName.
   * @param realmName The realm name.
   */
  static void setRealmName(String realmName) {
    // With assertions enabled the engine name property must be set, and the realm must not be
    // changed from the administration engine.
    assert !System.getProperty("com.kabira.platform.engine.name").equals("System::administration");
    AdminContextListener.wsRealmName = Optional.ofNullable(realmName);
  }

  /**
   * Configures the REST Server based on the configuration set via the context initialization parameters.
   * @param sce Initial context event.
   */
  @Override
  public void contextInitialized(ServletContextEvent sce) {
    assert sce.getServletContext().getAttribute("web-service-authentication-realm-map") instanceof Map : this;

    @SuppressWarnings("unchecked")
    Map<String, String> realmMap = (Map<String, String>) sce.getServletContext()
        .getAttribute("web-service-authentication-realm-map");
    // The "admin" entry of the realm map overrides the default realm. If both are absent the realm
    // stays empty and authentication is disabled.
    wsRealmName = Optional.ofNullable(realmMap.getOrDefault("admin", (String) sce.getServletContext()
        .getAttribute("web-service-default-authentication-realm-name")));
    // The attribute must be set to an Integer, because a null value throws on unboxing.
    wsMaximumIdleTimeMinutes = (Integer) sce.getServletContext().getAttribute("web-service-maximum-idle-time-minutes");
    String secureCommunicationServerProfileName = (String) sce.getServletContext()
        .getAttribute("web-secure-communication-server-configuration");
    // An empty profile name means no secure profile. The attribute itself must be set, or isEmpty
    // throws.
    wsSecureCommunicationServerProfileName = Optional.ofNullable(secureCommunicationServerProfileName.isEmpty() ? null :
        secureCommunicationServerProfileName);
  }

  /**
   * Performs a cancel operation on each command in the activeCommands list
   * and then clears the list.
   * @param sce Destroyed context event.
   */
  @Override
  public void contextDestroyed(ServletContextEvent sce) {
    synchronized (activeCommands) {
      for (var activeCommand : activeCommands) {
        activeCommand.cancel();
      }
    }
    activeCommands.clear();
  }
}
