/* Stand-in for NeoForge's InputEvent (net.neoforged.neoforge.client.event): mouse wheel, key and interaction input. */
package net.neoforged.neoforge.client.event;

import net.neoforged.bus.api.Event;
import net.neoforged.bus.api.ICancellableEvent;

public abstract class InputEvent extends Event {
    public static class MouseScrollingEvent extends InputEvent implements ICancellableEvent {
        private final double deltaY;

        public MouseScrollingEvent(double deltaY) {
            this.deltaY = deltaY;
        }

        public double getScrollDeltaY() { return deltaY; }
    }

    public static class Key extends InputEvent {
        private final int key, action;

        public Key(int key, int action) {
            this.key = key;
            this.action = action;
        }

        public int getKey() { return key; }
        public int getAction() { return action; }
    }

    /** Attack (button 0), use (1) or pick (2) about to happen. */
    public static class InteractionKeyMappingTriggered extends InputEvent implements ICancellableEvent {
        private final int button;

        public InteractionKeyMappingTriggered(int button) {
            this.button = button;
        }

        public boolean isUseItem() { return button == 1; }
        /**
         * Ignored here; in NeoForge it sets whether the hand swings when the event is cancelled.
         */
        public void setSwingHand(boolean swing) {}
    }
}
