package com.app.ehang.copter.dialog;

import com.app.ehang.copter.event.EventType;

/**
 * Lookup table with one int slot per EventType constant, sized from EventType.values() when the
 * class loads.
 */
class SelfieMenuDialog$1 {
    static final int[] $SwitchMap$com$app$elralio$copter$event$EventType = new int[EventType.values().length];
}
