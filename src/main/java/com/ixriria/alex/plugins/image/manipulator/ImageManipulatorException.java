/*
 * Checked exception carrying only a message, for image manipulation failures.
 */
package com.ixriria.alex.plugins.image.manipulator;

public class ImageManipulatorException extends Exception {

    public ImageManipulatorException(String message) {
        super(message);
    }

}
