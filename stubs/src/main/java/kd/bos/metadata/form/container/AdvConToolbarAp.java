// Stand-in for the host platform: toolbar of an advanced container in form metadata.
package kd.bos.metadata.form.container;

public class AdvConToolbarAp extends ContainerAp<AdvConToolbarAp> {
    public AdvConToolbarAp() {
    }

    public AdvConToolbarAp(String key) {
        setKey(key);
    }
}
