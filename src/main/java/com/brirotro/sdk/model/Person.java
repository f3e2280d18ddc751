package com.brirotro.sdk.model;

import java.io.Serializable;

/**
 * The wearer's profile handed to a patch's stream; the stream only passes it along.
 */
public class Person implements Serializable {
    private static final long serialVersionUID = 1L;
}
