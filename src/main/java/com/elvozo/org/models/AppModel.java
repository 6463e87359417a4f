/*
 * Declares a model type with no fields or methods.
 */
package com.elvozo.org.models;

public class AppModel {
}
