package com.teldatec.rocapp.enums;

/**
 * How a camera can be moved: relative shows the tilt buttons, none hides them.
 */
public enum MovementType {
    none,
    relative
}
