// Stand-in for the image slider library (com.smarteist.autoimageslider, not served by Maven Central):
// the page animations its callers name.
package com.smarteist.autoimageslider;

public enum SliderAnimations {
    SIMPLETRANSFORMATION
}
