/*
 * Declares an empty model class with no fields or methods.
 */
package com.app.ehang.copter.test.model;

public class ElralioTestModel {
}
