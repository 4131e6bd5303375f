package com.teldatec.rocapp.enums;

/**
 * The direction of a camera tilt button, sent by name with the "cameraPanTilt" event.
 */
public enum CameraDirection {
    up,
    down,
    left,
    right
}
