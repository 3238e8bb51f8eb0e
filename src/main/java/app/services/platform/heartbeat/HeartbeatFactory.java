/*
 * Stateless singleton factory that builds a HeartbeatInfoImpl from the set of HeartbeatEntry
 * instances the container supplies, plus the shared HeartbeatStore; HeartbeatInfoImpl.getComponent
 * registers it.
 */
package app.services.platform.heartbeat;

import com.google.firebase.components.ComponentContainer;
import com.google.firebase.components.ComponentFactory;

final class HeartbeatFactory implements ComponentFactory {
  private static final HeartbeatFactory instance = new HeartbeatFactory();

  private HeartbeatFactory() {}

  public static ComponentFactory getInstance() {
    return instance;
  }

  @Override
  public Object create(ComponentContainer container) {
    return new HeartbeatInfoImpl(container.setOf(HeartbeatEntry.class), HeartbeatStore.getInstance());
  }
}
