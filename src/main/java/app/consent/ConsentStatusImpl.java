/*
 * Reports whether data collection is allowed for one SDK, globally, for both or for neither, by
 * asking ConsentStorage about one moment in time. The component built by getComponent declares a
 * Context dependency, and ConsentFactory passes that Context to the constructor, which fetches the
 * shared storage from it.
 */
package app.consent;

import android.content.Context;

import com.google.firebase.components.Component;
import com.google.firebase.components.Dependency;

public class ConsentStatusImpl implements ConsentStatusProvider {
    private ConsentStorage store;

    ConsentStatusImpl(Context context) {
        this.store = ConsentStorage.getInstance(context);
    }

    @Override
    public ConsentStatusProvider.CollectionStatus getStatus(String sdkName) {
        // Both checks use this one timestamp, so they judge the same instant even if the clock
        // moves between the two calls.
        long currentTimeMillis = System.currentTimeMillis();
        boolean sdkStatus = this.store.checkSdk(sdkName, currentTimeMillis);
        boolean globalStatus = this.store.checkGlobal(currentTimeMillis);
        if (sdkStatus && globalStatus) {
            return ConsentStatusProvider.CollectionStatus.COMBINED;
        }
        if (globalStatus) {
            return ConsentStatusProvider.CollectionStatus.GLOBAL;
        }
        if (sdkStatus) {
            return ConsentStatusProvider.CollectionStatus.SDK;
        }
        return ConsentStatusProvider.CollectionStatus.NONE;
    }

    public static Component<ConsentStatusProvider> getComponent() {
        Component.Builder builder = Component.a(ConsentStatusProvider.class);
        builder.add(Dependency.f(Context.class));
        builder.factory(ConsentFactory.getInstance());
        return builder.build();
    }
}
