package com.app.ehang.copter.bean;

/**
 * An entry of the "record" list in the flight totals answer (CopterHistoryBean). The app reads
 * nothing from it.
 */
public class RecordBean {
}
