// Stand-in for the host platform: progress bar control; each tick asks the listeners for the percent.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.events.ProgressEvent;
import kd.bos.form.control.events.ProgresssListener;

public class ProgressBar extends Control {
    private final List<ProgresssListener> listeners = new ArrayList<>();
    private boolean running;
    private int percent;

    public ProgressBar() {
    }

    public ProgressBar(String key) {
        super(key);
    }

    public void addProgressListener(ProgresssListener l) {
        listeners.add(l);
    }

    public void start() {
        running = true;
    }

    public void stop() {
        running = false;
    }

    public void setPercent(int percent) {
        this.percent = percent;
    }

    public int getPercent() {
        return percent;
    }

    public boolean isRunning() {
        return running;
    }

    /** Driver: one timer tick of a running bar; returns the percent the listeners set. */
    public int tick() {
        ProgressEvent evt = new ProgressEvent(this);
        evt.setProgress(percent);
        for (ProgresssListener l : new ArrayList<>(listeners)) {
            l.onProgress(evt);
        }
        percent = evt.getProgress();
        return percent;
    }
}
