// Stand-in for the host platform: metadata element with a name and display name.
package kd.bos.dataentity.metadata;

import kd.bos.dataentity.entity.LocaleString;

public interface IMetadata {
    String getName();

    LocaleString getDisplayName();
}
