/*
 * Date picker that keeps the JFXDatePicker type but puts a FakeFocusTextField in as editor and
 * uses the standard DatePickerSkin. The editor is swapped in the constructor, before any skin
 * exists, by reflection on DatePicker's private editor wrapper. A missing field or a denied access
 * becomes an IllegalStateException.
 */
package com.oe.jca.ui.components;

import com.jfoenix.controls.JFXDatePicker;
import com.sun.javafx.scene.control.FakeFocusTextField;

import java.lang.reflect.Field;

import javafx.beans.property.ReadOnlyObjectWrapper;
import javafx.scene.control.DatePicker;
import javafx.scene.control.Skin;
import javafx.scene.control.TextField;
import javafx.scene.control.skin.DatePickerSkin;

/**
 * The JFXDatePicker of the event details page with the standard editor and skin put back: on JavaFX 21 the
 * JFoenix 9 editor makes the date picker skin throw a ClassCastException on every focus change, and the
 * JFoenix skin fails while it is built.
 */
public class JcaDatePicker extends JFXDatePicker {

    @SuppressWarnings("unchecked")
    public JcaDatePicker() {
        try {
            // Looked up on DatePicker itself, because getDeclaredField does not see fields
            // declared in superclasses.
            Field editor = DatePicker.class.getDeclaredField("editor");
            editor.setAccessible(true);
            ((ReadOnlyObjectWrapper<TextField>) editor.get(this)).set(new FakeFocusTextField());
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    protected Skin<?> createDefaultSkin() {
        return new DatePickerSkin(this);
    }
}
