/*
 * Stateless singleton factory that builds a ConsentStatusImpl from the Context the component
 * container holds; ConsentStatusImpl.getComponent registers it as the factory.
 */
package app.consent;

import android.content.Context;

import com.google.firebase.components.ComponentContainer;
import com.google.firebase.components.ComponentFactory;

final class ConsentFactory implements ComponentFactory {
  private static final ConsentFactory instance = new ConsentFactory();

  private ConsentFactory() {}

  public static ComponentFactory getInstance() {
    return instance;
  }

  @Override
  public Object create(ComponentContainer container) {
    return new ConsentStatusImpl(container.get(Context.class));
  }
}
