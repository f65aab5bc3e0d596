/*
 * SlidingWindow keeps timestamped values in a singly linked list, trims entries older than ten
 * minutes and reports their rate of change per hour.
 */
package unnamed;

import com.obdera.oruxmaps.Aplicacion;

public class SlidingWindow {
    public int size;
    public Sample head, tail;

    public SlidingWindow() {
    }

    public void addSample(long timeMillis, double value) {
        Sample sample = new Sample();
        sample.timeMillis = timeMillis;
        sample.value = value;
        // An empty window makes the new sample the head; otherwise it is chained after the current
        // tail.
        if (size == 0)
            head = sample;
        else
            tail.next = sample;
        tail = sample;
        size++;

        // drop samples older than ten minutes
        Sample node = head;
        // Age is measured against the wall clock, not the newest sample's time, so the timestamps
        // must be in currentTimeMillis milliseconds.
        long t = System.currentTimeMillis();
        while (node != null && t - node.timeMillis > 10 * 60000) {
            node = node.next;
            head = node;
            size--;
        }
    }

    public double getPace() {
        // At least six samples are needed before a rate is given. For example, a value rise of 60
        // over 600,000 ms with factor 1 gives 3,600,000 × 60 / 600,000 = 360 per hour.
        if (size > 5) {
            return 3600000 * (Aplicacion.instance.settings.altitudeFactor) * (tail.value - head.value) / (double) (tail.timeMillis - head.timeMillis);
        }
        return 0;
    }

    public static class Sample {
        public Sample next;
        public long timeMillis;
        public double value;

        public Sample() {
        }
    }
}
