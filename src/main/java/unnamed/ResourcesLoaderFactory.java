/*
 * Returns a new Android ResourcesLoader instance on every call.
 */
package unnamed;

import android.content.res.loader.ResourcesLoader;

public abstract class ResourcesLoaderFactory
{
    public static ResourcesLoader createResourcesLoader() {
        return new ResourcesLoader();
    }

}
