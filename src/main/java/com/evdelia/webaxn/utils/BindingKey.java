package com.evdelia.webaxn.utils;

/**
 * The key a widget is bound under in a FormController (FormController.addBinding); keys are
 * compared by identity.
 */
public class BindingKey {
}
